package com.bravano.vvportal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.ecnup.aAyu8S3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: each test gets a fresh portal server stand-in on the port that the
 * app's server setting names, storage mounted before the application starts (as on a device), and
 * helpers that run the app as its user would: start it through its launcher activity, let the main
 * looper and the background work run, and start each activity that the app starts.
 */
@RunWith(AppTest.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

    /**
     * Runs each test in a sandbox of its own, as a fresh start of the app on a device: the app's
     * singletons (its databases, the download queue) keep no state from an earlier test.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("fresh." + method.getDeclaringClass().getName() + "." + method.getName())
                    .build();
        }
    }

    /** The activity the app shows now (the last one that it started). */
    protected Activity shown;

    @Before
    public void startHost() throws Exception {
        PortalServer.start(PortalServer.DEFAULT_PORT, new File("stubs/portal-server/data"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        STARTED.clear();
    }

    /** The server stops, and later payments are answered unpaid again. */
    @After
    public void stopServer() {
        PortalServer.stop();
        PayTask.setPayResult(null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app through the manifest's MAIN/LAUNCHER intent and runs it until it settles. */
    protected Activity launch() throws Exception {
        Application app = app();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        return launch(main);
    }

    /** Starts the app with this intent (e.g. a QR link) and runs it for a while. */
    protected Activity launch(Intent intent) throws Exception {
        bindServices(app());
        shown = start(intent);
        run(8000, () -> false);
        return shown;
    }

    /**
     * Runs the main looper in steps of 50 ms of clock while the background threads work, starting
     * each activity that the app starts, until the condition holds or ms of real time pass.
     */
    protected boolean run(long ms, BooleanSupplier until) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            destroyFinished();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shown = start(next);
            }
            if (until.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The view of this id in the dialog on top, else in the activity shown. */
    protected View find(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : shown.findViewById(id);
    }

    /** The text of the shown view of this id, or null. */
    protected String text(int id) {
        View view = find(id);
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    /** Types the text into the input of this id, once it is shown. */
    protected void type(int id, String text) throws Exception {
        assertTrue(run(5000, () -> find(id) != null && find(id).isShown()));
        EditText input = (EditText) find(id);
        input.requestFocus();
        input.setText(text);
    }

    /** The text of the app's last toast, or null. */
    protected static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** Runs the app until its click throttle (ScreenUtils) lets the next tap through. */
    protected void waitClickable() throws Exception {
        run(5000, () -> System.currentTimeMillis() - ScreenUtils.lastCheckTime > MyApplication.instance.clickableTime);
    }

    /** Taps the view of this id as a user does, once the app's click throttle (ScreenUtils) lets it. */
    protected void tap(int id) throws Exception {
        waitClickable();
        View view = find(id);
        if (view == null || !view.isShown()) {
            throw new AssertionError("not shown: " + app().getResources().getResourceEntryName(id));
        }
        view.performClick();
    }

    /** Taps this view as a user does, once the app's click throttle (ScreenUtils) lets it. */
    protected void tapView(View view) throws Exception {
        waitClickable();
        if (!view.isShown()) {
            throw new AssertionError("not shown: " + view);
        }
        view.performClick();
    }

    /** The shown text view under root with this text, or null. */
    protected static TextView shownText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shownText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text view with this text in the list's rows, scrolling the list row by row to it; or null. */
    protected TextView listText(RecyclerView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            run(100, () -> false);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView found = row == null ? null : shownText(row.itemView, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The activities started, until they finish and are destroyed as on a device. */
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    /** The device turns: the activity shown is made again in the other orientation. */
    protected void turn() {
        for (ActivityController<? extends Activity> controller : STARTED) {
            if (controller.get() == shown) {
                boolean land = shown.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                shown = controller.recreate().get();
                return;
            }
        }
    }

    private static void destroyFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(STARTED)) {
            if (controller.get().isFinishing()) {
                STARTED.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    protected static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // shown on top, its window has the focus, as on a device
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup()
                .windowFocusChanged(true);
        STARTED.add(controller);
        return controller.get();
    }

    /**
     * Robolectric hands a bound service's connection no binder on its own: as a device would, each
     * service of the manifest is created and its binder handed to the app's bindService calls.
     */
    protected static void bindServices(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (ServiceInfo service : info.services) {
            Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
            Intent intent = new Intent(app, type);
            Service created = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), created.onBind(intent));
        }
    }
}
