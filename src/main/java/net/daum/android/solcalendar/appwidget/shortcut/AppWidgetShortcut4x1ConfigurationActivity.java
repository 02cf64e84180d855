/*
 * Configures one 4x1 shortcut widget instance: the user picks the black or white layout by tapping
 * one of two previews and sets transparency with a seek bar. onCreate requires a valid widget id,
 * loads existing per-widget preferences as the starting state and draws the previews. On OK,
 * saveSettings writes style and transparency, a broadcast carrying the id asks the widget provider
 * to redraw that instance, and RESULT_OK is returned with the id. Until then the result stays
 * RESULT_CANCELED.
 */
package net.daum.android.solcalendar.appwidget.shortcut;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;

public class AppWidgetShortcut4x1ConfigurationActivity extends Activity implements View.OnClickListener {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id, and onCreate finishes
     * at once in that case.
     */
    Integer appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * True when no style was saved for this id before the screen opened, so the install event is
     * sent only on first configuration.
     */
    private boolean isFirstSetup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appwidget_configure_shortcut_4x1);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // The previews sit on the current home wallpaper so their transparency can be judged
        // against it.
        Drawable homeWallpaper = WallpaperManager.getInstance(this).getFastDrawable();
        findViewById(R.id.widgetConfigParentTopLayout).setBackgroundDrawable(homeWallpaper);
        AssetManager assets = getAssets();
        try {
            // Sample weather icons from assets fill both previews; an I/O failure is only logged
            // and leaves the previews as the layout defines them.
            ImageView weatherView = (ImageView) findViewById(R.id.widgetShortcutType01).findViewById(R.id.widgetShortcutWeather);
            InputStream ims = assets.open("weather/widget/weather_ico_01.png");
            weatherView.setImageBitmap(BitmapFactory.decodeStream(ims));
            ims.close();
            
            ImageView weatherView2 = (ImageView) findViewById(R.id.widgetShortcutType02).findViewById(R.id.widgetShortcutWeather);
            ims = assets.open("weather/widget-white/widjet_ico_weather_01.png");
            weatherView2.setImageBitmap(BitmapFactory.decodeStream(ims));
            ims.close();
            
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 위젯에 설정된 값이 있으면 디폴트값으로 보여줌 (레이아웃 타입, 투명도)
        SharedPreferences prefs = AppWidgetPrefs.getPreferences(this, appWidgetId);
        // Read before saveSettings writes the key, which would otherwise make every setup look
        // like a reconfiguration.
        isFirstSetup = !prefs.contains("app_widget_shortcut_type");
        int transparency = prefs.getInt("app_widget_shortcut_transparency", 0);
        final SeekBar seekBar = (SeekBar) findViewById(R.id.transparency_seekbar);
        seekBar.setProgress(transparency);
        seekBar.setOnSeekBarChangeListener(new TransparencySeekBarListener(this));
        
        int selectedType = prefs.getInt("app_widget_shortcut_type", 1);
        // Style 1 maps to the black preview, and any other stored value maps to the white one.
        int selectedViewId = selectedType==1 ? R.id.widgetShortcutType01 : R.id.widgetShortcutType02;
        selectLayout(selectedViewId);
        
        updatePreviews();
        // Backing out leaves this result, telling the host that configuration did not complete.
        setResult(RESULT_CANCELED);
    }

    /**
     * Repaints both previews from the seek bar's current value, using the same black or white
     * background and alpha formula as the widget (30 gives alpha 178), plus today's date and
     * weekday. It also rebinds the preview click listeners and disables the inner buttons, and it
     * leaves the selection untouched.
     */
    final void updatePreviews() {
        // 투명도값을 가져옴
        final SeekBar seekBar = (SeekBar) findViewById(R.id.transparency_seekbar);
        int transparency = seekBar.getProgress();
        int[] widegtLayoutIds = { R.id.widgetShortcutType01, R.id.widgetShortcutType02 };
        
        for (int widegtLayoutId : widegtLayoutIds) {
            View widgetLayout = findViewById(widegtLayoutId);
            widgetLayout.setOnClickListener(this);
            
            int bgId = R.drawable.shape_rect_black;
            if (widgetLayout.getId()==R.id.widgetShortcutType02) {
                bgId = R.drawable.shape_rect_white;
            }
            Drawable bg = getResources().getDrawable(bgId);
            Drawable myDr = bg.mutate();
            myDr.setAlpha((100 - transparency) * 255 / 100);
            
            int bgWidth = bg.getIntrinsicWidth();
            bgWidth = bgWidth > 0 ? bgWidth : 1;
            int bgHeight = bg.getIntrinsicHeight();
            bgHeight = bgHeight > 0 ? bgHeight : 1;
            Bitmap bgBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
            
            Canvas bgCanvas = new Canvas(bgBitmap);
            myDr.setBounds(0, 0, bgCanvas.getWidth(), bgCanvas.getHeight());
            myDr.draw(bgCanvas);
            
            ImageView widgetPreview = (ImageView) widgetLayout.findViewById(R.id.widgetShortcutBg);
            widgetPreview.setImageBitmap(bgBitmap);
            
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            CharSequence dayName = DateFormat.format("EEE", calendar.getTimeInMillis());
            String defualtLang =  Locale.getDefault().getLanguage().toLowerCase();
            if (defualtLang.contains("ko")) {
                dayName = DateFormat.format("EEEE", calendar.getTimeInMillis());
            }
            // The preview shows the unpadded M.d date, for example 3.5 for March 5.
            CharSequence date = DateFormat.format("M.d", calendar.getTimeInMillis());
            TextView dayNameText = (TextView) widgetLayout.findViewById(R.id.widgetShortcutDayOfWeek);
            TextView dateText = (TextView) widgetLayout.findViewById(R.id.widgetShortcutDate);
            dayNameText.setText(dayName);
            dateText.setText(date);
            
            // 프리뷰일 때는 clickable을 끔
            int[] clickIds = {R.id.widgetShortcutMonth, R.id.widgetShortcutList, R.id.widgetShortcutTodo};
            for (int id : clickIds) {
                // Inner buttons are made unclickable so taps reach the preview container and
                // select the layout.
                widgetLayout.findViewById(id).setClickable(false);
            }
            
        }

    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.widgetShortcutType01:
        case R.id.widgetShortcutType02:
            selectLayout(v.getId());
            break;
        case R.id.bt_ok:
            // Preferences are saved before the broadcast so the provider's redraw reads the new
            // values. OK has no break and then falls into the cancel case to finish.
            saveSettings();
            // 인텐트 콜링
            final Intent updateIntent = new Intent("net.daum.android.solcalendar.appwidget.shortcut4x1.updated");
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The provider handles this action by redrawing only this id.
            sendBroadcast(updateIntent);
            final Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
        case R.id.bt_cancel:
            finish();
            break;
        }
    }
    
    /**
     * Clears both previews, then selects the given view, so exactly one is selected when viewId is
     * one of them.
     */
    private void selectLayout(int viewId) {
        Logger.debug("setSelectedLayout:"+viewId);
        int[] widegtLayoutIds = { R.id.widgetShortcutType01, R.id.widgetShortcutType02 };
        for (int widegtLayoutId : widegtLayoutIds) {
            View widgetLayout = findViewById(widegtLayoutId);
            widgetLayout.setSelected(false);
        }
        findViewById(viewId).setSelected(true);
        
    }

    private void saveSettings() {
        SharedPreferences prefs = AppWidgetPrefs.getPreferences(this, appWidgetId);
        Integer transparency = ((SeekBar) findViewById(R.id.transparency_seekbar)).getProgress();
        // The selection state is the only record of the chosen style: 1 for the black preview,
        // otherwise 2.
        Integer selectedType = findViewById(R.id.widgetShortcutType01).isSelected() ?  1 : 2;
        prefs.edit()
            .putInt("app_widget_shortcut_type", selectedType)
            .putInt("app_widget_shortcut_transparency", transparency)
            .commit();
        if (isFirstSetup) {
            String extra = selectedType==1 ? "Black":"White";
            Analytics.trackEvent("위젯 설치", "바로가기 위젯 4x1", extra, null);
        }
        
    }
    
}
