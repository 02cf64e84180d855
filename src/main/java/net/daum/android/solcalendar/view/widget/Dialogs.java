/*
 * Static helpers that build a CustomPopupDialogBuilder popup with a message and an OK button, plus
 * Cancel for the alertWithCancel variants, then show it at once and return the shown Dialog so the
 * caller can keep or dismiss it. The int overloads resolve their string resources through the
 * context and hand off to the String versions.
 */
package net.daum.android.solcalendar.view.widget;

import android.app.Dialog;
import android.content.Context;

import net.daum.android.solcalendar.R;

public class Dialogs {

	public static Dialog alert(Context context, String msg) {
		CustomPopupDialogBuilder db = new CustomPopupDialogBuilder(context).setMessage(msg).setPositiveButtonText(R.string.ok);

		Dialog d = db.create();
		d.show();
		return d;
	}

	public static Dialog alert(Context context, int resId) {
		return alert(context, context.getString(resId));
	}

	public static Dialog alertWithCancel(Context context, String msg) {
		CustomPopupDialogBuilder db = new CustomPopupDialogBuilder(context).setMessage(msg).setPositiveButtonText(R.string.ok)
				.setNegativeButtonText(R.string.cancel);

		Dialog d = db.create();
		d.show();
		return d;
	}

	public static Dialog alertWithCancel(Context context, int resId) {
		return alertWithCancel(context, context.getString(resId));
	}

	/**
	 * The listener is set on the builder before create, so both buttons report to it. A null title
	 * skips setTitle, and the resId-and-listener overload passes null to get an untitled dialog.
	 */
	public static Dialog alertWithCancel(Context context, String title, String msg, CustomPopupDialogBuilder.CustomPopupDialogOnClickListener listener) {
		CustomPopupDialogBuilder db = new CustomPopupDialogBuilder(context).setCustomPopupDialogOnClickListener(listener).setMessage(msg)
				.setPositiveButtonText(R.string.ok).setNegativeButtonText(R.string.cancel);

		if (title != null) {
			db.setTitle(title);
		}

		Dialog d = db.create();
		d.show();
		return d;
	}

	public static Dialog alertWithCancel(Context context, int titleResId, int resId, CustomPopupDialogBuilder.CustomPopupDialogOnClickListener listener) {
		// Both ids are resolved here, so this overload always shows a title.
		return alertWithCancel(context, context.getString(titleResId), context.getString(resId), listener);
	}

	public static Dialog alertWithCancel(Context context, int resId, CustomPopupDialogBuilder.CustomPopupDialogOnClickListener listener) {
		return alertWithCancel(context, null, context.getString(resId), listener);
	}

}
