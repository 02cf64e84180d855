/*
 * Static factories that configure CustomPopupDialogBuilder and its two multi-choice variants with
 * a layout, a title, a message or data, button texts and listeners. The alert overloads that take
 * a listener call create() and return a ready Dialog. The three-argument one and every
 * multi-choice factory return the builder, so the caller must finish configuring it and create the
 * dialog. Button texts are string resource ids, with R.string.ok and R.string.cancel used where
 * the caller gives none.
 */
package net.daum.android.solcalendar.view.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.CheckModel;

public class CustomPopupDialog {

	/**
	 * 기본으로 사용할 수 있는 Dialog를 만드는 함수
	 */

	public static CustomPopupDialogBuilder makeChoiceDlg(Context context, int title, int message) {
		// Sets no buttons or listener, leaving those to the caller or to the six-argument overload
		// that reuses it.
		CustomPopupDialogBuilder custombuilder  = new CustomPopupDialogBuilder(context);
		custombuilder.setLayoutResource(R.layout.alert_layout);
		custombuilder.setTitle(title);
		custombuilder.setMessage(message);
		return custombuilder;
	}
	
	/**
	 * 기본으로 사용할 수 있는 양 Dialog를 만드는 함수 
	 * 확인(O) 취소(O)
	 */

	public static Dialog makeChoiceDlg(Context context, int title, int message, CustomPopupDialogBuilder.CustomPopupDialogOnClickListener listener) {
		CustomPopupDialogBuilder custombuilder  = new CustomPopupDialogBuilder(context);
		custombuilder.setLayoutResource(R.layout.alert_layout);
		custombuilder.setPositiveButtonText(R.string.ok);
		custombuilder.setNegativeButtonText(R.string.cancel);
		custombuilder.setTitle(title);
		custombuilder.setMessage(message);
		custombuilder.setCustomPopupDialogOnClickListener(listener);
		return custombuilder.create();
	}
	
	/**
	 * 기본으로 사용할 수 있는 Dialog를 만드는 함수 
	 * 확인(O) 취소(버튼이 없음)
	 */
	public static Dialog makeChoiceDlg(Context context, int title, int message, int positiveText, CustomPopupDialogBuilder.CustomPopupDialogOnClickListener listener) {
		CustomPopupDialogBuilder custombuilder  = new CustomPopupDialogBuilder(context);
		custombuilder.setLayoutResource(R.layout.alert_layout);
		custombuilder.setPositiveButtonText(positiveText);
		custombuilder.setTitle(title);
		custombuilder.setMessage(message);
		custombuilder.setCustomPopupDialogOnClickListener(listener);
		return custombuilder.create();
	}
	
	/**
	 * 기본으로 사용할 수 있는 양 Dialog를 만드는 함수 
	 * 확인(O) 취소(O) 버튼 모두 글 부여함.
	 */
	public static Dialog makeChoiceDlg(Context context, int title, int message, int positiveText, int negativeText, CustomPopupDialogBuilder.CustomPopupDialogOnClickListener listener) {
		// Starts from the three-argument builder, so layout, title and message are already set
		// before the custom button texts.
		CustomPopupDialogBuilder custombuilder  =  makeChoiceDlg(context, title, message);
		custombuilder.setCustomPopupDialogOnClickListener(listener);
		custombuilder.setPositiveButtonText(positiveText);
		custombuilder.setNegativeButtonText(negativeText);
		custombuilder.setCustomPopupDialogOnClickListener(listener);
		return custombuilder.create();
	}

	/**
	 * The per-item listener is told of each toggle, and the dismiss listener gets the final
	 * positions and button code.
	 */
	public static CustomMultiChoicePopupDialogBuilder makeMutiChoiceDlg(Activity activity, int title, ArrayList<String> list, boolean[] position, CustomMultiChoicePopupDialogBuilder.CustomMultiChoicePopupDialogOnItemClickListener listener,CustomMultiChoicePopupDialogBuilder.CustomMultiChoicePopupDialogOnDismissListener dialogListener){
		CustomMultiChoicePopupDialogBuilder custombuilBuilder = new CustomMultiChoicePopupDialogBuilder(activity);
		// position supplies the initial check state of each row, index for index with list, and
		// must be non-null when list has items.
		custombuilBuilder.setDataAndCheckablesWithDefaultListAdapter(list,position);
		custombuilBuilder.setCustomMultiChoicePopupDialogOnItemClickListener(listener);
		custombuilBuilder.setMultiChoiceCustomPopupDialogOnDismissListener(dialogListener);
		custombuilBuilder.setTitle(title);
		custombuilBuilder.setPositiveButtonText(R.string.ok);
		custombuilBuilder.setNegativeButtonText(R.string.cancel);
		return custombuilBuilder;
	}
	
	public static CustomMultiChoicePopupDialogBuilder makeMutiChoiceDlg(Activity activity, int title, ArrayList<String> list, CustomMultiChoicePopupDialogBuilder.CustomMultiChoicePopupDialogOnItemClickListener listener,CustomMultiChoicePopupDialogBuilder.CustomMultiChoicePopupDialogOnDismissListener dialogListener){
		CustomMultiChoicePopupDialogBuilder custombuilBuilder = new CustomMultiChoicePopupDialogBuilder(activity);
		// Rows start unchecked, since this path seeds no selected positions.
		custombuilBuilder.setDataWithDefaultListAdapter(list);
		custombuilBuilder.setCustomMultiChoicePopupDialogOnItemClickListener(listener);
		custombuilBuilder.setMultiChoiceCustomPopupDialogOnDismissListener(dialogListener);
		custombuilBuilder.setPositiveButtonText(R.string.ok);
		custombuilBuilder.setNegativeButtonText(R.string.cancel);
		custombuilBuilder.setTitle(title);
		
		return custombuilBuilder;
	}
	
	public static CustomMultiChoicePopupDialogBuilder makeDefaultMutiChoiceDlg(Activity activity, int title,int positiveText, int singleCheckText, ArrayList<String> list, CustomMultiChoicePopupDialogBuilder.CustomMultiChoicePopupDialogOnItemClickListener listener,CustomMultiChoicePopupDialogBuilder.CustomMultiChoicePopupDialogOnDismissListener dialogListener){
		// Reuses the unchecked list overload, then replaces its OK and cancel texts;
		// singleCheckText becomes the negative button's label.
		CustomMultiChoicePopupDialogBuilder custombuilBuilder = makeMutiChoiceDlg(activity,title,list,listener,dialogListener);
	    custombuilBuilder.setPositiveButtonText(positiveText);
		custombuilBuilder.setNegativeButtonText(singleCheckText);
		return custombuilBuilder;
	}
	
	/**
	 * No data is supplied, so the list stays empty until the caller calls setData on the returned
	 * object.
	 */
	public static CustomMultiChoicePopupList makeMutiChoiceDlg(Activity activity, int title,int rowLayout, CustomMultiChoicePopupList.PopupDialogOnDismissListener dissmissListener){
		// The one-argument constructor creates the empty adapter that setAdapterLayout and setData
		// rely on.
		CustomMultiChoicePopupList custombuilBuilder = new CustomMultiChoicePopupList(activity);
		custombuilBuilder.setAdapterLayout(rowLayout);
		custombuilBuilder.sePopupDialogOnDismissListener(dissmissListener);
		custombuilBuilder.setTitle(title);
		custombuilBuilder.setPositiveButtonText(R.string.ok);
		custombuilBuilder.setNegativeButtonText(R.string.cancel);
		return custombuilBuilder;
	}
	
	/**
	 * Same as the previous factory plus setData, so the rows are present from the start.
	 */
	public static CustomMultiChoicePopupList makeMutiChoiceDlg(Activity activity, int title,ArrayList<CheckModel> items,int rowLayout, CustomMultiChoicePopupList.PopupDialogOnDismissListener dissmissListener){
		CustomMultiChoicePopupList custombuilBuilder = new CustomMultiChoicePopupList(activity);
		custombuilBuilder.setAdapterLayout(rowLayout);
		custombuilBuilder.sePopupDialogOnDismissListener(dissmissListener);
		// The list is held by reference, so the caller's items carry the user's toggles after the
		// dialog closes.
		custombuilBuilder.setData(items);
		custombuilBuilder.setTitle(title);
		custombuilBuilder.setPositiveButtonText(R.string.ok);
		custombuilBuilder.setNegativeButtonText(R.string.cancel);
		return custombuilBuilder;
	}
}
