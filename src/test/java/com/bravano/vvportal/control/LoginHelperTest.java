/*
 * Drives the login page through one session: a wrong password, then a correct one, then a forced
 * switch to the guest when the account logs in on another device, then a second login that takes
 * the session back after a confirmation dialog, and finally a logout from settings. Each step acts
 * through the AppTest helpers and then polls with run until the screen text or a toast changes.
 * After each change it checks the push settings' member id and user type as the account and the
 * guest swap places.
 */
package com.bravano.vvportal.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 18: log in with account and password, be kicked by a login elsewhere, log in again, log out. */
public class LoginHelperTest extends AppTest {

    /**
     * Fills both fields and taps login; the tap only starts the request, so each caller polls for
     * the outcome afterwards.
     */
    private void logIn(String password) throws Exception {
        type(R.id.et_login_account, "13800000001");
        type(R.id.et_login_password, password);
        tap(R.id.btn_login_login);
    }

    @Test
    public void logsInIsKickedLogsInAgainAndLogsOut() throws Exception {
        launch();
        tap(R.id.tv_store_tab_personal);
        assertEquals("点击登录", text(R.id.tv_personal_account));
        tap(R.id.tv_personal_account);
        // The account link opens the login page asynchronously, so the test polls until the login
        // button exists before it types.
        assertTrue(run(3000, () -> text(R.id.btn_login_login) != null));
        logIn("wrong1");
        assertTrue(run(5000, () -> "登录失败".equals(toast())));
        logIn("123456");
        assertTrue(run(8000, () -> "Reader One".equals(text(R.id.tv_personal_account))));
        assertEquals(1001, MyApplication.instance.pushSetting.memberId);
        // A null text for the login button shows that the login page closed once the login
        // succeeded.
        assertEquals(null, text(R.id.btn_login_login));

        // Another device logs in: the next user request answers 1215 and the guest takes over.
        PortalServer.loginElsewhere("13800000001");
        // Leaving the personal tab and coming back makes it send the user request that gets the
        // kicked-out answer.
        tap(R.id.tv_store_tab_rec);
        tap(R.id.tv_store_tab_personal);
        assertTrue(run(8000, () -> text(R.id.alert_dialog_btn_pos) != null));
        // The guest (user type 2) takes over before the dialog is answered, so the label already
        // reads the login prompt.
        assertEquals(2, MyApplication.instance.pushSetting.userType);
        assertEquals("点击登录", ((TextView) shown.findViewById(R.id.tv_personal_account)).getText().toString());
        tap(R.id.alert_dialog_btn_pos);
        assertTrue(run(3000, () -> text(R.id.btn_login_login) != null));
        // The other device holds the session (1216): asked first, the login here takes it (72920).
        logIn("123456");
        // The login does not go through at once: the other-device question must be confirmed with
        // the positive button first.
        assertTrue(run(8000, () -> "该账号已在其他设备登录，是否在本机登录？".equals(text(R.id.tv_alert_dialog_message))));
        tap(R.id.alert_dialog_btn_pos);
        assertTrue(run(8000, () -> "Reader One".equals(text(R.id.tv_personal_account))));

        // Logout lives on the settings page; afterwards the guest is back, shown by the login
        // prompt and user type 2.
        tap(R.id.btn_personal_setting);
        assertTrue(run(3000, () -> text(R.id.btn_setting_logout) != null));
        tap(R.id.btn_setting_logout);
        assertTrue(run(8000, () -> "点击登录".equals(text(R.id.tv_personal_account))));
        assertEquals(2, MyApplication.instance.pushSetting.userType);
    }
}
