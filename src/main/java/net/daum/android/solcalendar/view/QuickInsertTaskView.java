/*
 * A quick task-entry box that inflates one of two input layouts and wires its edit text and OK
 * button to listener objects holding this view. addTask builds a task from the entered title and
 * the current category and hands it to NoteReminderParser.insertTask. Callers set the category, a
 * callback that may supply a start time, and an edit-text listener through the setters. Changing
 * the box type rebuilds the inner views and their listeners from the other layout.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.briefing.EditTextListener;
import net.daum.android.solcalendar.calendar.CalendarCategory;
import net.daum.android.solcalendar.calendar.SimpleTask;
import net.daum.android.solcalendar.model.NoteReminderParser;

public class QuickInsertTaskView extends FrameLayout {
    /**
     * Defaults to false, which matches the task_list_input layout that every constructor inflates.
     */
    boolean boxType;
    QuickInsertCallback callback;
    private CalendarCategory category;
    EditTextListener editTextListener;

    public QuickInsertTaskView(Context context) {
        super(context);
        inflateInput(context, R.layout.task_list_input);
    }

    public QuickInsertTaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateInput(context, R.layout.task_list_input);
    }

    public QuickInsertTaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateInput(context, R.layout.task_list_input);
    }

    public void setCallback(QuickInsertCallback callback) {
        this.callback = callback;
    }

    public void setCategory(CalendarCategory category) {
        this.category = category;
    }

    public void setBoxType(boolean boxType) {
        // Re-inflates only when the value changes. removeAllViews runs first so the old input does
        // not stay next to the new one.
        if (this.boxType != boxType) {
            this.boxType = boxType;
            removeAllViews();
            inflateInput(getContext(), boxType ? R.layout.task_list_input_box : R.layout.task_list_input);
        }
    }

    private void inflateInput(Context context, int resId) {
        // With this view as root, the layout is attached and this view is returned, so the lookups
        // below search its children.
        final View input = inflate(getContext(), resId, this);

        final EditText editText = (EditText)input.findViewById(R.id.task_edit);
        final View okButton = input.findViewById(R.id.ok_button);
        editText.requestFocus();
        editText.setOnEditorActionListener(new InputEditorActionListener(this, editText));
        editText.addTextChangedListener(new InputTextWatcher(this, okButton, editText));
        editText.setOnFocusChangeListener(new InputFocusListener(this));
        editText.setOnClickListener(new InputClickListener(this));
        okButton.setOnClickListener(new SubmitClickListener(this, editText, context));

        bringToFront();
        // Run after every inflate, because a newly inflated edit text starts with the layout's own
        // hint.
        setHint(context.getString(R.string.task_write_hint));
    }

    public void setHint(CharSequence hint) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(hint);
        // The prefix is a space, a placeholder and two spaces. The span below draws the icon over
        // the placeholder at index 1, leaving one space before the icon and two after it.
        builder.insert(0, " _  ");

        final Drawable drawable = getResources().getDrawable(R.drawable.detail_ico_add_todo);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Alignment value 1 is ImageSpan's baseline alignment, and the bounds set above give the
        // icon its intrinsic size.
        builder.setSpan(new ImageSpan(drawable, 1), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        EditText editText = (EditText)findViewById(R.id.task_edit);
        editText.setHint(builder);
    }

    /**
     * Empty text shows a toast and adds nothing. With no category set, nothing happens and the
     * text stays. Otherwise the field is cleared right after insertTask is called, without waiting
     * for TaskAddedCallback.
     */
    final void addTask(TextView editText) {
        if (TextUtils.isEmpty(editText.getText())) {
            Toast.makeText(getContext(), R.string.event_title_hint, Toast.LENGTH_SHORT).show();
            return;
        } else if (category != null) {
            SimpleTask task = new SimpleTask();
            task.setCategoryId(category.getId());
            task.setDisplayColor(category.getColor());
            final String title = editText.getText().toString();
            task.setTitle(title);
            // Long.MAX_VALUE means no time. Either no callback or a callback returning that value
            // leaves the start time unset.
            long time = callback != null ? callback.getTime() : Long.MAX_VALUE;
            if (time != Long.MAX_VALUE) {
                task.setStartTime(time);
            }
            NoteReminderParser.insertTask(getContext(), task, false, new TaskAddedCallback(this, task));
            editText.setText("");
        }
    }

    public void setEditTextListener(EditTextListener editTextListener) {
        this.editTextListener = editTextListener;
    }
}
