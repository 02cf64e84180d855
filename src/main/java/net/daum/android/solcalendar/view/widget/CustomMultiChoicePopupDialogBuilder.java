/*
 * Builds a multi-choice popup list on top of CustomPopupDialogBuilder and tracks the chosen rows
 * as a list of adapter positions. The positions are seeded from a boolean array when data is set
 * and toggled by onItemClick as rows are tapped. When the dialog closes, they are reported with
 * the button code to the dismiss listener. Cancelling empties the list and reports code 2 instead,
 * and the per-item listener hears each toggle as it happens.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;

public class CustomMultiChoicePopupDialogBuilder extends CustomPopupDialogBuilder implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener  {
	private static final String TAG = "CustomMultiChoicePopupDialogBuilder";
	
	/**
	 * Holds adapter positions in the order they were chosen, each at most once through
	 * onItemClick. getSelectedItemPositions hands out this same list, so callers see later toggles
	 * and the clear on cancel.
	 */
	private ArrayList<Integer> mSelectedItemPositions = new ArrayList<Integer>();
	
	private CustomMultiChoicePopupDialogOnDismissListener mCustomMultiChoicePopupDialogOnDismissListener;
	private CustomMultiChoicePopupDialogOnItemClickListener mCustomMultiChoicePopupDialogOnItemClickListener;
	
	public CustomMultiChoicePopupDialogBuilder(Context context) {
		super(context);
		setLayoutResource(R.layout.custom_multichoice_popup_dialog_layout);
	}
	
	public CustomMultiChoicePopupDialogBuilder setMultiChoiceCustomPopupDialogOnDismissListener(CustomMultiChoicePopupDialogOnDismissListener listener)
	{
		mCustomMultiChoicePopupDialogOnDismissListener = listener;
		return this;
	}
	
	public CustomMultiChoicePopupDialogBuilder setCustomMultiChoicePopupDialogOnItemClickListener(CustomMultiChoicePopupDialogOnItemClickListener listener)
	{
		mCustomMultiChoicePopupDialogOnItemClickListener = listener;
		return this;
	}
	
	public ArrayList<Integer> getSelectedItemPositions()
	{
		return mSelectedItemPositions;
	}
	public static interface CustomMultiChoicePopupDialogOnDismissListener {
		public void onDismiss(int whichButton, ArrayList<Integer> positions);
	}
	
	public static interface CustomMultiChoicePopupDialogOnItemClickListener {
		public void onClick( int position, boolean isChecked);
	}
	
	/**
	 * Toggles the selection of the clicked item and shows or hides its check mark.
	 */
	@Override
	public void  onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any row tap sets the reported button code to 1, so a later plain dismiss passes 1 unless
		// onCancel overwrites it with 2.
		mWhichButtonClicked = 1;
		boolean isAddMode = false;
		
		// The row layout must contain a view with id check; its visibility mirrors whether the
		// position is in the list.
		ImageView iv = (ImageView) view.findViewById(R.id.check);
		
		// The loop looks up the index of the value because remove(int) on an ArrayList removes by
		// index. For example, with selections [4, 1], tapping row 1 finds index 1 and removes it,
		// leaving [4].
		int itemPosition = -1;
		for (int i=0; i<mSelectedItemPositions.size(); i++)
		{
			if ( mSelectedItemPositions.get(i) == position ) {
				itemPosition = i;
				break;
			}
		}
		if ( itemPosition == -1 ) {
			isAddMode = true;
			mSelectedItemPositions.add(position);
			(iv).setVisibility(View.VISIBLE);
		} else {
			mSelectedItemPositions.remove(itemPosition);
			(iv).setVisibility(View.GONE);
		}
		
		if ( mCustomMultiChoicePopupDialogOnItemClickListener != null ) {
			mCustomMultiChoicePopupDialogOnItemClickListener.onClick(position, isAddMode);
		}
	}
	
	
	@Override
	public CustomMultiChoicePopupDialogBuilder setDataWithDefaultListAdapter(ArrayList<String> list )
	{
		DebugUtils.d(TAG,"setDataAndCheckablesWithDefaultListAdapter");
		// Delegates to the two-argument overload with true. That overload cannot reach this
		// class's private list, so no positions are preselected until rows are tapped.
		setDataWithDefaultListAdapter(list, true);
		return this;
	}
	public CustomMultiChoicePopupDialogBuilder setDataAndCheckablesWithDefaultListAdapter(ArrayList<String> list, boolean[] postion )
	{
		DebugUtils.d(TAG,"setDataAndCheckablesWithDefaultListAdapter list");
		
		// Nothing is set when list is null or empty. Otherwise postion must be non-null, and each
		// true entry adds its index, so {true, false, true} yields [0, 2].
		if ( list != null && list.size()>0 )  {
			mAdapter = new CustomPopupListAdapter(mContext, list, postion);
			
			for ( int i = 0 ; i < postion.length ; i++ ) {
				if ( postion[i] ) {
					mSelectedItemPositions.add(i);	
				}
				
			}
			DebugUtils.d(TAG,"postion.size()="+mSelectedItemPositions);
		}
		DebugUtils.d(TAG,"postion.size()="+mSelectedItemPositions);
		
		return this;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		mDialog = null;
		if ( mCustomMultiChoicePopupDialogOnDismissListener != null ) { // ButtonDown의 변화와 상관없이 무조건 호출한다.
			mCustomMultiChoicePopupDialogOnDismissListener.onDismiss(mWhichButtonClicked, mSelectedItemPositions);	
		}
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		mSelectedItemPositions.clear(); // 취소된 경우에는 선택된 항목들을 비운다.
		mWhichButtonClicked = 2;
		mDialog = null;
		if ( mCustomMultiChoicePopupDialogOnDismissListener != null ) { // 취소된 경우는 ButtonDown을 Negative로 바꾸고 다시 호출한다.
			mCustomMultiChoicePopupDialogOnDismissListener.onDismiss(mWhichButtonClicked, mSelectedItemPositions);	
		}
	}


}
