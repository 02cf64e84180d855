/*
 * Binds each all-day entry of the daily view to a row of the daily_row_allday layout, keeping the
 * row's child views in a ViewHolder stored as the view's tag so recycled rows skip the lookups.
 * For each position, getView sets a type label and color from the model, a sticker icon taken from
 * an Event's description, and the title or a placeholder. It then sets the attendee icon and
 * dimming from the event's selfAttendeeStatus. Properties that a branch may change are reset at
 * the start of their section, because the same row view is reused for other models.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;

/**
 * ArrayAdapter over the all-day models; the list passed to the constructor is the backing list
 * that add() and clear() change.
 */
class DailyAllDayAdapter extends ArrayAdapter<AbstractEventModel> {
    /**
     * Placeholder title shown when a model's title is null or empty, read once from resources at
     * construction.
     */
    private String mNoTitle;
    /**
     * Holder of the row most recently bound; reassigned on each getView call, either for a new
     * inflate or from the recycled view's tag.
     */
    private ViewHolder viewHolder;

    public DailyAllDayAdapter(Context context, int textViewResourceId, List<AbstractEventModel> objects) {
        super(context, textViewResourceId, objects);
        mNoTitle = context.getResources().getString(R.string.event_title_empty);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no row is available for reuse, so the layout is inflated and
        // its child views are looked up once and cached in the tag; later calls for a recycled row
        // read the tag instead of calling findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.daily_row_allday, null);
            viewHolder = new ViewHolder();
            viewHolder.type = (TextView)convertView.findViewById(R.id.text_type);
            viewHolder.content = (TextView)convertView.findViewById(R.id.text_content);
            viewHolder.attendee = (ImageView)convertView.findViewById(R.id.img_attendee);
            viewHolder.sticker = (ImageView)convertView.findViewById(R.id.img_sticker);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        AbstractEventModel model = getItem(position);

        //Text type
        if (model instanceof HolidayEvent && ((HolidayEvent) model).dayOff == 1) {
            viewHolder.type.setText(getContext().getResources().getString(R.string.all_day_holiday));
        } else if (model instanceof HolidayEvent) {
            viewHolder.type.setText(getContext().getResources().getString(R.string.all_day_anniversary));
        } else {
            viewHolder.type.setText(getContext().getResources().getString(R.string.all_day_simple));
            viewHolder.type.setTextColor(CommonUtils.convertCalendarColor(model.color));
        }

        //Text color
        viewHolder.type.setTextColor(CommonUtils.convertCalendarColor(model.color));

        //Sticker
        String sticker = null;
        // Only Event models can carry a sticker: parseTitleWithSticker is run on the description
        // and the second element of its result is taken as the sticker key; for other models the
        // key stays null.
        if (model instanceof Event) {
            sticker = (String) StickerHelper.getInstance(getContext()).parseTitleWithSticker(((Event)model).description).second;
        }

        //Title
        String title = null;
        // Null and empty titles both fall back to mNoTitle.
        if (model.title == null || model.title.isEmpty()) {
            title = mNoTitle;
        } else {
            title = model.title;
        }

        // With no key, the sticker view is set to GONE so a recycled row does not keep the
        // previous model's sticker.
        if(sticker != null) {
            Bitmap mStickerBitmap = StickerHelper.getInstance(getContext()).getStickerBitmapByKey(22, sticker);
            viewHolder.sticker.setImageBitmap(mStickerBitmap);
            viewHolder.sticker.setVisibility(View.VISIBLE);
        } else {
            viewHolder.sticker.setVisibility(View.GONE);
        }

        //Attendee status
        viewHolder.content.setTypeface(null, Typeface.NORMAL);
        viewHolder.content.setTextColor(viewHolder.content.getTextColors().withAlpha(255));
        viewHolder.attendee.setVisibility(View.GONE);
        if(model instanceof Event) {
            Event event = (Event) model;
            if(event.selfAttendeeStatus == 2) {

            }
            // Status 3 shows the icon at full strength and makes the title bold. Status 2 shows
            // the icon and fades the title, label, icon and sticker to alpha 50 out of 255. Any
            // other status keeps the icon hidden but sets the icon and sticker drawables back to
            // alpha 255.
            if(event.selfAttendeeStatus == 3) {
                viewHolder.attendee.setVisibility(View.VISIBLE);
                viewHolder.attendee.setImageResource(R.drawable.detail_ico_noanswer);
                viewHolder.content.setTypeface(null, Typeface.BOLD);
                Drawable d = getContext().getResources().getDrawable(R.drawable.detail_ico_noanswer);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                viewHolder.attendee.setImageDrawable(d);
                Bitmap mStickerBitmap = StickerHelper.getInstance(getContext()).getStickerBitmapByKey(22, sticker);
                BitmapDrawable sd = new BitmapDrawable(getContext().getResources(), mStickerBitmap);
                viewHolder.sticker.setImageDrawable(sd);

                viewHolder.attendee.setImageDrawable(d);
            }  else if(event.selfAttendeeStatus == 2) {
                viewHolder.attendee.setVisibility(View.VISIBLE);
                viewHolder.attendee.setImageResource(R.drawable.detail_ico_noanswer);
                // withAlpha keeps the current colors and replaces only the alpha, so the dimmed
                // label keeps the calendar color set above.
                viewHolder.type.setTextColor(viewHolder.type.getTextColors().withAlpha(50));
                viewHolder.content.setTextColor(viewHolder.content.getTextColors().withAlpha(50));
                // mutate() gives this drawable its own state, so setAlpha(50) dims only this icon
                // and not other drawables loaded from the same resource that share state with it.
                Drawable d = getContext().getResources().getDrawable(R.drawable.detail_ico_noanswer).mutate();
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                d.setAlpha(50);
                viewHolder.attendee.setImageDrawable(d);
                Bitmap mStickerBitmap = StickerHelper.getInstance(getContext()).getStickerBitmapByKey(22, sticker);
                BitmapDrawable sd = new BitmapDrawable(getContext().getResources(), mStickerBitmap);
                sd.setAlpha(50);
                viewHolder.sticker.setImageDrawable(sd);
            } else {
                Drawable d = getContext().getResources().getDrawable(R.drawable.detail_ico_noanswer);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                d.setAlpha(255);
                viewHolder.attendee.setImageDrawable(d);
                Bitmap mStickerBitmap = StickerHelper.getInstance(getContext()).getStickerBitmapByKey(22, sticker);
                BitmapDrawable sd = new BitmapDrawable(getContext().getResources(), mStickerBitmap);
                sd.setAlpha(255);
                viewHolder.sticker.setImageDrawable(sd);
            }
        }
        viewHolder.content.setText(title);

        return convertView;
    }

    /**
     * Cache of the row's four child views, created once per inflated row and kept as its tag.
     */
    class ViewHolder {
        TextView type;
        TextView content;
        ImageView attendee;
        ImageView sticker;
    }
}
