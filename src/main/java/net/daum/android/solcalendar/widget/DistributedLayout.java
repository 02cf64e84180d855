/*
 * Lays out its children in one left-to-right row of square cells. Each cell's side is the smaller
 * of a configured maximum and the width that fits columnCount cells plus spacing and padding.
 * During measuring, every child gets an exact square size, and TextView children also get a pixel
 * text size: one for digits-only labels and one for other labels. Each size is found by stepping
 * the default text size one pixel at a time until the widest matching label fills about a set
 * fraction of the cell.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import net.daum.android.solcalendar.Styleables;

public class DistributedLayout extends ViewGroup {
    /**
     * Width a full row of columnCount cells would need, including spacing and padding; recomputed
     * on every measure pass and zero before the first.
     */
    private int totalWidth;
    private int itemSpacing = 0;
    private int columnCount = 3;
    private int maxItemSize = 80;

    /**
     * Fraction of the cell side that the widest digits-only label may span; textRatio is the same
     * for the other labels.
     */
    private float digitTextRatio = 2f / 3f;
    private float textRatio = 2f / 3f;

    /**
     * Scratch paint; computeTextSize overwrites it from a fresh TextView paint on each call, so no
     * size carries over between calls.
     */
    private TextPaint measurePaint;

    public DistributedLayout(Context context) {
        this(context, null);
    }

    public DistributedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DistributedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        measurePaint = new TextPaint();

        if (attrs != null) {
            // Attribute indices 0 to 4 map to digitTextRatio, textRatio, maxItemSize, itemSpacing
            // and columnCount; absent attributes keep the same defaults as the field initializers.
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, Styleables.DistributedLayout, defStyle, 0);
            if (styledAttrs != null) {
                itemSpacing = styledAttrs.getDimensionPixelSize(3, 0);
                columnCount = styledAttrs.getInteger(4, 3);
                maxItemSize = styledAttrs.getDimensionPixelSize(2, 80);
                digitTextRatio = styledAttrs.getFloat(0, 2f / 3f);
                textRatio = styledAttrs.getFloat(1, 2f / 3f);

                styledAttrs.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int childCount = getChildCount();

        // Example: a 300 px width, no padding, spacing 10 and three columns give (300 - 20) / 3 =
        // 93, so the cell is capped at the 80 px default.
        int itemSize = computeItemSize(width);
        int itemSizeMeasureSpec = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY);

        // Both sizes depend only on the cell side and the current child texts, so they are
        // recomputed each pass; the cast drops fractional pixels.
        int digitTextSize = (int) computeTextSize(getContext(), itemSize, true);
        int textSize = (int) computeTextSize(getContext(), itemSize, false);

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null) {
                child.measure(itemSizeMeasureSpec, itemSizeMeasureSpec);

                if (child instanceof TextView) {
                    TextView childText = (TextView) child;
                    CharSequence text = childText.getText();
                    // An empty text counts as digits only for TextUtils.isDigitsOnly, so it gets
                    // the digit size.
                    if (text != null) {
                        // Digit only
                        if (TextUtils.isDigitsOnly(text.toString())) {
                            childText.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitTextSize);
                        } else {
                            childText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        }
                    }
                }
            }
        }

        // With the 80 px cells and spacing 10 from the example above, a three-column row needs 80
        // * 3 + 10 * 2 = 260 px plus padding.
        totalWidth = itemSize * columnCount + (itemSpacing * (columnCount - 1)) + getPaddingLeft() + getPaddingRight();

        // The reported width follows the actual child count rather than columnCount, and the
        // height is one cell plus vertical padding, so only a single row is reserved.
        setMeasuredDimension(itemSize * childCount + (itemSpacing * (childCount - 1)) + getPaddingLeft()
                + getPaddingRight(), getPaddingTop() + itemSize + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int width = r - l;
        computeItemSize(width);

        // Each child starts where the previous one ended plus itemSpacing, and all children share
        // the top padding line.
        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null) {
                int right = child.getMeasuredWidth() + xPos;
                child.layout(xPos, yPos, right, child.getMeasuredHeight() + yPos);
                xPos = itemSpacing + right;
            }
        }
    }

    /**
     * Integer division drops the remainder, and the result can fall to zero or below when spacing
     * and padding take up the whole width.
     */
    private int computeItemSize(int width) {
        int itemSize = maxItemSize;
        int totalSpacing = itemSpacing * (columnCount - 1);

        itemSize = Math.min(itemSize, (width - totalSpacing - getPaddingLeft() - getPaddingRight()) / columnCount);
        return itemSize;
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getItemSpacing() {
        return itemSpacing;
    }

    /**
     * Starts from the default size of a plain TextView and returns it unchanged when no child
     * label matches. The target width is the ratio times the side, cut to 60 percent for a
     * single-character label: side 80 and ratio 2/3 give 53.3 px, or 32 px for one character.
     */
    private float computeTextSize(Context context, int size, boolean digitOnly) {

        TextView textView = new TextView(context);
        measurePaint.set(textView.getPaint());

        float originTextSize = measurePaint.getTextSize();

        float defaultTextSize = originTextSize;
        String compareText = findLongestText(measurePaint, digitOnly);

        if (!TextUtils.isEmpty(compareText)) {
            float textRatio = digitOnly ? digitTextRatio : this.textRatio;
            float textSize = textRatio * size;
            if (compareText.length() == 1) {
                textSize *= 0.6f;
            }

            // The direction is fixed once. When shrinking, the loop stops at the last size still
            // wider than the target, or before the size would reach zero. When growing, it stops
            // at the largest size still narrower than the target.
            int diffValue = measurePaint.measureText(compareText) > textSize ? -1 : 1;

            while (true) {
                measurePaint.setTextSize(defaultTextSize + diffValue);
                float calculateSize = measurePaint.measureText(compareText);

                if ((diffValue < 0 && defaultTextSize + diffValue > 0 && calculateSize > textSize)
                        || (diffValue > 0 && calculateSize < textSize)) {
                    defaultTextSize += diffValue;
                } else {
                    break;
                }
            }
        }
        return defaultTextSize;
    }

    /**
     * Returns the child TextView text that is widest under the given paint, optionally only
     * digits-only texts. Among equal widths the first wins, and an empty string comes back when
     * nothing matches or every width is zero.
     */
    private String findLongestText(TextPaint paint, boolean digitOnly) {
        float lastWidth = 0;
        String result = "";

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null && child instanceof TextView) {
                TextView childText = (TextView) child;
                CharSequence text = childText.getText();
                if (text != null) {
                    String textString = text.toString();
                    if (digitOnly && !TextUtils.isDigitsOnly(textString)) {
                        continue;
                    }

                    float width = paint.measureText(textString);

                    if (width > lastWidth) {
                        lastWidth = width;
                        result = textString;
                    }
                }
            }
        }
        return result;
    }
}
