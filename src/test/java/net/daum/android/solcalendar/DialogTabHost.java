package net.daum.android.solcalendar;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost shadow looks for the tab widget in the activity's window only; the pickers hold
 * their TabHost in a dialog, so the widget is looked up in the TabHost itself, as the platform does.
 */
@Implements(TabHost.class)
public class DialogTabHost extends ShadowTabHost {
    @RealObject
    private TabHost host;

    @Implementation
    @Override
    protected TabWidget getTabWidget() {
        return (TabWidget) host.findViewById(android.R.id.tabs);
    }
}
