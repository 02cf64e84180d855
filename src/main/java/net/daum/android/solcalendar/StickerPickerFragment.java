/*
 * Builds one scrolling list of stickers grouped by category, with a tab row that jumps to a
 * category and follows the scroll. mList holds two rows per category, a title row then a content
 * row. Category 0 is the recent stickers, and categories 1..n come from resource arrays, so
 * category k's title sits at list position 2k. Tapping a tab scrolls to that position, and
 * scrolling reads the first visible row's category to highlight the matching tab. Picking a
 * sticker logs an event, records it as recent, and after 300 ms returns it through
 * StickerPickerActivity; the close action cancels instead.
 */
package net.daum.android.solcalendar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.DefaultPopupActionBar;
import net.daum.android.solcalendar.app.BaseCalendarFragment;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.sticker.StickerListItemView;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class StickerPickerFragment extends BaseCalendarFragment implements
        ActionBar.OnActionBarEventListener, AbsListView.OnScrollListener,
        StickerListItemView.OnStickerItemSelectListener {

    private static final String TAG = StickerPickerFragment.class.getSimpleName();

    ListView mListView;

    StickerAdapter mAdapter;

    LayoutInflater mInflater;

    LinearLayout mTabContainer;

    View mFooterView;

    /**
     * Rows alternate title, content per category, so mList.size() is always twice the category
     * count.
     */
    ArrayList<ViewModel> mList;

    /**
     * Indexed by category number, like mCategory: mCategory holds full header names and mTabLabels
     * the shorter tab text.
     */
    ArrayList<String> mTabLabels;

    ArrayList<String> mCategory;

    StickerHelper mHelper;

    /**
     * Used only to delay returning the picked sticker.
     */
    Handler mHandler = new Handler();

    /**
     * Starts as the launch argument and is replaced on each pick; every content row is told this
     * value when bound.
     */
    String mSelectedSticker;

    private static final String ARG_STICKER_ID = "_id";

    public static StickerPickerFragment newInstance(String id) {
        StickerPickerFragment instance = new StickerPickerFragment();

        Bundle args = new Bundle();
        args.putString(ARG_STICKER_ID, id);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.sticker_title));

        mHelper = StickerHelper.getInstance(getActivity());

        mCategory = new ArrayList<String>();
        mTabLabels = new ArrayList<String>();
        mList = new ArrayList<ViewModel>();

        ViewModel rtitleModel = new ViewModel();
        rtitleModel.isTitle = true;
        rtitleModel.category = 0;
        rtitleModel.stickers = null;
        mList.add(rtitleModel);
        mCategory.add(getResources().getString(R.string.sticker_recent_title));
        mTabLabels.add(getResources().getString(R.string.sticker_recent_title));

        ViewModel rmodel = new ViewModel();
        rmodel.isTitle = false;
        rmodel.category = 0;
        rmodel.stickers = mHelper.getRecentlyStickers();
        // "noselect" becomes the first entry of the recent row, ahead of the helper's recent
        // stickers.
        rmodel.stickers.add(0, "noselect");
        mList.add(rmodel);

        String[] category = getResources()
                .getStringArray(R.array.sticker_category_labels);
        String[] tabLables = getResources()
                .getStringArray(R.array.sticker_category_tab_labels);

        // The loop starts at 1 because category 0 is taken by the recent row, and both arrays are
        // read at i-1. With three labels, mList ends with 8 rows and categories 0 to 3. The tab
        // label array must be at least as long as the category array.
        for (int i = 1; i <= category.length; i++) {
            ViewModel titleModel = new ViewModel();
            titleModel.isTitle = true;
            titleModel.category = i;
            titleModel.stickers = null;
            mList.add(titleModel);
            mCategory.add(category[i - 1]);
            mTabLabels.add(tabLables[i - 1]);

            ViewModel model = new ViewModel();
            model.isTitle = false;
            model.category = i;
            // The helper's categories are zero-based, so list category i asks for helper category
            // i-1.
            model.stickers = mHelper.getStickersByCategory(i - 1);

            mList.add(model);

        }

        mAdapter = new StickerAdapter();
        
        // getArguments() is only non-null when the fragment was built through newInstance.
        mSelectedSticker = getArguments().getString(ARG_STICKER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.sticker_picker_layout, null);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;

        // The footer is the screen height minus a 181.5dp header, so even the last category's
        // title can scroll to the top of the list.
        int headerHeight = CommonUtils.convertDipToPixels(getActivity(), 181.5f);

        // Footer padding lets the last category scroll up to the top
        mFooterView = new View(getActivity());
        mFooterView.setMinimumHeight(screenHeight - headerHeight);

        mInflater = inflater;

        mTabContainer = (LinearLayout) view.findViewById(R.id.sticker_category_wrap);
        mListView = (ListView) view.findViewById(R.id.sticker_list);
        // The footer has null data and cannot be selected. It is added before setAdapter, which
        // older ListView versions require.
        mListView.addFooterView(mFooterView, null, false);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);

        createTab(inflater);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    void createTab(LayoutInflater inflater) {
        // One tab per category, including recent, so a tab's index equals its category number and
        // the value passed to selectCategory.
        for (int i = 0; i < mCategory.size(); i++) {
            final int position = i;

            Button btn = (Button)inflater.inflate(R.layout.sticker_tab_item, null);
            btn.setText(mTabLabels.get(i));
            btn.setSingleLine();
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stops any fling still running so it cannot scroll the list away from the
                    // jump below.
                    mListView.smoothScrollBy(0, 0);
                    selectCategory(position);
                }
            });
            
            // Zero width with weight 1 splits the tab row equally among all tabs.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            
            mTabContainer.addView(btn, params);
        }
    }

    void selectCategory(int index) {
        // index*2 is the category's title row, so tab 2 jumps to position 4, placed 2 pixels above
        // the top edge. The tab is highlighted directly rather than waiting for onScroll.
        mListView.setSelectionFromTop(index*2, -2);
        onSelectedCategory(index);
    }

    void onSelectedCategory(int index) {
        for (int i = 0; i < mTabContainer.getChildCount(); i++) {
            mTabContainer.getChildAt(i).setSelected(i == index);
        }
    }



    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
       
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Once only the footer is visible at the top, the footer's null data comes back as the
        // item, and the tabs keep their last state.
        int position = view.getFirstVisiblePosition();
        // Title and content rows both carry the category, so either one at the top picks the right
        // tab.
        ViewModel model = (ViewModel)view.getAdapter().getItem(position);
        
        if(model != null) {
            onSelectedCategory(model.category);
        }
        
    }

    @Override
    public ActionBar onCreateActionBar() {
        DefaultPopupActionBar actionBar = new DefaultPopupActionBar(getActivity());
        actionBar.setOnActionBarEventListener(this);

        return actionBar;
    }

    @Override
    public void onAction(int actionType, Object... arguments) {
        switch (actionType) {
        // This action cancels: it sets RESULT_CANCELED with no data, then closes the host.
        case 5:
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            break;
        }
    }

    /**
     * One list row; title rows have null stickers, and content rows have the category's sticker
     * codes.
     */
    private static class ViewModel {
        boolean isTitle;
        int category;
        List<String> stickers;
    }

    private static class ViewHolder {
        TextView title;
        StickerListItemView content;
    }

    class StickerAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_TITLE = 0;
        private static final int VIEW_TYPE_CONTENT = 1;

        /**
         * No row is clickable as a whole; picks arrive only through the StickerListItemView
         * listener.
         */
        public boolean isEnabled(int position) {
            return false;
        };

        @Override
        public int getViewTypeCount() {
            // Two view types make recycled views come back matching their row kind, so a holder
            // always has the field the row needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            return mList.get(position).isTitle ? VIEW_TYPE_TITLE
                    : VIEW_TYPE_CONTENT;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            ViewHolder holder;

            // A holder is built only for a new view and kept as its tag; recycled views reuse it.
            if (convertView == null) {
                holder = new ViewHolder();

                switch (type) {
                case VIEW_TYPE_TITLE:
                    convertView = mInflater.inflate(
                            R.layout.sticker_list_header, null);
                    holder.title = (TextView)convertView;
                    break;
                case VIEW_TYPE_CONTENT:
                    convertView = new StickerListItemView(getActivity());
                    holder.content = (StickerListItemView)convertView;
                    holder.content.setOnStickerItemSelectListener(StickerPickerFragment.this);
                    break;
                }

                if (convertView != null) {
                    convertView.setTag(holder);
                }

            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            ViewModel model = (ViewModel)getItem(position);

            if (type == VIEW_TYPE_TITLE) {
                holder.title.setText(mCategory.get(model.category));
            } else if (type == VIEW_TYPE_CONTENT) {
                holder.content.setStickers(model.stickers);
                holder.content.setSelectSticker(StickerPickerFragment.this.mSelectedSticker);
                
                // Only category 0's content row is marked as the recent row.
                if(model.category != 0) {
                    holder.content.setRecentRow(false);
                } else {
                    holder.content.setRecentRow(true);
                }
            }

            return convertView;
        }

    }

    @Override
    public void onStickerItemSelect(final String key) {
        String depth;
        
        // An empty or null key is logged as "default_sticker", but the key itself is still stored
        // and returned unchanged.
        if(TextUtils.isEmpty(key)) {
            depth = "default_sticker";
        } else {
            depth = key;
        }
        
        TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder(
                "SolCalendar", "main", "sticker_picker", depth, TiaraInfo.getPageUniqueIdFromFragment(this),
                null, 0, 0);
        TiaraManager.getInstance().trackEvent(builder);
        
        mSelectedSticker = key;
        
        // After 300 ms the key is saved as recent and returned. The host is checked first because
        // the fragment may have been detached by then, and it is cast to StickerPickerActivity.
        mHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                mHelper.setRecentlySticker(key); 
                
                if(StickerPickerFragment.this.getActivity() != null) {
                    ((StickerPickerActivity) StickerPickerFragment.this.getActivity()).returnSticker(key);
                }
            }
        }, 300);
    }
}
