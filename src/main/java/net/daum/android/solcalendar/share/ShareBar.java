/*
 * A horizontal row of up to three share buttons plus a fixed "more" button. On construction it
 * reads the share type and icon set from XML attributes. It then picks an ordered service list for
 * Korea, China or elsewhere and keeps the first services that report themselves available for that
 * type. Each kept service is bound to a button slot and unused slots are hidden. Each click
 * handler is given this bar and its service, and the listener field is set through
 * setOnServiceClickListener.
 */
package net.daum.android.solcalendar.share;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.Styleables;
import net.daum.android.solcalendar.util.NetworkUtil;

public class ShareBar extends LinearLayout {
    /**
     * Order in each list is priority order: filterServices keeps the earliest available entries,
     * so moving a service up gives it a better chance at one of the three slots.
     */
    private static final ShareService[] koreanServices = new ShareService[] {
            ShareService.FACEBOOK,
            ShareService.KAKAOSTORY,
            ShareService.KAKAOTALK,            
            ShareService.TWITTER,
            ShareService.MYPEOPLE,
            ShareService.LINE,
            ShareService.FBMESSENGER,
            ShareService.WHATSAPP,
            ShareService.SMS,
            ShareService.MAIL            
    };

    private static final ShareService[] chineseServices = new ShareService[] {
        ShareService.KAKAOTALK,
        ShareService.WECHAT,
        ShareService.WEIBO,
        ShareService.LINE,
        ShareService.WHATSAPP,
        ShareService.FBMESSENGER,
        ShareService.SMS,
        ShareService.MAIL
    };
    
    private static final ShareService[] defaultServices = new ShareService[] {
            ShareService.FACEBOOK,
            ShareService.TWITTER,
            ShareService.KAKAOTALK,
            ShareService.WHATSAPP,
            ShareService.FBMESSENGER,
            ShareService.LINE,
            ShareService.WECHAT,
            ShareService.SMS,
            ShareService.MAIL
    };

    /**
     * The length of this array fixes how many services are shown, and each id must match an
     * ImageView in share_buttons.
     */
    private static int[] shareButtonIds = new int[] { R.id.share_button_1, R.id.share_button_2, R.id.share_button_3 };

    ServiceClickListener listener;

    public ShareBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ShareBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                Styleables.ShareBar, defStyle, 0);
        // The type attribute is an ordinal into ShareType.values(), so reordering that enum
        // changes what existing layouts mean; the default 0 is the first constant.
        ShareType type = ShareType.values()[a.getInt(0, 0)];
        // Icon set 1 selects each service's selectedIconResId; any other value, including the
        // default 0, uses iconResId.
        int iconSet = a.getInt(1, 0);
        a.recycle();
        
        // The buttons must be inflated into this layout before the findViewById calls below.
        inflate(context, R.layout.share_buttons, this);

        final int buttonCount = shareButtonIds.length;
        List<ShareService> services;
        if (NetworkUtil.isKorea(context)) {
            services = filterServices(context, koreanServices, type, buttonCount);
        } else if (NetworkUtil.isChina(context)){
            services = filterServices(context, chineseServices, type, buttonCount);
        } else {
            services = filterServices(context, defaultServices, type, buttonCount);
        }
        final int serviceCount = services.size();
        // Example: with two available services, slots 1 and 2 are bound and slot 3 is set to GONE.
        for (int i = 0; i < buttonCount; i++) {
            if (i < serviceCount) {
                bindService((ImageView) findViewById(shareButtonIds[i]), services.get(i), iconSet);
            } else {
                findViewById(shareButtonIds[i]).setVisibility(View.GONE);
            }
        }
        // The more button is bound no matter how many services were found, even when all three
        // slots are hidden.
        bindService((ImageView) findViewById(R.id.share_button_more), ShareService._MORE, iconSet);
    }
    
    private void bindService(ImageView imageView, ShareService service, int iconSet) {
        imageView.setImageResource(((iconSet == 1) ? service.selectedIconResId : service.iconResId));
        imageView.setOnClickListener(new ServiceClickHandler(this, service));
    }

    public void setOnServiceClickListener(ServiceClickListener listener) {
        this.listener = listener;
    }

    private static List<ShareService> filterServices(Context context, ShareService[] allServices, ShareType type, int limit) {
        // The loop stops as soon as limit services are collected, so isAvailable is not called on
        // later entries; if none are available the list is empty and every slot is hidden.
        ArrayList<ShareService> availableServices = new ArrayList<ShareService>(limit);
        for (ShareService service : allServices) {
            if (service.isAvailable(context, type)) {
                availableServices.add(service);
                if (availableServices.size() == limit) {
                    break;
                }
            }
        }
        return availableServices;
    }
    
}
