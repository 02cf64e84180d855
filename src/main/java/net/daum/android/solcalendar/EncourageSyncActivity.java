/*
 * Asks the user to sync the calendar named by the calendar_id and calendar_name extras. Yes opens
 * EncourageSyncMoveActivity with those extras, why reveals a message naming the calendar, and no
 * or close just finish. On destroy the never-again checkbox is saved, inverted, as the
 * encourage_sync preference.
 */
package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.mf.tiara.TiaraBaseActivity;

public class EncourageSyncActivity extends TiaraBaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Inflated from a ViewStub on the first why tap; null until then.
     */
    private View detailMessageLayout;
    private TextView yesText;
    private ImageView yesImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.encourage_sync);

        View yesLayout = findViewById(R.id.yes_layout);
        yesLayout.setOnClickListener(this);
        yesLayout.setOnTouchListener(this);

        yesText = (TextView)yesLayout.findViewById(R.id.yes_text);
        yesImage = (ImageView)yesLayout.findViewById(R.id.yes_image);

        findViewById(R.id.no_layout).setOnClickListener(this);
        findViewById(R.id.why).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yes_layout:
                openMoveActivity();
                break;
            case R.id.no_layout:
            case R.id.close:
                finish();
                break;
            case R.id.why:
                showDetailMessage();
                break;
            case R.id.close_detail_message:
                if (detailMessageLayout != null) {
                    detailMessageLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Swaps the yes label and icon between their pressed and normal looks; returning false lets
     * the click listener still fire.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int viewId = v.getId();
        int eventId = event.getAction();

        if (viewId == R.id.yes_layout) {
            if (eventId == MotionEvent.ACTION_DOWN) {
                yesText.setTextColor(Color.WHITE);
                yesImage.setImageResource(R.drawable.sync_ico_refresh_pressed);
            } else if (eventId == MotionEvent.ACTION_UP) {
                yesText.setTextColor(0xff4f82d8);
                yesImage.setImageResource(R.drawable.sync_ico_refresh_normal);
            }
        }

        return false;
    }

    private void showDetailMessage() {
        // A ViewStub can be inflated only once, so later taps just show the existing layout again.
        if (detailMessageLayout == null) {
            ViewStub stub = (ViewStub)findViewById(R.id.detail_message_layout_stub);
            detailMessageLayout = stub.inflate();

            String title = getIntent().getStringExtra("calendar_name");
            // A missing name becomes "No name", so both the text and the span length are defined.
            if (title == null) {
                title = "No name";
            }

            View closeButton = detailMessageLayout.findViewById(R.id.close_detail_message);
            closeButton.setOnClickListener(this);

            // The span starts where %s sits in the unformatted template, which holds while no text
            // before it changes length. For a template "Sync %s?" and the title "Work", start is 5
            // and the span covers 5 to 9.
            final int color = 0xfffbaeae;
            String message = getString(R.string.encourage_sync_calendar_message);
            int start = message.indexOf("%s");
            SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.encourage_sync_calendar_message, title));
            ssb.setSpan(new ForegroundColorSpan(color), start, start + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView textView = (TextView)detailMessageLayout.findViewById(R.id.detail_message);
            textView.setText(ssb);
        }

        detailMessageLayout.setVisibility(View.VISIBLE);
    }

    private void openMoveActivity() {
        Intent intent = getIntent();

        Intent moveIntent = new Intent();
        moveIntent.setClass(this, EncourageSyncMoveActivity.class);
        // -1 is passed when the caller gave no calendar_id.
        moveIntent.putExtra("calendar_id", intent.getLongExtra("calendar_id", -1L));
        moveIntent.putExtra("calendar_name", intent.getStringExtra("calendar_name"));
        startActivityForResult(moveIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OK or result code 2 from the move screen closes this prompt too; any other result
        // returns to it.
        if (resultCode == Activity.RESULT_OK || resultCode == 2) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The preference records whether to show the prompt again, so a checked box saves false.
        CheckBox neverAgain = (CheckBox)findViewById(R.id.never_again);
        AppWidgetPrefs.putBoolean(this, "net.daum.android.solcalendar.preference", "encourage_sync", !neverAgain.isChecked());
        super.onDestroy();
    }

}
