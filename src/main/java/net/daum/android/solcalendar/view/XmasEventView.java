/*
 * Plays a holiday animation across the whole view: a veil that fades, a flying figure, a village
 * image, falling snow and finally a waving figure. showIfNeeded checks an app setting, a fixed
 * date window and a once-per-day record in the default shared preferences. startAnimation runs
 * four ValueAnimators together in one AnimatorSet, and their updates call invalidate so that
 * onDraw reads their current values. The set makes the view visible when it starts and hides it
 * when it ends. Bitmaps and paints are created on the first draw.
 */
package net.daum.android.solcalendar.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;

public class XmasEventView extends View {

    private ValueAnimator fadeInAnimator;
    private ValueAnimator fadeOutAnimator;
    private ValueAnimator flyAnimator;
    private ValueAnimator frameAnimator;

    private Bitmap snowBitmap1;
    private Bitmap snowBitmap2;
    private Bitmap flyingSantaBitmap1;
    private Bitmap flyingSantaBitmap2;
    private Bitmap villageBitmap;
    private Bitmap helloSantaBitmap1;
    private Bitmap helloSantaBitmap2;

    /**
     * paint fills the veil; bitmapPaint carries the alpha for the village, the snow and the waving
     * figure.
     */
    private Paint paint, bitmapPaint;
    private Matrix matrix = new Matrix();
    private AnimatorSet animatorSet;

    // 랜덤하도록 가로/세로 비율이 정해져 있음.
    // [0] hstart, [1] vstart
    private float[][] snowPositions = {
            { 0.11f, 0.00f },
            { 0.55f, 0.00f },
            { 0.30f, 0.10f },
            { 0.70f, 0.15f },
            { 0.40f, 0.20f },
            { 0.12f, 0.25f },
            { 0.48f, 0.25f },
            { 0.80f, 0.26f },
            { 0.22f, 0.30f },
            { 0.09f, 0.35f },
            { 0.75f, 0.31f },
            { 0.40f, 0.40f },
            { 0.20f, 0.50f },
            { 0.90f, 0.51f },
            { 0.55f, 0.53f },
            { 0.11f, 0.53f },
            { 0.55f, 0.53f },
            { 0.30f, 0.63f },
            { 0.70f, 0.68f },
            { 0.40f, 0.73f },
            { 0.12f, 0.78f },
            { 0.48f, 0.78f },
            { 0.80f, 0.79f },
            { 0.22f, 0.83f },
            { 0.09f, 0.88f },
            { 0.75f, 0.84f },
            { 0.40f, 0.93f },
    };

    /**
     * These flags are shared between the animator listeners and onDraw. useFirstSanta picks the
     * flying bitmap, flyingEnabled switches from flying to waving once the flight ends, and
     * fadingOut turns on with the first fade-out update.
     */
    boolean useFirstSanta = true;
    boolean flyingEnabled = true;
    boolean fadingOut = false;

    public XmasEventView(Context context) {
        super(context);
    }

    public XmasEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XmasEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean showIfNeeded() {
        if (AppWidgetPrefs.isEventDisabled(getContext()) == false) {
            Time today = new Time();
            today.setToNow();
            // The animation only runs inside the fixed event window.
            if (today.year == 2014 && today.month == 11 && today.monthDay >= 23 && today.monthDay <= 25) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                Time lastShownTime = new Time();
                lastShownTime.set(prefs.getLong("xmas.event.last.shown", 0));
                // Compares calendar days rather than elapsed time, so a second call on the same
                // day returns false without animating.
                if (today.year == lastShownTime.year && today.month == lastShownTime.month && today.monthDay == lastShownTime.monthDay) {
                    Logger.debug("it was already shown today");
                } else {
                    startAnimation();
                    // The day is saved only after the animation starts, and true is returned only
                    // on this path.
                    prefs.edit().putLong("xmas.event.last.shown", today.toMillis(false)).apply();
                    return true;
                }
            } else {
                Logger.debug("it's not in the xmas event season");
            }
        }
        return false;
    }

    public void startAnimation() {
        // Cancelling a running set also delivers onAnimationEnd to the listener below, which hides
        // the view and clears the fields before they are rebuilt.
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        // A finished run leaves flyingEnabled false and fadingOut true, so both are reset here.
        useFirstSanta = true;
        flyingEnabled = true;
        fadingOut = false;

        animatorSet = new AnimatorSet();

        // Over 6 s the value falls linearly from 1 to -1 and rises back. Positive values draw the
        // first bitmap and negative ones the second. Because x is w * value, at 0.75 s the value
        // is 0.5 and the first figure sits at half the width.
        flyAnimator = ValueAnimator.ofFloat(1f, -1f, 1f);
        flyAnimator.setInterpolator(new LinearInterpolator());
        flyAnimator.setDuration(6000);
        flyAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float)animation.getAnimatedValue();
                useFirstSanta = v > 0;
                invalidate();
            }
        });
        flyAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // From here on, onDraw draws the waving figure instead of the flying one.
                flyingEnabled = false;
            }
        });

        // Delayed by 6 s so it starts as the flight ends; it counts 0 to 100 over 4 s, making the
        // whole set 10 s long.
        frameAnimator = ValueAnimator.ofInt(0, 100);
        frameAnimator.setInterpolator(new LinearInterpolator());
        frameAnimator.setDuration(4000);
        frameAnimator.setStartDelay(6000);
        frameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });

        // Drives both the veil fade and the snowfall over 9 s.
        fadeInAnimator = ValueAnimator.ofFloat(0f, 1f);
        fadeInAnimator.setInterpolator(new LinearInterpolator());
        fadeInAnimator.setDuration(9000);
        fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });

        // Starts at 8 s and runs for 1 s. Once its first update sets fadingOut, the village, snow
        // and waving figure take its falling alpha.
        fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f);
        fadeOutAnimator.setDuration(1000);
        fadeOutAnimator.setStartDelay(8000);
        fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fadingOut = true;
                invalidate();
            }
        });

        // All four start together, and their start delays order them in time.
        animatorSet.play(fadeInAnimator).with(flyAnimator).with(frameAnimator).with(fadeOutAnimator);
        animatorSet.addListener(new AnimatorSet.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
                animatorSet = null;
                flyAnimator = null;
                fadeInAnimator = null;
                fadeOutAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animatorSet.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w;
        float translateX, translateY, scale, offset;

        // villageBitmap stays null only until the first draw, so all bitmaps and both paints are
        // created together once. The animated values read below exist only after startAnimation
        // has built the animators.
        if (villageBitmap == null) {
            Resources res = getContext().getResources();
            villageBitmap = BitmapFactory.decodeResource(res, R.drawable.xmas_village);
            flyingSantaBitmap1 = BitmapFactory.decodeResource(res, R.drawable.xmas_flying_santa1);
            flyingSantaBitmap2 = BitmapFactory.decodeResource(res, R.drawable.xmas_flying_santa2);
            helloSantaBitmap1 = BitmapFactory.decodeResource(res, R.drawable.xmas_hello_santa1);
            helloSantaBitmap2 = BitmapFactory.decodeResource(res, R.drawable.xmas_hello_santa2);
            snowBitmap1 = BitmapFactory.decodeResource(res, R.drawable.xmas_snow_01);
            snowBitmap2 = BitmapFactory.decodeResource(res, R.drawable.xmas_snow_02);
            paint = new Paint();
            paint.setColor(0xffe2e2e2);
            paint.setStyle(Paint.Style.FILL);
            bitmapPaint = new Paint();
        }

        w = canvas.getWidth();
        int h = canvas.getHeight();

        final float ftv = (Float)fadeInAnimator.getAnimatedValue();
        // Veil alpha falls from 255 toward a floor of 10 as the fade-in runs. At a value of 0.5 it
        // is (int)(255*0.5+0.5) = 128.
        paint.setAlpha(Math.max(10, (int)(0xff * (1f - ftv) + 0.5f)));
        canvas.drawRect(0, 0, w, h, paint);

        if (flyingEnabled) {
            final float fvalue = (Float)flyAnimator.getAnimatedValue();

            if (useFirstSanta) {
                float topMargin = 0.25f;
                translateX = w * fvalue;
                // y starts at a quarter of the height and moves by an eighth of the height times
                // the value, so the first figure rises as it moves left.
                translateY = h * (topMargin + 0.125f * fvalue);
                canvas.drawBitmap(flyingSantaBitmap1, translateX, translateY, null);
            } else {
                float topMargin = 0.75f;
                scale = 0.8f;
                offset = flyingSantaBitmap2.getWidth() / 2;
                matrix.reset();
                // Scales the second bitmap to 80% around its centre before moving it. Its y is
                // three quarters of the height plus a quarter times the value, so negative values
                // lift it.
                matrix.setScale(scale, scale, offset, flyingSantaBitmap2.getHeight() / 2);
                translateX = w * fvalue;
                translateY = h * (topMargin + 0.25f * fvalue);
                matrix.postTranslate(translateX, translateY);
                canvas.drawBitmap(flyingSantaBitmap2, matrix, null);
            }
        }

        if (fadingOut) {
            bitmapPaint.setAlpha((int)(0xff * (Float)fadeOutAnimator.getAnimatedValue() + 0.5f));
        } else {
            bitmapPaint.setAlpha(0xff);
        }

        int x = (w - villageBitmap.getWidth()) / 2;
        int y = h - villageBitmap.getHeight();
        canvas.drawBitmap(villageBitmap, x, y, bitmapPaint);

        // Grows to 1.3 as the fade-in completes. A flake appears once this passes its vertical
        // start and sits at h*(scale-start). For example, start 0.25 with fade-in 0.5 gives scale
        // 0.65 and y 0.4h. Flakes at or below the bottom are skipped.
        scale = ftv * 1.3f;

        for (int i=0; i<snowPositions.length; ++i) {
            float[] position = snowPositions[i];
            if (position[1] <= scale) {
                float snowY = h * (scale - position[1]);
                if (snowY < h) {
                    float snowX = position[0] * w;
                    // Even indexes use the first snow bitmap and odd ones the second.
                    Bitmap bitmap = i % 2 == 0 ? snowBitmap1 : snowBitmap2;
                    canvas.drawBitmap(bitmap, snowX, snowY, bitmapPaint);
                }
            }
        }

        if (!flyingEnabled) {
            int frameIndex = (Integer)frameAnimator.getAnimatedValue();
            if (fadingOut) {
                bitmapPaint.setAlpha((int)(0xff * (Float)fadeOutAnimator.getAnimatedValue() + 0.5f));
            } else {
                // Fades the figure in over the first half of the frame run and caps alpha at 255.
                // At frame 25, alpha is (int)(25/100*2*255+0.5) = 128.
                bitmapPaint.setAlpha(Math.min(0xff, (int)(frameIndex / 100.f * 2 * 0xff + 0.5f)));
            }
            x = w / 3;
            // Switches bitmaps every 10 frame steps, which is 400 ms each across the 4 s run.
            if ((frameIndex / 10) % 2 == 0) {
                y = h - helloSantaBitmap1.getHeight();
                canvas.drawBitmap(helloSantaBitmap1, x, y, bitmapPaint);
            } else {
                y = h - helloSantaBitmap2.getHeight();
                canvas.drawBitmap(helloSantaBitmap2, x, y, bitmapPaint);
            }
        }
    }
}
