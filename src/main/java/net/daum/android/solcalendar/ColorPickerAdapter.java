/*
 * Draws each of the fourteen colours as a filled circle and keeps the picked one as an index into
 * SELECTABLE_COLORS. Each cell carries its position as its tag, so one click handler serves the
 * whole grid and turns a tap back into an index.
 */
package net.daum.android.solcalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.daum.android.solcalendar.util.CommonUtils;

/**
 * Grid of calendar colours to pick from. A tap selects the colour, marks it and calls the
 * listener set with setOnClickListener.
 */
public class ColorPickerAdapter extends BaseAdapter implements View.OnClickListener {
    /** Six hex digits each, without '#'. */
    public static final String[] SELECTABLE_COLORS = {
            "F55353", "FF8A3D", "F7C325", "8BC34A", "2FB67C", "4ECDC4",
            "36A3E2", "3F6FD8", "7E57C2", "C062C9", "EC6A9A", "8D6E63",
            "78909C", "4B4C4E" };

    private final Context mContext;
    /**
     * Starts at -1, so no cell shows the mark until the first tap. Only onClick changes it.
     */
    private int mSelectedIndex = -1;
    private View.OnClickListener mOnClickListener;

    public ColorPickerAdapter(Context context) {
        mContext = context;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /** -1 while nothing is picked. */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /** The picked colour as opaque ARGB; call only when getSelectedIndex() is not -1. */
    public int getSelectedColor() {
        // Example: index 0 gives "#FFF55353", with full alpha put in front of the six digits.
        return Color.parseColor("#FF" + SELECTABLE_COLORS[mSelectedIndex]);
    }

    @Override
    public int getCount() {
        return SELECTABLE_COLORS.length;
    }

    @Override
    public Object getItem(int position) {
        return SELECTABLE_COLORS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) convertView;
        if (view == null) {
            // The size and click listener are set once, when a cell is made. A reused cell keeps
            // them and only gets a new colour, mark and tag below.
            int size = CommonUtils.convertDipToPixels(mContext, 30);
            view = new ImageView(mContext);
            view.setLayoutParams(new AbsListView.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setOnClickListener(this);
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#FF" + SELECTABLE_COLORS[position]));
        view.setBackgroundDrawable(circle);
        // Resource 0 clears the image, so a reused cell drops any mark left from the colour it
        // showed before.
        view.setImageResource(position == mSelectedIndex ? R.drawable.setting_ico_color_selected : 0);
        view.setTag(position);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The tag is the position set in getView. The mark moves before the outside listener runs,
        // so that listener already sees the new getSelectedIndex().
        mSelectedIndex = (Integer) view.getTag();
        notifyDataSetChanged();
        if (mOnClickListener != null) {
            mOnClickListener.onClick(view);
        }
    }
}
