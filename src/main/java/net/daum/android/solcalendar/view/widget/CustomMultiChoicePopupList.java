/*
 * Shows a multi-choice popup whose rows are CheckModel objects, keeping each row's checked state
 * in the model itself rather than in a position list. PopupListAdapter renders the models into a
 * configurable row layout. It flips a model's selected flag when its row or check box is clicked,
 * then redraws. On dismiss, the models still selected at that moment go, with the button code, to
 * the dismiss listener.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.CheckModel;
import net.daum.android.solcalendar.util.DebugUtils;

public class CustomMultiChoicePopupList extends CustomPopupDialogBuilder {
	private PopupListAdapter mAdapter;
	private Context mContext;

	private PopupDialogOnDismissListener mCustomMultiChoicePopupDialogOnDismissListener;

	/**
	 * Only passes isFull up; it sets no layout and creates no adapter, so the adapter-based
	 * methods here need the one-argument constructor.
	 */
	public CustomMultiChoicePopupList(Context context, boolean isFull) {
		super(context, isFull);
	}

	public CustomMultiChoicePopupList(Context context) {
		super(context,true);
		setLayoutResource(R.layout.custom_multichoice_popup_dialog_layout);
		mContext = context;
		// Starts with an empty list, so getCount is 0 until setData supplies models. This adapter
		// field hides any inherited one, and setAdapter hands it to the superclass.
		ArrayList<CheckModel> mData = new ArrayList<CheckModel>();
		mAdapter = new PopupListAdapter(context, mData);
		setAdapter(mAdapter);
	}

	public void setAdapterLayout(int layout) {
		mAdapter.setLayout(layout);
	}

	/**
	 * Stores the caller's list itself, so the click toggles below change the caller's CheckModel
	 * objects.
	 */
	public void setData(ArrayList<CheckModel> mData) {
		mAdapter.setData(mData);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks each model-selected row as checked through the superclass; it never unchecks rows.
	 */
	public void setCheck() {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			CheckModel item = (CheckModel) mAdapter.getItem(i);
			if (item.isSelected()) {
				this.setItemChecked(i, true);
			}
		}
	}

	public void sePopupDialogOnDismissListener(
			PopupDialogOnDismissListener customMultiChoicePopupDialogOnDismissListener) {
		mCustomMultiChoicePopupDialogOnDismissListener = customMultiChoicePopupDialogOnDismissListener;
	}

	public interface PopupDialogOnDismissListener {
		public void onDismiss(int whichButton, ArrayList<CheckModel> positions);
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		mDialog = null;
		if (mCustomMultiChoicePopupDialogOnDismissListener != null) { // ButtonDown의
																		// 변화와
																		// 상관없이
																		// 무조건
																		// 호출한다.
			mCustomMultiChoicePopupDialogOnDismissListener.onDismiss(
					mWhichButtonClicked, mAdapter.getCheckedModel());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling records code 2 but leaves the models as toggled; the listener is reached only
		// through onDismiss.
		mWhichButtonClicked = 2;
		mDialog = null;
	}

	public class PopupListAdapter extends BaseAdapter implements
			View.OnClickListener {
		private Context mContext;
		private int mLayout = R.layout.edit_event_attendee_list_item;
		private ArrayList<CheckModel> mData;

		public PopupListAdapter(Context context, ArrayList<CheckModel> mData) {
			mContext = context;
			this.mData = mData;
		}

		public void setLayout(int layout) {
			mLayout = layout;
		}

		public void setData(ArrayList<CheckModel> mData) {
			this.mData = mData;
		}

		public int getCount() {
			return mData.size();
		}

		public CheckModel getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns a new list holding the same model objects, in data order, filtered by
		 * isSelected.
		 */
		public ArrayList<CheckModel> getCheckedModel() {
			ArrayList<CheckModel> modelList = new ArrayList<CheckModel>();
			for (CheckModel model : mData) {
				if (model.isSelected()) {
					modelList.add(model);
				}
			}
			return modelList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep their old tags, so both tags below are reset on every call to
			// point at the current position.
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(
						mLayout,
						parent, false);
			}

			CheckModel data = mData.get(position);
			// Any row layout set through setLayout must contain check_view, while attendee_name
			// and attendee_email are optional.
			CheckBox checkView = (CheckBox) view.findViewById(R.id.check_view);
			checkView.setChecked(data.isSelected());
			checkView.setTag(position);

			TextView title = (TextView) view.findViewById(R.id.attendee_name);
			TextView email = (TextView) view.findViewById(R.id.attendee_email);

			if (title != null) {

				title.setText(data.getDisplayName());

				if (data.isSelected()) {
					title.setSelected(true);
				} else {
					title.setSelected(false);
				}
			}

			if (email != null) {
				email.setText(data.getSecondName());
			}
			view.setOnClickListener(this);
			checkView.setOnClickListener(this);
			// The row tag is a String and the check box tag an Integer. onClick parses toString()
			// of either, so position 3 arrives as 3 from both.
			view.setTag(position + "");
			return view;
		}

		@Override
		public void onClick(View v) {
			DebugUtils.d("action", "v.getTag=" + v.getTag());
			int position = Integer.parseInt(v.getTag().toString());
			mData.get(position).setSelected(!mData.get(position).isSelected());
			// Redrawing refreshes the check box and the title's selected state from the toggled
			// model.
			notifyDataSetChanged();

		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position,
			long id) {
		// Only logs the position; selection changes go through the adapter's click handler
		// instead.
		CheckedTextView ctv = (CheckedTextView) view;
		DebugUtils.d("popup", position + "");
	}

}
