/*
 * Wraps CustomPopupDialogBuilder so each setter returns this class and calls chain, and adds alias
 * setters that forward to the parent's setters or to each other. No dialog state lives here; all
 * fields and building belong to the parent.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;

/**
 * The app's popup dialog under the names the later-version screens use. Setters return this
 * builder so calls chain; every button listener is a CustomPopupDialogOnClickListener.
 */
public class AlertDialogBuilder extends CustomPopupDialogBuilder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    public AlertDialogBuilder(Context context, boolean autoDismiss) {
        super(context, autoDismiss);
    }

    @Override
    public AlertDialogBuilder setTitle(int resourceId) {
        super.setTitle(resourceId);
        return this;
    }

    @Override
    public AlertDialogBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        // Only the plain text of the message is kept; any styling spans are dropped by toString,
        // and null passes through as null.
        super.setMessage(message == null ? null : message.toString());
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(int resourceId) {
        super.setMessage(resourceId);
        return this;
    }

    public AlertDialogBuilder setMessageResource(int resourceId) {
        // Alias of setMessage(int).
        return setMessage(resourceId);
    }

    @Override
    public AlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    public AlertDialogBuilder setLayout(int layoutResourceId) {
        // Takes a layout resource rather than a View, unlike setView.
        setLayoutResource(layoutResourceId);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int resourceId) {
        // Sets only the button's text, without a listener; clicks go to the listener given to
        // setListener.
        setPositiveButtonText(resourceId);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int resourceId) {
        setNegativeButtonText(resourceId);
        return this;
    }

    /**
     * Shows the buttons of the mode's bits (ButtonType.POSITIVE, ButtonType.NEGATIVE); a shown
     * button without a text of its own says ok or cancel.
     */
    public AlertDialogBuilder setButtonMode(int mode) {
        // A bit only fills in a default text when the button has none, so call the text setters
        // first: with POSITIVE and NEGATIVE and a positive text already set, only the negative
        // button gets cancel.
        if ((mode & ButtonType.POSITIVE) != 0 && TextUtils.isEmpty(mPositiveButtonText)) {
            setPositiveButtonText(R.string.ok);
        }
        if ((mode & ButtonType.NEGATIVE) != 0 && TextUtils.isEmpty(mNegativeButtonText)) {
            setNegativeButtonText(R.string.cancel);
        }
        return this;
    }

    public AlertDialogBuilder setListener(CustomPopupDialogOnClickListener listener) {
        // setOnButtonClickListener and setOnClickListener both forward here.
        setCustomPopupDialogOnClickListener(listener);
        return this;
    }

    public AlertDialogBuilder setOnButtonClickListener(CustomPopupDialogOnClickListener listener) {
        return setListener(listener);
    }

    public AlertDialogBuilder setOnClickListener(CustomPopupDialogOnClickListener listener) {
        return setListener(listener);
    }
}
