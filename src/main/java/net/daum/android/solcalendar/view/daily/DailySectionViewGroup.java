/*
 * Turns one day's events into drawable blocks, grouping events whose times overlap under a root
 * event and placing each in a column inside its group. Callers first pass the events with
 * setEventModel, which clears every map. Then makeEventSection builds the models, the groups and
 * the columns. setContentWidth and drawSection then build the child section and "more" views that
 * onDraw paints. The same pass also records colored dot positions and hour marks for each group's
 * first event, which callers read back through the getters.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.model.DailyEventModel;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class DailySectionViewGroup extends View {
    /**
     * Raw events from setEventModel; each entry is cast to Event in makeEventSection.
     */
    private List<AbstractEventModel> mModels = new ArrayList<>();
    /**
     * Event id to its built model, used to look up the start and end of events already placed in
     * columns.
     */
    private HashMap<Long, DailyEventModel> mIdMap = new HashMap<>();
    /**
     * Vertical pixel position of each group's dot, mapped to the group's color; a later group at
     * the same position replaces the earlier one.
     */
    private HashMap<Integer, Integer> mEventDotPosition = new HashMap<>();
    private HashMap<Integer, Integer> mHourMap = new HashMap<>();
    /**
     * One entry per group, {root id, group start, group end}, widened in place as overlapping
     * events join.
     */
    private ArrayList<long[]> mRootTimeList = new ArrayList<>();
    /**
     * Group end time per root id, kept in step with entry [2] of mRootTimeList.
     */
    private HashMap<Long, Long> mRootEndTimeMap = new HashMap<>();
    /**
     * Highest column index used in each group (not a count), starting at 0.
     */
    private HashMap<Long, Integer> mRootStepCountMap = new HashMap<>();
    /**
     * Per group, a list of columns, each holding the ids of its events in the order they were
     * placed.
     */
    private HashMap<Long, ArrayList<ArrayList<Long>>> mRootStepModelMap = new HashMap<>();
    private ArrayList<DailyEventModel> mDailyEventModels = new ArrayList<>();
    private ArrayList<DailySectionView> mViewLists = new ArrayList<>();
    private ArrayList<DailyMoreView> mMoreViewLists = new ArrayList<>();
    private int mDrawWidth = 0;
    private int baseSize = CommonUtils.convertDipToPixels(getContext(), 7);
    private double height = getResources().getDimension(R.dimen.calendar_daily_listview_row_height);
    public static final int MAX_CELL_COUNT = 7;
    private DailyMainView.OnActivityChangeEvent mActivityCallEvent;
    private long mCurrentTimeMills;

	public DailySectionViewGroup(Context context) {
		super(context);
	}

	/**
	 * Only stores the input and resets all derived state; makeEventSection must run afterwards to
	 * fill it.
	 */
	public void setEventModel(List<AbstractEventModel> eventModels, long currentTimeMills) {
        mModels = eventModels;
        mCurrentTimeMills = currentTimeMills;
        mIdMap = new HashMap<>();
        mEventDotPosition = new HashMap<>();
        mHourMap = new HashMap<>();
        mRootTimeList = new ArrayList<>();
        mRootEndTimeMap = new HashMap<>();
        mRootStepCountMap = new HashMap<>();
        mRootStepModelMap = new HashMap<>();
        mDailyEventModels = new ArrayList<>();
        mViewLists = new ArrayList<>();
        mMoreViewLists = new ArrayList<>();
	}

	public HashMap<Integer, Integer> getEventDotPosition() {
		return mEventDotPosition;
	}

	public HashMap<Integer, Integer> getTimeMap() {
		return mHourMap;
	}

	public DailyEventModel getDailyEventModel(long id) {
		return mIdMap.get(id);
	}

	public ArrayList<DailySectionView> getSectionView() {
		return mViewLists;
	}
	
	public ArrayList<DailyMoreView> getMoreView() {
		return mMoreViewLists;
	}

	public void setContentWidth(int width) {
		mDrawWidth = width;
	}

	/**
	 * Needs makeEventSection to have run for the current models, since every group's column count
	 * is read from mRootStepCountMap.
	 */
	public void drawSection() {
		mViewLists = new ArrayList<DailySectionView>();
		DebugUtils.d("DAILY", "width=" + mDrawWidth+", "+(getResources().getDimension(R.dimen.calendar_daily_more_row_width) - 1));
		for (int i = 0; i < mDailyEventModels.size(); i++) {
			DailySectionView sectionView = new DailySectionView(getContext());
			DailyEventModel model = mDailyEventModels.get(i);
			model.cellCount = mRootStepCountMap.get(model.rootId);
			// A highest column index above 6 means the group has more columns than are shown.
			if (model.cellCount > MAX_CELL_COUNT - 1) {
				// leave room for the "more" column
				sectionView.setWholeCellWidth(mDrawWidth - (int) getResources().getDimension(R.dimen.calendar_daily_more_row_width) + 1);
			} else {
				sectionView.setWholeCellWidth(mDrawWidth);
			}
			sectionView.setEvent(model);
			sectionView.makeSection();
			mViewLists.add(sectionView);
		}
				
		// Each group with hidden columns gets a "more" view that sums the events in column 7
		// onward. It starts at the first event of column 7 and ends at the group's end time.
		Iterator<Long> rootIds = mRootStepCountMap.keySet().iterator();
		while (rootIds.hasNext()) {
			Long rootId = rootIds.next();
			if (mRootStepCountMap.get(rootId) > MAX_CELL_COUNT - 1) {
				
				int count = 0;
				ArrayList<Long> invisibleFirstCell = mRootStepModelMap.get(rootId).get(MAX_CELL_COUNT);
				
				for(int i = MAX_CELL_COUNT; i < mRootStepModelMap.get(rootId).size(); i++) {
					count += mRootStepModelMap.get(rootId).get(i).size();
				}
				DailyMoreView view = new DailyMoreView(getContext());
				view.setWholeCellWidth(mDrawWidth);
				view.makeSection(mIdMap.get(invisibleFirstCell.get(0)).startMillisWithTimezone, mRootEndTimeMap.get(rootId), "" + count);
				
				mMoreViewLists.add(view);
			}
		}
	}

	/**
	 * Converts an event into a display model, keeping its raw start and end in
	 * startMillis/endMillis. The TimeUtils-adjusted times, taken against the current day, go into
	 * the *WithTimezone fields and the hour/minute fields.
	 */
	private DailyEventModel makeDailyEvent(Event event) {
		DailyEventModel dailyModel = new DailyEventModel();
		dailyModel.id = event.id;
		dailyModel.location = event.location;
		dailyModel.description = event.description;
		
		Calendar currentCal = TimeUtils.getTimeWithTimezone(getContext(), mCurrentTimeMills);
		Calendar startCal = event.getStartTimeWithTimezone(getContext());
		Calendar endCal = event.getEndTimeWithTimezone(getContext());
		
		dailyModel.startMillis = startCal.getTimeInMillis();
		dailyModel.endMillis = endCal.getTimeInMillis();

		dailyModel.color = CommonUtils.convertCalendarColor(event.color);

		startCal = TimeUtils.getConvertedStartTimeWhenNotToday(startCal,endCal,currentCal);
		endCal = TimeUtils.getConvertedEndTimeWhenNotToday(startCal,endCal,currentCal);
		
		// events shorter than 15 minutes are stretched to 15 minutes
		if (endCal.getTimeInMillis() - startCal.getTimeInMillis() < 900000L) {
			if (startCal.get(Calendar.HOUR_OF_DAY) == 23 && startCal.get(Calendar.MINUTE) >= 45) {
				startCal.set(Calendar.HOUR_OF_DAY, 23);
				startCal.set(Calendar.MINUTE, 45);
				startCal.set(Calendar.SECOND, 0);
				endCal.set(Calendar.MINUTE, 59);
				endCal.set(Calendar.SECOND, 59);
			} else {
				endCal.setTimeInMillis(startCal.getTimeInMillis()+900000L);
			}
		} else {
			endCal.setTimeInMillis(endCal.getTimeInMillis());
		}
		
		dailyModel.startMillisWithTimezone = startCal.getTimeInMillis();
		startCal.get(Calendar.DAY_OF_MONTH);
		int startHour = startCal.get(Calendar.HOUR_OF_DAY);
		int startMin = startCal.get(Calendar.MINUTE);
		dailyModel.startHour = startHour;
		dailyModel.startMin = startMin;
		
		dailyModel.endMillisWithTimezone = endCal.getTimeInMillis();
		endCal.get(Calendar.DAY_OF_MONTH);
		int endHour = endCal.get(Calendar.HOUR_OF_DAY);
		int endMin = endCal.get(Calendar.MINUTE);
		dailyModel.endHour = endHour;
		dailyModel.endMin = endMin;
		
		dailyModel.title = event.title;
		
		return dailyModel;
	}

	/**
	 * Places each event in turn, so column choice depends on input order. It joins the first group
	 * whose range overlaps it, or starts a new group.
	 */
	public void makeEventSection() {
		mDailyEventModels = new ArrayList<DailyEventModel>();
		new DailyEventModel();
		Iterator<AbstractEventModel> iter = mModels.iterator();
		while (iter.hasNext()) {
            Event event = (Event) iter.next();

			DailyEventModel model = makeDailyEvent(event);
			model.model = event;
			Long rootId = getRange(model);
			if (rootId == null) {
				model = makeRootMap(model);
				rootId = model.id;
			} else {
				model.rootId = rootId;
				int step = searchStartCellStep(rootId, model);
				model.cellStep = step;
			}

			setStepCountMap(rootId, model);
			addRootStepModelMap(rootId, model.id, model.cellStep);
			mIdMap.put(model.id, model);
			mDailyEventModels.add(model);
			DebugUtils.d("DAILY", "model=" + model);
		}

		// Second pass, run once every column is final: each model stretches right over following
		// columns that have room for it, and takes its group's final column count.
		for (int index = 0; index < mDailyEventModels.size(); index++) {
			DailyEventModel dailyModel = mDailyEventModels.get(index);
			int lastStep = searchLastCellStep(dailyModel.rootId, dailyModel);
			dailyModel.cellEndStep = lastStep;
			dailyModel.cellCount = mRootStepCountMap.get(dailyModel.rootId);
			mDailyEventModels.set(index, dailyModel);
			DebugUtils.d("DAILY", "dailyModel=" + dailyModel.toString());
		}

	}

	/**
	 * A step equal to the current column count appends a new column, which is how
	 * searchStartCellStep's "one past the last column" result opens one.
	 */
	private void addRootStepModelMap(long rootId, long id, int step) {
		ArrayList<ArrayList<Long>> idList = mRootStepModelMap.get(rootId);
		if (idList.size() <= step) {
			ArrayList<Long> ids = new ArrayList<Long>();
			ids.add(id);
			idList.add(ids);
		} else {
			ArrayList<Long> ids = idList.get(step);
			ids.add(id);
			idList.set(step, ids);
		}

		mRootStepModelMap.put(rootId, idList);
	}

	/**
	 * Registers the event as the root of a new group, spanning its own times with no columns yet.
	 * Only roots get a dot and hour mark.
	 */
	private DailyEventModel makeRootMap(DailyEventModel model) {
		long[] time = { model.id, model.startMillisWithTimezone, model.endMillisWithTimezone };
		mRootTimeList.add(time);
		mRootEndTimeMap.put(model.id, model.endMillisWithTimezone);
		mRootStepModelMap.put(model.id, new ArrayList<ArrayList<Long>>());
		mRootStepCountMap.put(model.id, 0);

		model.rootId = model.id;
		makeHourMap(model);
		mIdMap.put(model.id, model);
		return model;
	}

	/**
	 * A start after minute 50 is rounded to the next hour, except in hour 23. With baseSize 14 and
	 * height 100, 9:30 gives 14 + (int)(900 + 30*65/60.0) = 946; baseSize/2 is integer division.
	 */
	private void makeHourMap(DailyEventModel model) {

		int hour = model.startHour;
		int min = model.startMin;

		if(min > 50 && hour != 23){
			hour += 1;
			min = 0;
		}

		int position = baseSize+(int) (hour * height + (min * (height - baseSize*2 -baseSize/2)) / 60.0);
		mEventDotPosition.put(position, model.color);
		mHourMap.put(hour, model.color);
	}

	/**
	 * Two ranges overlap when each starts before the other ends, so touching ranges do not join.
	 * Only the first overlapping group is returned and widened; groups are not merged with each
	 * other.
	 */
	private Long getRange(DailyEventModel model) {
		for (int i = 0; i < mRootTimeList.size(); i++) {
			long[] iter = mRootTimeList.get(i);
			if (iter[1] < model.endMillisWithTimezone && iter[2] > model.startMillisWithTimezone) {
				iter = reCalTimeMap(iter, model);
				mRootTimeList.set(i, iter);
				return iter[0];
			}
		}

		return null;
	}

	private long[] reCalTimeMap(long[] iter, DailyEventModel model) {
		if (iter[1] > model.startMillisWithTimezone) {
			iter[1] = model.startMillisWithTimezone;
		}

		if (iter[2] < model.endMillisWithTimezone) {
			iter[2] = model.endMillisWithTimezone;
		}
		
		mRootEndTimeMap.put(iter[0], iter[2]);

		return iter;
	}

	private void setStepCountMap(long id, DailyEventModel model) {

		// Keeps the largest column index seen so far for the group.
		if (mRootStepCountMap.get(id) <= model.cellStep) {
			mRootStepCountMap.put(id, model.cellStep);
		}

	}

	/**
	 * Picks the first column whose last event ends at or before this event's start. If column 0's
	 * last event ends at 10:00 and this one starts at 9:30, it tries column 1. With no column 1 it
	 * returns 1, the index of a new column.
	 */
	private int searchStartCellStep(long rootId, DailyEventModel model) {
		int modelCellStep = 0;
		ArrayList<ArrayList<Long>> stepModels = mRootStepModelMap.get(rootId);
		for (int i = 0; i < stepModels.size(); i++) {
			ArrayList<Long> idsOfIncluedStep = stepModels.get(i);
			if (model.startMillisWithTimezone >= mIdMap.get(idsOfIncluedStep.get(idsOfIncluedStep.size() - 1)).endMillisWithTimezone) {
				modelCellStep = i;
				break;
			}
			modelCellStep = i + 1 > modelCellStep ? i + 1 : modelCellStep;
		}

		return modelCellStep;
	}

	/**
	 * Counts how many columns to the right are free for this event's whole span, stopping at the
	 * first column that blocks it.
	 */
	private int searchLastCellStep(long rootId, DailyEventModel model) {
		int modelCellStep = model.cellStep;
		ArrayList<ArrayList<Long>> stepModels = mRootStepModelMap.get(rootId);
		for (int i = modelCellStep + 1; i < stepModels.size(); i++) {
			if (!isEmptySpace(rootId, stepModels.get(i), model.startMillisWithTimezone, model.endMillisWithTimezone))
				break;
			modelCellStep++;
		}
		return modelCellStep;
	}

	/**
	 * Free means the span lies strictly between two consecutive events of the column, or starts
	 * after the column's last event ends. Ties with an end time count as blocked.
	 */
	private boolean isEmptySpace(long rootId, ArrayList<Long> models, long compareStartTime, long compareEndTime) {
		if (models.size() >= 2) {
			for (int i = 0; i < models.size() - 1; i++) {
				long endTime = mIdMap.get(models.get(i)).endMillisWithTimezone;
				long startTime = mIdMap.get(models.get(i + 1)).startMillisWithTimezone;
				if (endTime < compareStartTime && compareStartTime < startTime 
						&& endTime < compareEndTime && compareEndTime < startTime
						) {
					return true;
				}
			}
		}
		if (compareStartTime > mIdMap.get(models.get(models.size() - 1)).endMillisWithTimezone)
			return true;

		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Section views are painted first, so "more" views draw over them.
		Iterator<DailySectionView> sectionIterator = mViewLists.iterator();
		while (sectionIterator.hasNext()) {
			DailySectionView view = sectionIterator.next();
			view.drawText(canvas);

		}
		
		Iterator<DailyMoreView> moreIterator = mMoreViewLists.iterator();
		while (moreIterator.hasNext()) {
			DailyMoreView view = moreIterator.next();
			view.drawText(canvas);

		}
			
	}

	public void setOnActivityChangeEvent(DailyMainView.OnActivityChangeEvent act) {
		mActivityCallEvent = act;
	}
}
