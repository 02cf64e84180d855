/*
 * Lets the user pick one of twelve 1x1 shortcut styles and returns a shortcut result intent whose
 * launch intent, name and icon follow that choice. onCreate binds each grid cell to its style
 * number through the view tag and starts with style 1 selected. Clicks move the selection through
 * updateSelection. OK calls createShortcut, which reads the choice back from the views' selected
 * state. The result stays RESULT_CANCELED unless that OK path replaces it with RESULT_OK before
 * the activity finishes.
 */
package net.daum.android.solcalendar.appwidget.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;

public class AppWidgetShortcut1x1ConfigurationActivity extends Activity implements View.OnClickListener {
	/**
	 * The three arrays are parallel: index i pairs a cell view, its style number and its preview
	 * icon, so they must keep the same length and order.
	 */
	int[] shortcutViewIds = new int[] { R.id.widgetShortcut1x1_01, R.id.widgetShortcut1x1_02, R.id.widgetShortcut1x1_03, R.id.widgetShortcut1x1_04,
		R.id.widgetShortcut1x1_05, R.id.widgetShortcut1x1_06, R.id.widgetShortcut1x1_07, R.id.widgetShortcut1x1_08, R.id.widgetShortcut1x1_09,
		R.id.widgetShortcut1x1_10, R.id.widgetShortcut1x1_11, R.id.widgetShortcut1x1_12 };
	int[] shortcutTypes = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	int[] shortcutIcons = new int[] { R.drawable.sel_widget_shortcut_month_01, R.drawable.sel_widget_shortcut_month_02,
		R.drawable.sel_widget_shortcut_month_03, R.drawable.sel_widget_shortcut_month_04, R.drawable.sel_widget_shortcut_list_01,
		R.drawable.sel_widget_shortcut_list_02, R.drawable.sel_widget_shortcut_list_03, R.drawable.sel_widget_shortcut_list_04,
		R.drawable.sel_widget_shortcut_todo_01, R.drawable.sel_widget_shortcut_todo_02, R.drawable.sel_widget_shortcut_todo_03,
		R.drawable.sel_widget_shortcut_todo_04 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appwidget_configure_shortcut_1x1);

		for (int i = 0; i < shortcutViewIds.length; i++) {
			View view = findViewById(shortcutViewIds[i]);
			view.setOnClickListener(this);
			// The style number is stored as a boxed Integer tag. updateSelection and
			// createShortcut cast it back, so every cell must get one here.
			view.setTag(shortcutTypes[i]);
			((ImageView) view.findViewById(android.R.id.icon)).setImageResource(shortcutIcons[i]);
		}
		updateSelection(1);

		// Set as the default so that leaving by back or cancel reports no shortcut; only the OK
		// path overwrites it.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Selects the cell whose tag equals type and clears the rest. Style numbers are unique, so at
	 * most one cell stays selected, and an unknown type clears them all.
	 */
	private void updateSelection(int type) {
		for (int viewId : shortcutViewIds) {
			View v = findViewById(viewId);
			if (type == (Integer) v.getTag())
				v.setSelected(true);
			else
				v.setSelected(false);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.widgetShortcut1x1_01:
		case R.id.widgetShortcut1x1_02:
		case R.id.widgetShortcut1x1_03:
		case R.id.widgetShortcut1x1_04:
		case R.id.widgetShortcut1x1_05:
		case R.id.widgetShortcut1x1_06:
		case R.id.widgetShortcut1x1_07:
		case R.id.widgetShortcut1x1_08:
		case R.id.widgetShortcut1x1_09:
		case R.id.widgetShortcut1x1_10:
		case R.id.widgetShortcut1x1_11:
		case R.id.widgetShortcut1x1_12:
			updateSelection((Integer) v.getTag());
			break;
		// OK has no break, so after createShortcut it falls into the cancel case and finishes with
		// the result already set.
		case R.id.bt_ok:
			createShortcut();
		case R.id.bt_cancel:
			finish();
			break;
		}
	}

	private void createShortcut() {
		// Stays 1 if no cell is selected; otherwise the last selected cell in array order wins.
		Integer selectedType = 1;
		for (int viewId : shortcutViewIds) {
			View v = findViewById(viewId);
			if (v.isSelected())
				selectedType = (Integer) v.getTag();
		}

		// Create the Intent used to launch the activity
		int intentMode = 1;
		// Styles 1–4 keep launch mode 1, styles 5–8 map to mode 3 and styles 9–12 to mode 4; for
		// example, style 6 gives mode 3.
		switch (selectedType) {
		case 5:
		case 6:
		case 7:
		case 8:
			intentMode = 3;
			break;
		case 9:
		case 10:
		case 11:
		case 12:
			intentMode = 4;
			break;
		}
		Intent launchIntent = CalendarActivity.newLaunchIntent(this, intentMode);
		// Create the result Intent with the shortcut name and icon
		Intent intent = new Intent();
		intent.setPackage(getPackageName());
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		int iconId = R.drawable.setting_img_month_red_selected;
		// Each style gets its own shortcut icon; style 1 and any unmatched value keep the default
		// set above.
		switch (selectedType) {
		case 2:
			iconId = R.drawable.setting_img_month2_red_selected;
			break;
		case 3:
			iconId = R.drawable.setting_img_month_white_selected;
			break;
		case 4:
			iconId = R.drawable.setting_img_month2_white_selected;
			break;
		case 5:
			iconId = R.drawable.setting_img_list_red_selected;
			break;
		case 6:
			iconId = R.drawable.setting_img_list2_red_selected;
			break;
		case 7:
			iconId = R.drawable.setting_img_list_white_selected;
			break;
		case 8:
			iconId = R.drawable.setting_img_list2_white_selected;
			break;
		case 9:
			iconId = R.drawable.setting_img_todo_red_selected;
			break;
		case 10:
			iconId = R.drawable.setting_img_todo2_red_selected;
			break;
		case 11:
			iconId = R.drawable.setting_img_todo_white_selected;
			break;
		case 12:
			iconId = R.drawable.setting_img_todo2_white_selected;
			break;
		}
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, iconId));
		// Now, return the result to the launcher
		setResult(RESULT_OK, intent);

		// Records the chosen style number as the event label, for example "7".
		Analytics.trackEvent("위젯 설치", "바로가기 위젯 1x1", selectedType.toString(), null);
	}

}
