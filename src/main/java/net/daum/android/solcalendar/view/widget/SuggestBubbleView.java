/*
 * Provides an attendee input row: a SuggestTextView, an autocomplete field, sits after the
 * attendee bubbles that BubbleView lays out. Typed text becomes attendee models when it ends in a
 * comma or space, on the keyboard's Done action, on focus loss, or when a suggestion is picked. A
 * bubble click, or delete in an empty field, removes contact entries in two steps (select first,
 * then remove) and moves non-contact entries back into the field for editing. On each measure,
 * arrange places the children, and repaintUI fits the field into the remaining row and resizes
 * this view by line count.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.AttendeeModel;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DStringUtils;

/**
 * control bubble view
 * 
 */
public class SuggestBubbleView extends BubbleView implements TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener,
		View.OnFocusChangeListener {
	private SuggestTextView suggestTextView;
	private boolean enabledEdit = true;
	private ScrollView scrollView;
	/**
	 * Set by setChanged only once isLoadFinished is true, so attendees added while initial data
	 * loads are not counted as edits.
	 */
	private boolean isChanged;
	private boolean isLoadFinished;
	private OnFocusChangeListener onFocusChangeListener;
	private String TAG = "suggest";

	public SuggestBubbleView(Context context) {
		super(context);
		
	}

	public SuggestBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Finds the first bubble in mode 2, resets it to mode 1 and reports whether one was found.
	 * Callers run it before selecting another bubble so the earlier selection is cleared.
	 */
	public boolean isDeleteBubble() {
		boolean result = false;
		int childCount = getChildCount();
		
		for (int i = 0; i < childCount; i++) {
			View subView = getChildAt(i);
			if (subView instanceof Bubble) {
				// 2: selected, 1: normal
				if (((Bubble) subView).getMode() == 2) {
					((Bubble) subView).setMode(1);

					result = true;
					break;
				}
			}
		}
		return result;
	}

	@Override
	protected void initialize() {
		super.initialize();
		
		// Inflated without a parent so that it can be added as a child of this view right after.
		suggestTextView = (SuggestTextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.suggest_view, null, false);
		suggestTextView.setHint(R.string.event_attendees_hint);

		addView(suggestTextView);

		suggestTextView.addTextChangedListener(this);
		suggestTextView.setOnKeyListener(this);
		suggestTextView.setOnEditorActionListener(this);
		suggestTextView.setOnItemClickListener(this);
		suggestTextView.setOnFocusChangeListener(this);

		suggestTextView.setPadding(0, 0, 0, 0);

		suggestTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isDeleteBubble();
			}
		});
		// On each layout pass the suggestion dropdown is widened to the full screen width. The
		// check skips setting width and offset again when nothing changed.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int width = CommonUtils.ScreenSizeToPx(getContext()).x;
				if(suggestTextView.getDropDownWidth() != width)
				{
					suggestTextView.setDropDownWidth(width);
					suggestTextView.setDropDownVerticalOffset(CommonUtils.convertDipToPixels(getContext(), 1));
				}
				
			}
		});
	}

	/**
	 * arrange and repaintUI run before measuring, so the field's layout params and this view's
	 * height already reflect the current bubbles.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		arrange();
		repaintUI();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	public void repaintUI() {
		RelativeLayout.LayoutParams params = null;
		Context context = getContext();

		int count = getChildCount();
		int height = CommonUtils.convertDipToPixels(context, 3);
		int buttonHeight = CommonUtils.convertDipToPixels(context, 25);
		int margin = CommonUtils.convertDipToPixels(getContext(), 0);

		for (int i = 0; i < count; i++) {
			View subView = getChildAt(i);

			if (subView instanceof SuggestTextView) {
				// The field takes the rest of the current row: the full width minus pos.x, the
				// position after the last bubble.
				int width = getSuggestViewWidth();

				params = new RelativeLayout.LayoutParams(width - pos.x, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				if (getFirstMarginLeft() == pos.x) {
					params.leftMargin = CommonUtils.convertDipToPixels(context, 2);
				} else {
					params.leftMargin = pos.x;
				}
				params.topMargin = pos.y;

				subView.setLayoutParams(params);
				
				// pos.y is divided by the row height in integer arithmetic before one is added.
				// With a 25 px row and pos.y 50, 50/25+1 gives 3 lines.
				int numberOfLines = (int) (Math.ceil(pos.y / buttonHeight + 1));

				// The listener fires only when the count differs from the stored one, and before
				// the new count is stored.
				if (numberOfLines != getNumberOfLines() && null != onChangeNumberOfLinesListener) {
					onChangeNumberOfLinesListener.onChange(numberOfLines);
				}
				// The negative offset shifts the dropdown back to this view's left edge, however
				// far into the row the field sits.
				suggestTextView.setDropDownHorizontalOffset(-pos.x);
				setNumberOfLines(numberOfLines);
			}
		}

		if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams thisParams = (RelativeLayout.LayoutParams) getLayoutParams();
			// The height is the field's top plus one 25dp row plus 3dp. It is set only when it
			// differs, because setLayoutParams requests another layout and this code runs from
			// onMeasure.
			int newHeight = pos.y + buttonHeight + height; 
			if(newHeight != thisParams.height)
			{
				thisParams.height = newHeight;
				setLayoutParams(thisParams);
			}
			
			// The hint shows only while there are no attendees.
			if (getAttendeeList().size() != 0) {
				suggestTextView.setHint("");
			} else {
				suggestTextView.setHint(R.string.event_attendees_hint);
			}
		} else if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams thisParams = (LinearLayout.LayoutParams) getLayoutParams();
			int newHeight = pos.y + buttonHeight + height;
			if(newHeight != thisParams.height)
			{
				thisParams.height = newHeight;
				setLayoutParams(thisParams);
			}
			if (getAttendeeList().size() != 0) {
				suggestTextView.setHint("");
			} else {
				suggestTextView.setHint(R.string.event_attendees_hint);
			}
		}
	}

	public void notifyDataChanged(List<AttendeeModel> cursors, String account_name) {
		suggestTextView.notifyDataChanged(cursors, account_name);
	}

	public void requestFocusEditable() {
		suggestTextView.requestFocus();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	/** text가 변경되기 전 호출(입력, 삭제 역시 호출), 현재는 스크롤 뷰 포커스 재조정을 위함*/
    @Override
    public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
    	// Runs only when a scroll view was set and the root view is taller than three 25dp rows.
    	// It scrolls so the field's top lines up with the scroll view's top. With scrollY 100, the
    	// field at screen y 400 and the scroll view at 150, it calls scrollTo(0, 350); a negative
    	// target is skipped.
    	int textViewHeight = CommonUtils.convertDipToPixels(getContext(), 25);
		if(null != scrollView && getRootView().getHeight() > textViewHeight * 3)
		{
			int[] scrollViewLocation =  { 0, 0 };
			scrollView.getLocationOnScreen(scrollViewLocation);
			int[] suggestTextViewLocation =  { 0, 0 };
	    	
			suggestTextView.getLocationOnScreen(suggestTextViewLocation);
			int gap = CommonUtils.convertDipToPixels(getContext(), 3);
			if(suggestTextViewLocation[1] != scrollViewLocation[1])
			{
				int diff = scrollView.getScrollY() + (suggestTextViewLocation[1] - scrollViewLocation[1]);
				if(diff >= 0)
				{
					scrollView.scrollTo(0, diff);
				}
			}
		}
    }

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();

		if (!DStringUtils.isEmpty(text) && text.endsWith(",")) {
			for (AttendeeModel model : getAttendeeModelFromEditText(text.substring(0, text.length() - 1), ",")) {
				addAttendeeModel(model);
			}
			suggestTextView.setText("");
		} else if (!DStringUtils.isEmpty(text) && text.endsWith(" ")) {
			for (AttendeeModel model : getAttendeeModelFromEditText(text.substring(0, text.length() - 1), " ")) {
				addAttendeeModel(model);
			}
			suggestTextView.setText("");
		}

		setChanged();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;

		// Only the Done action is handled. The text is split on spaces, the field is cleared even
		// when empty, and returning true consumes the action.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			String text = v.getText().toString();

			if (!DStringUtils.isEmpty(text)) {
				addAttendeeModel(getAttendeeModelFromEditText(text, " "), true);
			}
			suggestTextView.setText(""); 

			setChanged();

			handled = true;
		}
		
		return handled;
	}

	/**
	 * Splits on the separator, which String.split treats as a regular expression and which drops
	 * trailing empty pieces. Each trimmed piece becomes one non-contact AttendeeModel; null input
	 * gives null rather than an empty list.
	 */
	public static ArrayList<AttendeeModel> getAttendeeModelFromEditText(String attendees, String separator) {
		ArrayList<AttendeeModel> arrayList = null;

		if (attendees == null) {
			arrayList = null;
		} else {
			arrayList = new ArrayList<AttendeeModel>();

			for (String s : attendees.split(separator)) {
				s.trim();
				AttendeeModel contact = new AttendeeModel("", s.trim());
				contact.isContactList = false;
				arrayList.add(contact);
			}
		}

		return arrayList;
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> adapter, View view, int position, long id) {
		if (view != null) {
			// The suggestion's model is taken from the clicked row's tag, and the typed text is
			// cleared before the model is added.
			AttendeeModel model = (AttendeeModel) view.getTag();
			suggestTextView.setText(""); 

			setChanged();
			addAttendeeModel(model);
		}
	}

	@Override
	public void onClick(View view) {
		
		// An externally set click listener takes the place of all the bubble handling below.
		if (null != onClickListener && onClickListener instanceof View.OnClickListener) {
			onClickListener.onClick(view);
		} else {
			if (view instanceof Bubble) {
				suggestTextView.requestFocus();
				// A first click on a contact bubble selects it (mode 1 to 2, clearing any other
				// selection); a click on a selected one removes it. A non-contact bubble's address
				// goes back into the field with the cursor at the end, and the bubble is removed.
				if (((Bubble) view).getItem().isContactList) {
					if (((Bubble) view).getMode() == 1) {
						isDeleteBubble();
						((Bubble) view).setMode(2);
					} else {
						setChanged();
						removeAttendeeModel(((Bubble) view).getItem());
					}
				} else {
					suggestTextView.setText(((Bubble) view).getItem().email);
					suggestTextView.setSelection(suggestTextView.length());
					removeAttendeeModel(((Bubble) view).getItem());
				}
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Delete 키 처리
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DEL == keyCode && DStringUtils.isEmpty(suggestTextView.getEditableText().toString())) {
			// Delete in an empty field acts on the last attendee. Returning false lets the text
			// view still handle the key.
			delete();
		}

		return false;
	}

	/**
	 * Acts on the last item of list. Contact entries follow the same two-step rule as onClick,
	 * with childIndexOf mapping the list index to the bubble's child position. A non-contact entry
	 * is moved back into the field for editing.
	 */
	private void delete() {
		if (list.size() > 0) {
			View subView = null;
			setChanged();

			list.get(list.size() - 1);

			if (list.get(list.size() - 1).isContactList) {
				subView = getChildAt(childIndexOf(list.size() - 1));

				if (subView instanceof Bubble) {
					Bubble bubble = (Bubble) subView;

					if (bubble.getMode() == 1) {
						isDeleteBubble();
						bubble.setMode(2);
					} else {
						setChanged();
						removeAttendeeModel(bubble.getItem());
					}
				}
			} else {
				suggestTextView.setText(list.get(list.size() - 1).email);
				suggestTextView.setSelection(suggestTextView.length());
				removeAttendeeModel(list.get(list.size() - 1));
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus commits any text left in the field.
		if (hasFocus == false) {
			addAttendeeAfterInput();
		}
	}

	/**
	 * Unlike afterTextChanged and onEditorAction, this turns the whole text into one attendee
	 * without splitting. setChanged runs even when nothing was added.
	 */
	public void addAttendeeAfterInput() {
		String inputEmail = suggestTextView.getText().toString();

		if (!DStringUtils.isEmpty(inputEmail)) {
			AttendeeModel model = new AttendeeModel("", inputEmail);
			model.isContactList = false;
			addAttendeeModel(model, true);
			suggestTextView.setText("");
		}

		setChanged();
	}

	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	public ScrollView getScrollView() {
		return scrollView;
	}

	public boolean isEnabledEdit() {
		return enabledEdit;
	}

	/**
	 * Disabling hides the field and drops its text; arrange then lays out the row again.
	 */
	public void setEnabledEdit(boolean enabledEdit) {
		this.enabledEdit = enabledEdit;
		suggestTextView.setEnabled(enabledEdit);
		if(enabledEdit){
			suggestTextView.setVisibility(View.VISIBLE);
			suggestTextView.requestFocus();
		}else{
			suggestTextView.setVisibility(View.GONE);
			suggestTextView.setText("");
		}

		arrange();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		arrange();
	}

	public String getText() {
		return suggestTextView.getText().toString();
	}

	public void setText(String string) {
		suggestTextView.setText(string);
	}

	public void setText(Spanned string) {
		suggestTextView.setText(string);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
		this.onFocusChangeListener = onFocusChangeListener;
	}

	public boolean isChanged() {
		return isChanged;
	}

	/**
	 * Does nothing until setLoadFinished has been called. Nothing in this class resets
	 * isLoadFinished once it is set.
	 */
	public void setChanged() {
		if (isLoadFinished()) {
			this.isChanged = true;
		}
	}

	public boolean isLoadFinished() {
		return isLoadFinished;
	}

	public void setLoadFinished() {
		this.isLoadFinished = true;
	}
}
