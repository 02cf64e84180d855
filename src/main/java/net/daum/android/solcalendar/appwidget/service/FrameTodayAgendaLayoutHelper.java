/*
 * Builds the RemoteViews pieces for today's agenda frame widget and the bitmaps it shows.
 * inflateEmpty and inflateRowView each create one child layout (a date header, an event row, or an
 * empty notice) and append it to the root's widget_list container, so the caller sets the order by
 * call order and clears that container first. The event row's oval time icon is drawn through an
 * offscreen ImageView and passed as a bitmap. The remaining helpers take the first image path the
 * media store returns, decode and downscale it with rounded top corners, and draw text into a
 * bitmap with an asset font.
 */
package net.daum.android.solcalendar.appwidget.service;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.model.AgendaModel;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.LunarUtils;
import net.daum.android.solcalendar.util.TimeUtils;

import org.apache.commons.lang.StringUtils;

public class FrameTodayAgendaLayoutHelper {
    private static final String TAG = FrameTodayAgendaLayoutHelper.class.getSimpleName();
    
    /**
     * Used for the package name, resources, strings, assets and the content resolver;
     * FrameTodayAgendaService passes itself here.
     */
    Context context;

    public FrameTodayAgendaLayoutHelper(Context contetx) {
        this.context = contetx;
    }

    /**
     * show title (date) only when event is empty.
     * 
     * @param root - remote view root
     */
    public RemoteViews inflateEmpty(RemoteViews root) {
        // title item
        RemoteViews headerView = new RemoteViews(context.getPackageName(),
                R.layout.app_widget_frame_agenda_title_item);
        // Always shows today in the widget's time zone, unlike inflateRowView, which uses the
        // row's Julian day. The header and the empty message are both appended, header first, but
        // only the empty-message view is returned.
        String timezone = TimeUtils.getTimeZone(context);

        Time date = new Time(timezone);
        date.setToNow();

        headerView.setTextViewText(R.id.agenda_date,
                DateFormat.format("yyyy.MM.dd E", date.toMillis(false)));
        // A negative offset from TimeUtils skips the lunar line, leaving agenda_mondate unset.
        float lunarOffset = TimeUtils.getOffsetForLunar(context);
        if (lunarOffset >= 0) {
            String lunaText = LunarUtils.toString(date, lunarOffset, context.getResources());
            headerView.setTextViewText(R.id.agenda_mondate, lunaText);
        }

        // empty text
        RemoteViews emptyMsgView = new RemoteViews(context.getPackageName(),
                R.layout.app_widget_frame_agenda_empty);

        root.addView(R.id.widget_list, headerView);
        root.addView(R.id.widget_list, emptyMsgView);
        return emptyMsgView;
    }

    /**
     * it's UI making agendaModel per row.
     * 
     * @param item - event item model
     * @param position
     * @param root - remote view root
     */
    public RemoteViews inflateRowView(AgendaModel item, int position, RemoteViews root) {
        // Rows with no event become date headers for item.julianDay; rows with an event become
        // timeline entries. Each call appends exactly one view to widget_list and returns it.
        RemoteViews view = null;
        if (item.event == null) {

            view = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget_frame_agenda_title_item);

            Time date = new Time(TimeUtils.getTimeZone(context));
            date.setJulianDay(item.julianDay);

            view.setTextViewText(R.id.agenda_date,
                    DateFormat.format("yyyy.MM.dd E", date.toMillis(false)));

            // The lunar text is precomputed on the model, so no lunar offset lookup happens here,
            // unlike inflateEmpty.
            if (item.luna != null) {
                view.setTextViewText(R.id.agenda_mondate, item.luna);
            }

        } else {

            view = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget_frame_agenda_content_item);

            AbstractEventModel event = item.event;

            Time time = new Time(TimeUtils.getTimeZone(context));
            time.set(event.startMillis);

            // Label priority: holidays with dayOff 1 get the holiday label, other holiday events
            // the anniversary label, then all-day events the all-day label, and everything else
            // its start time.
            if (event instanceof HolidayEvent) {
                if (((HolidayEvent) event).dayOff == 1) {
                    view.setTextViewText(R.id.agenda_item_time,
                            context.getString(R.string.all_day_holiday));
                } else {
                    view.setTextViewText(R.id.agenda_item_time,
                            context.getString(R.string.all_day_anniversary));
                }
            } else if (event.allDay) {
                view.setTextViewText(R.id.agenda_item_time,
                        context.getString(R.string.all_day_simple));
            } else {
                // The hh pattern gives 12-hour time with no AM/PM marker; the am or pm icon chosen
                // below carries that distinction.
                String hour = null;
                if (time.hour < 12) {
                    hour = DateFormat.format("hh:mm", time.toMillis(false)).toString();
                } else {
                    hour = DateFormat.format("hh:mm", time.toMillis(false)).toString();
                }
                view.setTextViewText(R.id.agenda_item_time, hour);
            }

            // The icon is a circle in the converted calendar color with an overlay image; building
            // it in a detached ImageView with the drawing cache enabled lets the circle and
            // overlay reach the RemoteViews as a single bitmap.
            ImageView iconView = new ImageView(context);
            iconView.setDrawingCacheEnabled(true);
            ShapeDrawable bg = new ShapeDrawable(new OvalShape());
            bg.getPaint().setColor(CommonUtils.convertCalendarColor(event.color));
            iconView.setBackgroundDrawable(bg);

            if (event instanceof HolidayEvent || event.allDay) {
                iconView.setImageResource(R.drawable.comm_ico_timeline_all);
            } else {
                if (time.hour < 12) {
                    iconView.setImageResource(R.drawable.comm_ico_timeline_am);
                } else {
                    iconView.setImageResource(R.drawable.comm_ico_timeline_pm);
                }
            }
            
            // A detached view has no bounds until it is measured and laid out; laying it out as a
            // 21dp square gives the drawing cache a size to render at.
            int iconSize = CommonUtils.convertDipToPixels(context, 21);
            iconView.measure(iconSize, iconSize);
            iconView.layout(0, 0, iconSize, iconSize);
            
            view.setImageViewBitmap(R.id.agenda_item_icon, iconView.getDrawingCache());
            // first and last hide the timeline connector above the first row and below the last
            // row, and the last row also loses its divider. The service sets last before each
            // call.
            if (item.first) {
                view.setViewVisibility(R.id.agenda_item_top_line, View.INVISIBLE);
            } else {
                view.setViewVisibility(R.id.agenda_item_top_line, View.VISIBLE);
            }

            if (item.last) {
                view.setViewVisibility(R.id.agenda_item_bottom_line, View.INVISIBLE);
                view.setViewVisibility(R.id.agenda_item_divider, View.GONE);
            } else {
                view.setViewVisibility(R.id.agenda_item_bottom_line, View.VISIBLE);
                view.setViewVisibility(R.id.agenda_item_divider, View.VISIBLE);
            }

            // A null or empty title falls back to a placeholder string.
            String orgTitle = event.title;
            if (StringUtils.isEmpty(orgTitle)) {
                orgTitle = context.getString(R.string.event_title_empty);
            }
            // add alarm icon to title
            SpannableStringBuilder title = new SpannableStringBuilder(orgTitle);

            String description = null;
            int desIcon = 0;
            String sticker = null;
            // Only Event instances supply location, description, sticker and alarm; other event
            // models show just the time, icon and title.
            if (event instanceof Event) {
                Event e = (Event) event;
                description = e.location;
                desIcon = R.drawable.detail_ico_place;

                // Location wins as the secondary line; only when it is empty does the description,
                // with its sticker token split out by StickerHelper, take its place, switching the
                // icon from place to memo. The sticker key is taken either way.
                Pair<String, String> descWithSticker = StickerHelper.getInstance(context)
                        .parseTitleWithSticker(e.description);

                sticker = descWithSticker.second;
                if (StringUtils.isEmpty(description)) {
                    description = descWithSticker.first;
                    desIcon = R.drawable.detail_ico_memo;
                }

                // Two spaces are appended and only the second is covered by the alarm icon, so the
                // first stays as a gap. Example: "Meet" has length 4, becomes "Meet  ", and the
                // span covers index 5.
                if (e.hasAlarm) {
                    int titleLength = title.length();
                    title.append("  ");
                    title.setSpan(new ImageSpan(context, R.drawable.list_ico_alarm),
                            titleLength + 1, titleLength + 2, 1);
                }
            }

            // sticker
            if (StringUtils.isEmpty(sticker)) {
                // With no sticker key the sticker slot is removed from the layout; otherwise its
                // bitmap is fetched from StickerHelper by key, with 22 passed as the first
                // argument.
                view.setViewVisibility(R.id.agenda_item_sticker, View.GONE);
            } else {
                view.setImageViewBitmap(R.id.agenda_item_sticker, StickerHelper.getInstance(context)
                        .getStickerBitmapByKey(22, sticker));
                view.setViewVisibility(R.id.agenda_item_sticker, View.VISIBLE);
            }

            // title
            view.setTextViewText(R.id.agenda_item_content, title);

            // description
            if (StringUtils.isEmpty(description)) {
                view.setViewVisibility(R.id.agenda_item_description, View.GONE);
            } else {
                // The leading dash is a placeholder that the ImageSpan draws as the place or memo
                // icon, and the space after it separates icon from text. Example: location
                // "Office" becomes "- Office" with index 0 shown as the icon.
                SpannableStringBuilder sps = new SpannableStringBuilder("- " + description);
                sps.setSpan(new ImageSpan(context, desIcon), 0, 1, 1);

                view.setTextViewText(R.id.agenda_item_description, sps);
                view.setViewVisibility(R.id.agenda_item_description, View.VISIBLE);
            }
        }
        root.addView(R.id.widget_list, view);
        return view;
    }

    /**
     * Returns the DATA column of the first row the media store gives for external images; no
     * selection or sort order is passed, so which image comes first is up to the provider. Any
     * Throwable is logged and yields null, and the cursor is closed in every case.
     */
    String loadImage() {
        Cursor c = null;
        String path = null;
        try {
            String[] projection = {
                MediaStore.Images.Media.DATA
            };
            c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, null);

            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                path = c.getString(0);
            }
        } catch (Throwable e) {
            DebugUtils.d(TAG, e);
        } finally {
            if (c != null)
                c.close();
        }
        return path;
    }

    /**
     * Decodes in two passes: first only the bounds, to choose a sample size, then the pixels,
     * which are stretched to exactly width by height, so the aspect ratio is not kept. A null
     * path, an undecodable file or an OutOfMemoryError gives null.
     */
    Bitmap getImageBitmap(String path, int width, int height, int round) {
        Bitmap bitmap = null;

        if (path != null) {
            try {
                // get options of image
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                // get inSampleSize
                float widthScale = options.outWidth / width;
                float heightSale = options.outHeight / height;
                float scale = Math.min(widthScale, heightSale);

                // Picks the largest of 8, 6, 4, 2 and 1 that does not exceed the smaller ratio.
                // Below 1, when the image is smaller than the target on some side, the sample size
                // keeps its default and the image is upscaled.
                if (scale >= 8) {
                    options.inSampleSize = 8;
                } else if (scale >= 6) {
                    options.inSampleSize = 6;
                } else if (scale >= 4) {
                    options.inSampleSize = 4;
                } else if (scale >= 2) {
                    options.inSampleSize = 2;
                } else if (scale >= 1) {
                    options.inSampleSize = 1;
                }

                options.inJustDecodeBounds = false;
                Bitmap src = BitmapFactory.decodeFile(path, options);
                if (src != null) {
                    bitmap = Bitmap.createScaledBitmap(src, width, height, true);
                    // createScaledBitmap can return the source itself when the size already
                    // matches, so the source is recycled only when a new bitmap was made.
                    if (bitmap != src) {
                        src.recycle();
                    }
                }
            } catch (OutOfMemoryError e) {
                DebugUtils.e(TAG, e, e.getMessage());
            }
        }

        // no image could be decoded
        if (bitmap == null) {
            return null;
        }
        return roundCorner(bitmap, round);
    }

    /**
     * Paints the source through a clamped BitmapShader inside a rounded-rect path onto a new
     * bitmap of the same size and config; pixels outside the path are left as created. The radii
     * array holds x/y pairs for top-left, top-right, bottom-right and bottom-left, so the four
     * leading values round only the top corners. The input bitmap is not recycled.
     */
    Bitmap roundCorner(Bitmap bitmap, float round) {
        Bitmap bitmapRounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getConfig());
        Canvas canvas = new Canvas(bitmapRounded);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Path headerPath = new Path();
        // round only the top corners
        headerPath.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new float[] {
                round, round, round, round, 0, 0, 0, 0
        }, Path.Direction.CW);
        canvas.drawPath(headerPath, paint);
        return bitmapRounded;
    }

    /**
     * Renders one line of text into a bitmap in the bundled Roboto Light font, loading the
     * typeface from assets on each call. The width is the measured advance cut to an int; the
     * height is fontSize / 0.75 with the baseline at y = fontSize, leaving a quarter of the height
     * below it. Example: fontSize 240 gives height 320 and baseline 240.
     */
    Bitmap getTextBitmap(String text, int fontSize, int color) {

        Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");

        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTypeface(face);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.LEFT);

        int width = (int) paint.measureText(text);
        int height = (int) (fontSize / 0.75);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(b);
        canvas.drawText(text, 0, fontSize, paint);

        return b;
    }
}
