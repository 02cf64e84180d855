/*
 * Shows four circles in a custom view and, when the start button is clicked, animates them with
 * four animators loaded from resources and run together. MyAnimationView owns the circle list, and
 * the animators pick their targets from it by index. createAnimators builds a single AnimatorSet
 * the first time start is called and keeps it in the animator field. The first animator reports
 * each frame to onAnimationUpdate, which moves circle 0 vertically and requests a redraw. onDraw
 * paints each circle at its own x and y.
 */
package net.daum.android.solcalendar.guide.test;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;

public class AnimationLoading extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_animation_loading);

        LinearLayout layout = (LinearLayout) findViewById(R.id.container);
        // The activity is passed twice: once for loading animator resources in createAnimators,
        // and once as the view's Context.
        final MyAnimationView animationView = new MyAnimationView(this, this);
        layout.addView(animationView);

        final Button startButton = (Button) findViewById(R.id.startButton);
        startButton.setOnClickListener(new StartClickListener(this, animationView));
    }

    public static class MyAnimationView extends View implements
            ValueAnimator.AnimatorUpdateListener {
        final AnimationLoading loading;
        Animator animator = null;

        /**
         * The order in which the constructor adds circles fixes their indices: 0 to 2 are gradient
         * circles and 3 is the green one. createAnimators targets circles 0, 2 and 3 by these
         * indices, so reordering the adds changes which circle each animator moves.
         */
        public final ArrayList<AnimatedCircle> circles = new ArrayList<AnimatedCircle>();

        public MyAnimationView(AnimationLoading loading,
                Context context) {
            super(context);
            this.loading = loading;
            addGradientCircle(50.0F, 50.0F);
            addGradientCircle(200.0F, 50.0F);
            addGradientCircle(350.0F, 50.0F);
            addCircle(500.0F, 50.0F, Color.GREEN);
        }

        private void createAnimators() {
            AnimationLoading activity = loading;
            // The set is built only once and cached in the animator field, so each later start
            // call restarts the same set instead of inflating new animators.
            if (this.animator == null) {
                ObjectAnimator moveByX = (ObjectAnimator) AnimatorInflater
                        .loadAnimator(activity, R.anim.test_object_animator);
                moveByX.addUpdateListener(this);
                moveByX.setTarget(this.circles.get(0));

                ValueAnimator moveByXValue = (ValueAnimator) AnimatorInflater
                        .loadAnimator(activity, R.anim.test_animator);
                moveByXValue
                        .addUpdateListener(new AnimationUpdateListener(this));

                AnimatorSet moveByX3 = (AnimatorSet) AnimatorInflater
                        .loadAnimator(activity, R.anim.test_animator_set);
                moveByX3.setTarget(this.circles.get(2));

                ObjectAnimator animator = (ObjectAnimator) AnimatorInflater
                        .loadAnimator(activity, R.anim.test_color_animator);
                animator.setTarget(this.circles.get(3));

                AnimatorSet set = new AnimatorSet();
                // playTogether starts all four animators at the same moment, so one start call
                // drives every circle.
                set.playTogether(new Animator[] { moveByX, moveByXValue, moveByX3,
                        animator });

                this.animator = set;
            }
        }

        public void start() {
            createAnimators();
            this.animator.start();
        }

        private AnimatedCircle createCircle(float x, float y) {
            OvalShape oval = new OvalShape();
            // Every circle is a 100 by 100 oval drawn from its own origin, and the gradient
            // coordinates below use this local box.
            oval.resize(100.0F, 100.0F);

            ShapeDrawable shapeDrawable = new ShapeDrawable(oval);

            AnimatedCircle circle = new AnimatedCircle(shapeDrawable);
            circle.setX(x);
            circle.setY(y);

            return circle;
        }

        private void addCircle(float x, float y, int color) {
            AnimatedCircle circle = createCircle(x, y);
            circle.setColor(color);
            this.circles.add(circle);
        }

        private void addGradientCircle(float x, float y) {
            AnimatedCircle circle = createCircle(x, y);

            // Math.random is in [0, 1), so each channel falls in 100 to 254 inclusive. This keeps
            // the start color bright enough that its quarter-strength end color stays distinct
            // from black.
            int r = (int) (Math.random() * 155.0D + 100.0D);
            int g = (int) (Math.random() * 155.0D + 100.0D);
            int b = (int) (Math.random() * 155.0D + 100.0D);
            // Division binds tighter than shift, and shift tighter than or. For example, r=200,
            // g=120, b=180 gives channels 50, 30, 45 and the end color 0xFF321E2D.
            int endColor = 0xFF000000 | r / 4 << 16 | g / 4 << 8 | b / 4;

            // The centre at (37.5, 12.5) with radius 50 puts the highlight up and to the left
            // inside the 100 by 100 oval. CLAMP repeats the end color beyond the radius.
            RadialGradient radialGradient = new RadialGradient(37.5F, 12.5F, 50.0F,
                    0xFF000000 | r << 16 | g << 8 | b, endColor, Shader.TileMode.CLAMP);

            Paint paint = circle.getShapeDrawable().getPaint();
            paint.setShader(radialGradient);
            this.circles.add(circle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (AnimatedCircle circle : this.circles) {
                // The canvas is translated to the circle's position before drawing and translated
                // back afterwards, so the next circle starts from the untranslated origin.
                canvas.translate(circle.getX(), circle.getY());
                circle.getShapeDrawable().draw(canvas);
                canvas.translate(-circle.getX(), -circle.getY());
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            invalidate();
            // The cast requires the first animator to produce Float values; any other type throws
            // ClassCastException here.
            this.circles.get(0)
                    .setY(((Float) animation.getAnimatedValue()).floatValue());
        }
    }
}
