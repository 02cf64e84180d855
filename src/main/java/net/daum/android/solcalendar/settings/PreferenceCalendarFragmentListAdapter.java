/*
 * Adapts one list of CalendarListViewModel into a settings list that mixes account header rows
 * with calendar rows. getItemViewType reads isTitleRow to choose type 0 for a header or 1 for a
 * calendar, and getView builds each kind differently. A header shows the account name and an
 * optional setting or add button, and a calendar row shows a name, a color circle and a delete
 * button. Button clicks go to the two optional listeners set through their setters. The adapter
 * keeps the caller's list object, so removeAt and setVisible change that same list and then
 * refresh the view.
 */
package net.daum.android.solcalendar.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.caldav.profile.CalDAVProfileFactory;
import net.daum.android.solcalendar.model.CalendarListViewModel;
import net.daum.android.solcalendar.util.CommonUtils;

@SuppressLint("ClickableViewAccessibility")
public class PreferenceCalendarFragmentListAdapter extends BaseAdapter implements ListAdapter {
    private static final String TAG = "CalendarPreferenceFragmentListAdapter";
    private static final int TITLE_ITEM_LAYOUT = R.layout.preference_calendar_listview_title_item;

    private Context mContext;
    private int mLayout;
    private ArrayList<CalendarListViewModel> mData;
    private LayoutInflater mInflater;
    Resources mRes;
    private OnItemDeleteButtonClickListener mDeleteListener;

    /**
     * Receives the model and the adapter position that was captured when the row was bound.
     */
    public interface OnItemDeleteButtonClickListener {
        void onItemDeleteButtonClick(CalendarListViewModel model, int index);
    }
    
    public interface OnTitleWidgetClickListener {
        void onTitleWidgetClick(CalendarListViewModel model);
    }

    public PreferenceCalendarFragmentListAdapter(Context context, int layout, ArrayList<CalendarListViewModel> data) {
        mContext = context;
        mLayout = layout;
        mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRes = context.getResources();
    }

    public void setItemDeleteButtonClickListener(OnItemDeleteButtonClickListener listener) {
        mDeleteListener = listener;
    }

    /**
     * Does nothing when no listener has been set, so the button can be shown before a listener is
     * registered.
     */
    private void performItemDeleteClick(CalendarListViewModel model, int index) {
        if (mDeleteListener != null) {
            mDeleteListener.onItemDeleteButtonClick(model, index);
        }
    }
    
    private OnTitleWidgetClickListener mTitleWidgetClickListener;
    public void setTitleWidgetClickListener(OnTitleWidgetClickListener listener) {
        mTitleWidgetClickListener = listener;
    }
    private void performTitleWidgetClick(CalendarListViewModel model) {
        if(mTitleWidgetClickListener != null) {
            mTitleWidgetClickListener.onTitleWidgetClick(model);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values returned by getItemViewType: 0 for headers and 1 for calendar
        // rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        CalendarListViewModel data = (CalendarListViewModel) getItem(position);
        // For example, a model with isTitleRow true gets type 0 and takes the header branch in
        // getView.
        return data.isTitleRow ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end of the list map to id 0 instead of throwing.
        if (position >= mData.size()) {
            return 0;
        }
        return mData.get(position).id;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from each model's id field, which lets the list view track rows across data
        // changes.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        CalendarListViewModel data = null;

        // Out-of-range positions produce no view.
        if (position >= mData.size()) {
            data = null;
            return null;
        }

        data = (CalendarListViewModel) getItem(position);

        if (data == null) {
            return null;
        }

        // A final copy is needed so the anonymous click listeners below can capture the model.
        final CalendarListViewModel model = data;

        if (getItemViewType(position) == 0) {
            // Header rows are inflated fresh on every call without a parent; convertView is
            // ignored for them.
            v = mInflater.inflate(TITLE_ITEM_LAYOUT, null);

            // Makes the header row itself inert, so a tap on the row does nothing and only the
            // setting button reacts.
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
            v.setHapticFeedbackEnabled(false);
            v.setLongClickable(false);
            v.setClickable(false);
            v.setPressed(false);
            v.setSelected(false);

            TextView title = (TextView) v.findViewById(R.id.account_name_txt);

            //show account name, caldav provider label
            String accountName = model.accountName;
            // For own-sync accounts the domain is dropped only when the name holds exactly one
            // '@': "a@b" becomes "a", while "a@b@c" is kept whole. The provider label is then
            // prefixed, which gives "Label : a".
            if(model.isOriginOwnSync) {
                String[] ta = accountName.split("@");
                if (ta.length == 2) {
                    accountName = ta[0];
                }
                accountName = CalDAVProfileFactory.get(AccountInfo.getCalDAVProviderType(model.getAccount()))
                        .getProviderLabel() +" : " + accountName;
            }

            title.setText(accountName);
            //widget might be setting button or add button

            ImageView settingBtn = (ImageView) v.findViewById(R.id.setting_btn);
            boolean isSyncableAccount = model.getIsSyncableAccount();

            // The button is hidden and its listener cleared unless the account is syncable, local
            // or a holiday account.
            if(!isSyncableAccount && !model.isOriginOwnLocal && !model.isHoliday) {
                settingBtn.setVisibility(View.GONE);
                settingBtn.setOnClickListener(null);
            } else {
                settingBtn.setVisibility(View.VISIBLE);
                settingBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        performTitleWidgetClick(model);
                    }
                });

                // Local and holiday headers show the add icon even when they are also syncable;
                // otherwise a syncable account gets the settings icon.
                if(model.isOriginOwnLocal || model.isHoliday) {
                    settingBtn.setImageResource(R.drawable.setting_ico_add_calendar);
                } else if (isSyncableAccount) {
                    settingBtn.setImageResource(R.drawable.setting_ico_setting_account);
                }
            }


        } else {
            final String name = model.displayName;
            boolean selected = model.selected;
            // force an opaque alpha channel
            int color = 0xFF000000 + model.color;

            // Only calendar rows reach this branch, so a recycled view here comes from a type-1
            // row and can be reused.
            if (convertView == null)
                v = mInflater.inflate(mLayout, parent, false);
            else
                v = convertView;

            ((TextView) v.findViewById(R.id.calendar)).setText(name);

            View colorView = v.findViewById(R.id.color);
            // mutate gives this row its own drawable state, so setting its color does not recolor
            // circles in other rows.
            GradientDrawable bgShape = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.calendar_color_circle).mutate();
            bgShape.setColor(color);
            colorView.setBackgroundDrawable(bgShape);

            View deleteView = v.findViewById(R.id.delete_btn);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is the one captured when the row was bound and is passed to the
                    // delete listener.
                    performItemDeleteClick(model, position);
                }
            });

            // The button is hidden by default. Because && binds tighter than ||, it is shown
            // either for a calendar of the local "SolCalendar" account of this app's type or for
            // any holiday calendar.
            deleteView.setVisibility(View.GONE);
            if ("SolCalendar".equals(model.accountName)
                    && "net.daum.android.solcalendar".equals(model.accountType)
                    || model.isHoliday) {
                deleteView.setVisibility(View.VISIBLE);
            }

            v.invalidate();
        }

        return v;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    /**
     * Removing an item shifts later indices down by one; notifyDataSetChanged rebinds rows so the
     * delete listeners capture the new positions.
     */
    public void removeAt(int index) {
        mData.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        if (position >= mData.size())
            return null;
        return mData.get(position);
    }

    /**
     * A visible value of 0 clears selected and any other value sets it; for example, 1 or -1 both
     * mean selected.
     */
    public void setVisible(int id, int visible) {
        CalendarListViewModel data = mData.get(id);
        data.selected = (visible == 0 ? false : true);
        this.notifyDataSetChanged();
    }

    /**
     * Reports selected as 1 and unselected as 0.
     */
    public int getVisible(int id) {
        CalendarListViewModel data = mData.get(id);
        return (data.selected ? 1 : 0);
    }

    public static int getDisplayColorFromColor(int color) {
        return CommonUtils.convertCalendarColor(color);
    }

    /**
     * True on API level 16 and above.
     */
    public static boolean isJellybeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
