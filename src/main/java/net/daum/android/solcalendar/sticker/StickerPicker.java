/*
 * A sticker picker view: a pager of stickers under a scrollable row of tabs, with one tab per
 * sticker pack. Attaching it subscribes to StickerStore changes and asks StickerStore to load
 * packs through a callback. showPacks rebuilds the tabs with the built-in pack first and opens a
 * preferred pack. Every pack switch goes selectPack, then findPack, then showPack, which
 * highlights the tab, fills the pager and records the pack in preselectedPack. Event packs lead to
 * a confirmation-code or guide flow that ends in the download dialog, and chosen stickers reach
 * the listener through notifySelected.
 */
package net.daum.android.solcalendar.sticker;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.Kor2015.Kor2015GuideActivity;
import net.daum.android.solcalendar.Kor2015.Kor2015Utils;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.NetworkConnectionUtil;
import net.daum.android.solcalendar.util.StickerChangeListener;
import net.daum.android.solcalendar.widget.AlertDialogBuilder;
import net.daum.android.solcalendar.widget.HorizontalScrollView;

public class StickerPicker extends FrameLayout {
    /**
     * Shared by every picker and always stored at packs[0]. addTab compares against it by identity
     * to decide which tab gets the long-click listener.
     */
    static final StickerPack defaultPack = new BasicStickerPack();
    /**
     * Subscribed to StickerStore only while the view is attached to a window.
     */
    private final StickerChangeListener changeListener = new StickerChangeObserver(this);
    ViewPager pager;
    ViewGroup tabs;
    HorizontalScrollView tabsScroll;
    View tabRight;
    View tabLeft;
    private StickerPack[] packs;
    /**
     * Id of the pack last shown. showPack writes it, and refresh and onVisibilityChanged reopen
     * it, so a pack choice survives hiding and reshowing the view.
     */
    String preselectedPack;
    /**
     * Sticker string in the form StickerStore.splitSticker parses. Element 1 of the split result
     * is read as the pack id.
     */
    String selectedSticker;
    private OnStickerSelectListener stickerSelectListener;

    public StickerPicker(final Context context) {
        this(context, null);
    }

    public StickerPicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerPicker(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.sticker_picker, this, true);

        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (ViewGroup) findViewById(R.id.tabs);
        tabsScroll = (HorizontalScrollView) findViewById(R.id.tabs_scroll);
        tabRight = findViewById(R.id.tab_right);
        tabLeft = findViewById(R.id.tab_left);
        tabsScroll.setOnScrollChangeListener(new TabsScrollListener(this));
        tabRight.setOnClickListener(new TabRightClickListener(this));
        tabLeft.setOnClickListener(new TabLeftClickListener(this));

        StickerPickerRegistry.register(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        StickerStore.addListener(changeListener);
        // Packs are reloaded on every attach, so tabs are rebuilt after each detach and reattach.
        loadPacks();
    }

    @Override
    protected void onDetachedFromWindow() {
        StickerStore.removeListener(changeListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // If packs are not loaded yet or preselectedPack is null, findPack returns null and
        // showPack returns without doing anything.
        if (visibility == VISIBLE) {
            selectPack(preselectedPack);
        }
    }

    final void loadPacks() {
        Logger.debug("loadStickerPacks");
        StickerStore.loadPacks(new PacksLoadCallback(this));
    }

    /**
     * remotePacks must be non-null, because its length is read directly.
     */
    void showPacks(final StickerPack[] remotePacks) {
        // The pack to open is preselectedPack if set. Otherwise it is the pack part of
        // selectedSticker. Otherwise there is no preference and the fallbacks below apply.
        String preferredPackId = preselectedPack;

        if (preferredPackId == null) {
            final String[] stickerInfo = StickerStore.splitSticker(selectedSticker);
            if (stickerInfo != null) {
                preferredPackId = stickerInfo[1];
            }
        }

        packs = new StickerPack[remotePacks.length + 1];
        // The copy is taken before remotePacks is sorted in place below. packs therefore keeps the
        // unsorted order after index 0 while the tabs follow the sorted order. findPack matches by
        // id only, so this does not matter for lookups.
        System.arraycopy(remotePacks, 0, packs, 1, remotePacks.length);

        clearTabs();

        final Context context = getContext();
        StickerPack preferredPack = null;
        StickerPack preferredEventPack = null;
        StickerPack downloadedPack = null;
        packs[0] = defaultPack;

        addTab(context, defaultPack);
        if (remotePacks.length > 0) {
            Arrays.sort(remotePacks, new StickerPackComparator());
            for (final StickerPack pack : remotePacks) {
                addTab(context, pack);
                final String packId = pack.getPackId();

                // The chain is else-if, so a pack matching the preferred id is never taken as the
                // event or downloaded fallback. A downloaded pack is only picked when the branches
                // above did not claim it. Each fallback keeps the first match in sorted order.
                if (packId.equals(preferredPackId)) {
                    preferredPack = pack;

                } else if (preferredEventPack == null && pack.isEvent()) {
                    preferredEventPack = pack;

                } else if (downloadedPack == null && pack.isDownloaded()) {
                    downloadedPack = pack;
                }

                // Records the type of every remote pack in StickerStore, whether or not the pack
                // is chosen.
                StickerStore.putPackType(packId, pack.getType());
            }
        }

        // Fallback order when no pack matched: the basic pack if the app widget has items,
        // otherwise the first event pack, otherwise the first downloaded pack, otherwise the basic
        // pack. Example: no widget items, an event pack E and a downloaded pack D give E.
        if (preferredPack == null) {
            // app widget 에서 보이는 아이템이 있으면 basic 팩이 선택되게
            if (!AppWidgetPrefs.getWidgetItems(context).isEmpty()) {
                preferredPack = defaultPack;

            // 기본으로 깔린 스티커중에 선택되면 됨
            } else if (preferredEventPack == null) {
                if (downloadedPack != null) {
                    preferredPack = downloadedPack;
                } else {
                    preferredPack = defaultPack;
                }

            // 이벤트 팩이 있으면 우선 선택되고
            } else {
                preferredPack = preferredEventPack;
            }
        }
        // preferredPack is non-null here on every path, so getPackId cannot fail.
        selectPack(preferredPack.getPackId());
    }

    private void clearTabs() {
        tabs.removeAllViews();
    }

    /**
     * The tab's tag holds the pack id, and showPack matches tags to mark selection. The tab shows
     * an icon when the pack has an icon URL and a text name otherwise. The label is made INVISIBLE
     * rather than GONE, so it still takes space.
     */
    private void addTab(final Context context, final StickerPack pack) {
        final String packId = pack.getPackId();
        final LayoutInflater inflater = LayoutInflater.from(context);

        final View tab = inflater.inflate(R.layout.sticker_tab, tabs, false);
        tab.setTag(packId);

        final String iconUrl = pack.getIconUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            tab.findViewById(R.id.label).setVisibility(INVISIBLE);
            tab.findViewById(R.id.img_label).setVisibility(VISIBLE);
            final Uri image = Uri.parse(iconUrl);
            ((ImageView) tab.findViewById(R.id.img_label)).setImageURI(image);

        } else {
            tab.findViewById(R.id.label).setVisibility(VISIBLE);
            tab.findViewById(R.id.img_label).setVisibility(GONE);
            ((TextView) tab.findViewById(R.id.label)).setText(pack.getName(context));
        }

        // The new mark shows only for packs flagged new that are not downloaded yet.
        final boolean isNew = pack.isNew() && !pack.isDownloaded();
        tab.findViewById(R.id.new_mark).setVisibility(isNew ? VISIBLE : GONE);

        tab.setOnClickListener(new TabClickListener(this, packId));

        if (pack == defaultPack) {
            tab.setOnLongClickListener(new TabLongClickListener(this));
        }

        // A separator goes before every tab except the first. Three packs give five children: tab,
        // separator, tab, separator, tab.
        final int childCount = tabs.getChildCount();
        if (childCount > 0) {
            final View separator = inflater.inflate(R.layout.sticker_tab_separator, tabs, false);
            tabs.addView(separator);
        }

        tabs.addView(tab);
    }

    /**
     * Splits with more than two parts are rebuilt from the first two parts only, so the stored
     * value is shortened. Called before packs load, this only stores the sticker, and showPacks
     * later uses it to choose the pack.
     */
    public void setSelectedSticker(final String selectedSticker) {
        this.selectedSticker = selectedSticker;
        final String[] stickerInfo = StickerStore.splitSticker(selectedSticker);
        if (stickerInfo != null) {
            if (stickerInfo.length > 2) {
                this.selectedSticker = StickerStore.buildSticker(stickerInfo[1], stickerInfo[0]);
            }
            selectPack(stickerInfo[1]);
        }
    }

    private void selectPack(final String packId) {
        showPack(findPack(packId));
    }

    private StickerPack findPack(final String packId) {
        // packs is null until the first load, which makes the loop empty and the result null.
        final int length = packs == null ? 0 : packs.length;
        for (int i = 0; i < length; i++) {
            final StickerPack pack = packs[i];
            if (pack.getPackId().equals(packId)) {
                return pack;
            }
        }

        return null;
    }

    private void showPack(final StickerPack pack) {
        if (pack == null) {
            return;
        }

        final String packId = pack.getPackId();
        final int childCount = tabs.getChildCount();

        // Separators are visited too, but their tag is null, so packId.equals returns false and
        // they are never selected.
        for (int i = 0; i < childCount; i++) {
            final View tab = tabs.getChildAt(i);
            tab.setSelected(packId.equals(tab.getTag()));
        }

        // Downloaded packs go through StickerLoader. Other packs are put on the pager directly
        // through a StickerAdapter, with the page indicator hidden.
        if (pack.isDownloaded()) {
            loadLocalStickers(pack);

        } else {
            showStickers(pack);
        }
        // Updated only when a pack was actually found, so an unknown id leaves the previous choice
        // in place.
        preselectedPack = packId;
    }

    public void refresh() {
        selectPack(preselectedPack);
    }

    public void setPreselectedPack(final String packId) {
        preselectedPack = packId;
    }

    private void loadLocalStickers(final StickerPack pack) {
        final StickerLoader loader = new StickerLoader(this);
        loader.load(pack);
    }

    private void showStickers(final StickerPack pack) {
        final StickerAdapter adapter = new StickerAdapter(pack);
        adapter.setOnStickerClickListener(new StickerItemClickListener(this, pack));
        pager.setAdapter(adapter);

        final View indicator = findViewById(R.id.indicator);
        indicator.setVisibility(GONE);
    }

    /**
     * Shows the pack preview and a single download button. DownloadConfirmListener handles the
     * button click.
     */
    final void showDownloadDialog(final StickerPack pack) {
        final Context context = getContext();
        final String title = context.getString(R.string.sticker_name, pack.getName(context));

        final View view = LayoutInflater.from(context).inflate(R.layout.sticker_download_dialog, null);
        final ImageView preview = (ImageView) view.findViewById(R.id.preview);
        final String previewImageUrl = pack.getPreviewImageUrl();
        final Uri previewImageUri = Uri.parse(previewImageUrl);
        preview.setImageURI(previewImageUri);

        final Dialog dialog = new AlertDialogBuilder(context)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(R.string.sticker_download)
            .setOnClickListener(new DownloadConfirmListener(this, pack))
            .setLayout(R.layout.custom_popup_dialog_layout_with_scroll)
            .create();

        dialog.show();
    }

    final void onPackClicked(final StickerPack pack) {
        // Event types other than 1 and 2 make the click do nothing.
        final int eventType = pack.getEventType();

        // 1: confirmation code event, 2: friends event
        if (eventType == 1) {
            showConfirmDialog(pack);

        } else if (eventType == 2) {
            onFriendsPackClicked(pack);
        }
    }

    private void showConfirmDialog(final StickerPack pack) {
        final Context context = getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.sticker_confirm_dialog, null);
        final EditText confirmCodeEditText = (EditText) view.findViewById(R.id.confirmation_code_edit);
        final Button confirmLink = (Button) view.findViewById(R.id.confirm_help_link);

        final String eventText = pack.getEventText();
        final String eventLink = pack.getEventLink();

        final AlertDialogBuilder builder = new AlertDialogBuilder(context, false);
        builder.setTitle(R.string.confirmation_code);
        builder.setView(view);
        builder.setPositiveButton(R.string.confirm);

        // The help link shows only when the pack has event text, and it is clickable only when an
        // event link is also present. INVISIBLE keeps its space in the layout.
        if (!TextUtils.isEmpty(eventText)) {
            confirmLink.setText(eventText);
            confirmLink.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(eventLink)) {
                confirmLink.setOnClickListener(new EventLinkClickListener(this, eventLink, context));
            }
        } else {
            confirmLink.setVisibility(INVISIBLE);
        }

        // The builder's click listener and the show listener together handle the dialog's buttons
        // and the code entry.
        builder.setOnClickListener(new ConfirmDialogCancelListener(this, context, view, pack));

        final Dialog dialog = builder.create();
        dialog.setOnShowListener(new ConfirmDialogShowListener(this, confirmCodeEditText, context, dialog, view, pack));
        dialog.show();
    }

    // returns whether the confirm code was invalid
    boolean checkConfirmCode(final Context context, final Dialog dialog, final View view, final StickerPack pack) {
        // check for connection before checking confirm code
        if (this.checkConnection()) {
           // Returns true only when the device is online and the entered code does not match. When
           // offline, checkConnection shows the lost-connection dialog and this returns false.
           final EditText confirmCodeEditText = (EditText) view.findViewById(R.id.confirmation_code_edit);

            final String confirmationCode = pack.getEventCode();
            // The comparison lowercases both sides, so "ABC" and "abc" match. If the pack has no
            // event code, any input counts as valid.
            final boolean invalidCode = !TextUtils.isEmpty(confirmationCode)
                    && !TextUtils.equals(confirmCodeEditText.getText().toString().toLowerCase(), confirmationCode.toLowerCase());

            if (invalidCode) {
                showInvalidCode(view, confirmCodeEditText);
                return true;

            } else {
                this.downloadAfterConfirm(context, confirmCodeEditText, dialog, pack);
            }
        }
        return false;
    }

    private void downloadAfterConfirm(final Context context, final View view, final Dialog dialog, final StickerPack pack) {
        // The keyboard is hidden using the code field's window token before the confirm dialog is
        // replaced by the download dialog.
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager.isActive()) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        this.showDownloadDialog(pack);
        dialog.dismiss();
    }

    private void showInvalidCode(final View view, final EditText confirmEditText) {
        // Padding is read before setBackgroundResource, because setting a background can replace
        // the view's padding with the drawable's. It is restored afterwards with top and bottom
        // set to 0.
        final int left = confirmEditText.getPaddingLeft();
        final int right = confirmEditText.getPaddingRight();
        final View title = view.findViewById(R.id.confirmation_code_title);
        final View invalidMessage = view.findViewById(R.id.invalid_confirm_code_text);
        // Clears the input, adds a warning icon on the right and swaps the title for the
        // invalid-code message.
        confirmEditText.setText("");
        confirmEditText.setBackgroundResource(R.drawable.popup_img_input_caution);
        confirmEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.popup_ico_caution), null);
        confirmEditText.setPadding(left, 0, right, 0);
        invalidMessage.setVisibility(VISIBLE);
        title.setVisibility(INVISIBLE);
    }

    private void onFriendsPackClicked(final StickerPack pack) {
        final Context context = getContext();
        // Only the pack with id "friends" is handled. Until the guide is completed, the guide
        // activity is started instead of the download dialog.
        if ("friends".equals(pack.getPackId())) {
            if (Kor2015Utils.hasCompletedGuide(context)) {
                showDownloadDialog(pack);

            } else {
                Kor2015GuideActivity.startFromSticker(context, pack.getPackId(), this);
            }
        }
    }

    // return whether the connection is available
    final boolean checkConnection() {
        // When offline, shows a lost-connection dialog before returning false, so callers do not
        // need to show their own message.
        if (NetworkConnectionUtil.getInstance().isNetworkConnected()) {
            return true;
        } else {
            final Dialog dialog = new AlertDialogBuilder(getContext())
                    .setMessage(R.string.lost_connection)
                    .setPositiveButton(R.string.ok)
                    .create();
            dialog.show();
            return false;
        }
    }

    final void onPackDownloaded(final StickerPack pack) {
        // The pack is marked downloaded before showPack, which chooses between local loading and
        // direct display from isDownloaded.
        StickerDownloader.markDownloaded(getContext(), pack);
        showPack(pack);

        Analytics.trackEvent("스티커 다운로드", pack.getName(getContext()), null, null);
    }

    public void setOnStickerSelectListener(final OnStickerSelectListener listener) {
        stickerSelectListener = listener;
    }

    void notifySelected(final String selection) {
        // Without a listener, selections are dropped.
        if (stickerSelectListener != null) {
            stickerSelectListener.onStickerSelected(selection);
        }
    }
}
