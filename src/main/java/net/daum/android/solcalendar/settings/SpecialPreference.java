/*
 * A preference row that shows extra text after its icon, pads the icon on both sides and, when an
 * animation resource is set, plays it on the icon. Attributes are read once in the constructor,
 * then applied when the view is created and each time it is bound.
 */
package net.daum.android.solcalendar.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.Styleables;

public class SpecialPreference extends Preference {
	private String text;
	private int iconPaddingLeft;
	private int iconPaddingRight;
	private Animation iconAnimation;

	public SpecialPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.SpecialPreference);
		text = a.getString(0);
		iconPaddingLeft = a.getDimensionPixelOffset(1, 0);
		iconPaddingRight = a.getDimensionPixelOffset(2, 0);
		// A resource id of 0 means the attribute is absent, so no animation is loaded and
		// onBindView skips starting one.
		int animationId = a.getResourceId(3, 0);
		if (animationId > 0) {
			iconAnimation = AnimationUtils.loadAnimation(context, animationId);
		}
		a.recycle();
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		// The inflated layout must contain a TextView with id title_after_icon to receive the
		// styled text.
		TextView titleAfterIcon = (TextView)view.findViewById(R.id.title_after_icon);
		titleAfterIcon.setText(text);
		View icon = view.findViewById(android.R.id.icon);
		icon.setPadding(iconPaddingLeft, 0, iconPaddingRight, 0);
		return view;
	}
	
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		if (iconAnimation != null) {
			View icon = view.findViewById(android.R.id.icon);
			icon.startAnimation(iconAnimation);
		}
	}

}
