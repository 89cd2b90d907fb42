package com.bravano.vvportal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 1: the start, from the launcher activity to the main screen of the app's type. */
public class WelcomeActivityTest extends AppTest {

    @Test
    public void startRegistersTheDeviceAndOpensTheStoreWithTheServersChannels() throws Exception {
        launch();

        assertEquals(BookStoreActivity.class, shown.getClass());
        assertNotNull(MyApplication.instance.pushSetting);
        assertEquals(2, MyApplication.instance.pushSetting.userType);
        // app type 3 with page show type 0 is the store without a privacy question (5); the app
        // info (72925) gives the pages their colour
        assertEquals(5, MyApplication.instance.appInfo.appType);
        assertEquals(Color.parseColor("#264653"), MyApplication.instance.themeInfo.backgroundColor);
        PullRefreshRecyclerView refresh = shown.findViewById(R.id.ptr_recommend);
        RecyclerView list = refresh.getRefreshView();
        assertTrue(run(5000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
    }

    @Test
    public void typeOneAsksTheGuestUntilAnsweredAndOpensTheBookSetHome() throws Exception {
        PortalServer.setAppType(1, 0);
        launch();

        assertEquals(WelcomeActivity.class, shown.getClass());
        privacyDialog().findViewById(R.id.alert_dialog_btn_neg).performClick();
        assertTrue(run(5000, () -> shown instanceof BookSetActivity));

        // answered once, refused or not: the next start goes on without the question
        leaveAndLaunch();
        assertEquals(BookSetActivity.class, shown.getClass());
    }

    @Test
    public void typeThreeShowingPagesAsksTheGuestAtEveryStartAndOpensTheStore() throws Exception {
        PortalServer.setAppType(3, 1);
        launch();

        privacyDialog().findViewById(R.id.alert_dialog_btn_pos).performClick();
        assertTrue(run(5000, () -> shown instanceof BookStoreActivity));
        assertEquals(3, MyApplication.instance.appInfo.appType);

        leaveAndLaunch();
        assertEquals(WelcomeActivity.class, shown.getClass());
        assertNotNull(privacyDialog());
    }

    @Test
    public void withoutTheServerTheStartGoesOnAsAnUnknownAppWithoutAMember() throws Exception {
        PortalServer.stop();
        launch();

        // an unset app type opens the book-set home, which reports that it could not load
        assertEquals(BookSetActivity.class, shown.getClass());
        assertNull(MyApplication.instance.pushSetting);
        assertEquals(shown.getString(R.string.shell_network_error), toast());
    }

    @Test
    public void withoutStorageTheStartOnlyOffersToExit() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        launch();

        assertEquals(WelcomeActivity.class, shown.getClass());
        DialogFragment alert = (DialogFragment) shown.getFragmentManager().findFragmentByTag("ALERT_SD_CARD_ERROR");
        TextView exit = alert.getDialog().findViewById(R.id.alert_dialog_btn_pos);
        assertEquals(shown.getString(R.string.sts_14020), exit.getText().toString());
        assertTrue(PortalServer.log().isEmpty());
    }

    /** Backs out of the main screen, as a user leaves the app, and starts it again from the launcher. */
    private void leaveAndLaunch() throws Exception {
        Activity main = shown;
        main.onBackPressed();
        assertTrue(run(3000, main::isDestroyed));
        launch();
    }

    private Dialog privacyDialog() {
        DialogFragment dialog = (DialogFragment) shown.getFragmentManager().findFragmentByTag("ALERT_PRIVACY");
        assertNotNull(dialog);
        return dialog.getDialog();
    }
}
