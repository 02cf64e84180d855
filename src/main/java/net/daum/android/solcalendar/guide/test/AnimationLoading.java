package net.daum.android.solcalendar.guide.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import net.daum.android.solcalendar.R;

/**
 * Test screen that hosts one animated view and starts its animation from a button.
 */
public class AnimationLoading extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_animation_loading);

        LinearLayout layout = (LinearLayout) findViewById(R.id.container);
        // The activity is passed both as owner and as Context; the view uses the owner when
        // inflating animator resources.
        final AnimationLoading$MyAnimationView animationView = new AnimationLoading$MyAnimationView(this, this);
        layout.addView(animationView);

        final Button startButton = (Button) findViewById(R.id.startButton);
        // The animators are built on the first click, not here.
        startButton.setOnClickListener(new StartClickListener(this, animationView));
    }
}
