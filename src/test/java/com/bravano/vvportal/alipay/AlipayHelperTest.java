package com.bravano.vvportal.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;

import org.junit.Test;

import java.sql.SQLException;

/** Job 26: a payment that a run of the app left unfinished is checked again when the app starts. */
public class AlipayHelperTest extends AppTest {

    private static boolean pending(int member) {
        try {
            return PurchaseDataManager.getInstance().checkFailedAlipay(member);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static int state(int member) {
        try {
            return PurchaseDataManager.getInstance().checkPurchaseState(member, 104, 1, "");
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPendingOrderIsRetriedAtTheNextStartAndRecordedOncePaid() throws Exception {
        launch();
        int guest = MyApplication.instance.pushSetting.memberId;
        // The app asks for the order (72923) as the pay dialog does, and is gone before Alipay answers.
        AlipayHelper.requestPayAsync(null, 104, 1, shown.getFragmentManager(), "FRAG_PAY_PROGRESS", "bravano",
                "pdf004", 101, "", 0, 0);
        assertTrue(run(8000, () -> pending(guest)));
        assertEquals(1, state(guest));

        // The payment went through meanwhile; the next start asks the server and records it.
        PortalServer.markOrderPaid(PortalServer.lastOrderNo());
        launch();
        assertTrue(run(8000, () -> state(guest) == 2 && !pending(guest)));
    }
}
