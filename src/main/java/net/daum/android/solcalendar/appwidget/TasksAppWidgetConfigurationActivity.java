/*
 * Lets the user set a task widget's theme, transparency, color, font size and visibility while
 * previewing a black and a white version side by side. onCreate wires the listeners, reads the
 * widget id and builds a WidgetConfigState, which decides which controls and previews this widget
 * gets. It then loads the saved prefs into the controls. Confirming writes the controls back to
 * WidgetPrefs, returns RESULT_OK with the widget id, and broadcasts an update to the widget class
 * before finishing.
 */
package net.daum.android.solcalendar.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.ThemeType;
import net.daum.android.solcalendar.view.WidgetTheme;
import net.daum.mf.tiara.TiaraBaseActivity;

public class TasksAppWidgetConfigurationActivity extends TiaraBaseActivity {
    CompoundButton blackThemeButton;
    CompoundButton whiteThemeButton;

    SeekBar fontSizeSeeker;

    private int appWidgetId;
    private WidgetConfigState config;
    private ThemePreview blackPreview;
    private ThemePreview whitePreview;

    private SeekBar transparencySeeker;
    private RadioGroup colorGroup;
    private RadioGroup fontSizeGroup;
    private CompoundButton visibilityChecker;

    private boolean tracked; // tiara 추적 여부

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cancel result is set first so that leaving without confirming reports cancellation,
        // and the host then drops a newly placed widget.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.tasks_app_widget_configuration);

        findViewById(R.id.confirm_button).setOnClickListener(new ConfirmClickListener(this));

        blackThemeButton = (CompoundButton) findViewById(R.id.black_theme_preview_button);
        blackThemeButton.setOnCheckedChangeListener(new BlackThemeCheckListener(this));

        whiteThemeButton = (CompoundButton) findViewById(R.id.white_theme_preview_button);
        whiteThemeButton.setOnCheckedChangeListener(new WhiteThemeCheckListener(this));

        transparencySeeker = (SeekBar) findViewById(R.id.transparency_seeker);
        // Progress from 0 to 255 holds transparency, the inverse of alpha.
        transparencySeeker.setMax(255);
        transparencySeeker.setOnSeekBarChangeListener(new TransparencyChangeListener(this));

        colorGroup = (RadioGroup) findViewById(R.id.color_group);
        colorGroup.setOnCheckedChangeListener(new ColorGroupCheckListener(this));

        fontSizeGroup = (RadioGroup) findViewById(R.id.font_size_group);
        fontSizeGroup.setOnCheckedChangeListener(new FontSizeGroupCheckListener(this));

        fontSizeSeeker = (SeekBar) findViewById(R.id.font_size_seeker);
        fontSizeSeeker.setOnSeekBarChangeListener(new FontSizeChangeListener(this));
        findViewById(R.id.font_size_label).setOnLongClickListener(new FontSizeLongClickListener(this));

        visibilityChecker = (CompoundButton) findViewById(R.id.visibility_checker);

        // get widget id
        Intent intent = getIntent();
        appWidgetId = WidgetIdUtil.getAppWidgetId(intent);

        // find config activity specific properties
        config = WidgetConfigState.create(this, appWidgetId);
        applyConfigViews();

        loadConfig();
    }

    private void applyConfigViews() {
        applyVisibility(config);
        applyPreviews(config);
        applyBackground(config);
        applyButtonDrawables(config);
    }

    private void applyVisibility(WidgetConfigState config) {
        findViewById(R.id.transparency).setVisibility(config.showTransparency ? View.VISIBLE : View.GONE);
        findViewById(R.id.color).setVisibility(config.showColor ? View.VISIBLE : View.GONE);
        findViewById(R.id.font_size).setVisibility(config.showFontSize ? View.VISIBLE : View.GONE);
        findViewById(R.id.visibility).setVisibility(config.showVisibility ? View.VISIBLE : View.GONE);
    }

    private void applyPreviews(WidgetConfigState config) {
        LinearLayout previewLayout = (LinearLayout) findViewById(R.id.preview_layout);
        // The orientation comes from the config, so the two previews can be laid out side by side
        // or stacked.
        previewLayout.setOrientation(config.previewOrientation);

        blackPreview = config.blackPreview; // store for setColor/setTransparency operations
        final ViewGroup blackPreviewArea = (ViewGroup) findViewById(R.id.black_theme_preview_area);
        // Clearing the area first leaves exactly one preview in it if this runs again.
        blackPreviewArea.removeAllViews();
        blackPreviewArea.addView(blackPreview.getView());

        whitePreview = config.whitePreview; // store for setColor/setTransparency operations
        final ViewGroup whitePreviewArea = (ViewGroup) findViewById(R.id.white_theme_preview_area);
        whitePreviewArea.removeAllViews();
        whitePreviewArea.addView(whitePreview.getView());
    }

    private void applyBackground(WidgetConfigState config) {
        blackThemeButton.setBackgroundResource(config.previewBackground);
        whiteThemeButton.setBackgroundResource(config.previewBackground);
    }

    private void applyButtonDrawables(WidgetConfigState config) {
        // Runs only when color choice is shown. Each radio button's tag names a color resource,
        // and the shared selector drawable is tinted with that color.
        if (config.showColor) {
            int childCount = colorGroup.getChildCount();
            for (int k = 0; k < childCount; k++) {
                View child = colorGroup.getChildAt(k);
                if (child instanceof RadioButton) {
                    Resources r = getResources();
                    Drawable drawable = r.getDrawable(R.drawable.sel_widget_today_color);

                    Object tag = child.getTag();
                    String colorName = (String) tag;
                    int colorResId = r.getIdentifier(colorName, "color", getPackageName());
                    int colorValue = r.getColor(colorResId);

                    // mutate() gives this drawable its own state, so one button's tint does not
                    // spread to the others loaded from the same resource.
                    drawable.mutate().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
                    ((RadioButton) child).setButtonDrawable(drawable);
                }
            }
        }
    }

    private void loadConfig() {
        WidgetPrefs prefs = WidgetPrefs.getPrefs(this, appWidgetId);

        // Black is checked whenever the saved theme is not WHITE.
        boolean isWhite = isWhiteTheme(prefs.getTheme());
        blackThemeButton.setChecked(!isWhite);
        whiteThemeButton.setChecked(isWhite);

        // The saved alpha is inverted back into transparency. For example, alpha 200 sets progress
        // 55.
        transparencySeeker.setProgress(invertAlpha(prefs.getAlpha(255)));
        // A color that matches none of the listed resources selects color_3.
        colorGroup.check(colorToRadioId(prefs.getColor(-10747927)));
        fontSizeSeeker.setProgress(prefs.getFontSize(config.defaultFontSize));

        visibilityChecker.setChecked(prefs.isVisible(true));
        tracked = prefs.isTracked();
    }

    void setTransparency(int transparency) {
        // Inverts the seek bar value, so transparency 55 gives alpha 200 for both previews.
        int alpha = 255 - transparency;
        blackPreview.setAlpha(alpha);
        whitePreview.setAlpha(alpha);
    }

    void setColor(int color) {
        blackPreview.setColor(color);
        whitePreview.setColor(color);
    }

    void setFontSize(int fontSize) {
        blackPreview.setFontSize(fontSize);
        whitePreview.setFontSize(fontSize);

        // Keeps the preset buttons in step with the seek bar: a matching preset is checked, and
        // any other size clears the group.
        int radioId = fontSizeToRadioId(fontSize);
        if (radioId > 0) {
            fontSizeGroup.check(radioId);
        } else {
            fontSizeGroup.clearCheck();
        }

        // The numeric label is refreshed only while the free-size seek bar is visible.
        if (fontSizeSeeker.getVisibility() == View.VISIBLE) {
            updateFontSizeLabel(fontSize);
        }
    }

    private void updateFontSizeLabel(int fontSize) {
        String labelText = getString(R.string.widget_font_size) + " : " + fontSize;
        TextView textView = (TextView) findViewById(R.id.font_size_label);
        textView.setText(labelText);
    }

    final void onConfirm() {
        // Prefs are written before the broadcast so the widget reads the new values when it
        // rebuilds.
        saveConfig();
        // The analytics event is sent only when the prefs flag loaded at startup was set.
        if (tracked) {
            final boolean isWhiteTheme = whiteThemeButton.isChecked();

            // 위젯 디자인 설정 통계 추적
            Analytics.trackEvent("위젯 설치", config.widgetName, isWhiteTheme ? "White" : "Black", null);
        }
        sendResult();
        sendUpdateBroadcast();
        finish();
    }

    private void saveConfig() {
        WidgetPrefs prefs = WidgetPrefs.getPrefs(this, appWidgetId);
        prefs.setTheme(toThemeType(whiteThemeButton.isChecked()));
        // Stores 255 minus the progress, which turns transparency back into alpha. For example,
        // progress 55 stores 200.
        prefs.setAlpha(invertFontSize(transparencySeeker.getProgress()));
        prefs.setColor(getViewColor(colorGroup.getCheckedRadioButtonId()));
        prefs.setFontSize(fontSizeSeeker.getProgress());
        prefs.setVisible(visibilityChecker.isChecked());
    }

    private void sendResult() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
    }

    private void sendUpdateBroadcast() {
        // An explicit intent to the widget class named by the config, carrying the id so the
        // receiver knows which widget changed.
        Intent intent = new Intent(this, config.widgetClass);
        intent.setAction("net.daum.android.solcalendar.appwidget.configuration.updated");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        sendBroadcast(intent);
    }

    private boolean isWhiteTheme(WidgetTheme theme) {
        return ThemeType.WHITE.equals(theme);
    }

    private ThemeType toThemeType(boolean isWhite) {
        return isWhite ? ThemeType.WHITE : ThemeType.BLACK;
    }

    private int invertAlpha(int alpha) {
        return 255 - alpha;
    }

    private int invertFontSize(int fontSize) {
        return 255 - fontSize;
    }

    private int colorToRadioId(int color) {
        Resources r = getResources();

        if (color == r.getColor(R.color.white))
            return R.id.color_1;
        if (color == r.getColor(R.color.black))
            return R.id.color_2;
        if (color == r.getColor(R.color.pastel_pink))
            return R.id.color_4;
        if (color == r.getColor(R.color.pastel_purple))
            return R.id.color_5;
        if (color == r.getColor(R.color.pastel_yellow))
            return R.id.color_6;

        // Any color not matched above selects the third button.
        return R.id.color_3;
    }

    final int getViewColor(int viewId) {
        Resources r = getResources();
        String tag;
        int resId;

        // A radio button's tag names a color resource. When the id finds no view, pastel mint is
        // returned instead.
        View view = findViewById(viewId);
        if (view != null) {
            tag = String.valueOf(view.getTag());
            resId = r.getIdentifier(tag, "color", getPackageName());
        } else {
            resId = R.color.pastel_mint;
        }

        return r.getColor(resId);
    }

    private int fontSizeToRadioId(int fontSize) {
        int[] fontSizes = config.fontSizes;
        int size = fontSizes.length;
        // Radio ids are computed as font_size_1 plus the index, so the preset ids must be
        // consecutive in the same order as config.fontSizes. The method returns -1 when no preset
        // matches.
        for (int k = 0; k < size; k++)
            if (fontSizes[k] == fontSize)
                return R.id.font_size_1 + k;

        return -1;
    }

    final int radioIdToFontSize(int radioId) {
        int[] fontSizes = config.fontSizes;

        // Inverse of fontSizeToRadioId. Ids outside the preset range give -1.
        int index = radioId - R.id.font_size_1;
        int fontSize = index >= 0 && index < fontSizes.length ? fontSizes[index] : -1;

        return fontSize;
    }
}
