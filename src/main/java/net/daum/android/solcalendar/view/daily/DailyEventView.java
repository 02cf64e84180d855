/*
 * Draws one day's events and "more" markers as a single custom view. layoutEvents, which needs
 * setEventManager first, turns each event from the EventManager into an EventItem whose width and
 * offsets depend on its overlap index. It also adds a DayEventItem with a hidden count for every
 * day with more than three entries. onDraw paints the event items and then the day markers, so
 * markers appear above events.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.model.CalendarEvent2;

public class DailyEventView extends View {
	private ArrayList<EventItem> eventItems = new ArrayList<EventItem>();
	private ArrayList<DayEventItem> dayEventItems = new ArrayList<DayEventItem>();
	private EventManager eventManager;
	private int eventWidth = 0;

	public DailyEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Example: a 1080-pixel screen with a 32-pixel daily margin gives 1080 - 64 = 1016 pixels
		// of event width.
		eventWidth = context.getResources().getDisplayMetrics().widthPixels- context.getResources().getDimensionPixelSize(R.dimen.daily_margin_width) * 2;
	}
	
	public void setEventManager(EventManager eventManager){
		this.eventManager = eventManager;
		// New lists are made here and in layoutEvents, so lists returned earlier by the getters
		// are no longer the ones drawn.
		this.eventItems = new ArrayList<EventItem>();
		this.dayEventItems = new ArrayList<DayEventItem>();
	}
	
	public ArrayList<EventItem> getEventItems(){
		return eventItems;
	}
	
	public ArrayList<DayEventItem> getDayEventItems(){
		return dayEventItems;
	}

	public void layoutEvents(){
		this.eventItems = new ArrayList<EventItem>();
		this.dayEventItems = new ArrayList<DayEventItem>();
		
		ArrayList<CalendarEvent2> eventList = this.eventManager.getEvents();
		for(int i=0;i< eventList.size();i++){
			EventItem item = new EventItem(getContext());
			CalendarEvent2 evt = eventList.get(i);
			evt.overlapIndex = eventManager.getEventCount(evt.id)-1;
			// Index 0 spans the full width with its label shifted past the time column, and
			// indexes 1 and 2 start after the time column. Higher indexes also leave room for the
			// more-detail button. Example: 1016 - 60 + 1 - 100 + 3 (1 dp) = 860.
			if(evt.overlapIndex > 2){
			    item.setLeftOffset(getResources().getDimensionPixelSize(R.dimen.time_text_width));
			    item.setInnerPadding(DisplayUtils.dpToPx(getContext(), 10));
				item.setWidth(eventWidth
						- getResources().getDrawable(R.drawable.btn_more_detail).getIntrinsicWidth() + 1
						- getResources().getDimensionPixelSize(R.dimen.time_text_width) + DisplayUtils.dpToPx(getContext(), 1));
			}else if(evt.overlapIndex == 0){
			    item.setInnerPadding(DisplayUtils.dpToPx(getContext(), 15));
			    item.setLabelOffset(getResources().getDimensionPixelSize(R.dimen.time_text_width));
				item.setWidth(eventWidth);
			}else{
			    item.setLeftOffset(getResources().getDimensionPixelSize(R.dimen.time_text_width));
			    item.setInnerPadding(DisplayUtils.dpToPx(getContext(), 10));
				item.setWidth(eventWidth - getResources().getDimensionPixelSize(R.dimen.time_text_width));
			}
			item.setEvent(evt);
			item.prepare();
			this.eventItems.add(item);
		}

		Iterator<Long> days = eventManager.getDays();
		while( days.hasNext() ){
			Long day = days.next();
			int dayEvtCnt = eventManager.getEventCount(day);
			// Only days with more than three entries get a marker. Its count sums the entries from
			// index 3 upward, and it is placed at the top of the event returned for key (3, 0,
			// day).
			if( dayEvtCnt > 3 ){
				long dayTime = eventManager.getEventKey(3,0,day);
				int hiddenEventCount = 0;
				for(int k=3;k<dayEvtCnt;k++){
					hiddenEventCount += eventManager.getEventCountAt(k,day);
				}
				DayEventItem dayItem = new DayEventItem(getContext());
				dayItem.setWidth(eventWidth);
				dayItem.setContent(eventManager.getEvent(dayTime).top,
						eventManager.getDayOffset(day),
						hiddenEventCount+"");
				dayItem.setDayKey(eventManager.getDayKey(day));

				this.dayEventItems.add(dayItem);
			}
		}
	}
	
	public void dispatchClick(ItemClickAction action){
		action.onClick();
		invalidate();
	}
	
	public void dispatchAction(ItemClickAction action, boolean isMultiSelected){
    	// The item is always reset and redrawn, but it only executes when several items are
    	// selected.
    	action.reset();
        invalidate();
		if(isMultiSelected){
			action.execute();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		for(EventItem item: eventItems){
			item.drawOn(canvas);
		}
		
		for(DayEventItem dayItem : dayEventItems){
			dayItem.drawOn(canvas);
		}
	}
}
