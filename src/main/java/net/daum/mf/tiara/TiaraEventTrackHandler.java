/*
 * A deque feeds one daemon worker thread started by init. addTrackEvent appends an event, and
 * addFirstTrackEvent puts one at the head. The worker blocks on take, runs each event, logs a
 * RuntimeException and moves on, and exits when destroyEventHandler interrupts it. Calling init
 * after destroy starts a new worker on the same, now emptied, deque.
 */
package net.daum.mf.tiara;

import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One background thread that runs tracking requests in queue order. Lifecycle logs jump the queue
 * through addFirstTrackEvent.
 */
class TiaraEventTrackHandler {

    private static final Log log = LogFactory.getLog(TiaraEventTrackHandler.class);

    private final LinkedBlockingDeque<TiaraEventTrackRunnable> queue = new LinkedBlockingDeque<TiaraEventTrackRunnable>();
    private Thread worker;

    public synchronized void init() {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The interrupt usually arrives while take is blocking, which throws
                    // InterruptedException; this flag check covers an interrupt that lands during
                    // run.
                    while (!Thread.currentThread().isInterrupted()) {
                        TiaraEventTrackRunnable event = queue.take();
                        try {
                            event.run();
                        } catch (RuntimeException e) {
                            log.error(null, e);
                        }
                    }
                } catch (InterruptedException e) {
                    // destroyEventHandler
                }
            }
        }, "TiaraEventTrack");
        // Daemon, so a worker waiting on an empty queue does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    public void addTrackEvent(TiaraEventTrackRunnable event) {
        queue.offerLast(event);
    }

    public void addFirstTrackEvent(TiaraEventTrackRunnable event) {
        queue.offerFirst(event);
    }

    /**
     * Stops the thread after the request in progress; queued requests are dropped.
     */
    public synchronized void destroyEventHandler() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        queue.clear();
    }
}
