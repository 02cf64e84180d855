/*
 * An autocomplete text field that suggests attendees by name or email from a list the caller
 * supplies. notifyDataChanged stores that list and the owner's id, and the inner adapter's filter
 * searches the stored list on each query. The filter drops the owner, keeps at most ATTENDEE_MAX
 * matches and publishes them into resultList, which alone drives the dropdown's count, items and
 * rows. Picking a suggestion writes the attendee's name into the field, or the email when the name
 * is empty. refreshForce re-runs the last query so an open dropdown follows new data.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.AttendeeModel;
import net.daum.android.solcalendar.util.DStringUtils;
import net.daum.android.solcalendar.util.SoundSearch;
import net.daum.android.solcalendar.util.account.ContactString;

import org.apache.commons.lang.StringUtils;

public class SuggestTextView extends AutoCompleteTextView {

	private static final String TAG = SuggestTextView.class.getSimpleName();
	private ContactAdapter mAttendeeAdapter;
	private List<AttendeeModel> mContactList = new ArrayList<AttendeeModel>();
	private String mOwnerId;
	/**
	 * Upper bound on suggestions per query, passed as mMaxResult to searchFromList by the filter.
	 */
	private final int ATTENDEE_MAX = 10;

	public SuggestTextView(Context context) {
		super(context);
		initialze(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public SuggestTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialze(context);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SuggestTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialze(context);
	}

	/**
	 * 초기화
	 * 
	 * @param context
	 */
	private void initialze(Context context) {
		// SuggestTextView 배경 투명.
		setBackgroundColor(Color.TRANSPARENT);

		// ContactAdapter 객체 생성.
		mAttendeeAdapter = new ContactAdapter(context, android.R.layout.simple_dropdown_item_1line);

		// 설정
		setThreshold(1);
		// The email variation is combined with sentence capitalization, and keyboard word
		// suggestions are turned off so completions come only from this view's dropdown.
		setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setAdapter(mAttendeeAdapter);
	}

	/**
	 * 새로운 데이타를 AttendeeModel List에 세팅하며 Notify 메서드 호출한다.
	 * 
	 * @param attendees
	 * @param ownerId
	 */
	public void notifyDataChanged(List<AttendeeModel> attendees, String ownerId) {
		// The caller's list is kept by reference; the filter later searches this same list, not
		// the adapter's own items.
		mContactList = attendees;
		mOwnerId = ownerId;

		// Every attendee except the owner is appended to the ArrayAdapter's store, without
		// clearing it first; when ownerId is null nothing is appended.
		for(int i = 0; i < mContactList.size(); i++) {
			if (ownerId != null && !mContactList.get(i).email.equals(ownerId)) {
				mAttendeeAdapter.add(mContactList.get(i));
			}
		}
		mAttendeeAdapter.notifyDataSetChanged();
		// Re-filters with the last typed query so visible suggestions reflect the new list; before
		// any query has been typed this does nothing.
		mAttendeeAdapter.refreshForce();
	}

	/**
	 * 이름(자소, 초성) 또는 이메일이 search와 일치하는 AttendeeModel 목록 반환.
	 * mMaxResult가 0이 아니면 mSize부터 세어 mMaxResult 개까지만 반환
	 * 
	 * @param list
	 * @param search
	 * @return
	 */
	private List<AttendeeModel> searchFromList(List<AttendeeModel> list, String search, int mSize, int mMaxResult) {
		// The query is converted once with ContactString.jaso and compared against both the jaso
		// form and the initialString form of each name; email is matched separately as a
		// case-insensitive substring.
		String jasoQuery = ContactString.jaso(search);
		List<AttendeeModel> resultList = new ArrayList<AttendeeModel>();

		if (list != null) {
			for (AttendeeModel suggestItem : list) {
				// mSize counts matches from its starting value, so with mSize 0 and mMaxResult 10
				// the loop stops once ten matches are collected; mMaxResult 0 removes the limit.
				if (mMaxResult <= mSize && mMaxResult != 0) {
					break;
				}
				// The owner is skipped here because mContactList still contains the owner.
				if (mOwnerId != null && suggestItem.email.equals(mOwnerId)) {
					continue;
				}
				// For example, the query "Kim" matches the email "kim@host" because both sides are
				// lower-cased before the substring test.
				if (ContactString.jaso(suggestItem.name).indexOf(jasoQuery) > -1
						|| suggestItem.email.toLowerCase().indexOf(search.toLowerCase()) > -1
						|| ContactString.initialString(suggestItem.name).indexOf(jasoQuery) > -1) {

					resultList.add(suggestItem);
					mSize++;
				}
			}
		}
		return resultList;
	}

	/**
	 * Matches name or email through SoundSearch.matchString, with no result limit and no owner
	 * exclusion.
	 */
	private List<AttendeeModel> searchFromList(List<AttendeeModel> list, String search) {
		String jasoQuery = ContactString.jaso(search);
		List<AttendeeModel> resultList = new ArrayList<AttendeeModel>();

		if (list != null) {
			for (AttendeeModel suggestItem : list) {
				boolean flag = false;

				if (SoundSearch.matchString(suggestItem.name, search)
						|| SoundSearch.matchString(suggestItem.email, search)) {
					flag = true;
				}

				if (flag) {
					resultList.add(suggestItem);
				}
			}
		}
		return resultList;
	}

	/**
	 * AttendeeAdapter 
	 */
	class ContactAdapter extends ArrayAdapter<AttendeeModel> implements Filterable {

		/**
		 * Latest filter output; getCount, getItem and getView read only this list.
		 */
		private List<AttendeeModel> resultList = new ArrayList<AttendeeModel>();
		private int mResourceId;
		/**
		 * Last non-null query, set during filtering and reused by refreshForce.
		 */
		private String mSuggestStr;

		/**
		 * @param context
		 * @param textViewResourceId
		 */
		public ContactAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public ContactAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
			mResourceId = textViewResourceId;
		}

		@Override
		public AttendeeModel getItem(int index) {
			// An index past the end yields a blank AttendeeModel rather than an exception, for
			// example when a shorter result list replaced the old one between a count and a
			// lookup.
			return resultList.size() > index ? resultList.get(index) : new AttendeeModel("", "");
		}

		public void refreshForce() {

			if (!DStringUtils.isEmpty(mSuggestStr)) {
				// Filtering runs asynchronously, so this notification fires before the results
				// exist; publishResults notifies again once they arrive.
				getFilter().filter(mSuggestStr);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return resultList.size();
		}

		@Override
		public void sort(Comparator<? super AttendeeModel> comparator) {
			super.sort(comparator);
		}

		/*
		 * (비Java-doc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.attendee_dropdown_row, parent, false);
			TextView name = (TextView) view.findViewById(R.id.attendee_name);
			TextView email = (TextView) view.findViewById(R.id.attendee_email);
			try {
				name.setText(resultList.get(position).name);
				email.setText("<" + resultList.get(position).email + ">");

				// The row's tag holds a fresh AttendeeModel built from the shown name and email.
				AttendeeModel attendeeModel = new AttendeeModel(resultList.get(position).name,
						resultList.get(position).email);
				view.setTag(attendeeModel);
			} catch (IndexOutOfBoundsException e) {
			}

			return view;
		}

		/*
		 * (비Java-doc)
		 * @see android.widget.Filterable#getFilter()
		 */
		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					if (constraint != null) {
						mSuggestStr = constraint.toString();

						// Searches the outer view's mContactList, starting the count at zero and
						// stopping at ATTENDEE_MAX.
						List<AttendeeModel> list = searchFromList(mContactList, mSuggestStr, 0,
								ATTENDEE_MAX);
						filterResults.values = list;
						filterResults.count = list.size();
					}
					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// A null constraint leaves values null, so the previous suggestions stay in
					// place.
					if (results.values != null) {
						resultList = (List<AttendeeModel>) results.values;
						notifyDataSetChanged();
					}
				}

				@Override
				public CharSequence convertResultToString(Object resultValue) {
					// The attendee is wrapped in a one-element list before joining, so the result
					// is just its name, else its email, else an empty string, and the comma
					// separator never appears.
					AttendeeModel attendee = (AttendeeModel) resultValue;
					List<AttendeeModel> attendees = new ArrayList<AttendeeModel>();
					List<String> attendeeList = new ArrayList<String>();
					attendees.add(attendee);

					for (AttendeeModel i : attendees) {
						String item = "";

						if (!DStringUtils.isEmpty(i.name)) {
							item = i.name;
						} else if (!DStringUtils.isEmpty(i.email)) {
							item = i.email;
						}

						attendeeList.add(item);
					}
					String strAttendees = StringUtils.join(attendeeList, ",");
					return strAttendees;
				}
			};

			return filter;
		}
	}
}
