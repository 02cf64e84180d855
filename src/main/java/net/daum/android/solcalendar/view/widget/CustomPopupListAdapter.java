/*
 * Adapts a list of strings to rows built from custom_popup_list_layout, each with a title and a
 * check icon. A row is greyed out when its position is in the disabled list. The check icon's
 * visibility comes from the checkable flag and the disabled state, and a per-position boolean
 * array, when present, overrides both.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;

public class CustomPopupListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mData;
	/**
	 * Default check-mark setting; the constructors that take a disabled list or a boolean array
	 * force it to true.
	 */
	private boolean mCheckable = true;
	/**
	 * Per-position check-icon override, set only by the boolean-array constructor; positions
	 * beyond its length fall back to the flag rule.
	 */
	private boolean[] mCheckableList = null;
	private ArrayList<Integer> mDisabledItemPositionList;

	public CustomPopupListAdapter(Context context, ArrayList<String> dataList,
			ArrayList<Integer> disabledItemPositionList) {
		mContext = context;
		mData = dataList;
		mCheckable = true;
		mDisabledItemPositionList = disabledItemPositionList;
	}

	public CustomPopupListAdapter(Context context, ArrayList<String> dataList,
			boolean isCheckable) {
		mContext = context;
		mData = dataList;
		mCheckable = isCheckable;
	}

	public CustomPopupListAdapter(Context context, ArrayList<String> dataList,
			boolean[] checkableList) {
		mContext = context;
		mData = dataList;
		mCheckable = true;
		mCheckableList = checkableList;
	}

	/**
	 * Starts with an empty list meant to be filled through add().
	 */
	public CustomPopupListAdapter(Context context, boolean isCheckable) {
		mContext = context;
		mData = new ArrayList<String>();
		mCheckable = isCheckable;
	}

	public void setDisabledItemPositionList(
			ArrayList<Integer> disabledItemPositionList) {
		mDisabledItemPositionList = disabledItemPositionList;
	}

	/**
	 * Neither clear nor add calls notifyDataSetChanged, so a list already bound to this adapter
	 * refreshes only when the caller notifies it.
	 */
	public void clear() {
		if (mData != null) {
			mData.clear();
		}
	}

	public void add(String data) {
		if (mData != null) {
			mData.add(data);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the stable id.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as is; every field below is reset on each call, so no state
		// from a previous position carries over.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (View) inflater.inflate(R.layout.custom_popup_list_layout,
					parent, false);
		}

		boolean enabled = true;
		if (mDisabledItemPositionList != null
				&& mDisabledItemPositionList.size() > 0
				&& mDisabledItemPositionList.contains(position)) {
			enabled = false;
		}

		// Only greys the row and its title; ignoring clicks on these positions is done separately,
		// by the builder's onItemClick.
		view.setEnabled(enabled);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(mData.get(position));
		title.setEnabled(enabled);

		ImageView check = (ImageView) view.findViewById(R.id.check);
		if (!enabled || !mCheckable) {
			check.setVisibility(View.GONE);
		} else {
			check.setVisibility(View.VISIBLE);
		}

		// The array wins over the rule above. With {true, false}, a disabled position 0 first
		// hides the icon, then shows it again; position 1 hides it; position 2 keeps the result of
		// the flag rule.
		if (mCheckableList != null && position < mCheckableList.length) {
			if (mCheckableList[position]) {
				check.setVisibility(View.VISIBLE);
			} else {
				check.setVisibility(View.GONE);
			}
		}

		return view;
	}

}
