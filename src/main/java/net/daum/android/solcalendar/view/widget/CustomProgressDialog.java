/*
 * Shows a progress dialog in the AlertDialogCustom style with an optional title and message, and
 * returns it already showing. The static show methods build the dialog, set how it may be
 * cancelled, inflate custom_progress_dialog_layout, fill in the text and display the result; the
 * caller keeps the returned dialog to dismiss it later.
 */
package net.daum.android.solcalendar.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.solcalendar.R;

import org.apache.commons.lang.StringUtils;

public class CustomProgressDialog extends Dialog {

	Context mContext;

	/**
	 * Not cancelable and without a cancel listener; only a later dismiss on the returned dialog
	 * closes it.
	 */
	public static CustomProgressDialog show(Context context, String title,
			String message) {
		return show(context, title, message, false, null);
	}

	public static CustomProgressDialog show(Context context, String title,
			String message, boolean cancelable, DialogInterface.OnCancelListener listener) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(listener);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dialogContentView = (LinearLayout) inflater.inflate(
				R.layout.custom_progress_dialog_layout, null);

		TextView titleView = (TextView) dialogContentView
				.findViewById(R.id.dialog_title);
		TextView contextView = (TextView) dialogContentView
				.findViewById(R.id.dialog_text);

		// An empty or null title hides the title view.
		if (!StringUtils.isEmpty(title)) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}
		// An empty message leaves dialog_text visible, showing whatever text the layout itself
		// defines.
		if (!StringUtils.isEmpty(message)) {
			contextView.setText(message);
		}

		dialog.setContentView(dialogContentView);
		dialog.show();

		return dialog;
	}

	public CustomProgressDialog(Context context) {
		super(context, R.style.AlertDialogCustom);
	}

}
