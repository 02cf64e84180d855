/*
 * An attendee input that shows chosen suggestions as bubbles, followed by an autocomplete text
 * field, using BubbleView's bubble layout. The field is created in initDimensions and kept as a
 * child, so the code treats a child count of one as no bubbles. Clicking a bubble selects it,
 * removes it, or turns it back into text, depending on contact status, mode and address. After
 * each bubble layout the field is placed after the last bubble, or on a new line when too little
 * room remains.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.CalendarEvent;
import net.daum.android.solcalendar.model.Suggestion;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.StringUtils;

public class SuggestBubbleView extends BubbleView {
    private SuggestTextView suggestTextView;
    private String suggestTag = "suggest";
    private Bubble selectedBubble = null;

    public SuggestBubbleView(Context context) {
        super(context);
    }

    public SuggestBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initDimensions() {
        super.initDimensions();
        // Allows up to 99 bubbles.
        setMaxCount(99);
        initSuggestTextView();
    }

    private void initSuggestTextView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        suggestTextView = (SuggestTextView) inflater.inflate(R.layout.suggest_view, null, false);
        suggestTextView.setClearHint(true);
        suggestTextView.setDropDownBackgroundResource(R.drawable.comm_bg_suggest);
        suggestTextView.setHintTextColor(getResources().getColor(R.color.event_edit_hint));
        addView(suggestTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        setTextChangeListener();
    }

    /**
     * After the base layout, cursor holds where the next item would go. If less than the field's
     * minimum width remains, the cursor wraps to the next row. The field is then moved there, and
     * the listener, which must be a SuggestBubbleListener, hears VISIBLE only when a child besides
     * the field exists.
     */
    @Override
    public void layoutBubbles() {
        super.layoutBubbles();

        int containerWidth = getAvailableWidth();
        // move next line
        int minTextLength = getResources().getDimensionPixelOffset(R.dimen.suggest_textview_min_width);
        if (minTextLength + cursor.x >= containerWidth) {
            cursor.x = leftMargin;
            cursor.y += bubbleHeight + verticalGap;
        }

        updateSuggestLayout();

        if (bubbleListener != null) {
            ((SuggestBubbleListener) bubbleListener).onVisibilityChanged(getChildCount() > 1 ? View.VISIBLE : View.GONE);
        }

    }

    public SuggestTextView getSuggestTextView() {
        return suggestTextView;
    }

    private void updateSuggestLayout() {
        LayoutBuilder builder;
        builder = new LayoutBuilder().setItemCount(items.size()).setWidth(getMeasuredWidth()).setContext(getContext())
                .setX(cursor.x).setY(cursor.y);
        suggestTextView.setLayoutBuilder(builder);
    }

    public void setSuggestCursor(Cursor cursor, String filter) {
        suggestTextView.updateSuggestions(cursor, filter);
    }

    public List<Suggestion> getSuggestAttendees() {
        return suggestTextView.getSuggestions();
    }

    /**
     * Reserves 40dp once any item exists. On the first row, where cursor.y equals topPadding, the
     * right margin is also removed; on later rows the horizontal gap plus originX is removed.
     */
    public int getAvailableWidth() {
        int containerWidth = 0;
        if (getItems().size() == 0) {
            containerWidth = getMeasuredWidth();
        } else {
            containerWidth = getMeasuredWidth() - DisplayUtils.dpToPx(getContext(), 40);
        }
        if (topPadding == cursor.y) {
            containerWidth -= rightMargin;
        } else {
            containerWidth -= (horizontalGap + originX);
        }
        return containerWidth;
    }

    @Override
    public void removeItem(CalendarEvent item) {
        super.removeItem(item);
        if (getChildCount() <= 1) {
            suggestTextView.setClearHint(true);
        }
    }

    @Override
    public void removeAllBubbles() {
        super.removeAllBubbles();
        suggestTextView.setClearHint(true);
    }

    @Override
    public boolean addItem(CalendarEvent item) {
        // A hidden suggestion not yet present goes to the front of items with no bubble and
        // returns false. A hidden one already present falls through to the base addItem.
        if (((Suggestion) item).isHidden && !containsItem(item)) {
            items.add(0, item);
            return false;
        }
        return super.addItem(item);
    }

    @Override
    public boolean containsItem(CalendarEvent item) {
        // Membership uses the item's equals through the list.
        return items.contains(item);
    }

    @Override
    public void onBubbleLimitReached() {
        Toast.makeText(getContext(), R.string.event_attendees_exceed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBubbleRemoved(Bubble bubble) {
        // The bubble is added back as a child and the field's clear-hint flag is turned off.
        addView(bubble);
        suggestTextView.setClearHint(false);
    }

    @Override
    public void onDuplicateItem() {
        Toast.makeText(getContext(), R.string.event_attendees_duplication, Toast.LENGTH_SHORT).show();
    }

    public boolean deselectBubble() {
        if (selectedBubble != null && selectedBubble.getMode() == 3) {
            selectedBubble.setMode(1);
            selectedBubble = null;
            return true;
        }
        return false;
    }

    /**
     * A contact in mode 1 with a valid address moves to mode 3, returning any earlier mode-3
     * bubble to mode 1. A contact in mode 1 with an invalid address, or any non-contact, is
     * removed and its name put back in the field. A contact in another mode is removed outright.
     * selectedBubble becomes the clicked bubble in every case, even a removed one.
     */
    @Override
    public void onBubbleClicked(Bubble bubble) {
        suggestTextView.requestFocus();

        if (((Suggestion) bubble.getItem()).isContact) {
            if (bubble.getMode() == 1) {
                if (((Suggestion) bubble.getItem()).isValidAddress()) {
                    // deselect previous selection
                    if (selectedBubble != null && selectedBubble.getMode() == 3) {
                        selectedBubble.setMode(1);
                    }
                    bubble.setMode(3);
                } else {
                    removeBubbleView(bubble.getItem());
                }
            } else {
                removeBubble(bubble);
            }
        } else {
            removeBubbleView(bubble.getItem());
        }

        selectedBubble = bubble;
    }

    @Override
    public void removeBubble(Bubble bubble) {
        super.removeBubble(bubble);
        suggestTextView.requestFocus();
    }

    /**
     * Removes the item and puts its built name in the field with the caret at the end, so it can
     * be retyped.
     */
    public void removeBubbleView(CalendarEvent item) {
        removeItem(item);
        suggestTextView.setText(nameBuilder.buildName(item));
        suggestTextView.setSelection(suggestTextView.length());
    }

    /**
     * Resets only the first mode-3 bubble found and reports whether there was one.
     */
    public boolean clearSelectedBubble() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof Bubble && ((Bubble) child).getMode() == 3) {
                ((Bubble) child).setMode(1);
                return true;
            }
        }
        return false;
    }

    /**
     * A typed address becomes a manual, non-contact Suggestion with an empty name; empty input is
     * ignored.
     */
    public void addTypedAttendee(String address) {
        if (StringUtils.isEmpty(address)) {
            return;
        }
        Suggestion item = new Suggestion("", address);
        item.isContact = false;
        item.setManual(true);
        addItem(item);
    }

    @Override
    protected void onAttachedToWindow() {
        // Lays out on attach so the field gets its position once the view is in a window.
        super.onAttachedToWindow();
        layoutBubbles();
    }

    public void setText(String text) {
        suggestTextView.setText(text);
    }

    /**
     * Selects the last bubble and refreshes the suggest layout.
     */
    final void refreshBubbles() {
        // Tries the last child, then the one before it, and passes the bubble found to
        // onBubbleClicked, so the usual select-or-remove rules apply. A failed cast is only
        // printed.
        if (getChildCount() > 1) {
            View lastView = null;
            try {
                if (getChildAt(getChildCount() - 1) instanceof Bubble) {
                    lastView = getChildAt(getChildCount() - 1);
                }

                if (lastView == null && getChildAt(getChildCount() - 2) instanceof Bubble) {
                    lastView = getChildAt(getChildCount() - 2);
                }

                onBubbleClicked((Bubble) lastView);
                if (bubbleListener != null) {
                    bubbleListener.onBubblesChanged();
                }
                updateSuggestLayout();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    public void setTextChangeListener() {
        suggestTextView.setOnTextChangeListener(new SuggestTextChangeListener(this));
    }
}
