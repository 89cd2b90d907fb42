/*
 * Exercises QQ login from the personal centre's login page, with Tencent.setNextLogin deciding
 * what the next QQ login returns: an openid, a token and a JSON profile. One test covers a new QQ
 * user who must bind a phone with a verification code before being logged in. The other covers a
 * known QQ user whose account is held by another device and who confirms taking it over. Each test
 * first calls openLoginPage, so the QQ button exists before it is tapped.
 */
package com.bravano.vvportal.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.ecnup.aAyu8S3.R;
import com.tencent.tauth.Tencent;

import org.junit.Test;

/** Job 19: QQ login through the QQ stand-in, then the server's third-party login. */
public class ThirdLoginWorkerTest extends AppTest {

    private void openLoginPage() throws Exception {
        launch();
        tap(R.id.tv_store_tab_personal);
        tap(R.id.tv_personal_account);
        assertTrue(run(3000, () -> text(R.id.btn_login_qq) != null));
    }

    @Test
    public void newQqUserBindsAPhoneAndIsLoggedIn() throws Exception {
        openLoginPage();
        // Without a user QQ answers as when it is not installed.
        tap(R.id.btn_login_qq);
        assertTrue(run(5000, () -> "登录失败".equals(toast())));

        // The profile's gender and province are what later show up as memberGender 2 and province
        // 2, and the avatar URL is built from the app's own server_url.
        Tencent.setNextLogin("qq-openid-new", "token", "{\"nickname\":\"Little Reader\",\"gender\":\"女\",\"province\":\"天津\","
                + "\"figureurl_qq_2\":\"" + app().getString(R.string.server_url) + "/res/files/bravano/category/10/cover/t1.jpg\"}");
        tap(R.id.btn_login_qq);
        // The server knows no user of this QQ id (4013): a phone is bound first.
        assertTrue(run(8000, () -> "绑定".equals(text(R.id.btn_register_register))));
        type(R.id.et_register_account, "13900000077");
        tap(R.id.tv_register_get_code);
        assertTrue(run(5000, () -> PortalServer.verificationCode("13900000077") != null));
        String code = PortalServer.verificationCode("13900000077");
        // Picks whichever of 000000 and 111111 differs from the issued code, so the wrong-code
        // alert is certain to appear.
        type(R.id.et_register_code, code.equals("000000") ? "111111" : "000000");
        tap(R.id.btn_register_register);
        assertTrue(run(5000, () -> "验证码错误".equals(text(R.id.tv_register_one_code_alert))));
        type(R.id.et_register_code, code);
        tap(R.id.btn_register_register);
        assertTrue(run(8000, () -> "Little Reader".equals(text(R.id.tv_personal_account))));
        // The bound QQ member has user type 3, and memberAccount holds the bound phone, not the QQ
        // openid.
        assertEquals(3, MyApplication.instance.pushSetting.userType);
        assertEquals(2, MyApplication.instance.pushSetting.memberGender);
        assertEquals(2, MyApplication.instance.pushSetting.province);
        assertEquals("13900000077", MyApplication.instance.pushSetting.memberAccount);
    }

    @Test
    public void knownQqUserHeldElsewhereIsAskedAndLoggedInHere() throws Exception {
        openLoginPage();
        // Marks the account behind openid qq-openid-1002 (member 1002) as logged in elsewhere, so
        // the QQ login meets the other-device question.
        PortalServer.loginElsewhere("13800000002");
        Tencent.setNextLogin("qq-openid-1002", "token", "{\"nickname\":\"QQ Name\",\"gender\":\"男\"}");
        tap(R.id.btn_login_qq);
        assertTrue(run(8000, () -> "该账号已在其他设备登录，是否在本机登录？".equals(text(R.id.tv_alert_dialog_message))));
        tap(R.id.alert_dialog_btn_pos);
        // The shown name comes from the server's account, not from the QQ profile's nickname.
        assertTrue(run(8000, () -> "QQ Reader".equals(text(R.id.tv_personal_account))));
        assertEquals(1002, MyApplication.instance.pushSetting.memberId);
        // An empty back stack shows that every login fragment was popped after the login.
        assertEquals(0, shown.getFragmentManager().getBackStackEntryCount());
    }
}
