/*
 * Walks the register and reset-password flows that the login page's links open. Both use the same
 * form: first an account (phone number or email) and its code, then a password and its
 * confirmation. openLoginPageLink opens the chosen link and waits for the code button; enterCode
 * requests a code and reads it back from PortalServer. Registration checks the local account and
 * password alerts and the server's duplicate-account and wrong-code answers before the new account
 * is logged in. The reset test checks that afterwards only the new password logs in.
 */
package com.bravano.vvportal.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

import java.time.Duration;

/** Job 17: register, and reset the password, from the login page of the personal centre. */
public class RegisterOneFragmentTest extends AppTest {

    /**
     * link is the id of the login page's register or reset-password link; both lead to the same
     * code form.
     */
    private void openLoginPageLink(int link) throws Exception {
        launch();
        tap(R.id.tv_store_tab_personal);
        tap(R.id.tv_personal_account);
        assertTrue(run(3000, () -> text(link) != null));
        tap(link);
        assertTrue(run(3000, () -> text(R.id.tv_register_get_code) != null));
    }

    /** Sends the account its code (72912) and enters the code that the server sent. */
    private void enterCode(String account) throws Exception {
        type(R.id.et_register_account, account);
        tap(R.id.tv_register_get_code);
        // The code request is asynchronous, so the test polls until the server has issued a code
        // for this account before reading it.
        assertTrue(run(5000, () -> PortalServer.verificationCode(account) != null));
        type(R.id.et_register_code, PortalServer.verificationCode(account));
    }

    @Test
    public void registersANewAccountWhichIsThenLoggedIn() throws Exception {
        openLoginPageLink(R.id.tv_login_register);
        // An empty account is rejected at once without a server call, so the alert can be read
        // without waiting.
        tap(R.id.tv_register_get_code);
        assertEquals("请输入手机号或邮箱", text(R.id.tv_register_one_account_alert));
        // Each alert shows for its full time (3 s): an earlier alert's hide does not cut it short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        type(R.id.et_register_account, "12345");
        ScreenUtils.lastCheckTime = 1;
        find(R.id.tv_register_get_code).performClick();
        // 1.5 s later the first alert is 3.5 s old and its hide has run, yet the format alert is
        // still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("手机号或邮箱格式不正确", text(R.id.tv_register_one_account_alert));
        // Another 2 s puts the format alert 3.5 s past its start, beyond its own 3 s, so it is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(null, text(R.id.tv_register_one_account_alert));
        type(R.id.et_register_account, "13800000001");
        tap(R.id.tv_register_get_code);
        // 13800000001 is already registered on the server, so the code request is refused with the
        // already-registered alert.
        assertTrue(run(5000, () -> "该账号已注册".equals(text(R.id.tv_register_one_account_alert))));

        enterCode("13900000009");
        String code = PortalServer.verificationCode("13900000009");
        // Chooses whichever of 000000 and 111111 is not the issued code, so the wrong-code alert
        // is certain.
        type(R.id.et_register_code, code.equals("000000") ? "111111" : "000000");
        tap(R.id.btn_register_register);
        assertTrue(run(5000, () -> "验证码错误".equals(text(R.id.tv_register_one_code_alert))));
        type(R.id.et_register_code, code);
        tap(R.id.btn_register_register);
        assertTrue(run(5000, () -> text(R.id.btn_register_register_two) != null));

        // Password rules are checked locally: "abc" has 3 characters, below the 6 to 16 range, and
        // a mismatched confirmation is caught next.
        type(R.id.et_register_password, "abc");
        tap(R.id.btn_register_register_two);
        assertEquals("密码须为6-16个字符", text(R.id.tv_register_two_alert));
        type(R.id.et_register_password, "abcdef");
        type(R.id.et_register_confirm_password, "abcdeg");
        tap(R.id.btn_register_register_two);
        assertEquals("两次输入的密码不一致", text(R.id.tv_register_two_alert));
        type(R.id.et_register_confirm_password, "abcdef");
        tap(R.id.btn_register_register_two);
        assertTrue(run(8000, () -> "13900000009".equals(text(R.id.tv_personal_account))));
        // The new account is logged in straight away as user type 1, and the register fragments
        // are popped.
        assertEquals(1, MyApplication.instance.pushSetting.userType);
        assertEquals(0, shown.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void resetsThePasswordOfAKnownAccount() throws Exception {
        openLoginPageLink(R.id.tv_login_reset_password);
        type(R.id.et_register_account, "13900000123");
        // For a reset, the server refuses codes for an unknown account, and the failure comes as a
        // toast, not an alert.
        tap(R.id.tv_register_get_code);
        assertTrue(run(5000, () -> "获取验证码失败".equals(toast())));

        enterCode("13800000001");
        tap(R.id.btn_register_register);
        assertTrue(run(5000, () -> text(R.id.btn_register_register_two) != null));
        type(R.id.et_register_password, "newpass1");
        type(R.id.et_register_confirm_password, "newpass1");
        tap(R.id.btn_register_register_two);
        assertTrue(run(5000, () -> text(R.id.btn_register_lgoin) != null));
        assertEquals("密码重置成功", text(R.id.tv_register_result_result));
        tap(R.id.btn_register_lgoin);
        // The result page's login button pops the whole register stack back to the personal
        // centre.
        assertTrue(run(3000, () -> shown.getFragmentManager().getBackStackEntryCount() == 0));
        tap(R.id.tv_personal_account);
        assertTrue(run(3000, () -> text(R.id.btn_login_login) != null));

        type(R.id.et_login_account, "13800000001");
        type(R.id.et_login_password, "123456");
        tap(R.id.btn_login_login);
        // The old password 123456 must now fail; only newpass1 logs in.
        assertTrue(run(5000, () -> "登录失败".equals(toast())));
        type(R.id.et_login_password, "newpass1");
        tap(R.id.btn_login_login);
        assertTrue(run(8000, () -> "Reader One".equals(text(R.id.tv_personal_account))));
    }
}
