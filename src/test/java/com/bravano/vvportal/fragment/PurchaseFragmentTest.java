/*
 * Checks a logged-in member's purchases list: each row's author, validity text and download
 * button, and a download that puts the book on the shelf and opens it. It also buys an expired
 * series again through the pay dialog. openPurchases logs in and pulls the list, and the row
 * helpers then find rows by a name shown in them. After the paid answer, both the row's validity
 * and PurchaseDataManager's state reflect the new end date.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.dialog.PayDialogTest;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Job 24: the purchases (72932) of the user, downloaded and opened; the expired ones offered again. */
public class PurchaseFragmentTest extends StorePageTest {

    private RecyclerView list() {
        return ((PullRefreshRecyclerView) shown.findViewById(R.id.ptr_purchase)).getRefreshView();
    }

    /** The row of the purchase of this name (the list is short: every row shows). */
    private View row(String name) {
        TextView text = shownText(list(), name);
        // This gives null when the name is not shown, so waits can poll until the row appears.
        return text == null ? null : list().findContainingItemView(text);
    }

    private String rowText(String name, int id) {
        View row = row(name);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Reader One opens the purchases; the list, stored for the guest so far, is pulled from the server. */
    private void openPurchases() throws Exception {
        launch();
        logIn();
        tap(R.id.btn_personal_purchase);
        assertTrue(run(3000, () -> shown.findViewById(R.id.ptr_purchase) != null));
        ServiceFragmentTest.pull(shown.findViewById(R.id.ptr_purchase));
        // The list counts as loaded once the Video Lab row is shown.
        assertTrue(run(8000, () -> row("Video Lab") != null));
    }

    @Test
    public void listsThePurchasesAndDownloadsAndOpensThem() throws Exception {
        openPurchases();
        assertEquals("作者：Zhao Yun", rowText("Chinese Poems Collection", R.id.tv_purchase_book_author));
        // A book bought for good shows an empty validity.
        assertEquals("", rowText("Chinese Poems Collection", R.id.tv_purchase_valid_period));
        assertEquals("已过期", rowText("Video Lab", R.id.tv_purchase_valid_period));
        // An expired series offers no download.
        assertFalse(row("Video Lab").findViewById(R.id.btn_purchase_download).isShown());

        tapView(row("Chinese Poems Collection").findViewById(R.id.btn_purchase_download));
        assertTrue(run(20000, () -> "已下载".equals(rowText("Chinese Poems Collection", R.id.btn_purchase_download))));
        // After the download, book 104 is collected for member 1001, the member that logIn signs
        // in.
        assertEquals(1, BookDao.getInstance().isCollected(104, 1, 1001));
        tapView(row("Chinese Poems Collection").findViewById(R.id.purchase_cover));
        assertTrue(run(8000, () -> shown instanceof ViewerLoadingActivity));
    }

    @Test
    public void anExpiredSeriesIsOfferedAgainAndAPaidAnswerRecordsItsNewTime() throws Exception {
        openPurchases();
        // Before payment the series' state reads 1; after the paid answer it reads 2.
        assertEquals(1, PurchaseDataManager.getInstance().checkPurchaseState(1001, 1004, 2, ""));
        tapView(row("Video Lab").findViewById(R.id.purchase_cover));
        assertTrue(waitText(R.id.tv_pay_item_name, "Video Lab"));
        DialogFragment pay = (DialogFragment) shown.getFragmentManager().findFragmentByTag("FRAG_PAY");
        assertEquals("¥12.00", ((TextView) pay.getDialog().findViewById(R.id.tv_pay_item_price)).getText().toString());

        // Read before the tap, so it is the order number from before this purchase.
        String lastOrder = PortalServer.lastOrderNo();
        tapView(pay.getDialog().findViewById(R.id.tv_pay_login_member_buy));
        PayDialogTest.answerPaid(lastOrder, "Video Lab", 12.0);
        // The series' 180 days run from now: the row shows the day they end, and its books open.
        String end = new SimpleDateFormat(app().getString(R.string.sts_19032), Locale.CHINA)
                .format(new Date(System.currentTimeMillis() + 180 * 86400000L));
        // The end is now plus 180 days at 86,400,000 ms each, which comes to 15,552,000,000 ms,
        // past the int range, hence the long literal. The end date is formatted with the app's own
        // pattern and placed in its validity string.
        String validity = app().getString(R.string.sts_13042, end);
        assertTrue(run(10000, () -> validity.equals(rowText("Video Lab", R.id.tv_purchase_valid_period))));
        assertEquals(2, PurchaseDataManager.getInstance().checkPurchaseState(1001, 1004, 2, ""));
        // The payment also records the series' books, 401 and 402, as paid.
        assertEquals("401,402", PurchaseDataManager.getInstance().getPayedSeriesBookIds());
    }
}
