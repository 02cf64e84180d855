/*
 * Shows a rating popup. Touching the top area, the row of point images or any point starts the
 * highlight, and lifting the finger sends the user to the app's store page and closes the popup.
 * The close button, its surrounding layout and the back key all just finish the activity.
 */
package net.daum.android.solcalendar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.daum.mf.tiara.TiaraFragmentBaseActivity;

public class SolShareGGplayPoint extends TiaraFragmentBaseActivity implements View.OnTouchListener, View.OnClickListener {
    private ViewGroup mPointLayout;
    private ViewGroup mCloseLayout;
    private View mCloseBt;
    private ViewGroup mTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_google_play);

        mTop = (ViewGroup) findViewById(R.id.ggplay_top);
        mPointLayout = (ViewGroup) findViewById(R.id.ggplay_bottom);
        mCloseLayout = (ViewGroup) findViewById(R.id.alert_close_layout);
        mCloseBt = findViewById(R.id.alert_close);

        // The bottom layout and each of its children get the same touch listener, so a touch
        // anywhere in the row triggers the highlight and then the store link.
        mTop.setOnTouchListener(this);
        mPointLayout.setOnTouchListener(this);
        int count = mPointLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            mPointLayout.getChildAt(i).setOnTouchListener(this);
        }

        mCloseBt.setOnClickListener(this);
        mCloseLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        nextStep();
    }

    public void nextStep() {
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.alert_close) {
            nextStep();
        } else if (view.getId() == R.id.alert_close_layout) {
            // A tap on the layout around the close button also shows the button as pressed before
            // closing.
            mCloseBt.setPressed(true);
            nextStep();
        }
    }

    /**
     * Sets every child of the point row to the selected image and sleeps 50 ms after each one on
     * the calling thread. Five points therefore hold the touch handler for about 250 ms. Every
     * child is cast to ImageView.
     */
    private void reDrawPoint(){
        int count = mPointLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            ((ImageView)mPointLayout.getChildAt(i)).setImageResource(R.drawable.comm_btn_ggplay_point_selected);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the HTTPS store URL with a rating referrer first. On ActivityNotFoundException it
     * retries a plain HTTP URL built from the running package name. The retry is not caught, and
     * both paths finish the popup after starting.
     */
    public void sendGgplay(Context context) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=net.daum.android.solcalendar&referrer=utm_source%3Drating");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(goToMarket);
            finish();
        } catch (ActivityNotFoundException e) {
            Intent goToMarket1 = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
            goToMarket1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(goToMarket1);
            finish();
        }
    }


    /**
     * ACTION_DOWN returns true so the view goes on to receive ACTION_UP. Every action other than
     * DOWN is passed to the activity's onTouchEvent, and its result is returned.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean returnVal = true;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            reDrawPoint();
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                sendGgplay(getApplicationContext());
            }
            returnVal = super.onTouchEvent(motionEvent);
        }
        return returnVal;
    }
}
