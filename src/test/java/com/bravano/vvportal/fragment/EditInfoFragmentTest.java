/*
 * Edits a logged-in member's profile from the personal centre. It sets the gender, birthday and
 * province through their pickers, the head image through the camera or the gallery followed by a
 * crop, and then the nickname and the password. answer plays the outside picture app: it takes the
 * app's next request for a result from Robolectric, checks its request code and hands back a
 * picture, either written to the output the request names or given as the result's data. Each step
 * waits for the edit page or the member settings to show the change before the next step begins.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Job 20: edit the profile from the personal centre; nickname and password there too. */
public class EditInfoFragmentTest extends StorePageTest {

    /** The camera, gallery or crop app: answers the app's request for a picture with one. */
    private Intent answer(int requestCode, boolean toOutput) throws Exception {
        // Robolectric records each activity started for a result, so taking the next one also
        // proves the app made this request.
        ShadowActivity.IntentForResult request = shadowOf(shown).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        File picture = new File("stubs/portal-server/data/files/files/bravano/category/10/cover/t1.jpg");
        Intent result = new Intent();
        // The camera and the crop write to the file passed in EXTRA_OUTPUT, so the picture is
        // copied there; the gallery instead returns the picked picture's URI as the data.
        if (toOutput) {
            Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.copy(picture.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            result.setData(Uri.fromFile(picture.getAbsoluteFile()));
        }
        shadowOf(shown).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The request is returned so a caller can check what it pointed at.
        return request.intent;
    }

    @Test
    public void editsTheProfileTheHeadImageTheNicknameAndThePassword() throws Exception {
        launch();
        logIn();
        tap(R.id.iv_personal_user_head);
        assertTrue(waitText(R.id.tv_edit_info_gender, "男"));
        tap(R.id.rl_edit_info_gender);
        tap(R.id.tv_gender_picker_female);
        assertTrue(waitText(R.id.tv_edit_info_gender, "女"));
        tap(R.id.rl_edit_info_birthday);
        assertTrue(run(3000, () -> find(R.id.dp_birthday_picker) != null));
        ((DatePicker) find(R.id.dp_birthday_picker)).updateDate(2001, 4, 17);
        tap(R.id.tv_birthday_picker_ok);
        assertTrue(waitText(R.id.tv_edit_info_birthday, "2001-05-17"));
        tap(R.id.rl_edit_info_province);
        tapItem(R.id.rv_province_picker, "天津");
        tap(R.id.tv_province_picker_title);
        assertTrue(waitText(R.id.tv_edit_info_province, "天津"));
        assertEquals("修改成功", toast());

        // The camera, once the user allows it, then the crop: the head image is uploaded.
        tap(R.id.rl_edit_info_head);
        tap(R.id.tv_head_picker_camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(shown).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered to the activity by hand, after the permission itself has been
        // granted to the app.
        shown.onRequestPermissionsResult(203, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = answer(3, true);
        // The crop's request (code 4) takes as its input the very URI that the camera (code 3)
        // wrote to.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), answer(4, true).getData());
        assertTrue(run(8000, () -> MyApplication.instance.pushSetting.memberLogoUrl.startsWith("uploads/logo/1001_")));
        // Kept so that the gallery upload can be seen to replace it.
        String logo = MyApplication.instance.pushSetting.memberLogoUrl;
        // From the gallery, a new head image replaces it.
        tap(R.id.rl_edit_info_head);
        tap(R.id.tv_head_picker_gallery);
        // The gallery (code 1) returns its picture as data, and the crop then writes its output.
        answer(1, false);
        answer(4, true);
        assertTrue(run(8000, () -> !logo.equals(MyApplication.instance.pushSetting.memberLogoUrl)));

        tap(R.id.rl_edit_info_nick_name);
        type(R.id.et_mod_nick_name, "");
        tap(R.id.btn_mod_nick_name_save);
        // An empty nickname is refused on the field itself.
        assertEquals("请输入昵称", ((EditText) find(R.id.et_mod_nick_name)).getError().toString());
        type(R.id.et_mod_nick_name, "Reader Two");
        tap(R.id.btn_mod_nick_name_save);
        // Both must hold: the edit page shows the new nickname, and the nickname page has closed
        // so its save button is no longer found.
        assertTrue(run(8000, () -> "Reader Two".equals(text(R.id.tv_edit_info_nick_name)) && text(R.id.btn_mod_nick_name_save) == null));
        assertEquals("Reader Two", ((TextView) shown.findViewById(R.id.tv_personal_account)).getText().toString());

        tap(R.id.rl_edit_info_modify_password);
        // A wrong old password comes first, and the server's refusal shows as the failure toast.
        type(R.id.et_mod_password_old, "654321");
        type(R.id.et_mod_password_new, "abcdef");
        type(R.id.et_mod_password_confirm, "abcdef");
        tap(R.id.btn_mod_password_save);
        assertTrue(run(8000, () -> "修改失败，请重试".equals(toast())));
        // Only the old password is retyped; the new and confirm fields still hold "abcdef".
        type(R.id.et_mod_password_old, "123456");
        tap(R.id.btn_mod_password_save);
        assertTrue(run(8000, () -> text(R.id.btn_mod_password_save) == null && "修改成功".equals(toast())));
    }
}
