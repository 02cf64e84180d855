/*
 * Lays out and draws one timed event block in a daily grid that can split into several
 * side-by-side cells, and handles its touch states. setEvent stores the model and its colour, and
 * makeSection turns the model's cell indices and start and end times into a rectangle. It then
 * builds the title layout, leaving space for a sticker and an attendee icon and cutting the text
 * to the lines that fit, with location and extra sticker text either added to the title or set in
 * a second, fainter layout. drawText paints the rectangle, icons, layouts and a translucent cover
 * for declined invitations. The calls run in the order setWholeCellWidth, setEvent, makeSection,
 * then drawText. onClick and onRelease swap paints between highlight colours and the model's
 * colours.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.CalendarContract;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.model.DailyEventModel;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.view.widget.PopupView;

public class DailySectionView implements PopupView.ShortClickListener {
    private Context mContext;
    private DailyEventModel mModel;
    /**
     * Vertical offset that centres the title layout in the block, set at the end of makeSection.
     */
    private double mTexttop=0;
    private Layout mLayout;
    private int mWidth;
    private int mHeight;
    private Paint mRectPaint;
    private Paint mStrokPaint;
    private Paint mDeclinePaint;
    private TextPaint mTextPaint;
    private TextPaint mTextraPaint;
    private float mRowHeight;
    private int mLeft;
    private int mTop;

    private int mRootWidth = 341;

    private int mStartHour;
    private int mStartMin;
    private int mEndHour;
    private int mEndMin;
    private Bitmap mStickerBitmap = null;
    private Bitmap mAttendeeBitmap = null;
    private boolean isClicked = false;
    /**
     * Stays 0 unless the event carries an attendee icon, so the sticker is then drawn at the left
     * inset.
     */
    private int mAttendeeWidth = 0;

    /**
     * Width of the sticker bitmap; remakeIfEllipsis removes it from the width it wraps text to.
     */
    private int mStickerWidth;

    private int mClickedBackgroundColor = 0xff7caaf7;
    private int mClickedTitleTextColor = Color.WHITE;
    private int mClickedExtraTextColor = 0xffe5eefd;
    private int mNormalTitleTextColor = 0xff1e1f22;

    private String ELLIPSIS = "...";
    private boolean isSpaceExtraText = false;
    /**
     * Extra pixels between lines in every layout here, also used when estimating how many lines
     * fit and where the extra text starts.
     */
    private int spacingAdd = 3;
    private Layout extraLayout = null;

    private boolean mDeclineAttendee = false;

    /**
     * Set by each remakeIfEllipsis call; getEllipseizedTitle reads it to decide whether extra text
     * can still be added.
     */
    private boolean isEllipsed = false;

    public DailySectionView(Context context) {
        mContext = context;

        mRowHeight = (int) (context.getResources().getDimension(R.dimen.calendar_daily_listview_row_height));
        mRectPaint = new Paint();
        mRectPaint.setStyle(Paint.Style.FILL);

        mDeclinePaint = new Paint();
        mDeclinePaint.setStyle(Paint.Style.FILL);
        mDeclinePaint.setColor(0x7fffffff);

        mStrokPaint = new Paint();
        mStrokPaint.setStyle(Paint.Style.STROKE);
        mStrokPaint.setStrokeWidth(2);

        mTextPaint = new TextPaint();
        mTextPaint.setColor(mNormalTitleTextColor);
        mTextPaint.setTextSize(CommonUtils.convertDipToPixels(context, 13));
        mTextPaint.setAntiAlias(true);

        mTextraPaint = new TextPaint();
        mTextraPaint.setColor(mNormalTitleTextColor);
        mTextraPaint.setAlpha(0x7f);
        mTextraPaint.setTextSize(CommonUtils.convertDipToPixels(context, 12));
        mTextraPaint.setAntiAlias(true);
    }

    public void setWholeCellWidth(int width) {
        mRootWidth = width;
    }
    
    public void setEvent(DailyEventModel model) {
        mModel = model;
        DebugUtils.w("DAILY", "model. date="+new SimpleDateFormat("yyyy-MM-dd hh:mm").format(new Date(model.model.endMillis)));
        mModel.title = model.title;
        mStrokPaint.setColor(model.color);
        mStrokPaint.setAlpha(50);
        mRectPaint.setColor(model.color);
    }
    
    public AbstractEventModel getAbstractEvent(){
        return mModel.model;
    }
    
    public long getEventId() {
        return mModel.id;
    }

    public long getStartTime() {
        return mModel.startMillis;
    }

    public long getEndTime() {
        return mModel.endMillis;
    }

    public boolean isAllDay() {
        return false;
    }

    /* 멀티셀을 고려한 사이즈, 포지션 체크 */
    public void makeSection() {
        mStartHour = mModel.startHour;
        mStartMin = mModel.startMin;
        mEndHour = mModel.endHour;
        mEndMin = mModel.endMin;

        // Only blocks whose cellStep is at most 6 are drawn.
        mModel.visible = mModel.cellStep + 1 <= 7 ? true : false;

        /* 멀티셀을 고려하여 너비를 처리해준다 */
        int wholeCellCount = mModel.cellCount + 1;
        // At most seven cells share the row width.
        wholeCellCount = wholeCellCount > 7 ? 7 : wholeCellCount;
        int size = mRootWidth / wholeCellCount;
        // Each spanned cell adds size - 1 pixels, plus one pixel per boundary between them: root
        // 341 over 3 cells gives size 113, so cells 0 to 1 give 2 * 112 + 1 = 225.
        mWidth = ((mModel.cellEndStep - mModel.cellStep + 1) * (size - 1)) + (mModel.cellEndStep - mModel.cellStep);

        // Duration in hours from the model's hour and minute fields, e.g. 9:15 to 10:00 gives
        // 0.75.
        double length = (double) mEndHour + (double) mEndMin / 60 - ((double) mStartHour + (double) mStartMin / 60);
        /* 일정의 길이가 30분 미만인 경우 30분에 해당하는 사이즈를 보여줌 */
        if (length < .5) {
            length = .5;
        }
        mHeight = (int) (length * mRowHeight);

        // Equals size * cellStep, since the added cellStep makes up the missing pixel per cell:
        // cell 2 of size 113 starts at 226.
        mLeft = (size - 1) * mModel.cellStep;
        if (mModel.cellStep != 0) {
            mLeft += mModel.cellStep;
        }

        mTop = (int) ((mStartHour + (double) mStartMin / 60) * mRowHeight);
       

        /* 너비에 맞춰서 제목을 갱신한다 */
        getEllipseizedTitle();
        // mHeight must already be set, because the title layout built just above is fitted to it.
        mTexttop = mHeight / 2.0 - (mLayout.getHeight() / 2.0);
    }

    private void getEllipseizedTitle() {
        // The pair's second value is used as a sticker key and its first as extra text shown after
        // the title.
        Pair<String, String> result = StickerHelper.getInstance(mContext).parseTitleWithSticker(mModel.description);
        String text = result.second;

        String title = mModel.title;
        if (title == null || title.isEmpty()) {
            title = mContext.getResources().getString(R.string.event_title_empty);
        }

        if (text != null) {
            // Leading spaces make room for the sticker bitmap drawn over the start of the text.
            title = "       " + title;
            mStickerBitmap = StickerHelper.getInstance(mContext).getStickerBitmapByKey(22, text);
            mStickerWidth = mStickerBitmap.getWidth();
        }

        AbstractEventModel event = mModel.model;

        if (event instanceof Event) {
            Event dataEvent = (Event) event;
            // Invited events get the icon, more leading spaces and a bold title; declined events
            // get the icon and the cover drawn in drawText.
            if (dataEvent.selfAttendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_INVITED) {
                mAttendeeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.detail_ico_noanswer);
                title = "     " + title;
                mTextPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
                mTextPaint.setAntiAlias(true);
                mAttendeeWidth = mAttendeeBitmap.getWidth();
            } else if (dataEvent.selfAttendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
                mDeclineAttendee = true;

                mAttendeeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.detail_ico_noanswer);
                title = "     " + title;

                mAttendeeWidth = mAttendeeBitmap.getWidth();
            }
        }

        /* 최초 생략이 필요한지 체크를 한다 */
        final int line = (int) ((double) mHeight / (mTextPaint.getTextSize() + spacingAdd));
        /* 계산된 라인이 0인경우 라인은 1줄로 보여준다. */
        int ellipsizedWidth = line == 0 ? 1 : line;
        mLayout = createWorkingLayout(title, mTextPaint, mWidth);

        // Lines left under the first wrapped title; zero or less leaves no room for a second
        // layout.
        int remainLine = ellipsizedWidth - mLayout.getLineCount();

        title = remakeIfEllipsis(title, ellipsizedWidth);

        if (!isEllipsed) {
            String option = "";

            if (!(mModel.location == null) && !mModel.location.equals("")) {
                option += " " + mModel.location;
            }

            if (!(result.first == null) && !result.first.equals("")) {
                option += " " + result.first;
            }

            // Events shorter than an hour in a single-cell layout take the extra text inline and
            // are cut again to the same line limit.
            if ((mEndHour * 60 + mEndMin) - mStartHour * 60 - mStartMin < 60 && mModel.cellCount == 0) {
                title += option;
                title = remakeIfEllipsis(title, ellipsizedWidth);

            } else if (mLayout.getLineCount() <= ellipsizedWidth
                    && (mEndHour * 60 + mEndMin) - mStartHour * 60 - mStartMin >= 60 && mModel.cellCount == 0
                    && !option.trim().isEmpty() && remainLine != 0) {
                // Longer single-cell events whose title fits get the extra text as a second
                // layout, cut to the lines left over.
                isSpaceExtraText = true;

                title += "\n";
                option = remakeIfEllipsis(option, remainLine);
                option += "\n";

                extraLayout = createWorkingLayout(option, mTextraPaint, mWidth);
            }
        }

        // The title is laid out again because it may have been cut, extended, or given a closing
        // newline.
        mLayout = createWorkingLayout(title, mTextPaint, mWidth);
    }

    private String remakeIfEllipsis(String source, int ellipsizedWidth) {
        // Reset on each call, so the flag only describes the string passed in last.
        isEllipsed = false;
        // Wraps at the width left after the sticker, so lines are counted as they will be drawn.
        Layout wLayout = createWorkingLayout(source, mTextPaint, mWidth - mStickerWidth);

        if (wLayout.getLineCount() > ellipsizedWidth) {
            String tmp = source;
            // Rough count of characters that fit on one line, width divided by text size, used
            // when the line break falls too early to trim.
            int strln = (int) ((double) (mWidth - mStickerWidth) / (double) mTextPaint.getTextSize());
            if (wLayout.getLineEnd(ellipsizedWidth - 1) < ELLIPSIS.length()) {
                tmp = tmp.substring(0, Math.max(0, Math.min(strln, tmp.length())));
            } else {
                // Keeps the text up to the end of the last allowed line and drops three characters
                // for the ellipsis: a break at 20 keeps 17 characters plus "...".
                tmp = tmp.substring(0, wLayout.getLineEnd(ellipsizedWidth - 1));
                tmp = tmp.substring(0, tmp.length() - ELLIPSIS.length());
            }

            tmp += ELLIPSIS;
            source = tmp;
            isEllipsed = true;
        }

        return source;
    }

    private Layout createWorkingLayout(String workingText, TextPaint textPaint, int line) {
        // Negative widths, e.g. a sticker wider than the block, become 1 so StaticLayout gets a
        // non-negative width.
        if (line < 0) {
            line = 1;
        }

        return new StaticLayout(workingText, textPaint, line, Layout.Alignment.ALIGN_NORMAL, 1.0F, spacingAdd, true);
    }

    public int getSectionWidth() {
        return mWidth;
    }

    public int getSectionHeight() {
        return mHeight;
    }

    public int getPositionX() {
        return mLeft;
    }

    public int getPositionY() {
        return mTop;
    }

    @Override
    public void onClick() {
        mTextPaint.setColor(mClickedTitleTextColor);

        mTextraPaint.setColor(mClickedExtraTextColor);
        mTextraPaint.setAlpha(0xcc);
        mTextPaint.setAntiAlias(true);
        mTextraPaint.setAntiAlias(true);
        mRectPaint.setColor(mClickedBackgroundColor);
        isClicked = true;
    }

    @Override
    public void onClicked() {
        DebugUtils.w("DAILY", "model. date="+new SimpleDateFormat("yyyy-MM-dd hh:mm").format(new Date(mModel.endMillisWithTimezone)));
        CalendarController controller = CalendarController.getInstance(mContext);
        // Sends the model's id with the start and end of the underlying event model.
        controller.sendEventWithEventId(4, 6, mModel.id, mModel.model.startMillis, mModel.model.endMillis);

    }

    public void onLongClicked() {
        mStrokPaint.setColor(0xff7caaf7);
    }

    @Override
    public void onRelease() {
        // Puts back the model's colours and the default text alpha that onClick replaced.
        mRectPaint.setColor(mModel.color);
        mTextPaint.setColor(mNormalTitleTextColor);
        mTextPaint.setAntiAlias(true);
        mTextraPaint.setAntiAlias(true);
        mTextraPaint.setColor(mNormalTitleTextColor);
        mTextraPaint.setAlpha(0x7f);
        mStrokPaint.setColor(mModel.color);
        mStrokPaint.setAlpha(50);
        isClicked = false;
    }

    public boolean getState() {
        return isClicked;
    }

    @Override
    public boolean isSelectedView(float x, float y) {
        if (x>mLeft && x<mLeft + mWidth && y>mTop && y<mTop+mHeight) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnableLongClick() {
        return true;
    }

    public void drawText(Canvas canvas) {
        // Blocks made invisible in makeSection draw nothing.
        if (mModel.visible) {
            // Starts one pixel below mTop, leaving a gap between stacked blocks.
            canvas.drawRect(mLeft, mTop + 1, mLeft + mWidth, mTop + mHeight, mRectPaint);

            if (mAttendeeBitmap != null) {
                canvas.drawBitmap(mAttendeeBitmap, mLeft + 5, mTop + (int) mTexttop + 5, mRectPaint);
            }

            if (mStickerBitmap != null) {
                // The sticker sits after the attendee icon, or at the 5 px inset when there is
                // none.
                canvas.drawBitmap(mStickerBitmap, mLeft + mAttendeeWidth + 5, mTop + (int) mTexttop, mRectPaint);
            }

            if (isSpaceExtraText) {
                canvas.save();
                canvas.translate(mLeft + 5, mTop + (int) mTexttop + 2);
                mLayout.draw(canvas);
                canvas.restore();

                canvas.save();
                // Moves the extra layout below the title by lineCount - 1 rows of 13 dp plus line
                // spacing; the title ends with a newline, so its layout has one more line.
                canvas.translate(mLeft, mTop + (int) mTexttop + 2 + spacingAdd + (spacingAdd * (mLayout.getLineCount() - 1))
                        + ((mLayout.getLineCount() - 1) * CommonUtils.convertDipToPixels(mContext, 13)));

                extraLayout.draw(canvas);
                canvas.restore();
            } else {
                canvas.save();
                canvas.translate(mLeft + 5, mTop + (int) mTexttop);
                mLayout.draw(canvas);
                canvas.restore();
            }
            
            // Drawn last, so the translucent cover lies over the text and icons.
            if(mDeclineAttendee) {
                canvas.drawRect(mLeft, mTop, mLeft+mWidth, mTop+mHeight, mDeclinePaint);
            }
        }        
    }
}
