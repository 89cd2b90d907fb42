package com.bravano.vvportal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.portalserver.PortalServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

/**
 * The app's start under Robolectric, its host here (not part of the default test run):
 * mvn test -Dtest=AppLauncher [-Dlaunch.seconds=N] [-Dlaunch.log=true]
 * Starts the portal server stand-in unless one listens on its port, mounts external storage as a
 * device would, starts the launcher activity through the manifest's MAIN/LAUNCHER intent, runs the
 * main looper past the splash (starting each activity that the app starts), then prints the
 * activity on screen with its visible texts and writes target/launcher/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends AppTest {

    @Override
    public void startHost() throws Exception {
        if (Boolean.getBoolean("launch.log")) {
            ShadowLog.stream = System.out;
        }
        if (!isListening(PortalServer.DEFAULT_PORT)) {
            PortalServer.start(PortalServer.DEFAULT_PORT, new File("stubs/portal-server/data"));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void start() throws Exception {
        launch();
        run(Long.getLong("launch.seconds", 12) * 1000, () -> false);

        System.out.println("On screen: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/launcher/screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static boolean isListening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
