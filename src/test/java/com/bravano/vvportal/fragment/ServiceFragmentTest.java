package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.activity.ServiceWebActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 23: the services list (72931) and the service web page (72930), its refresh, and news. */
public class ServiceFragmentTest extends AppTest {

    /** Pulls the list down past its refresh height and lets go, as a finger does. */
    static void pull(PullRefreshRecyclerView list) {
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            list.onTouchEvent(MotionEvent.obtain(t, t, step[0], 10, step[1], 0));
        }
    }

    private String url(String page) {
        return app().getString(R.string.server_url) + "/res/files/bravano/web/" + page;
    }

    /** The address that the page loads: the service's, with the service and the user. */
    private String signedUrl(String page, int serviceId) {
        return url(page) + "?serviceId=" + serviceId + "&userId=" + MyApplication.instance.pushSetting.memberId;
    }

    @Test
    public void listsTheServicesSignedUpToAndOpensTheirPage() throws Exception {
        launch();
        Activity store = shown;
        tap(R.id.tv_store_tab_personal);
        tap(R.id.btn_personal_service);
        assertTrue(run(5000, () -> shownText(shown.findViewById(R.id.ptr_service), "暂无服务") != null));

        // A service opened (here as a message or a store link opens it) signs the user up (72930).
        ((HostActivity) shown).openService(1, 7002, url("service1.html"));
        assertTrue(run(5000, () -> shown instanceof ServiceWebActivity));
        WebView web = shown.findViewById(R.id.web_view_service);
        assertEquals(signedUrl("service1.html", 7002), shadowOf(web).getLastLoadedUrl());
        tap(R.id.btn_service_refresh);
        tap(R.id.btn_service_dismiss);
        assertTrue(shown.isFinishing());
        shown = store;

        // The list asks the server again on a pull: the service is listed among the read ones.
        pull(shown.findViewById(R.id.ptr_service));
        assertTrue(run(8000, () -> shownText(shown.findViewById(R.id.ptr_service), "查看已读服务（1）") != null));
        tapView(shownText(shown.findViewById(R.id.ptr_service), "查看已读服务（1）"));
        assertTrue(run(3000, () -> shownText(shown.findViewById(R.id.ptr_service), "Homework help") != null));
        assertNotNull(shownText(shown.findViewById(R.id.ptr_service), "Teachers answer within a day."));
        tapView((View) shownText(shown.findViewById(R.id.ptr_service), "Homework help").getParent());
        assertTrue(run(5000, () -> shown instanceof ServiceWebActivity && !shown.isFinishing()));
        assertEquals(signedUrl("service1.html", 7002),
                shadowOf((WebView) shown.findViewById(R.id.web_view_service)).getLastLoadedUrl());
        assertTrue(shown.findViewById(R.id.btn_service_refresh).isShown());
        tap(R.id.btn_service_return);
        shown = store;

        // News (service type 6) has no refresh button; a page without its address closes at once.
        ((HostActivity) shown).openService(6, 7001, url("news1.html"));
        assertTrue(run(5000, () -> shown instanceof ServiceWebActivity && !shown.isFinishing()));
        assertFalse(shown.findViewById(R.id.btn_service_refresh).isShown());
        shown = store;
        ((HostActivity) shown).openService(1, 7003, "");
        assertTrue(run(5000, () -> shown instanceof ServiceWebActivity));
        assertTrue(shown.isFinishing());
        assertNull(shadowOf((WebView) shown.findViewById(R.id.web_view_service)).getLastLoadedUrl());
    }
}
