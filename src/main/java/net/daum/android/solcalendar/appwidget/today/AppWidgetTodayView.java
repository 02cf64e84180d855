/*
 * Builds the square "today" home-screen widget view and styles it from the settings stored for one
 * widget id. The constructor sets the id and a fixed square size, and populate must then run with
 * a valid id. populate reads the style type (0 to 7), transparency, color and lunar/count flags,
 * inflates one of two layouts, and passes the unattached root through static setters. Each setter
 * finds children by id, resets them to a default, then switches on type. The root is added to this
 * FrameLayout last; populate inflates and adds a new root each time it runs.
 */
package net.daum.android.solcalendar.appwidget.today;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.LunarUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherModel;

public class AppWidgetTodayView extends FrameLayout {

    /**
     * Accepts one to five ASCII letters, digits or dots, such as "Nov" or "12.3". Any other final
     * label, such as a Korean weekday or a longer word, makes setTopText and setBottomText switch
     * that view to Typeface.SANS_SERIF.
     */
    private static Pattern alphanumericPattern = Pattern.compile("^[a-zA-Z0-9\\.]{1,5}$");

    /**
     * -1 means no widget id; populate logs and returns when it sees it. The constructor always
     * overwrites it with the id it is given.
     */
    Integer appWidgetId = -1;

    public AppWidgetTodayView(Context context, int appWidgetId) {
        super(context);
        this.appWidgetId = appWidgetId;

        // One dimension is used for both width and height, so the view is always square.
        final int px = getResources().getDimensionPixelSize(R.dimen.app_widget_today_size);
        setLayoutParams(new LayoutParams(px, px));
    }

    /**
     * Reads per-widget preferences, builds and styles a fresh layout root, and attaches it. It
     * needs an appWidgetId other than -1. The setters are static and touch only the root passed to
     * them, so they can also style a root this view does not own.
     */
    public void populate(Context context) {

        if(appWidgetId == -1) {
            Logger.error("invlaid appwidgetid");
            return;
        }

        final SharedPreferences prefs = AppWidgetPrefs.getPreferences(context, appWidgetId);

        // Unknown type values fall to the default branches of the setters, which mostly leave
        // layout defaults. transparency is a percentage that setBackgroundEx turns into an alpha.
        final int type = prefs.getInt("app_widget_today_type", 0);
        final int transparency = prefs.getInt("app_widget_today_transparency", 0);
        final int textColor = prefs.getInt("app_widget_today_color", 0xff4bcfc9);
        final boolean showLunar = prefs.getBoolean("app_widget_today_show_lunar", WidgetDefaults.SHOW_LUNAR);
        final boolean showCount = prefs.getBoolean("app_widget_today_show_count", WidgetDefaults.SHOW_COUNT);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup root;

        // Type 6 has its own layout. Every other type shares the normal one, so every id the
        // setters look up must exist in both layouts.
        if(type==6) {
            root = (ViewGroup) inflater.inflate(R.layout.widget_today_normal_layout_t, this, false);
        } else {
            root = (ViewGroup) inflater.inflate(R.layout.widget_today_normal_layout, this, false);
        }

        // Only type 5 gets side padding on the root; its top and bottom padding stay 0.
        if(type==5) {
            int pd = getResources().getDimensionPixelSize(R.dimen.app_widget_today_padding_2dp);
            root.setPadding(pd, 0, pd, 0);
        }

        // Order matters: setPadding sets the top layout padding first, and setWeather may reset it
        // to zero for type 7 when weather is cached. Swapping them would undo that reset.
        setBackgroundEx(root, type, transparency, textColor);
        setPadding(root, type);
        setTopText(root, type, textColor);
        setTopDivider(root, type, textColor);
        setCenterText(root, type, textColor);
        setBottomText(root, type, textColor, showLunar);
        setWeather(root, type, textColor);
        setCountText(root, type, showCount);
        // Added only after every setter has run, so the root is attached fully styled.
        addView(root);
    }

    /**
     * Hides the top divider, then shows it only for types 4 and 5. For those it uses a 24dp bitmap
     * from WidgetStyles in textColor, drawn at 30% opacity.
     */
    public static void setTopDivider(ViewGroup root, int type, int textColor) {
        ImageView topDivider = (ImageView)root.findViewById(R.id.app_widget_today_top_divider);
        topDivider.setVisibility(View.GONE);

        Context context = root.getContext();
        switch(type) {
            case 4:
            case 5:
                // Converts 24dp to pixels; on a screen with density 2.0 this gives 48.
                int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
                topDivider.setImageBitmap(WidgetStyles.createDividerBitmap(context, px, textColor));
                topDivider.setAlpha(0.3f);
                topDivider.setVisibility(View.VISIBLE);
                topDivider.setPadding(0, 1, 0, 1);
                break;
            default:
        }
    }

    /**
     * Hides the badge and clears its padding so no earlier state remains. Types 2 to 4 move the
     * badge container down and in from the right. When showCount is set and today has events, it
     * shows their count.
     */
    public static void setCountText(ViewGroup root, int type, boolean showCount) {
        Context context = root.getContext();
        TextView countText = (TextView)root.findViewById(R.id.app_widget_today_count);
        countText.setVisibility(View.GONE);
        countText.setPadding(0, 0, 0, 0);

        switch(type) {
            case 2:
            case 3:
            case 4:
                int topPadding = context.getResources().getDimensionPixelSize(R.dimen.app_widget_today_count_top_padding);
                int rightPadding = context.getResources().getDimensionPixelSize(R.dimen.app_widget_today_count_right_padding);
                View countLayout = root.findViewById(R.id.app_widget_today_count_layout);
                countLayout.setPadding(0, topPadding, rightPadding, 0);
                break;
        }

        if(showCount) {
            long now = System.currentTimeMillis();
            String timeZone = Time.getCurrentTimezone();

            // Today's date comes from TimeZoneUtils' calendar, and adding zero days leaves it
            // unchanged. The Time below uses the device's current time zone.
            Calendar cal = TimeZoneUtils.getCalendar(context, now);
            cal.add(Calendar.DAY_OF_YEAR, 0);
            
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            Time startTime = new Time(timeZone);
            // Time.set takes day, month, year; both Calendar.MONTH and Time use 0-based months, so
            // the value passes through directly. normalize(true) ignores daylight saving when
            // fixing the fields, and the Julian day is then taken using that time's GMT offset.
            startTime.set(day, month, year);
            startTime.normalize(true);
            int currentJulianDay = Time.getJulianDay(startTime.toMillis(false), startTime.gmtoff);

            Time time = new Time(timeZone);
            time.set(now);
            ArrayList<AbstractEventModel> events = new ArrayList<AbstractEventModel>();
            // Event.loadEvents fills events for today's Julian day. The badge shows only the
            // number of entries in the list; their contents are not used here.
            Event.loadEvents(context, events, currentJulianDay, 1, 0, new AtomicInteger(0));
            
            if(events.size()>0) {
                Integer count = events.size();
                // Caps the badge at two digits: 150 events show as "99", and 7 show as "7".
                count = count>99 ? 99 : count;
                countText.setText(count.toString());
                countText.setVisibility(View.VISIBLE);

                // Types 1 and 3 have backgrounds tinted with the chosen color, so they get a white
                // badge with red text. All other types get a red badge with white text.
                if(type==3 || type==1) {
                    countText.setTextColor(0xfff42a2a);
                    countText.setBackgroundResource(R.drawable.widget_today_count_bg_white);
                } else {
                    countText.setTextColor(0xffffffff);
                    countText.setBackgroundResource(R.drawable.widget_today_count_bg_red);
                }
            }
        }
    }

    /**
     * Applies the shared top and bottom padding to the top and bottom layouts, then overrides it
     * for some types. Types 0 and 1 use 4dp, and type 6 sets only the top padding to -4 raw
     * pixels, unscaled by density.
     */
    public static void setPadding(ViewGroup root, int type) {
        Resources res = root.getContext().getResources();
        // getDimension returns float pixels, and the casts below truncate them; for example, 10.5
        // becomes 10.
        float px = res.getDimension(R.dimen.app_widget_today_size_padding);
        root.findViewById(R.id.app_widget_today_top_layout).setPadding(0, (int)px, 0, 0);
        root.findViewById(R.id.app_widget_today_bottom_layout).setPadding(0, 0, 0, (int)px);

        switch(type) {
        case 0:
        case 1:
            px = res.getDimension(R.dimen.app_widget_today_padding_4dp);
            root.findViewById(R.id.app_widget_today_top_layout).setPadding(0, (int)px, 0, 0);
            root.findViewById(R.id.app_widget_today_bottom_layout).setPadding(0, 0, 0, (int)px);
            break;
        case 6:
            root.findViewById(R.id.app_widget_today_top_layout).setPadding(0, -4, 0, 0);
            break;
        default:
        }
    }

    /**
     * Sets the top-left label. By default it shows the short month name in the secondary size.
     * Types 4, 5 and 7 show the upper-cased weekday, and type 6 shows the numeric date. Types 1
     * and 3 sit on a background tinted with textColor, so they use black text when textColor is
     * white and white text otherwise.
     */
    public static void setTopText(ViewGroup root, int type, int textColor) {
        Context context = root.getContext();
        Calendar c = Calendar.getInstance(Locale.getDefault());
        CharSequence dayOfWeek = DateFormat.format("EEE", c.getTimeInMillis()); // KO: 월, EN: Mon
        // The check matches any language code that contains "ko".
        if(Locale.getDefault().getLanguage().toLowerCase().contains("ko")) {
            dayOfWeek = DateFormat.format("EEEE", c.getTimeInMillis()); // KO: 월요일, EN 생략
        }

        CharSequence month = DateFormat.format("MMM", c.getTimeInMillis()); // Nov

        TextView topLeft = (TextView) root.findViewById(R.id.app_widget_today_top_left);

        float secondaryTextSize = WidgetStyles.getSecondaryTextSize(context, type);
        float primaryTextSize = WidgetStyles.getPrimaryTextSize(context, type);

        topLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
        topLeft.setText(month.toString());
        topLeft.setTypeface(DisplayUtils.getTypeface(context));

        switch(type) {
        case 0:
            topLeft.setTextColor(textColor);
            break;
        case 1:  
            if(textColor==Color.WHITE) {
                topLeft.setTextColor(Color.BLACK);
            } else {
                topLeft.setTextColor(Color.WHITE);
            }
            break;
        case 2:
            topLeft.setTextColor(textColor);
            break;
        case 3:
            if(textColor==Color.WHITE) {
                topLeft.setTextColor(Color.BLACK);
            } else {
                topLeft.setTextColor(Color.WHITE);
            }
            break;
        case 6:
            // Type 6 shows the date at the top in the primary size; setCenterText then shows the
            // weekday below it. Longer dates are narrowed more: "11.25" has five characters and
            // gets 0.75, while "3.5" gets 0.9.
            String datum = DateFormat.format("M.d", c.getTimeInMillis()).toString();
            topLeft.setText(datum);
            topLeft.setTypeface(DisplayUtils.getDateTypeface(context));
            topLeft.setTextColor(textColor);
            topLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
            if(datum.length() > 4) {
                topLeft.setTextScaleX(0.75f);
            } else {
                topLeft.setTextScaleX(0.9f);
            }
            break;
        // Type 5 adds 3px of top padding and then falls through to the type 4 code.
        case 5:
            topLeft.setPadding(0, 3, 0, 0);
        case 4:
            topLeft.setTextColor(textColor);
            topLeft.setText(dayOfWeek.toString().toUpperCase());
            break;
        // No break is needed here because the default branch after it is empty.
        case 7:
            topLeft.setTextColor(textColor);
            topLeft.setText(dayOfWeek.toString().toUpperCase());
        default:
        }

        // The check runs on the label's final text, so it covers whichever branch set it.
        String topText = topLeft.getText().toString();
        if(!alphanumericPattern.matcher(topText).matches()) {
            topLeft.setTypeface(Typeface.SANS_SERIF);
        }
    }

    /**
     * Shows the day of month in the primary size and textColor, and clears any padding. Types 1
     * and 3 invert the color as setTopText does. Types 4 and 5 move the number down 2 or 10 raw
     * pixels. Type 6 shows the upper-cased weekday in the secondary size instead, because its date
     * is at the top.
     */
    public static void setCenterText(ViewGroup root, int type, int textColor) {
        Context context = root.getContext();

        Calendar c = Calendar.getInstance(Locale.getDefault());
        CharSequence dayOfWeek = DateFormat.format("EEE", c.getTimeInMillis()); // KO: 월, EN: Mon
        if(Locale.getDefault().getLanguage().toLowerCase().contains("ko")) {
            dayOfWeek = DateFormat.format("EEEE", c.getTimeInMillis()); // KO: 월요일, EN 생략
        }
        CharSequence day = DateFormat.format("d", c.getTimeInMillis());

        TextView center = (TextView) root.findViewById(R.id.app_widget_today_center);

        float primaryTextSize = WidgetStyles.getPrimaryTextSize(context, type);
        float secondaryTextSize = WidgetStyles.getSecondaryTextSize(context, type);

        center.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
        center.setText(day.toString());
        center.setTextColor(textColor);
        center.setPadding(0, 0, 0, 0);
        center.setTypeface(DisplayUtils.getTypeface(context));

        switch(type) {
        case 0:
            center.setTextColor(textColor);
            break;
        case 1:  
            if(textColor==Color.WHITE) {
                center.setTextColor(Color.BLACK);
            } else {
                center.setTextColor(Color.WHITE);
            }
            break;
        case 2:
            center.setTextColor(textColor);
            break;
        case 3:
            if(textColor==Color.WHITE) {
                center.setTextColor(Color.BLACK);
            } else {
                center.setTextColor(Color.WHITE);
            }
            break;
        case 4: // circle
            center.setPadding(0, 2, 0, 0);
            break;  
        case 5: // rect
            center.setPadding(0, 10, 0, 0);
            break;
        case 6:
            center.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
            center.setText(dayOfWeek.toString().toUpperCase());
            break;
        case 7:
        default:
        }
    }

    /**
     * Fills the bottom-left label, which by default is the lunar date in the small font at 70%
     * opacity. When showLunar is false the label is INVISIBLE, so its space is kept. Types 2 and 3
     * show the upper-cased weekday instead and always make it visible, whatever showLunar is. The
     * bottom-right view is always hidden.
     */
    public static void setBottomText(ViewGroup root, int type, int textColor, boolean showLunar) {
        Context context = root.getContext();
        Calendar c = Calendar.getInstance(Locale.getDefault());
        CharSequence dayOfWeek = DateFormat.format("EEE", c.getTimeInMillis()); // KO: 월, EN: Mon
        if(Locale.getDefault().getLanguage().toLowerCase().contains("ko")) {
            dayOfWeek = DateFormat.format("EEEE", c.getTimeInMillis()); // KO: 월요일, EN 생략
        }

        // Calendar.MONTH is 0-based, so 1 is added before the conversion. The label joins element
        // 1 and element 0 of the result with a dot.
        int[] lunarDate = LunarUtils.convertSolar2Lunar(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH)+1, c.get(Calendar.YEAR), TimeZoneUtils.getLunarOption(context));
        String lunarText = (lunarDate[1]) + "." + (lunarDate[0]);

        TextView bottomLeft = (TextView) root.findViewById(R.id.app_widget_today_bottom_left);
        TextView bottomRight = (TextView) root.findViewById(R.id.app_widget_today_bottom_right);
        float smallTextSize = context.getResources().getDimension(R.dimen.app_widget_today_font_small);

        bottomLeft.setVisibility(View.INVISIBLE);
        if(showLunar) {
            bottomLeft.setVisibility(View.VISIBLE);
        } else {
            bottomLeft.setVisibility(View.INVISIBLE);
        }
        bottomRight.setVisibility(View.GONE);

        bottomLeft.setText(lunarText);
        bottomLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        bottomLeft.setAlpha(0.7f);

        switch(type) {
        case 0:  
            bottomLeft.setTextColor(textColor);
            break;
        case 1: 
            if(textColor==Color.WHITE) {
                bottomLeft.setTextColor(Color.BLACK);
            } else {
                bottomLeft.setTextColor(Color.WHITE);
            }
            break;
        case 2: 
            bottomLeft.setText(dayOfWeek.toString().toUpperCase());
            bottomLeft.setTextColor(textColor);
            bottomLeft.setVisibility(View.VISIBLE);
            break; 
        case 3:
            bottomLeft.setText(dayOfWeek.toString().toUpperCase());
            if(textColor==Color.WHITE) {
                bottomLeft.setTextColor(Color.BLACK);
            } else {
                bottomLeft.setTextColor(Color.WHITE);
            }
            bottomLeft.setVisibility(View.VISIBLE);
            break;
        case 4:
        case 5:
            bottomLeft.setTextColor(textColor);
            break;
        case 6:
        case 7:
            bottomLeft.setTextColor(textColor);
            break;
        default:
        }

        String bottomLeftText = bottomLeft.getText().toString();
        if(!alphanumericPattern.matcher(bottomLeftText).matches()) {
            bottomLeft.setTypeface(Typeface.SANS_SERIF);
        }
    }

    /**
     * Sets the background image for each type with alpha = (100 - transparency) * 255 * 0.01,
     * truncated. A transparency of 30 gives 178, 0 gives 255, and 100 gives 0. Types 0 and 2 keep
     * their white artwork unless textColor is white, then multiply it to black. Types 1, 3, 4 and
     * 5 multiply their artwork by textColor. Types 6 and 7 change only the alpha. Any other type
     * leaves the background as the layout defines it.
     */
    public static void setBackgroundEx(ViewGroup root, int type, int transparency, int textColor) {
        Context context = root.getContext();

        ImageView bg = (ImageView) root.findViewById(R.id.app_widget_today_bg);
        int alpha = (int) ((100-transparency) * 255 * 0.01);

        switch(type) {
        case 0: // rect white

            // mutate gives this drawable its own state, so the filter and alpha do not carry over
            // to other drawables loaded from the same resource.
            Drawable white = context.getResources().getDrawable(R.drawable.widget_today_bg_rect).mutate();
            if(textColor==Color.WHITE) {
                white.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            }
            white.setAlpha(alpha);
            bg.setImageDrawable(white);
            break;
        case 1: // rect color

            Drawable color = context.getResources().getDrawable(R.drawable.widget_today_bg_rect).mutate();
            color.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            color.setAlpha(alpha);
            bg.setImageDrawable(color);
            break;
        case 2: // sol white

            Drawable solWhite = context.getResources().getDrawable(R.drawable.widget_today_bg_sol).mutate();
            if(textColor==Color.WHITE) {
                solWhite.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            }
            solWhite.setAlpha(alpha);
            bg.setImageDrawable(solWhite);
            break;
        case 3: // sol color

            Drawable solColor = context.getResources().getDrawable(R.drawable.widget_today_bg_sol).mutate();
            solColor.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            solColor.setAlpha(alpha);
            bg.setImageDrawable(solColor);
            break;
        case 4: // circle
            // The shape drawables are built as new instances from the resource's constant state,
            // and the filter and alpha are then applied to that instance.
            Drawable circle = context.getResources().getDrawable(R.drawable.shape_oval_border).getConstantState().newDrawable();
            circle.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            circle.setAlpha(alpha);
            bg.setImageDrawable(circle);
            break;  
        case 5: // rect border

            Drawable rectBorder = context.getResources().getDrawable(R.drawable.shape_rect_border).getConstantState().newDrawable();
            rectBorder.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
            rectBorder.setAlpha(alpha);
            bg.setImageDrawable(rectBorder);
            break;
        case 6:
        case 7:

            Drawable transparent = context.getResources().getDrawable(R.drawable.shape_rect_translucent).getConstantState().newDrawable();
            transparent.setAlpha(alpha);
            bg.setImageDrawable(transparent);

            break;
        }
    }

    /**
     * Shows a weather icon only for type 7 and hides it for every other type. It looks up cached
     * weather for the current time; on a cache miss the icon stays hidden and the top padding from
     * setPadding is kept.
     */
    public static void setWeather(ViewGroup root, int type, int textColor) {
        Context context = root.getContext();

        ImageView topRight = (ImageView) root.findViewById(R.id.app_widget_today_top_right);
        topRight.setVisibility(View.GONE);

        Logger.debug("widgetType=" + type);

        if(type == 7) {
            String timeZoneString = TimeZoneUtils.getTimeZoneId(context);
            // A calendar's milliseconds are the current instant whatever its zone, so time is the
            // same moment in any zone used here.
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZoneString));
            long time = calendar.getTimeInMillis();
            WeatherModel w = WeatherCache.getInstance().get(time);

            if(w!=null) {
                // Removes the top padding so the icon and labels fit in the top row.
                root.findViewById(R.id.app_widget_today_top_layout).setPadding(0, 0, 0, 0);
                topRight.setVisibility(View.VISIBLE);
                final Bitmap icon = WeatherHelper.getInstance().getBitmap(context, R.array.weather_icon_for_widget_px78, w.type);
                // The icon is drawn into a new ARGB_8888 bitmap through a MULTIPLY filter in
                // textColor. The tint is therefore in the pixels given to topRight, and the bitmap
                // returned by WeatherHelper is not changed.
                Bitmap outBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(outBitmap);
                Paint alphaPainter = new Paint();
                alphaPainter.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.MULTIPLY));
                canvas.drawBitmap(icon, 0f, 0f, alphaPainter);
                topRight.setImageBitmap(outBitmap);

                Logger.debug("w!=null w.type=" + w.type);
            } else {
                Logger.debug("w==null no weather");
            }
        }
    }
}
