package com.bravano.vvportal.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.Objects;

/**
 * Job 26: buying a book from its detail page through the pay dialog: the order (72923), the Alipay
 * stand-in's answer, and the report (72924).
 */
public class PayDialogTest extends AppTest {

    /**
     * Waits for the order that a tap on buy asks the server for (72923); then the Alipay stand-in
     * answers that order paid, with its fields as Alipay gives them back, and the server confirms
     * it. The main looper does not run meanwhile, so the app pays after the answer is set. Payments
     * are answered unpaid again when the test ends (AppTest).
     */
    public static void answerPaid(String lastOrder, String subject, double fee) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Objects.equals(lastOrder, PortalServer.lastOrderNo()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        String no = PortalServer.lastOrderNo();
        String notify = RuntimeEnvironment.getApplication().getString(R.string.server_url) + "/notify/" + no;
        PayTask.setPayResult("resultStatus={9000};memo={};result={partner=\"2088000000000000\"&notify_url=\""
                + notify + "\"&out_trade_no=\"" + no + "\"&subject=\"" + subject
                + "\"&seller_id=\"pay@bravano.example\"&total_fee=\"" + fee + "\"&success=\"true\"}");
        PortalServer.markOrderPaid(no);
    }

    private View payView(int id) {
        DialogFragment pay = (DialogFragment) shown.getFragmentManager().findFragmentByTag("FRAG_PAY");
        return pay == null || pay.getDialog() == null ? null : pay.getDialog().findViewById(id);
    }

    private static int paidOrders(int member) {
        try {
            return PurchaseDataManager.getInstance().getAlipaySuccessOrders(member).size();
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anUnpaidAnswerKeepsTheBookLockedAndAPaidOneBuysIt() throws Exception {
        launch();
        ((BookStoreActivity) shown).openDetail(104, 1, "pdf004", 101, "bravano");
        assertTrue(run(8000, () -> "购买".equals(text(R.id.btn_book_detail_free))));
        tap(R.id.btn_book_detail_free);
        assertTrue(run(8000, () -> payView(R.id.tv_pay_item_name) != null
                && "Chinese Poems Collection".contentEquals(((TextView) payView(R.id.tv_pay_item_name)).getText())));
        assertEquals("¥6.00", ((TextView) payView(R.id.tv_pay_item_price)).getText().toString());
        int guest = MyApplication.instance.pushSetting.memberId;

        // The stand-in answers unpaid: the order is dropped and the book stays locked.
        tapView(payView(R.id.tv_pay_guest_buy));
        assertTrue(run(8000, () -> "支付失败".equals(toast())));
        String unpaid = PortalServer.lastOrderNo();
        assertTrue(unpaid != null);
        assertEquals(1, PurchaseDataManager.getInstance().checkPurchaseState(guest, 104, 1, ""));
        assertFalse(PurchaseDataManager.getInstance().checkFailedAlipay(guest));
        assertEquals(0, BookDao.getInstance().isCollected(104, 1, guest));
        assertEquals("购买", text(R.id.btn_book_detail_free));

        // The test's own paid answer: buy record, shelf, and the report that empties the order.
        tapView(payView(R.id.tv_pay_guest_buy));
        answerPaid(unpaid, "Chinese Poems Collection", 6.0);
        assertTrue(run(10000, () -> "开始阅读".equals(text(R.id.btn_book_detail_free))));
        assertEquals(2, PurchaseDataManager.getInstance().checkPurchaseState(guest, 104, 1, ""));
        assertEquals(1, BookDao.getInstance().isCollected(104, 1, guest));
        // Paid here, the order waits for the server's word on the report (72924); then it goes.
        assertTrue(run(5000, () -> paidOrders(guest) == 0));
        assertTrue(PortalServer.log().contains("code 72924 (payResult) user " + guest + " -> status 1"));
        assertEquals(null, payView(R.id.tv_pay_guest_buy));
    }
}
