/*
 * Checks the settings page against real files on disk. A book is first downloaded from the
 * purchase list so that the book cache is not empty. The test then checks the cache size label,
 * the cancel and confirm paths of the clear-cache dialog, the agreement page and the version shown
 * on the about-us page. Finally the purchase list is opened again to show that clearing also reset
 * the book's download state; downloadState reads that state from the book's row at both ends.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.export.StatFileHelper;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

import java.io.File;

/** Job 25: the settings page: cache size and clearing it, agreement, about us (log out: LoginHelperTest). */
public class SettingFragmentTest extends StorePageTest {

    /**
     * Finds the row through the book's title inside the purchase list and reads the label of its
     * download button. It returns null until the list shows the title, which keeps run polling.
     */
    private String downloadState() {
        TextView name = shownText(shown.findViewById(R.id.ptr_purchase), "Math Workbook Grade 3");
        View row = name == null ? null : (View) name.getParent();
        return row == null ? null : ((TextView) row.findViewById(R.id.btn_purchase_download)).getText().toString();
    }

    @Test
    public void showsAndClearsTheCacheAndOpensAgreementAndAboutUs() throws Exception {
        launch();
        // The guest's book (a message's gift) is downloaded: the cache holds its files.
        tap(R.id.tv_store_tab_personal);
        tap(R.id.btn_personal_purchase);
        assertTrue(run(8000, () -> "下载".equals(downloadState())));
        tap(R.id.btn_purchase_download);
        // A download is given up to 20 s for the label to switch to its downloaded form.
        assertTrue(run(20000, () -> "已下载".equals(downloadState())));
        File books = CacheFileUtil.getBookDir();
        // This size is the baseline that a cancelled clear must leave unchanged.
        long size = StatFileHelper.getDirectorySize(books, null);
        assertTrue(size > 0);
        shown.onBackPressed();

        tap(R.id.btn_personal_setting);
        // The label must be digits, a dot, two digits and M, such as 3.27M; it must not read
        // 0.00M, because a book was just downloaded.
        assertTrue(run(5000, () -> text(R.id.tv_setting_cache_size) != null
                && text(R.id.tv_setting_cache_size).matches("\\d+\\.\\d\\dM")));
        assertNotEquals("0.00M", text(R.id.tv_setting_cache_size));
        // The test runs as a guest, so the logout button stays hidden.
        assertFalse(find(R.id.btn_setting_logout).isShown());

        // Cancel keeps the cache; OK deletes the books' files and their download state.
        tap(R.id.rl_setting_clear_cache);
        assertTrue(waitText(R.id.tv_alert_dialog_message, "确定要清除全部缓存吗？"));
        tap(R.id.alert_dialog_btn_neg);
        // A condition that is never true lets the app run for 1 s, which gives a wrongly started
        // clear time to delete files before the size is compared.
        run(1000, () -> false);
        assertEquals(size, StatFileHelper.getDirectorySize(books, null));
        tap(R.id.rl_setting_clear_cache);
        assertTrue(waitText(R.id.tv_alert_dialog_message, "确定要清除全部缓存吗？"));
        tap(R.id.alert_dialog_btn_pos);
        assertTrue(waitText(R.id.tv_setting_cache_size, "0.00M"));
        // The label reaches 0.00M first, and the files can go afterwards, so the directory size is
        // polled on its own.
        assertTrue(run(5000, () -> StatFileHelper.getDirectorySize(books, null) == 0));

        tap(R.id.rl_setting_agreement);
        assertTrue(run(3000, () -> shown.findViewById(R.id.pft_agreement) != null));
        assertEquals("用户协议", ((TextView) shown.findViewById(R.id.pft_agreement).findViewById(R.id.tv_pft_title))
                .getText().toString());
        shown.onBackPressed();
        tap(R.id.rl_setting_about_us);
        assertTrue(waitText(R.id.tv_about_us_version, "版本 " + MyApplication.instance.appInfo.curVersion));
        shown.onBackPressed();
        // The first back press closes about us and the second closes settings, so the personal
        // page's purchase button can be tapped again.
        shown.onBackPressed();

        tap(R.id.btn_personal_purchase);
        // The row shows the download label again, so clearing reset the book's stored download
        // state as well as its files.
        assertTrue(run(8000, () -> "下载".equals(downloadState())));
    }
}
