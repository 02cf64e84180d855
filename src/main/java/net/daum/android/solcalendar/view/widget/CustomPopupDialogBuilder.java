/*
 * Builds a custom-styled Dialog from a title, a message or an item list, an optional embedded view
 * and up to two buttons, then reports what the user chose. Setters only store values; create()
 * inflates the layout once from them, so configuration must come before create(). The builder is
 * itself the listener for list items, both buttons, cancel and dismiss. Each event writes
 * mWhichButtonClicked and mSelectedItemPosition, and those two fields are what the click listener
 * receives at once and what the dismiss listener receives when the dialog closes. mDialog holds
 * the live dialog from create() until onDismiss clears it.
 */
package net.daum.android.solcalendar.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;

public class CustomPopupDialogBuilder implements AdapterView.OnItemClickListener,
		View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	/**
	 * Positions whose clicks onItemClick ignores; set only through
	 * setDisabledItemPositionListWithDefaultAdapter.
	 */
	private ArrayList<Integer> mDisabledItemPositionList;
	/**
	 * -1 means no selection. An item click sets it, onCancel resets it to -1, and setSelection
	 * sets it before create() to preselect a row.
	 */
	private int mSelectedItemPosition = -1;
	protected Context mContext;
	protected BaseAdapter mAdapter;
	protected String mTitle;
	protected String mMessage;
	protected String mPositiveButtonText;
	protected String mNegativeButtonText;
	protected View mInnerContentView = null;
	/**
	 * Starts as NEUTRAL. An item click makes it ITEM, the buttons make it POSITIVE or NEGATIVE,
	 * and a cancel makes it NEGATIVE; both listeners receive it.
	 */
	protected int mWhichButtonClicked = ButtonType.NEUTRAL;
	/**
	 * When true, every item or button click dismisses the dialog after the click listener has run;
	 * when false the caller closes it, for example through dismissCreatedDialog.
	 */
	protected boolean mAutoDismissWhenButtonClicked = true;
	/**
	 * Null before create() and again once the dialog is dismissed.
	 */
	protected Dialog mDialog;
	private CustomPopupDialogOnClickListener mCustomPopupDialogOnClickListener;
	private CustomPopupDialogOnDismissListener mCustomPopupDialogOnDismissListener;
	protected int mContentViewResourceId = R.layout.custom_popup_dialog_layout;
	/**
	 * Assigned only by inflateContentView, and only when no message is set, so it stays null for
	 * message dialogs.
	 */
	public ListView mListView;

	public interface ButtonType {
		public static final int POSITIVE = 1;
		public static final int NEGATIVE = 2;
		public static final int ITEM = 3;
		public static final int NEUTRAL = 44;
	}

	public interface CustomPopupDialogOnClickListener {
		public void onClick(Dialog dialog, int which, int position);
	}

	public interface CustomPopupDialogOnDismissListener {
		public void onDismiss(int which, int position);
	}

	public CustomPopupDialogBuilder(Context context) {
		mContext = context;
	}

	public CustomPopupDialogBuilder(Context context,
			boolean autoDismissWhenButtonClicked) {
		mContext = context;
		mAutoDismissWhenButtonClicked = autoDismissWhenButtonClicked;
	}

	public CustomPopupDialogBuilder setLayoutResource(int res) {
		mContentViewResourceId = res;
		return this;
	}

	public CustomPopupDialogBuilder setAdapter(BaseAdapter adapter) {
		this.mAdapter = adapter;
		return this;
	}

	/**
	 * Only affects the list if called before create(), because inflateContentView reads it once
	 * while building the view.
	 */
	public void setSelection(int position) {
		mSelectedItemPosition = position;
	}

	public int getSelectedPosition() {
		return mSelectedItemPosition;
	}

	/**
	 * Needs mListView, which exists only after create() has built a dialog without a message.
	 */
	public void setItemChecked(int position, boolean isChecked) {
		mListView.setItemChecked(position, isChecked);
	}

	public BaseAdapter getAdapter(BaseAdapter adapter) {
		return mAdapter;
	}

	public CustomPopupDialogBuilder setTitle(String title) {
		this.mTitle = title;
		return this;
	}

	public CustomPopupDialogBuilder setTitle(int resourceId) {
		mTitle = mContext.getResources().getString(resourceId);
		return this;
	}

	public CustomPopupDialogBuilder setMessage(String message) {
		this.mMessage = message;
		return this;
	}

	public CustomPopupDialogBuilder setMessage(int resourceId) {
		mMessage = mContext.getResources().getString(resourceId);
		return this;
	}

	public CustomPopupDialogBuilder setPositiveButtonText(String text) {
		this.mPositiveButtonText = text;
		return this;
	}

	public CustomPopupDialogBuilder setPositiveButtonText(int resourceId) {
		mPositiveButtonText = mContext.getResources().getString(resourceId);
		return this;
	}

	public CustomPopupDialogBuilder setNegativeButtonText(String text) {
		this.mNegativeButtonText = text;
		return this;
	}

	public CustomPopupDialogBuilder setNegativeButtonText(int resourceId) {
		mNegativeButtonText = mContext.getResources().getString(resourceId);
		return this;
	}

	public CustomPopupDialogBuilder setView(View view) {
		mInnerContentView = view;
		return this;
	}

	public CustomPopupDialogBuilder setCustomPopupDialogOnClickListener(
			CustomPopupDialogOnClickListener listener) {
		mCustomPopupDialogOnClickListener = listener;
		return this;
	}

	public CustomPopupDialogBuilder setCustomPopupDialogOnDismissListener(
			CustomPopupDialogOnDismissListener listener) {
		mCustomPopupDialogOnDismissListener = listener;
		return this;
	}

	/**
	 * A null or empty list leaves any earlier adapter in place; the adapter built here shows no
	 * check marks.
	 */
	public CustomPopupDialogBuilder setDataWithDefaultListAdapter(
			ArrayList<String> dataList) {
		if (dataList != null && dataList.size() > 0) {
			mAdapter = new CustomPopupListAdapter(mContext, dataList, false);
		}
		return this;
	}

	/**
	 * The disabled list is stored even when dataList is empty, so it also filters clicks for an
	 * adapter supplied through setAdapter. The adapter built here shows check marks on enabled
	 * rows.
	 */
	public CustomPopupDialogBuilder setDisabledItemPositionListWithDefaultAdapter(
			ArrayList<String> dataList,
			ArrayList<Integer> disabledItemPositionList) {
		if (dataList != null && dataList.size() > 0) {
			mAdapter = new CustomPopupListAdapter(mContext, dataList,
					disabledItemPositionList);
		}
		mDisabledItemPositionList = disabledItemPositionList;
		return this;
	}

	public CustomPopupDialogBuilder setDataWithDefaultListAdapter(
			ArrayList<String> dataList, boolean isCheckable) {
		if (dataList != null && dataList.size() > 0) {
			mAdapter = new CustomPopupListAdapter(mContext, dataList,
					isCheckable);
		}
		return this;
	}

	/**
	 * Does nothing if create() was never called or the dialog is already dismissed.
	 */
	public void dismissCreatedDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Title, message, list, inner view and buttons are each shown or hidden from the stored
	 * fields. The message and the list exclude each other: the list is looked up only when the
	 * message is empty. The title and both buttons are used without null checks, so any layout
	 * passed to setLayoutResource must contain those ids.
	 */
	protected ViewGroup inflateContentView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; create() supplies the layout params when it sets the content
		// view.
		LinearLayout dialogContentView = (LinearLayout) inflater.inflate(
				mContentViewResourceId, null);

		TextView dialogTitleView = (TextView) dialogContentView
				.findViewById(R.id.dialog_title);
		if (!TextUtils.isEmpty(mTitle)) {
			dialogTitleView.setText(mTitle);
			dialogTitleView.setVisibility(View.VISIBLE);
		} else {
			dialogTitleView.setVisibility(View.GONE);
		}

		TextView dialogTextView = (TextView) dialogContentView
				.findViewById(R.id.dialog_text);
		if (!TextUtils.isEmpty(mMessage)) {
			dialogTextView.setText(mMessage);
		} else {
			dialogTextView.setVisibility(View.GONE);

			mListView = (ListView) dialogContentView
					.findViewById(R.id.dialog_listview);
			if (mListView != null) {
				if (mAdapter != null && mAdapter.getCount() > 0) {
					mListView.setOnItemClickListener(this);
					mListView.setAdapter(mAdapter);
					mListView.setVisibility(View.VISIBLE);
					// Preselects only an in-range position: with 3 items, position 2 is applied
					// but position 3 is skipped because 3 > 3 is false.
					if (mSelectedItemPosition >= 0
							&& mAdapter.getCount() > mSelectedItemPosition) {
						mListView.setSelection(mSelectedItemPosition);
						mListView.setItemChecked(mSelectedItemPosition, true);
					}
				} else {
					mListView.setVisibility(View.GONE);
				}
			}
		}

		LinearLayout dialogInnerView = (LinearLayout) dialogContentView
				.findViewById(R.id.dialog_content);

		// dialog_content is null-checked only when there is no inner view; when a view was set,
		// the layout must provide that container.
		if (mInnerContentView == null) {
			if (dialogInnerView != null)
				dialogInnerView.setVisibility(View.GONE);
		} else {
			dialogInnerView.setVisibility(View.VISIBLE);
			dialogInnerView.addView(mInnerContentView);
		}

		Button negativeButton = (Button) dialogContentView
				.findViewById(R.id.negative_button);
		// Both buttons share this listener; onClick tells them apart by view id.
		negativeButton.setOnClickListener(this);
		if (!TextUtils.isEmpty(mNegativeButtonText)) {
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(mNegativeButtonText);
		} else {
			negativeButton.setVisibility(View.GONE);
		}
		Button positiveButton = (Button) dialogContentView
				.findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(this);

		if (!TextUtils.isEmpty(mPositiveButtonText)) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(mPositiveButtonText);
		} else {
			positiveButton.setVisibility(View.GONE);
		}

		return dialogContentView;
	}

	public Dialog create() {
		// Touching outside cancels the dialog, which runs onCancel and then onDismiss, so the
		// dismiss listener sees NEGATIVE and -1.
		Dialog dialog = new Dialog(mContext, R.style.AlertDialogCustom);
		dialog.setCanceledOnTouchOutside(true);

		// The width is fixed at 310 dip, converted to pixels; the height wraps the content.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				CommonUtils.convertDipToPixels(mContext, 310),
				ViewGroup.LayoutParams.WRAP_CONTENT);

		dialog.setContentView(inflateContentView(), params);
		// The builder registers itself so that onDismiss and onCancel keep its state and the
		// caller's listeners in step.
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		mDialog = dialog;
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		/** 비활성화된 항목의 클릭은 무시함 **/
		if (mDisabledItemPositionList != null
				&& mDisabledItemPositionList.size() > 0
				&& mDisabledItemPositionList.contains(position)) {
		} else {
			// State is written before performOnClick so the click listener sees ITEM and the new
			// position. Dismissal comes after, so onDismiss reports the same values.
			mWhichButtonClicked = ButtonType.ITEM;
			mSelectedItemPosition = position;
			performOnClick();
			if (mAutoDismissWhenButtonClicked) {
				// Relies on mDialog being non-null, which holds while the dialog created by
				// create() is showing.
				mDialog.dismiss();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// A click from any other view id keeps the previous mWhichButtonClicked but still notifies
		// the listener and may dismiss.
		int id = view.getId();
		if (id == R.id.negative_button) {
			mWhichButtonClicked = ButtonType.NEGATIVE;
		} else if (id == R.id.positive_button) {
			mWhichButtonClicked = ButtonType.POSITIVE;
		}
		performOnClick();
		if (mAutoDismissWhenButtonClicked) {
			mDialog.dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Dialog.cancel() calls this before dismissing, so these values are the ones onDismiss
		// passes on.
		mSelectedItemPosition = -1;
		mWhichButtonClicked = ButtonType.NEGATIVE;
	}

	protected void performOnClick() {
		// Passes mDialog so the listener can close the dialog itself when auto-dismiss is off.
		if (mCustomPopupDialogOnClickListener != null) {
			mCustomPopupDialogOnClickListener.onClick(mDialog,
					mWhichButtonClicked, mSelectedItemPosition);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// Cleared first so that dismissCreatedDialog becomes a no-op. The click state is not
		// reset, so a second create() from this builder starts with the last values.
		mDialog = null;
		if (mCustomPopupDialogOnDismissListener != null) {
			mCustomPopupDialogOnDismissListener.onDismiss(mWhichButtonClicked,
					mSelectedItemPosition);
		}
	}

}
