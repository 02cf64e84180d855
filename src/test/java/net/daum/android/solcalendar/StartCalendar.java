package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.time.Clock;

import net.daum.android.solcalendar.util.GuideHelper;
import net.daum.android.solcalendar.util.UpdateHelper;
import net.daum.android.solcalendar.view.ICalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program under Robolectric, its host: registers the stand-in providers, lets Robolectric
 * build the Application the manifest names, starts the activity that MAIN/LAUNCHER resolves to, takes it
 * through its lifecycle and prints the screen's views. Robolectric's clock starts in 1970, so it is
 * set to the real time first. On the first start the calendar hands over to the walk-through guide; the
 * guide is then confirmed, as GuideActivity does when the user ends it, and the calendar starts again.
 * Run with: mvn -q test -Dtest=StartCalendar
 */
@RunWith(RobolectricTestRunner.class)
public class StartCalendar {

    /** Registers the providers the phone would have and starts the launcher activity. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        // Robolectric keeps the app's static singletons from test to test, but not their preferences.
        forget(UpdateHelper.class);
        forget(GuideHelper.class);
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, main).setup();
        if (controller.get().isFinishing()) {
            Intent next = Shadows.shadowOf(controller.get()).getNextStartedActivity();
            System.out.println("First start: " + launcher.getSimpleName() + " opened " + next.getComponent().getShortClassName());
            GuideHelper.getInstance(app).confirmGuide(GuideHelper.GuideType.WALK_THROUGH);
            controller = Robolectric.buildActivity(launcher, main).setup();
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static void forget(Class<?> singleton) {
        try {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof ICalendar) {
            line.append(" (").append(DateFormat.format("yyyy-MM-dd", ((ICalendar) view).getDate())).append(')');
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
