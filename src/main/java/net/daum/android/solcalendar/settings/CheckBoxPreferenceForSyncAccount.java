/*
 * Shows one sync account as a checkbox preference row with a sync button, a last-sync time and, in
 * edit mode, a delete button. Callers set state through setEditMode, setLastTime,
 * setSyncButtonVisibility and the animation start and stop methods, and getView applies that
 * stored state each time the row is bound, so recycled views pick up the current fields. Button
 * presses go to the registered sync or delete listener with this preference as the argument. Of
 * these setters only setEditMode calls notifyChanged; the others take effect at the next rebind.
 */
package net.daum.android.solcalendar.settings;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.Calendar;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;

import org.apache.commons.lang.StringUtils;

public class CheckBoxPreferenceForSyncAccount extends CheckBoxPreference implements View.OnClickListener {

	private Account mAccount;
	/**
	 * Visibility applied to the sync button, the last-time label and its divider outside edit
	 * mode; INVISIBLE keeps their layout space while showing nothing.
	 */
	private int mSyncButtonVisible = View.INVISIBLE;
	/**
	 * Formatted last-sync time; when null or blank, the row shows " - " instead.
	 */
	private String mLastSyncTimeLabelString;
	/**
	 * When false, the checkbox widget frame is hidden in both modes, overriding what either branch
	 * of getView set.
	 */
	private boolean mUseCheckbox = true;
	private OnItemSyncButtonClickListener mSyncListener;
	/**
	 * Only a flag: getView starts or clears the rotation on the next bind.
	 */
	private boolean mAnimationStarted = false;
	private boolean mEditMode = false;
	
	private OnItemDeleteButtonClickListener mDeleteListener;
	
	public interface OnItemDeleteButtonClickListener {
		public void onItemDeleteButtonClick(CheckBoxPreferenceForSyncAccount prefItem);
	}
	
	public void setOnItemDeleteButtonClickListener(OnItemDeleteButtonClickListener listener) {
		mDeleteListener = listener;
	}
	
	public interface OnItemSyncButtonClickListener {
		public void onItemSyncButtonClick(CheckBoxPreferenceForSyncAccount prefItem);
	}
	
	public void setOnItemItemSyncButtonClickListener(OnItemSyncButtonClickListener listener) {
		mSyncListener = listener;
	}
	
	/**
	 * The title is the account name. The key is the account type and name, so two accounts of
	 * different types with the same name keep apart.
	 */
	public static final CheckBoxPreferenceForSyncAccount newInstance(Context context, Account targetAccount) {
		CheckBoxPreferenceForSyncAccount newInstance = new CheckBoxPreferenceForSyncAccount(context);
		
		newInstance.setLayoutResource(R.layout.preference_account_list_row);
		
		newInstance.setWidgetLayoutResource(R.layout.preference_layout_checkbox_widget);
		newInstance.setKey(targetAccount.type + "/" + targetAccount.name);
		newInstance.setTitle(targetAccount.name);
		newInstance.setTargetAccount(targetAccount);
		
		// Dependent preferences are disabled while this box is checked rather than while it is
		// unchecked.
		newInstance.setDisableDependentsState(true);
		
		return newInstance;
	}
	
	private Animation mAnimation = null;
	
	public CheckBoxPreferenceForSyncAccount(Context context) {
		super(context);
		
		// Loaded once per instance and reused by getView whenever mAnimationStarted is set.
		mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_around_center_point);
	}

	class AnimationHolder {
		public View targetView;
		public Animation targetAnimation;
		public AnimationHolder(View targetView, Animation targetAnimation) {
			this.targetView = targetView;
			this.targetAnimation = targetAnimation;
		}
	}
	
	class AnimationTask extends AsyncTask<AnimationHolder, String, String> {
		@Override
		protected String doInBackground(AnimationHolder... params) {
			params[0].targetView.startAnimation(params[0].targetAnimation);
			return null;
		}
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		
		View view = null;
		
		try {
			view = super.onCreateView(parent);
			
			View syncButtonView = view.findViewById(R.id.sync_btn);
			syncButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click shows the pending summary and marks the animation started before
					// notifying the sync listener; nothing happens until an account is set, which
					// newInstance does.
					if(mAccount != null) {
						setSummary(getContext().getString(R.string.preference_account_summary_pending));
						startSyncAnimation();
						performStartSync();
					}
				}
			});
			
			TextView lastTimeLabel = (TextView) view.findViewById(R.id.last_time_label);
			lastTimeLabel.setText(" - ");
			
		} catch(Exception e) {
			DebugUtils.e(this.getClass().getSimpleName(), e);
		}
		
		// If super.onCreateView itself failed, the parent is returned in place of a row; if a
		// later step failed, the partly set-up view is still returned, and either way the error is
		// only logged.
		return view != null ? view : parent;
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		final View view = super.getView(convertView, parent);

		// Only rows built from the account layout have the ids looked up below; other layouts go
		// straight to the checkbox rule.
		if(R.layout.preference_account_list_row == this.getLayoutResource()) {
			TextView lastTimeLabel = (TextView) view.findViewById(R.id.last_time_label);
			if( StringUtils.isBlank(mLastSyncTimeLabelString)) {
				lastTimeLabel.setText(" - ");
			} else {
				lastTimeLabel.setText(mLastSyncTimeLabelString);
			}
			
			View btn = view.findViewById(R.id.sync_btn);
			
			// Edit mode swaps in the edit-mode title and delete button, stops and removes the sync
			// button, and hides the normal title and the checkbox frame.
			if (mEditMode) {
				((TextView)view.findViewById(R.id.title_editmode)).setText(getTitle());
				view.findViewById(R.id.title_container_editmode).setVisibility(View.VISIBLE);
				
				view.findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
				// Set here and cleared in the other branch, so a recycled row reacts to delete
				// only while in edit mode.
				view.findViewById(R.id.delete_btn).setOnClickListener(this);
				
				btn.clearAnimation();
				btn.setVisibility(View.GONE);
				
				view.findViewById(R.id.title_container).setVisibility(View.GONE);
				view.findViewById(android.R.id.widget_frame).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.title_container_editmode).setVisibility(View.GONE);
				
				view.findViewById(R.id.delete_btn).setVisibility(View.GONE);
				view.findViewById(R.id.delete_btn).setOnClickListener(null);
				
				lastTimeLabel.setVisibility(mSyncButtonVisible);
				btn.setVisibility(mSyncButtonVisible);
				
				// Applied on every bind because a recycled view may carry another row's animation
				// state.
				if (mAnimationStarted) {
					btn.startAnimation(mAnimation);
				} else {
					btn.clearAnimation();
				}
				
				view.findViewById(R.id.last_time_label_divider).setVisibility(mSyncButtonVisible);
				
				view.findViewById(R.id.title_container).setVisibility(View.VISIBLE);
				view.findViewById(android.R.id.widget_frame).setVisibility(View.VISIBLE);
			}
			}

		if(mUseCheckbox == false) {
			view.findViewById(android.R.id.widget_frame).setVisibility(View.GONE);
		}

		return view;
	}
	
	public void setEditMode(boolean flag) {
		mEditMode = flag;
		// notifyChanged makes the list rebind, which is when getView switches the row between
		// modes.
		notifyChanged();
	}
	
	public boolean getEditMode() {
		return mEditMode;
	}

	private void setTargetAccount(Account account) {
		mAccount = account;
	}
	
	public Account getTargetAccount() {
		return mAccount;
	}

	public void setLastTime(long timeMillis) {

		if(mAccount != null) {

			// Zero or negative times are ignored and the previous label stays; so is any call made
			// before an account is set.
			if(timeMillis < 1) {
				return;
			}

			try {
				Calendar valueCal = Calendar.getInstance();
				valueCal.setTimeInMillis(timeMillis);
				
				// 24-hour devices get the fixed yyyy. MM. dd. kk:mm:ss pattern; other devices get
				// the locale's default date-time string.
				if (DateFormat.is24HourFormat(getContext())){
					mLastSyncTimeLabelString =  DateFormat.format("yyyy. MM. dd. kk:mm:ss", valueCal.getTimeInMillis()).toString();
				}else{
					mLastSyncTimeLabelString = valueCal.getTime().toLocaleString();
				}
			} catch (Exception e) {
				DebugUtils.e(this.getClass().getSimpleName(), e);
			}

		}
	}

	public void setSyncButtonVisibility(int visibility) {
		mSyncButtonVisible = visibility;
	}

	public void setUseCheckBox(boolean use) {
		mUseCheckbox = use;
	}

	public void startSyncAnimation() {
		mAnimationStarted = true;
	}

	public void stopSyncAnimation() {
		mAnimationStarted = false;
	}
	
	
	@Override
	public void onClick(View v) {
		// Only the delete button uses this listener; the sync button has its own listener set in
		// onCreateView.
		if (v.getId() == R.id.delete_btn) {
			performDelete();
		}
	}
	
	private void performDelete() {
		if (mDeleteListener != null) mDeleteListener.onItemDeleteButtonClick(this);
	}
	
	private void performStartSync() {
		if(mSyncListener != null) {
			mSyncListener.onItemSyncButtonClick(this);
		}
	}

}
