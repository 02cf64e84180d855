/*
 * Shows a row of category buttons sized to the view's width: the selected category comes first,
 * then the others in list order while they fit, and when one does not, a spacer and a more button
 * close the row. The more button passes the whole list and the selected index to the full-list
 * listener, and a category button selects its index. addedCategories records which categories have
 * buttons. Selecting one already shown only updates the selected states, while any other choice, a
 * new list or a new width rebuilds the row.
 */
package net.daum.android.solcalendar.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.CalendarCategory;
import net.daum.android.solcalendar.util.DisplayUtils;

public class CategoryPicker extends LinearLayout implements View.OnClickListener {


	private FullListRequestListener fullListListener;
	private int selectedIndex;
	private List<? extends CalendarCategory> categories;
	private CategoryChangeListener categoryChangeListener;
	private List<CalendarCategory> addedCategories;

	public CategoryPicker(Context context) {
		super(context);
		initView();
	}

	public CategoryPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CategoryPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundResource(android.R.color.white);
		addedCategories = new ArrayList<CalendarCategory>();
	}

	public void setOnCategoryChangeListener(CategoryChangeListener listener) {
		categoryChangeListener = listener;
	}

	public void setOnFullListRequestListener(FullListRequestListener listener) {
		fullListListener = listener;
	}

	public void setSelected(CalendarCategory category) {
		// The category must be in the list given to setCategories.
		int index = this.categories.indexOf(category);
		setSelected(index);
	}

	public void setSelected(int index) {
		selectedIndex = index;
		// The listener is told before the buttons change, and also when the index is already the
		// selected one.
		if (categoryChangeListener != null) {
			categoryChangeListener.onCategoryChanged(this.categories.get(index));
		}
		rebuildButtons();
	}

	public void setCategories(List<? extends CalendarCategory> categories,
			int selectedIndex) {
		this.categories = categories;
		// The buttons of an earlier list carry its indexes, so a new list is always laid out anew.
		this.addedCategories.clear();
		setSelected(selectedIndex);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Buttons set before the first layout had no width to fill, so they are laid out again.
		if (this.categories != null && w != oldw) {
			this.addedCategories.clear();
			rebuildButtons();
		}
	}

	private void rebuildButtons() {
		Context c = getContext();
		Resources res = c.getResources();
		Drawable moreDrawable = res.getDrawable(R.drawable.comm_btn_more);
		int viewWidth = getWidth();
		// Usable width is the inner width less room for the more icon and a 12dp margin, reserved
		// even when every button fits.
		int usable = viewWidth - getPaddingLeft() - getPaddingRight();
		usable -= moreDrawable.getIntrinsicWidth();
		usable -= DisplayUtils.dpToPixel(c, 12f);
		int current = selectedIndex;
		CalendarCategory currentCategory = this.categories.get(current);

		// A selected category that already has a button means the row keeps its layout; otherwise
		// the row is cleared and refilled starting from the selected category.
		if (!this.addedCategories.contains(currentCategory)) {
			removeAllViews();
			this.addedCategories.clear();
			usable = addCategoryButton(c, current, usable);
			int size = this.categories.size();
			for (int i = 0; i < size; i ++) {
				if (current != i) {
					usable = addCategoryButton(c, i, usable);
					// Once a button fails to fit, usable stays negative, so the spacer with weight
					// 1 pushes the more button to the right end and the loop stops. If even the
					// selected button failed, this happens at the first other category.
					if (usable < 0) {
						View view = new View(c);
						view.setLayoutParams(new LayoutParams(0, 1, 1.0f));
						addView(view);
	
						ImageButton imageButton = new ImageButton(c);
						imageButton.setId(R.id.more);
						imageButton.setImageDrawable(moreDrawable);
						imageButton.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						imageButton.setPadding(DisplayUtils.dpToPixel(c, 6f), 0,
								DisplayUtils.dpToPixel(c, 6f), 0);
						imageButton.setBackgroundResource(
								android.R.color.transparent);
						imageButton.setOnClickListener(this);
						addView(imageButton);
						break;
					}
				}
			}// for
		} else {
			int count = getChildCount();
			for (int i = 0; i < count; i ++) {
				View childVew = (View)getChildAt(i);
				if (childVew instanceof CategoryButton) {
					// Relies on each CategoryButton carrying its list index as an Integer tag, as
					// onClick does too.
					int selected = (Integer)childVew.getTag();
					childVew.setSelected(current == selected);
				}
			}
		}
		
		
		requestLayout();
	}
	
	private int addCategoryButton(Context context, int index, int usable) {
		CalendarCategory category = this.categories.get(index);
		CategoryButton button = new CategoryButton(context, category, index == this.selectedIndex, index);
		// Example: with 100 px left and a 120-px button, usable becomes -20, the button is dropped
		// and not recorded, and the caller sees the negative value.
		usable -= button.buttonWidth;
		
		if (usable >= 0) {
			button.setOnClickListener(this);
			addView(button);
			this.addedCategories.add(category);
			
		}
		return usable;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// more버튼일 경우
		if (id == R.id.more) {
			if (fullListListener != null) {
				fullListListener.onFullListRequested(this.categories, this.selectedIndex);
			}
			return;
		}
		// 카테고리 버튼 일 경우
		int selected = (Integer) v.getTag();
		setSelected(selected);
	}

}
