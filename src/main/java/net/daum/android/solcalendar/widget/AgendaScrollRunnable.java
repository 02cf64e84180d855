package net.daum.android.solcalendar.widget;

/**
 * Scrolls the list further by a number of pixels, once the selection it was given is laid out.
 */
class AgendaScrollRunnable implements Runnable {
    private final AgendaListView list;
    private final int px;

    AgendaScrollRunnable(AgendaListView list, int px) {
        this.list = list;
        this.px = px;
    }

    @Override
    public void run() {
        list.smoothScrollBy(px, 0);
    }
}
