package net.daum.android.solcalendar.common;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;

/**
 * 앱전체에서 데이터 변경을 알려주는 observer 
 * 값변경은 observer에서는 받지 않고 아래서 처리하며 observer에서는 이벤트만 발생시킨다. 
 *
 */
public final class ObserverManager extends Observable {

    /**
     * Created once when the class loads. Every caller shares this one Observable.
     */
    private static final ObserverManager instance = new ObserverManager();
    
    private ObserverManager() {
    }

    public static ObserverManager getInstance() {
        return instance;
    }
    
    /**
     * notifyObservers only reaches observers after setChanged, so the two calls stay together.
     * Observers receive a null argument here.
     */
    public void notifyAfterChanging() {
        setChanged();
        notifyObservers();
    }
    
    /**
     * Created lazily inside the synchronized method and bound to the main looper, so only one is
     * ever made.
     */
    private Handler handler = null;
    
    /**
     * notify id 와 tag 를 담아 observer 에 알림. 
     * main thread 가 아니면 main thread 로 post 하여 알린다.
     */
    public synchronized void notifyAfterChanging(final int notifyId, final Object tag) {
        // Off the main thread, delivery is posted, so observers always run on the main thread. The
        // caller returns before they run.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setChanged();
                    ObserverNotifyData data = new ObserverNotifyData();
                    data.id = notifyId;
                    data.object = tag;
                    notifyObservers(data);
                }
            });
        } else {
            setChanged();
            ObserverNotifyData data = new ObserverNotifyData();
            data.id = notifyId;
            data.object = tag;
            notifyObservers(data);
        }
    }

    /**
     * Observers receive an ObserverNotifyData whose object is null.
     */
    public void notifyAfterChanging(int notifyId) {
        notifyAfterChanging(notifyId, null);
    }
    
}
