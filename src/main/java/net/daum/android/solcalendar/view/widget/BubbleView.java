/*
 * Lays out a wrapping set of attendee bubbles, one for each attendee that is not the user's own,
 * and tracks where a trailing input field should start. The list holds every added AttendeeModel,
 * including isMine entries that get no Bubble child, so list indexes and child indexes differ and
 * childIndexOf converts between them. arrange places each Bubble child row by row, reports
 * line-count changes and whether any bubble exists, and leaves pos at the spot after the last
 * bubble; measureHeight then uses that spot. Adding refuses duplicates and stops past a child
 * limit, reporting through the BubbleListener.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.AttendeeModel;
import net.daum.android.solcalendar.util.CommonUtils;

public class BubbleView extends RelativeLayout implements View.OnClickListener {

    protected BubbleListener mBubbleListener;
    /**
     * The limit is checked before each add, so up to 100 children can exist: the add made at 99
     * children shows the exceed indicator and still goes ahead.
     */
    protected final int MAX_ATTENDEE_COUNT = 99;

    /**
     * Next free position for a bubble, in pixels from the view's top left; after arrange it is
     * where the input field goes.
     */
    protected Point pos = new Point(0, 0);
    protected static final float BUBBLE_MARGIN_BOTTOM_DP = 2;
    protected static final float BUBBLE_MARGIN_TOP_DP = 0;
    protected static final float BUBBLE_MARGIN_LEFT_DP = 0;
    protected static final float BUBBLE_VERTICAL_GAP_DP = 3;
    private int numberOfLines = 1;
    protected OnChangeNumberOfLines onChangeNumberOfLinesListener;

    private int defaultMarginRight = 0;
    /**
     * arrange resets both first-row margins to fixed dip values on each pass, so values given to
     * their setters last only until the next pass.
     */
    private int firstMarginRight = 20;
    private int defaultMarginLeft = 0;
    private int firstMarginLeft = 0;
    private boolean mContainMineId = false;

    protected List<AttendeeModel> list;
    protected TextView hintTextView;
    protected OnClickListener onClickListener;
    protected boolean singleLine = false;
    private String hint = "";

    public BubbleView(Context context) {
        super(context);
        initialize();
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        list = new ArrayList<AttendeeModel>();
    }

    public void setContainMine(boolean bool) {
        mContainMineId = bool;
    }

    public List<AttendeeModel> getAttendeeList() {
        return this.list;
    }

    public void arrange() {
        Context context = getContext();

        final int count = getChildCount();
        final int holizontalGap = CommonUtils.convertDipToPixels(context,
                BUBBLE_MARGIN_LEFT_DP);
        final int verticalGap = CommonUtils.convertDipToPixels(context,
                BUBBLE_VERTICAL_GAP_DP);
        final int lineHeight = CommonUtils.convertDipToPixels(context, Bubble.LINE_HEIGHT_DP);
        final int marginTop = CommonUtils.convertDipToPixels(context, BUBBLE_MARGIN_TOP_DP);

        firstMarginLeft = CommonUtils.convertDipToPixels(context, 9.0f); //manual fix for first item position
        firstMarginRight = CommonUtils.convertDipToPixels(context, 50.0f);
        final int defaultMargin = CommonUtils.convertDipToPixels(context, 5.5f);
        this.pos = new Point(firstMarginLeft, marginTop);
        int myAttention = View.GONE;
        // Starts from the previous count, so with no Bubble children the count stays as it was.
        int lines = numberOfLines;
        for (int i = 0; i < count; i++) {
            int ableWidth = this.getMeasuredWidth();
            // The space on each row is the measured width less the right margin kept free on the
            // first row.
            ableWidth -= firstMarginRight;

            final View subView = getChildAt(i);
            if (subView instanceof Bubble) {
                myAttention = View.VISIBLE;
                int w = subView.getMeasuredWidth();
                // A bubble that would reach the usable edge starts a new row, one line height plus
                // the 3 dip gap lower.
                if (pos.x + w >= ableWidth) {
                    pos.x = firstMarginLeft + holizontalGap;
                    pos.y += (lineHeight + verticalGap);
                }

                int sl = pos.x;
                int st = pos.y;
                // The right and bottom edges come from the child's current size, which was set by
                // its previous layout.
                int sr = sl + subView.getWidth();
                int sb = st + subView.getHeight();

                subView.layout(sl, st, sr, sb);

                pos.x += w + defaultMargin;
                // Example at two pixels per dip: the line height is 50 and each row step is 56, so
                // the third row has y = 112, and 112 / 50 + 1 = 3.
                int line = (int) Math.ceil((pos.y / lineHeight) + 1);
                lines = line;

            }

        }

        // Listeners hear only of changes, and only after the whole pass.
        if (lines != numberOfLines && onChangeNumberOfLinesListener != null) {
            onChangeNumberOfLinesListener.onChange(lines);
        }
        numberOfLines = lines;

        if (mBubbleListener != null) {
            // VISIBLE when any Bubble child exists, GONE otherwise.
            mBubbleListener.setVisibleMyAttention(myAttention);
        }

        int suggestTextviewWidth = getSuggestViewWidth();
        int suggestTextviewMinWidth = getResources().getDimensionPixelOffset(R.dimen.suggest_textview_min_width);
        // If the input field would not get its minimum width on the current row, pos moves to a
        // new row so that measureHeight leaves room for it.
        if (pos.x + suggestTextviewMinWidth >= suggestTextviewWidth) {
            pos.x = firstMarginLeft;
            pos.y += (lineHeight + verticalGap);
        }
    }

    /**
     * The width left for the input field starts as the full measured width when there are no
     * attendees, or 40 dip less otherwise. It then loses the first-row right margin while pos is
     * still on the first row, or both default margins on later rows.
     */
    public int getSuggestViewWidth() {
        int suggestTextviewWidth;
        final int marginTop = CommonUtils.convertDipToPixels(getContext(), BUBBLE_MARGIN_TOP_DP);

        if (getAttendeeList().size() == 0) {
            suggestTextviewWidth = getMeasuredWidth();
        } else {
            suggestTextviewWidth = getMeasuredWidth() - CommonUtils.convertDipToPixels(getContext(), 40);
        }

        if (marginTop == pos.y) {
            suggestTextviewWidth -= getFirstMarginRight();
        } else {
            suggestTextviewWidth -= (getDefaultMarginLeft() + getDefaultMarginRight());
        }

        return suggestTextviewWidth;
    }

    /**
     * Maps the item's list index to a child index by skipping isMine entries, so this relies on
     * list and children sharing one order. A BubbleListener must be set first.
     */
    public void removeAttendeeModel(AttendeeModel item) {
        int index = list.indexOf(item);
        if (index > -1) {
            if (!list.get(index).isMine) {
                this.removeView(getChildAt(childIndexOf(index)));
            }
            list.remove(index);
        }

        // Once the child count is 99 or lower the exceed indicator is hidden; this also runs when
        // the item was not in the list.
        if (getChildCount() < MAX_ATTENDEE_COUNT + 1) {
            mBubbleListener.setVisibleAttendeeExceed(View.GONE);
        }

    }

    /**
     * Counts the entries before listIndex that are not isMine. Example: a list of [own, B, C] with
     * listIndex 2 gives 1, which is C's bubble slot.
     */
    protected int childIndexOf(int listIndex) {
        int childIndex = 0;
        for (int i = 0; i < listIndex; i++) {
            if (!list.get(i).isMine) {
                childIndex++;
            }
        }
        return childIndex;
    }

    protected boolean checkExsistAttendeeModel(AttendeeModel item) {
        boolean ret = (list.indexOf(item) > -1);

        if (ret == false) {
            for(AttendeeModel attendeeModel : list) {
                if (attendeeModel.email.equals(item.email)) {
                    ret = true;
                } else if (attendeeModel.email.indexOf("@") != -1) {
                    String id = attendeeModel.email.substring(0,attendeeModel.email.indexOf("@"));
                    String subscriber = attendeeModel.email.substring(attendeeModel.email.indexOf("@")+1);

                    String compareId = null;
                    String compareSubscriber = null;
                    if (item.email.contains("@")) {
                        compareId = item.email.substring(0,item.email.indexOf("@"));
                        try {
                            compareSubscriber = item.email.substring(item.email.indexOf("@")+1);
                        } catch (Exception e) {

                        }

                        // local part compared case-sensitively, domain case-insensitively
                        if (compareId != null && compareSubscriber != null && compareId.equals(id) && compareSubscriber.toLowerCase().equals(subscriber.toLowerCase())) {
                            ret = true;
                        }
                    }
                } else {
                    String id = attendeeModel.email;
                    if (item.email.equals(id)) {
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

    public boolean addAttendeeModel(AttendeeModel item) {
        return addAttendeeModel(item, false);
    }

    /**
     * Each item is added with validation checking on.
     */
    public void addAttendeeModel(List<AttendeeModel> items) {
        for (AttendeeModel item : items) {
            addAttendeeModel(item, true);
        }
    }

    /**
     * isMine items go into the list only, with no bubble, no limit and no duplicate check. Others
     * are rejected past the limit, or with a toast when checkExsistAttendeeModel finds them, and
     * otherwise get a clickable Bubble whose clicks come to onClick, with validCheck passed to the
     * bubble. Returns true only when a bubble was added.
     */
    public boolean addAttendeeModel(AttendeeModel item, boolean validCheck) {
        boolean ret = false;

        if (item.isMine) {
            list.add(item);
        } else {
            if (getChildCount() == MAX_ATTENDEE_COUNT) {
                mBubbleListener.setVisibleAttendeeExceed(View.VISIBLE);
            } else if (getChildCount() > MAX_ATTENDEE_COUNT) {
                return ret;
            }

            if (checkExsistAttendeeModel(item) == false) {
                list.add(item);
                Bubble itemView = item.createBubble(getContext(),validCheck);
                itemView.setClickable(true);
                itemView.setOnClickListener(this);

                try {
                    // The child slot is the number of earlier list entries that have a bubble,
                    // since isMine entries have none. If that index is past the end, addView
                    // throws, so the fallback slot is used.
                    addView(itemView, childIndexOf(list.size() - 1));
                } catch (Exception e) {
                    addView(itemView, list.size() - 2);
                }

                ret = true;
            } else {
                Toast t = Toast.makeText(getContext(), R.string.event_attendees_duplication, Toast.LENGTH_SHORT);
                t.show();
            }
        }

        return ret;
    }

    /**
     * Unlike the List overload, this lets the caller choose the checking flag.
     */
    public void addAttendeeModel(ArrayList<AttendeeModel> item, boolean needToValidCheck) {

        for (AttendeeModel attendeeModel : item) {
            addAttendeeModel(attendeeModel, needToValidCheck);
        }

    }

    public void removeAllAttendeeModel() {
        int childCount = this.getChildCount();
        // Walks backward so that removing a child does not shift the indexes still to be visited;
        // children that are not Bubbles stay.
        for (int i = childCount - 1; i >= 0; i--) {
            View view = getChildAt(i);
            if (view instanceof Bubble) {
                removeView(view);
            }
        }

        // The list is emptied too, isMine entries included, and mBubbleListener must be set before
        // this call.
        list.clear();

        mBubbleListener.setVisibleAttendeeExceed(View.GONE);
    }

    /**
     * Runs arrange after RelativeLayout's own layout, so the manual bubble positions replace the
     * ones it set.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        arrange();
    }

    /**
     * Receives clicks from every Bubble child and hands them to the listener stored by
     * setOnClickListener.
     */
    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            if (onClickListener instanceof View.OnClickListener) {
                onClickListener.onClick(v);
            }
        }
    }

    public void setOnChangeNumberOfLinesListener(OnChangeNumberOfLines onChangeNumberOfLinesListener) {
        this.onChangeNumberOfLinesListener = onChangeNumberOfLinesListener;
    }

    public OnChangeNumberOfLines getOnChangeNumberOfLinesListener() {
        return onChangeNumberOfLinesListener;
    }

    public void setDefaultMarginRight(int defaultMarginRight) {
        this.defaultMarginRight = defaultMarginRight;
    }

    public int getDefaultMarginRight() {
        return this.defaultMarginRight;
    }

    public void setFirstMarginRight(int firstMarginRight) {
        this.firstMarginRight = firstMarginRight;
    }

    public int getFirstMarginRight() {
        return this.firstMarginRight;
    }

    public void setDefaultMarginLeft(int defaultMarginLeft) {
        this.defaultMarginLeft = defaultMarginLeft;
    }

    public int getDefaultMarginLeft() {
        return this.defaultMarginLeft;
    }

    public void setFirstMarginLeft(int firstMarginLeft) {
        this.firstMarginLeft = firstMarginLeft;
    }

    public int getFirstMarginLeft() {
        return this.firstMarginLeft;
    }

    protected void setNumberOfLines(int numberOfLines) {
        this.numberOfLines = numberOfLines;
    }

    public int getNumberOfLines() {
        return this.numberOfLines;
    }

    public OnClickListener getOnClickListener() {
        return this.onClickListener;
    }

    /**
     * Stores the listener instead of registering it with the view, so it only hears clicks
     * forwarded from bubbles.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // arrange runs first so that pos is current when measureHeight reads it.
        arrange();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measure Width
        int width = measureWidth(widthMeasureSpec);

        // Measure Height
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    public int measureWidth(int measureSpec) {
        // screen width minus a fixed margin, regardless of the spec
        int desiredWidth = CommonUtils.ScreenSizeToPx(getContext()).x
                - CommonUtils.convertDipToPixels(getContext(), 10);

        return desiredWidth;
    }

    public int measureHeight(int measureSpec) {
        int lineHeight = CommonUtils.convertDipToPixels(getContext(), Bubble.LINE_HEIGHT_DP);
        // The height ends at the bottom of the row holding pos: one line when pos is on the first
        // row, plus a 28 dip step for each extra row.
        int desiredHeight = pos.y + lineHeight;

        return desiredHeight;
    }

    public void setBubbleListener(BubbleListener bubbleListener) {
        this.mBubbleListener = bubbleListener;
    }

    /**
     * Both callbacks take View visibility constants.
     */
    public interface BubbleListener {
        void setVisibleMyAttention(int visible);
        void setVisibleAttendeeExceed(int visible);
    }

    public interface OnChangeNumberOfLines {
        void onChange(int count);
    }
}
