/*
 * Draws one attendee as a label holding the attendee's display name, centered and ellipsized, on a
 * background that reflects the bubble's mode and, when checking is on, whether the email is valid.
 * setItem stores the model and enters normal mode. setMode picks the colors and background; in
 * delete mode a delete icon is drawn at the right edge and the width grows to fit it.
 * getBubbleWidth sizes the view from the text width, clamped between a minimum and a density-based
 * maximum, and both onMeasure and arrange apply that size.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.lang.ref.WeakReference;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.AttendeeModel;
import net.daum.android.solcalendar.util.CommonUtils;

public class Bubble extends View {

    private final int colorNormal = Color.rgb(0x5C,0x95,0xF3);
    private final int colorPressed = Color.WHITE;

    public static final int MODE_NORMAL = 1;

    public static final int MODE_DELETE = 2;

    public static final float MARGIN_HOLIZONTAL_DP = 20;

    public static final float LINE_HEIGHT_DP = 25;
    public static final int BUBBLE_MIN_WIDTH_DP = 30;


    private boolean useFullAddress;
    private String title = "";


    private int bubbleWidth = 0;

    /**
     * Held in dip units, from getMaxWidth; getBubbleWidth subtracts both horizontal margins before
     * converting it to pixels.
     */
    private int bubbleMaxWidth = 0;

    private int mode;

    private TextPaint paint;

    private Bitmap imgDelete = null;

    private Rect rect = new Rect();



    /**
     * Held weakly so the bubble does not keep its model alive; getItem returns null once the model
     * is collected.
     */
    private WeakReference<AttendeeModel> weakItem;

    /**
     * Must be set through setValidCheck before setItem, because setItem runs setMode(MODE_NORMAL)
     * and that is when validity is judged.
     */
    private boolean needToValidationCheck;

    private boolean isValidation = false;

    public Bubble(Context context) {
        super(context);
        initialize();
    }

    public Bubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public Bubble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }


    private void initialize() {
        bubbleMaxWidth = getMaxWidth();

        paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
        paint.setTextSize(CommonUtils.convertDipToPixels(getContext(), 15));
        paint.setAntiAlias(true);
        paint.setColor(colorNormal);
        paint.setTextAlign(Paint.Align.CENTER);

        imgDelete = BitmapFactory.decodeResource(getResources(), R.drawable.comm_ico_attend_delete);

    }

    /**
     * Densities outside the four listed buckets, such as higher ones, fall through to the default
     * of 200.
     */
    private int getMaxWidth() {
        int width = 200;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:width = 80; break; // ldpi
            case DisplayMetrics.DENSITY_HIGH:width = 170; break; // hdpi
            case DisplayMetrics.DENSITY_MEDIUM:width = 140; break; // mdpi
            case DisplayMetrics.DENSITY_XHIGH:width = 200; break; // xhdpi
        }
        return width;
    }

    /**
     * In normal mode with checking on, an item that is gone or whose email fails validation gets
     * white text on the failed background; with checking off the bubble always counts as valid.
     * Delete mode switches to the pressed background and white text. arrange then reapplies the
     * size for the new mode.
     */
    public void setMode(int mode) {
        this.mode = mode;

        AttendeeModel item = getItem();

        if (mode == MODE_NORMAL) {
            if (needToValidationCheck) {
                if (item != null && item.validateEmail()) {
                    isValidation = true;
                    paint.setColor(colorNormal);
                    setBackgroundResource(R.drawable.suggest_bubble_bg);
                } else {
                    paint.setColor(Color.WHITE);
                    isValidation = false;
                    setBackgroundResource(R.drawable.comm_bg_attend_failed);
                }
            } else {
                isValidation = true;
                paint.setColor(colorNormal);
                setBackgroundResource(R.drawable.suggest_bubble_bg);
            }
        } else if (mode == MODE_DELETE) {
            setBackgroundResource(R.drawable.comm_bg_attend_pressed);

            bubbleWidth += imgDelete.getWidth();
            paint.setColor(Color.WHITE);
        }

        arrange();
    }


    public int getMode() {
        return mode;
    }

    public void setItem(AttendeeModel item) {
        weakItem = new WeakReference<AttendeeModel>(item);
        title = item.getDisplayName();

        setMode(MODE_NORMAL);
    }

    public AttendeeModel getItem() {
        return weakItem != null ? weakItem.get() : null;
    }

    public void arrange() {
        setMeasuredDimension(getBubbleWidth(), getBubbleHeight());

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getBubbleWidth(), getBubbleHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        arrange();

    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        String txt;

        if (mode == MODE_DELETE) {

            // In delete mode three spaces are appended, and the text gets only the width left
            // after the icon and its 9.5 dip inset, so the name stops short of the icon.
            txt = TextUtils
                    .ellipsize(title + "   ", paint, (getWidth()
                            - imgDelete.getWidth() - CommonUtils.convertDipToPixels(
                            getContext(), 9.5f)), TextUtils.TruncateAt.END)
                    .toString();
        } else {
            // Normal mode keeps a flat 20 pixel allowance, not a dip value.
            txt = TextUtils.ellipsize(title, paint, getWidth() - 20,
                    TextUtils.TruncateAt.END).toString();
        }

        // The text bounds give the glyph height. With CENTER alignment x is the bubble's middle,
        // and the baseline sits at (bubble height + glyph height - 2 dip) / 2, which centers the
        // glyphs vertically with a 1 dip shift upward.
        paint.getTextBounds(txt, 0, txt.length(), rect);

        //텍스트 위치 조정
        canvas.drawText(txt, getBubbleWidth() / 2, (getBubbleHeight()+rect.height()-CommonUtils.convertDipToPixels(getContext(),2)) / 2, paint);

        if (mode != MODE_DELETE) return;

        // The icon sits 9.5 dip in from the right edge and is centered vertically.
        canvas.drawBitmap(imgDelete, getWidth() - imgDelete.getWidth() - CommonUtils.convertDipToPixels(
                getContext(), 9.5f), (getBubbleHeight() - imgDelete.getHeight()) / 2, null);

    }

    /**
     * Example on xhdpi, where one dip is two pixels: the limit is 200 - 40 = 160 dip, or 320
     * pixels, and a 100 pixel title plus the 20 dip margin gives 140. Delete mode then adds the
     * icon width and 19 pixels after the limit check, so a delete-mode bubble can exceed the
     * limit. The 30 dip minimum of 60 pixels is applied last.
     */
    public int getBubbleWidth() {
        int maxWidth = CommonUtils.convertDipToPixels(getContext(),
                getBubbleMaxWidth() - (MARGIN_HOLIZONTAL_DP * 2));
        int minWidth = CommonUtils.convertDipToPixels(getContext(),
                BUBBLE_MIN_WIDTH_DP);
        bubbleWidth = (int) paint.measureText(title) + CommonUtils.convertDipToPixels(
                getContext(), MARGIN_HOLIZONTAL_DP);

        if ((maxWidth > 0) && (bubbleWidth > maxWidth)) bubbleWidth = maxWidth;

        if (mode == MODE_DELETE) {
            bubbleWidth += imgDelete.getWidth() + CommonUtils.convertDipToPixels(getContext(), 9.5f);
        }

        if (bubbleWidth < minWidth) {
            bubbleWidth = minWidth;
        }

        return bubbleWidth;
    }

    public int getBubbleHeight() {
        return CommonUtils.convertDipToPixels(getContext(), LINE_HEIGHT_DP);
    }

    public int getBubbleMaxWidth() {
        return bubbleMaxWidth;
    }

    public void setUseFullAddress(boolean useFullAddress) {
        this.useFullAddress = useFullAddress;
    }

    public void setValidCheck (boolean validCheck) {
        needToValidationCheck = validCheck;
    }

}
