package com.bravano.vvportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import com.bravano.portalserver.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: each test gets a fresh portal server stand-in on the port that the
 * app's server setting names, storage mounted before the application starts (as on a device), and
 * helpers that run the app as its user would: start it through its launcher activity, let the main
 * looper and the background work run, and start each activity that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

    /** The activity the app shows now (the last one that it started). */
    protected Activity shown;

    @Before
    public void startHost() throws Exception {
        PortalServer.start(PortalServer.DEFAULT_PORT, new File("stubs/portal-server/data"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        PortalServer.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app through the manifest's MAIN/LAUNCHER intent and runs it until it settles. */
    protected Activity launch() throws Exception {
        Application app = app();
        bindServices(app);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        return launch(main);
    }

    /** Starts the app with this intent (e.g. a QR link) and runs it for a while. */
    protected Activity launch(Intent intent) throws Exception {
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

    protected static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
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
