/*
 * Starts the app's launcher under Robolectric and prints its toolbar title and row texts, and also
 * stands in for the host that the screen tests rely on. hostServices creates the podcast services
 * once and registers each one's binder for the exact intents the screens bind with; launch then
 * builds the activity and settle pumps the main looper, feeding every started service intent to a
 * running service or to a one-shot IntentService until none is left. running and binds are static
 * and shared by all three steps, so hostServices must run before a screen is built and before
 * settle, and it clears both at the start. show lays out the list itself and walks each row's
 * views for visible text.
 */
package com.mivorio.dev137436.app610400;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (README): launches the manifest's MAIN/LAUNCHER activity under Robolectric as
 * the host would, and prints what the screen shows: its toolbar title and each row's text.
 * The host part (hostServices, settle) is what the screens' tests use too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The services the host created and keeps, by class name. */
    static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** The intents the screens bind with: Robolectric lists them among the started ones too. */
    static final List<Intent> binds = new ArrayList<>();
    /**
     * Package prefix for the service action names below.
     */
    static final String P = "com.mivorio.dev137436.app610400.";

    @Test
    public void start() throws Exception {
        // Each line goes to standard output: the title first, then one line per row.
        for (final String line : show(launch())) {
            System.out.println(line);
        }
    }

    /** Starts the launcher activity. */
    static Activity launch() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent's class name is loaded and narrowed with asSubclass, which throws
        // ClassCastException if it is not an Activity.
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
    }

    /**
     * Starts the screen, as a tap on its row of the launcher does, and runs what it asks of the
     * host until nothing is left.
     */
    static <T extends Activity> T launch(Class<T> screen) throws Exception {
        // Services are hosted first so that a bind made while the activity is created already
        // finds its binder.
        hostServices();
        // The intent names the screen as its component, as a real start would, so the activity
        // sees a normal launch intent.
        final T activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        // Work posted to the main thread and services the screen started only run when pumped, so
        // the screen is complete only after this.
        settle();
        return activity;
    }

    /** The toolbar title, then the text of each row of the list. */
    static List<String> show(Activity activity) {
        final List<String> lines = new ArrayList<>();
        // String.valueOf turns a null title into the text "null" instead of throwing.
        lines.add(String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        // The launcher's list, or a screen's.
        final ViewGroup list = activity.findViewById(activity instanceof Activity000 ? android.R.id.list : R.id.recycler);
        // The list has no parent to lay it out here, so it is measured and laid out as 480 by 4000
        // px; rows only get child views when they fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            final List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            // One line per row, its texts joined by " | "; a row with no visible text gives an
            // empty line.
            lines.add(String.join(" | ", texts));
        }
        return lines;
    }

    private static void texts(View view, List<String> texts) {
        // Depth-first, so texts keep their on-screen order; visibility is checked on each TextView
        // only, so text inside a hidden container is still taken unless the TextView itself is
        // hidden.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Creates the services the podcast screens bind and gives each one's binder to the bind
     * intents they use (action, or none, and component), as the host does on a bind.
     */
    static void hostServices() {
        // AsyncTasks run at once here, so what a screen shows does not hang on thread timing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device's storage, where downloads go, is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both lists are static, so entries from an earlier launch in the same process are removed
        // before new services are made.
        running.clear();
        binds.clear();
        // The varargs hold a null action and a START action, so AudioCacheService answers binds
        // both without an action and with that one.
        host(AudioCacheService.class, null, P + "AudioCache.action.START");
        host(AudioService.class, P + "audio.action.START");
    }

    private static void host(Class<? extends Service> type, String... actions) {
        final Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate once; the same instance serves every bind and every later start
        // of that class.
        final ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        running.put(type.getName(), service);
        final ComponentName component = new ComponentName(app, type);
        for (final String action : actions) {
            // A null action leaves the intent with no action, matching a bind by component alone.
            final Intent intent = new Intent(action).setComponent(component);
            binds.add(intent);
            // Robolectric hands back this binder when bindService is called with an intent equal
            // to this one.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent));
        }
    }

    /**
     * filterEquals compares action, data, type, component and categories but not extras, so a bind
     * intent with extras still matches.
     */
    private static boolean isBind(Intent intent) {
        for (final Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper and each service started since, until no work is left. */
    static void settle() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // startId counts every start passed to a service, across all services, starting at 1.
        for (int startId = 1; ; startId++) {
            // Idling runs main-thread tasks, which may start more services; the loop ends only
            // when a pass leaves no started intent.
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // A bind shows up among the started services as well, so it is skipped to keep a bound
            // service from also being started.
            if (isBind(intent)) {
                continue;
            }
            final String name = intent.getComponent().getClassName();
            final ServiceController<? extends Service> service = running.get(name);
            if (service != null) {
                // Flags are 0: each start is handled as a first delivery, not a redelivery or
                // retry.
                service.get().onStartCommand(intent, 0, startId);
            } else {
                // An IntentService works through its intent and ends.
                final ServiceController<? extends Service> worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                // onHandleIntent is protected, so it is called by reflection, here on the test
                // thread and before the loop goes on.
                ReflectionHelpers.callInstanceMethod(IntentService.class, worker.get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
                // Destroying it after one intent mirrors an IntentService stopping once its work
                // is done.
                worker.destroy();
            }
        }
    }
}
