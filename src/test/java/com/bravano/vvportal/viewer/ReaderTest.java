package com.bravano.vvportal.viewer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.ecnup.aAyu8S3.R;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base of the readers' tests: a book is opened as its user opens it, from its detail screen in the
 * store, and the host plays media files as a device's player does.
 */
public abstract class ReaderTest extends AppTest {

    /** Starts the app and shows the detail screen of a book of the server's company. */
    protected void detail(int bookId, String identifier) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        launch();
        ((BookStoreActivity) shown).openDetail(bookId, 1, identifier, 101, "bravano");
        assertTrue(run(10000, () -> text(R.id.tv_book_detail_book_name).length() > 0));
    }

    /** Taps a button of the detail screen and runs until the reader of this type shows. */
    protected <T extends Activity> T read(int buttonId, Class<T> reader) throws Exception {
        tap(buttonId);
        assertTrue(run(40000, () -> reader.isInstance(shown)));
        return reader.cast(shown);
    }

    /** A tap on the view at this fraction of its width, e.g. 0.9 near its right edge. */
    protected static void tapAt(View view, float fraction) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() * fraction;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    protected String text(int id) {
        View view = find(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** How many lines of the server's log hold this text. */
    protected static long served(String part) {
        return PortalServer.log().stream().filter(line -> line.contains(part)).count();
    }
}
