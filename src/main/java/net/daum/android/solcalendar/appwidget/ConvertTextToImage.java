/*
 * Turns calendar numbers, formatted date text and keyword images into bitmaps for a monthly
 * widget. Each piece of text becomes drawable names (a keyword prefix plus a character or word),
 * which are resolved to R.drawable ids by reflection. The drawables are placed in views sized to
 * their intrinsic dimensions, laid out at the origin and drawn onto a Canvas backed by a new
 * bitmap. Keywords and resource names come from the ConvertTextToImageHelper singleton, and the
 * theme comes from per-widget shared preferences. Views must be measured and laid out before a
 * bitmap is created, because the bitmap size is read from getWidth and getHeight.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class ConvertTextToImage {

	public static String getKeyword(Context context, int monthlytype, int calendarField) {
		return ConvertTextToImageHelper.getInstance().getKeyword(context, monthlytype, calendarField);
	}

	public static int getIconResource(Context context, int monthlytype, int calendarField) {
		return ConvertTextToImageHelper.getInstance().getIconResource(context, monthlytype, calendarField);
	}

	public static int getWidgetThemeType(Context context, int appWidgetId) {
		// Widgets with no stored "app_widget_theme" value report theme 0.
		return PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId).getInt("app_widget_theme", 0);
	}

	/**
	 * MonthlyWidget Bitmap 만들기
	 * 
	 * @param context
	 * @param monthlyType
	 * @param displaySec
	 * @param calendarField
	 * @param monthType
	 * @return bitmap
	 */
	public static Bitmap convertNumberToBitmap(Context context, int monthlyType, long displaySec, int calendarField,
			int monthType) {
		
		Calendar calendar = TimeUtils.getTimeWithTimezone(context, displaySec);
		// calendarField is a java.util.Calendar field constant; for example, DAY_OF_MONTH on the
		// 7th gives 7, which is rendered as digit images.
		int time = calendar.get(calendarField);

		return convertNumberToBitmap(context, monthlyType, time, monthType);
	}
	public static Bitmap convertNumberToBitmap(Context context, int monthlyType, int number, int monthType) {

		String keyword = getKeyword(context, monthlyType, monthType);
		Bitmap bitmap = null;
		LinearLayout layout = convertNumberToLayout(context, monthlyType, monthType, number, keyword);
		OutOfMemoryError oomError = null;
		try {
			// ARGB_8888 is tried first; on OutOfMemoryError it retries with RGB_565, which uses
			// half the bytes per pixel and has no alpha channel.
			bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError oomERROR) {
			oomError = oomERROR;
			try {
				bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError oomError2) {
				oomError = oomError2;
			}
		}
		if (bitmap == null) {
			if (oomError != null) {
				DebugUtils.e(ConvertTextToImage.class.getSimpleName(), oomError);
			}
			// If both allocations fail, the error is logged and a 4x4 bitmap is returned, so
			// callers still get a non-null bitmap; the layout is drawn clipped into it.
			bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
		}
		
		
		Canvas canvas = new Canvas(bitmap);

		layout.draw(canvas);
		return bitmap;
	}
	public static LinearLayout convertNumberToLayout(Context context, int monthlyType, int monthType, int number,
			String keyword) {
		
		int numberGutter = 0;
		// The gap between digits depends on monthType 2, 0 or 1; any other value leaves the gap at
		// 0.
		if (monthType == 2) {
			numberGutter = (int) context.getResources().getDimension(R.dimen.number_by_image_month_temp);
		} else if (monthType == 0) {
			numberGutter = (int) context.getResources().getDimension(R.dimen.number_by_image_month_year);
		} else if (monthType == 1) {
			numberGutter = (int) context.getResources().getDimension(R.dimen.number_by_image_month_month);
		}

		String timeStr = String.valueOf(number);
		LinearLayout useLayout = new LinearLayout(context);
		useLayout.setOrientation(LinearLayout.HORIZONTAL);
		useLayout.setGravity(Gravity.CENTER_VERTICAL);
		int height = 0;
		int width = 0;
		int resourcdID = 0;
		// Each character becomes one image; for example, 12 with keyword k uses drawables k1 and
		// k2, so width is w1 + gutter + w2 and height is the taller of the two.
		for (int i = 0; i < timeStr.length(); i++) {
			ImageView imageView = new ImageView(context);
			String timeChar = Character.toString(timeStr.charAt(i));
			// A minus sign, as in a negative number like -5, uses the temperature minus drawable
			// for this monthly type instead of a keyword-based name.
			if (timeChar.compareTo("-") == 0) {
				resourcdID = MonthlyWidgetResourceFactory.createMonthlyWidgetResource(monthlyType)
						.getTemperatureMinusResource();
			} else {
				String resourceName = keyword + timeChar;
				resourcdID = getResourceID(resourceName);
			}
			
			Drawable drawable = context.getResources().getDrawable(resourcdID);
			imageView.setImageDrawable(drawable);
			width += drawable.getIntrinsicWidth();
			if (height < drawable.getIntrinsicHeight()) {
				height = drawable.getIntrinsicHeight();
			}

			// The gutter goes only before the second and later images, as a left margin, and it is
			// added to width so the layout bounds match the drawn content.
			if (i > 0) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(numberGutter, 0, 0, 0);
				imageView.setLayoutParams(lp);
				width += numberGutter;
			}
			useLayout.addView(imageView);
		}
		// Measuring and laying out at the summed width and the maximum height sets the size that
		// convertNumberToBitmap reads to size its bitmap.
		useLayout.measure(width, height);
		useLayout.layout(0, 0, width, height);

		return useLayout;
	}

	/**
	 * MonthlyWidget Bitmap 만들기
	 * 
	 * @param context
	 * @param monthlyType
	 * @param displaySec
	 * @param calendarField
	 * @param monthType
	 * @return bitmap
	 * 
	 */
	public static Bitmap convertTextToBitmap(Context context, int monthlyType, long displaySec, String calendarField,
			int monthType) {
		
		String requestText = convertTextToImgName(context, displaySec, calendarField);
		String keyword = getKeyword(context, monthlyType, monthType);

		ImageView imageView = convertTextToImageView(context, requestText, keyword);
		Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		imageView.draw(canvas);

		return bitmap;
	}


	private static String convertTextToImgName(Context context, long displaySec, String calendarField) {

		Calendar calendar = TimeUtils.getTimeWithTimezone(context, displaySec);
		// Locale.ENGLISH plus lowercasing keep names stable across device languages; for example,
		// the pattern MMM in January gives "jan", which is then looked up as keyword + "jan".
		SimpleDateFormat dateFormater = new SimpleDateFormat(calendarField, Locale.ENGLISH);
		String nameKey = dateFormater.format(calendar.getTimeInMillis()).toLowerCase();
		return nameKey;
	}

	public static ImageView convertTextToImageView(Context context, String string, String keyword) {
		// 월, 년 들어간 imageview만들기.
		ImageView imageView = new ImageView(context);
		// The drawable name is the keyword immediately followed by the formatted text.
		String imgName = keyword + string;
		int resourcdID = getResourceID(imgName);

		Drawable drawable = context.getResources().getDrawable(resourcdID);
		imageView.setImageDrawable(drawable);
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// The view is sized to the drawable's intrinsic size so that the bitmap in
		// convertTextToBitmap matches the image exactly.
		imageView.measure(width, height);
		imageView.layout(0, 0, width, height);

		return imageView;
	}

	public static Bitmap convertImageToBitmap(Context context, int monthyType, int monthType) {
		
		String keyword = getKeyword(context, monthyType, monthType);
		ImageView imageView = convertImageToImageView(context, keyword);
		Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		imageView.draw(canvas);

		return bitmap;
	}
	public static int convertImageToImageId(Context context, int monthyType, int monthType) {

		String keyword = getKeyword(context, monthyType, monthType);
		// Returns the id for the keyword name alone, without building a view or bitmap.
		return getResourceID(keyword);
	}

	public static ImageView convertImageToImageView(Context context, String keyword) {
		// 월, 년 들어간 imageview만들기.
		ImageView imageView = new ImageView(context);
		int resourcdID = getResourceID(keyword);

		Drawable drawable = context.getResources().getDrawable(resourcdID);
		imageView.setImageDrawable(drawable);
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		imageView.measure(width, height);
		imageView.layout(0, 0, width, height);

		return imageView;
	}

	public static int getMonthOrYearNumberResourceId(int widgetType, int monthlyType, int number) {
		// Name building is delegated to the helper; this class only turns the name into an id.
		String resourceName = ConvertTextToImageHelper.getInstance().getMonthOrYearNumberResourceName(widgetType,
				monthlyType, number);

		return getResourceID(resourceName);
	}
	public static int getMonthOrYearNumberResourceId(int widgetType, int monthlyType, String number) {
		String resourceName = ConvertTextToImageHelper.getInstance().getMonthOrYearNumberResourceName(widgetType,
				monthlyType, number);

		return getResourceID(resourceName);
	}
	public static int getResourceIdBy(int widgetType, int monthlyType) {
		// The name depends only on widget type and monthly type, with no date or number.
		String resourceName = ConvertTextToImageHelper.getInstance().getResourceName(widgetType, monthlyType);

		return getResourceID(resourceName);
	}

	public static int getBackgroundColor(int widgetType) {
		// widgetType indexes the helper's colour array directly, so a value outside its bounds
		// throws ArrayIndexOutOfBoundsException.
		return ConvertTextToImageHelper.BACKGORUND_COLOR[widgetType];
	}

	// Looks up a drawable id by its R.drawable field name; returns 0 if it can't be resolved.
	public static int getResourceID(String imgName) {

		Field field = null;
		int drawableId = 0;
		Class<R.drawable> d = R.drawable.class;

		// A null name skips the lookup and returns 0.
		if (null != imgName) {
			try {
				try {
					// If no field has this name, field stays null, the getInt call below throws
					// NullPointerException, and the outer catch swallows it, so the result is 0.
					field = d.getDeclaredField(imgName);
				} catch (SecurityException e) {		
					e.printStackTrace();
				} catch (NoSuchFieldException e) {

					e.printStackTrace();
				}
				try {
					// R.drawable fields are static, so the object passed to getInt is ignored and
					// the field's constant id is read.
					drawableId = field.getInt(d);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {

			}
		}

		return drawableId;
	}
}
