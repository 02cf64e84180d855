/*
 * Folds a single child like an accordion: the child area is cut into equal strips along its width
 * or height, and each strip is drawn through its own perspective matrix so that neighbouring
 * strips tilt in opposite directions. refresh runs initFolding first, which builds the strip
 * rectangles, paints and gradients and then sets initialized. It then runs updateFolds, which
 * turns foldFactor into the strip matrices, edge insets, shadow alpha and the foldsValid flag.
 * dispatchDraw reads that shared state. setFoldFactor also shrinks the layout params to the folded
 * size, so the parent reserves only that much space.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.Styleables;

/**
 * A container view that folds its child. The number of folds can vary.
 */
public class FoldingLayout extends ViewGroup {

    public FoldingLayout(Context context) {
        super(context);
    }

    public FoldingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                Styleables.FoldingLayoutStyle, 0, 0);
        try {
            // Attribute 0 gives the unfolded height in pixels (default 34), attribute 1 the fold
            // factor that every refresh restores, and attribute 2 the strip count.
            viewHeight = (int) a.getDimension(0, 34);
            initialFoldFactor = a.getInteger(1, 0);
            numberOfFolds = a.getInteger(2, 2);
        } finally {
            a.recycle();
        }
        // The strip geometry uses the display width in pixels, not a measured width.
        viewWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The scaled and current sizes start at the unfolded size, so setFoldFactor has a size to
        // use when updateFolds returns early, as it does for an initial factor of 1.
        scaledWidth = viewWidth;
        scaledHeight = viewHeight;
        currentWidth = viewWidth;
        currentHeight = viewHeight;
        borderPaint = new Paint();
        borderPaint.setColor(Color.DKGRAY);
        borderPaint.setStrokeWidth(4);
        refresh();
    }

    public FoldingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, LayoutParams params, boolean preventRequestLayout) {
        // The count is taken before the add, so adding to a layout that already holds one child
        // throws instead of inserting, and getChildAt(0) stays the only child drawn.
        checkChildCount(getChildCount());
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // The public add path follows the same one-child rule.
        checkChildCount(getChildCount());
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child is laid out at the origin at its full measured size; folding exists only at
        // draw time, so layout never sees the folded geometry.
        View child = getChildAt(0);
        child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
    }

    private void checkChildCount(int count) {
        if (count==1) {
            throw new ChildCountException(this, tooManyChildrenMessage);
        }
    }

    public void setFoldListener(FoldListener listener) {
        this.foldListener = listener;
    }

    // Strings
    private final String tooManyChildrenMessage = "Folding Layout can only 1 child at most";
    // Styling
    private final float maxShadowAlpha = 0.8f;
    private final float minShadowAlpha = 0.5f;
    /**
     * Viewing distance in pixels for the perspective ratio in updateFolds; a larger value brings
     * the ratio closer to 1 and flattens the taper.
     */
    private final int perspectiveDepth = 1500;
    /**
     * Four corners as x,y pairs, matching setPolyToPoly with a count of 4.
     */
    private final int pointCount = 8;
    // Dimensions
    private int viewWidth, viewHeight;
    /**
     * Source region of each strip within the child, in child coordinates, numbered from the top or
     * the left.
     */
    private Rect[] foldRects;
    private float foldWidth, foldHeight;
    private float scaledWidth, scaledHeight;
    // Folding
    private Orientation orientation = Orientation.VERTICAL;
    /**
     * Position along the fold axis where the folded stack is pinned; updateFolds multiplies it by
     * viewWidth or viewHeight.
     */
    private float anchorFactor = 0; // 0 to 1
    private float foldFactor = 0; // 0 to 1
    private int initialFoldFactor = 0;
    private int numberOfFolds = 2;
    private boolean horizontal = true;
    private Paint shadowPaint;
    private Paint frontPaint;
    private Paint backPaint;
    private LinearGradient frontGradient;
    private LinearGradient backGradient;
    private Matrix gradientMatrix;
    private float[] dstPoints;
    private float[] srcPoints;
    /**
     * One matrix per strip, rebuilt by each updateFolds and applied in dispatchDraw.
     */
    private Matrix[] foldMatrices;
    private Rect childBounds;
    /**
     * Size of one folded strip: the fold axis shrinks by (1 - foldFactor) and the cross axis by
     * the perspective ratio.
     */
    float currentWidth, currentHeight;
    /**
     * Where the narrowed edge of a strip starts and ends, centred inside the scaled strip box.
     */
    float leftInset, rightEdge, topInset, bottomEdge;
    private boolean initialized = false;
    /**
     * False when fully folded or when a strip would flip over; dispatchDraw then draws nothing for
     * a non-zero factor, and setFoldFactor picks the colour-resource background.
     */
    private boolean foldsValid = true;
    /**
     * The factor seen by the previous updateFolds, used to detect when the factor leaves or
     * returns to 0.
     */
    private float lastFoldFactor = 0;
    private FoldListener foldListener;
    private Paint borderPaint;

    /**
     * Resizes the layout to currentHeight (currentWidth when horizontal) times the fold count. E.g. height 34, two folds, factor
     * 0.5: currentHeight is 8.5 and the height is (int) 17. At factor 1, updateFolds returns
     * before recomputing currentHeight, so the last height stays. Layout params must exist when
     * the factor changes.
     */
    public void setFoldFactor(float factor) {
        LayoutParams params = getLayoutParams();
        // An equal factor is skipped, so repeating a value neither resizes the view nor notifies
        // the listener.
        if (factor != foldFactor) {
            foldFactor = factor;
            updateFolds();
            if (horizontal) {
                params.width = (int) (currentWidth * numberOfFolds);
            } else {
                params.height = (int) (currentHeight * numberOfFolds);
            }
            // foldsValid has just been set by updateFolds, so the background follows the new
            // factor.
            if (foldsValid) {
                setBackgroundColor(Color.BLACK);
            } else {
                setBackgroundColor(getResources().getColor(R.color.task_list_background));
            }
            // Reassigning the params requests a new layout at the folded size.
            setLayoutParams(params);
        }
    }

    public void setOrientation(Orientation orientation) {
        if (orientation != this.orientation) {
            this.orientation = orientation;
            refresh();
        }
    }

    public void setAnchorFactor(float anchor) {
        if (anchor != anchorFactor) {
            anchorFactor = anchor;
            refresh();
        }
    }

    public void setNumberOfFolds(int folds) {
        if (folds != numberOfFolds) {
            numberOfFolds = folds;
            refresh();
        }
    }

    /**
     * Each setter funnels here. initFolding resets foldFactor to initialFoldFactor and
     * lastFoldFactor to 0, so changing orientation, anchor or fold count discards the current
     * fold.
     */
    private void refresh() {
        initFolding(orientation, anchorFactor, numberOfFolds);
        updateFolds();
        invalidate();
    }

    private void initFolding(Orientation orientation, float anchor, int folds) {
        // Init folding
        srcPoints = new float[pointCount];
        // Initial source
        dstPoints = new float[pointCount];
        childBounds = new Rect();
        // initialized stays false until the end of this method, and updateFolds does nothing while
        // it is false.
        foldFactor = initialFoldFactor;
        lastFoldFactor = 0;
        initialized = false;
        // Init paints
        shadowPaint = new Paint();
        frontPaint = new Paint();
        backPaint = new Paint();
        // Init gradients
        this.orientation = orientation;
        horizontal = orientation == Orientation.HORIZONTAL;
        if (horizontal) {
            // Horizontal strips are shaded with a front gradient that spans 0 to 0.5 in x;
            // updateFolds scales it to the strip width.
            frontGradient = new LinearGradient(0, 0, 0.5f, 0, 0xff000000, 0x0000000, Shader.TileMode.CLAMP);
        } else {
            // Vertical gradients span 0 to 1 in y and are stretched to the strip height in
            // updateFolds.
            backGradient = new LinearGradient(0, 0, 0f, 1.0f, 0xffe4e6e6, 0xffdedfde, Shader.TileMode.CLAMP);
            frontGradient = new LinearGradient(0, 0, 0f, 1.0f, 0xffe9ebeb, 0xfffefeff, Shader.TileMode.CLAMP);
        }
        // Init paints with gradients
        frontPaint.setStyle(Paint.Style.FILL);
        frontPaint.setShader(frontGradient);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setShader(backGradient);
        // Init matrices
        gradientMatrix = new Matrix();
        anchorFactor = anchor; // between 0 and 1
        // Number of divisions
        numberOfFolds = folds; // 2 folds, 3 folds...
        foldRects = new Rect[numberOfFolds];
        foldMatrices = new Matrix[numberOfFolds];
        for (int i = 0; i < numberOfFolds; i++) {
            foldMatrices[i] = new Matrix();
        }
        int height = viewHeight;
        int width = viewWidth;
        // Example: vertical, height 35, two folds. 17.5 rounds to 18, so strip 0 covers 0 to 18;
        // because 2 * 18 > 35, strip 1 is clamped to 18 to 35, which is 17 rows.
        int foldLength = Math.round(horizontal ? width / (float) numberOfFolds : height / (float) numberOfFolds);
        for (int i = 0; i < numberOfFolds; i++) {
            if (horizontal) {
                // length of current fold can be less than foldLength in the
                // case that the layout width is not a multiple of the
                // foldLength
                int currentFoldLength = ((i + 1) * foldLength > width) ? width - (i * foldLength) : foldLength;
                foldRects[i] = new Rect((i) * foldLength, 0, (i) * foldLength + currentFoldLength, height);
            } else {
                int currentFoldLength = ((i + 1) * foldLength > height) ? height - (i * foldLength) : foldLength;
                foldRects[i] = new Rect(0, (i) * foldLength, width, (i) * foldLength + currentFoldLength);
            }
        }
        // Init defaults;
        if (horizontal) {
            // These hold one unfolded strip's size; updateFolds only ever enlarges them into
            // scaledWidth and scaledHeight.
            foldHeight = height;
            foldWidth = foldLength;
        } else {
            foldHeight = foldLength;
            foldWidth = width;
        }
        initialized = true;
    }

    private void updateFolds() {
        // Don't update the folds if the views haven't been initialized yet.
        foldsValid = true;
        if (!initialized) {
            return;
        }
        // Fully folded: the folds are not drawn.
        if (foldFactor == 1.0f) {
            foldsValid = false;
            return;
        }
        // Notify the listener as it folds to 0 and as it starts to stretch
        if (foldFactor == 0.0f && lastFoldFactor > 0.0f && foldListener != null) {
            foldListener.onFoldEnded();
        }
        if (lastFoldFactor == 0.0f && foldFactor > 0.0f && foldListener != null) {
            foldListener.onFoldStarted();
        }
        // The factor is recorded before the matrix work, so an invalid return further down still
        // counts as the last seen factor.
        lastFoldFactor = foldFactor;
        for (int i = 0; i < numberOfFolds; i++) {
            foldMatrices[i].reset();
        }
        float unfoldFactor = (1 - foldFactor);
        float unfoldedSize = horizontal ? viewWidth * unfoldFactor : viewHeight * unfoldFactor;
        // Worked example: vertical, height 34, two folds, factor 0.5. unfoldedSize is 17 and size
        // is round(8.5) = 9; since foldHeight 17 is not below 9, scaledHeight stays 17.
        float size = Math.round(unfoldedSize / (float) numberOfFolds);
        scaledWidth = (foldWidth < size) ? size : foldWidth;
        scaledHeight = (foldHeight < size) ? size : foldHeight;
        float sizeSquared = size * size;
        float maxHyp = horizontal ? scaledWidth * scaledWidth : scaledHeight * scaledHeight;
        float temp = (horizontal ? maxHyp - sizeSquared : maxHyp - sizeSquared);
        // By Pythagoras, a strip of length scaledHeight (or scaledWidth) projected to length size
        // leans back by sqrt(scaled² - size²); in the example that is sqrt(289 - 81) ≈ 14.4.
        float unmitigated = (float) Math.sqrt(temp);
        // Perspective scale of the narrowed edge, 1500 / (14.4 + 1500) ≈ 0.99 in the example, so
        // the cross axis narrows as the fold deepens.
        float ratio = (perspectiveDepth / (unmitigated + perspectiveDepth));
        if (horizontal) {
            currentWidth = scaledWidth * (1 - foldFactor);
            currentHeight = scaledHeight * ratio;
        } else {
            currentWidth = scaledWidth * ratio;
            // In the example currentHeight is 17 * 0.5 = 8.5, which setFoldFactor multiplies back
            // to 17 for two folds.
            currentHeight = scaledHeight * (1 - foldFactor);
        }
        // The insets centre the narrowed edge in the strip box; vertical folds use the left and
        // right pair, horizontal folds the top and bottom pair.
        topInset = (scaledHeight - currentHeight) / 2f;
        bottomEdge = topInset + currentHeight;
        leftInset = (scaledWidth - currentWidth) / 2f;
        rightEdge = leftInset + currentWidth;

        // The anchor in pixels along the fold axis; fNum is the same position counted in strips.
        float clampedAnchor = horizontal ? anchorFactor * viewWidth : anchorFactor * viewHeight;
        float fNum = horizontal ? (clampedAnchor / scaledWidth) : (clampedAnchor / scaledHeight);

        // Source corners of one scaled strip, in the order top-left, bottom-left, top-right,
        // bottom-right.
        srcPoints[0] = 0;
        srcPoints[1] = 0;
        srcPoints[2] = 0;
        srcPoints[3] = scaledHeight;
        srcPoints[4] = scaledWidth;
        srcPoints[5] = 0;
        srcPoints[6] = scaledWidth;
        srcPoints[7] = scaledHeight;
        for (int j = 0; j < numberOfFolds; j++) {
            // Even strips keep their leading edge at full size and narrow at the trailing edge;
            // odd strips do the reverse, which produces the zigzag.
            boolean isEven = j % 2 == 0;
            if (horizontal) {
                dstPoints[0] = (clampedAnchor > j * scaledWidth) ? clampedAnchor + ((j - fNum) * currentWidth) : clampedAnchor + ((fNum - j) * currentWidth)
                        * -1;
                dstPoints[1] = isEven ? 0 : topInset;
                dstPoints[2] = dstPoints[0];
                dstPoints[3] = isEven ? scaledHeight : bottomEdge;
                dstPoints[4] = (clampedAnchor > (j + 1) * scaledWidth) ? clampedAnchor + (((j + 1) - fNum) * currentWidth) : clampedAnchor + ((fNum - j - 1) * currentWidth)
                        * -1;
                dstPoints[5] = isEven ? topInset : 0;
                dstPoints[6] = dstPoints[4];
                dstPoints[7] = isEven ? bottomEdge : scaledHeight;
            } else {
                dstPoints[0] = isEven ? 0 : leftInset;
                // Both arms work out to clampedAnchor + (j - fNum) * currentHeight, so strip j
                // starts j folded heights past the anchor; in the example, with anchor 0 and j =
                // 1, that is 8.5.
                dstPoints[1] = (clampedAnchor > j * scaledHeight) ? clampedAnchor + ((j - fNum) * currentHeight) : clampedAnchor + ((fNum - j) * currentHeight)
                        * -1;
                dstPoints[2] = isEven ? leftInset : 0;
                // The trailing edge is the same formula at j + 1, so each strip ends where the
                // next one begins; in the example that is 17 for j = 1.
                dstPoints[3] = (clampedAnchor > (j + 1) * scaledHeight) ? clampedAnchor + (((j + 1) - fNum) * currentHeight) : clampedAnchor + ((fNum - j - 1) * currentHeight)
                        * -1;
                dstPoints[4] = isEven ? scaledWidth : rightEdge;
                dstPoints[5] = dstPoints[1];
                dstPoints[6] = isEven ? rightEdge : scaledWidth;
                dstPoints[7] = dstPoints[3];
            }
            // Fast round
            for (int u = 0; u < pointCount; u++) {
                // Rounding to whole pixels turns the example's 8.5 into 9 for both the end of
                // strip 0 and the start of strip 1.
                dstPoints[u] = Math.round(dstPoints[u]);
            }

            // If any of the widths/heights are negative, that would mean
            // that one of the
            // folds has flipped and the folding should be disabled.
            if (horizontal) {
                if (dstPoints[4] <= dstPoints[0] || dstPoints[6] <= dstPoints[2]) {
                    foldsValid = false;
                    return;
                }
            } else {
                if (dstPoints[3] <= dstPoints[1] || dstPoints[7] <= dstPoints[5]) {
                    foldsValid = false;
                    return;
                }
            }

            // Maps the scaled strip box onto the four computed corners, combining the squeeze
            // along the fold axis with the perspective taper.
            foldMatrices[j].setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);
        }
        // Shadow strength grows with the fold: factor 0.5 gives (int) (255 * 0.5 * 0.8) = 102.
        int gradientAlpha = (int) (255 * foldFactor * maxShadowAlpha);
        shadowPaint.setColor(Color.argb(gradientAlpha, 0, 0, 0));
        if (horizontal) {
            // The gradients are defined on a unit span; this scaling makes the horizontal one
            // cover half the strip width and the vertical ones the full strip height.
            gradientMatrix.setScale(scaledWidth, 1);
            frontGradient.setLocalMatrix(gradientMatrix);
        } else {
            gradientMatrix.setScale(1, scaledHeight);
            frontGradient.setLocalMatrix(gradientMatrix);
            backGradient.setLocalMatrix(gradientMatrix);
        }
    }

    /**
     * Draws the child once per fold, each through its own fold matrix.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!initialized || foldFactor == 0) {
            // no folding, just draw:
            super.dispatchDraw(canvas);
        } else if (foldsValid) {
            // If the folds aren't valid, nothing is drawn.
            for (int i = 0; i < numberOfFolds; i++) {
                Rect rect = foldRects[i];
                // Each strip gets its own save and restore, so its matrix, clip and translations
                // don't carry into the next strip.
                canvas.save();
                canvas.concat(foldMatrices[i]);
                // Clip the canvas from at 0 and at the fold rect height / width to make it look like
                // the child veil has been cut into separate pieces.
                canvas.clipRect(0, 0, rect.right - rect.left, rect.bottom
                        - rect.top);
                if (horizontal) {
                    // Shifting by the strip's offset in the child moves that strip's part of the
                    // child to the clip origin, so the full child draw shows only strip i.
                    canvas.translate(-rect.left, 0);
                } else {
                    canvas.translate(0, -rect.top);
                }
                super.dispatchDraw(canvas);
                if (horizontal) {
                    // Undoing the shift lines the shading rectangle below up with the strip box at
                    // 0,0.
                    canvas.translate(rect.left, 0);
                } else {
                    canvas.translate(0, rect.top);
                }
                // Even strips are overlaid with shadowPaint when horizontal or backPaint when
                // vertical, and odd strips with frontPaint, all within the strip's clip.
                if (i % 2 == 0) {
                    canvas.drawRect(0, 0, scaledWidth, scaledHeight, horizontal ? shadowPaint : backPaint);
                } else {
                    canvas.drawRect(0, 0, scaledWidth, scaledHeight, frontPaint);
                }
                canvas.restore();
            }
        }
    }
}
