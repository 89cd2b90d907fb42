package com.bravano.vvportal.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 28: the app opened with a QR link activates, adds or opens the link's item. */
public class QrScanHelperTest extends AppTest {

    /** Opens the link as the system does: a VIEW intent resolved through the manifest's filter. */
    private void openLink(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(app().getPackageName());
        intent.setClassName(app(), app().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        launch(intent);
    }

    private static boolean onShelf(int bookId) throws Exception {
        return BookDao.getInstance().isCollected(bookId, 1, MyApplication.instance.pushSetting.memberId) == 1;
    }

    /** 2 when the member may read the book (bought or activated), else 1. */
    private static int purchaseState(int bookId) throws Exception {
        return PurchaseDataManager.getInstance().checkPurchaseState(MyApplication.instance.pushSetting.memberId, bookId, 1, "");
    }

    @Test
    public void linkWithACodeActivatesTheItemAndPutsItOnTheShelf() throws Exception {
        openLink("vvportal://qr?itemid=202?itemtype=1?compyid=101?compyidentifier=bravano?itemidentifier=epub002?code=VV-BOOK-0202");
        assertTrue(run(10000, () -> "已加入书架".equals(toast())));

        assertEquals(BookStoreActivity.class, shown.getClass());
        assertTrue(onShelf(202));
        assertEquals(2, purchaseState(202));
    }

    @Test
    public void linkWithOpenTypeOneOpensTheBook() throws Exception {
        // Item type 6 is read as a book (1).
        openLink("vvportal://qr?itemid=101?itemtype=6?compyid=101?compyidentifier=bravano?itemidentifier=pdf001?opentype=1");

        assertTrue(run(60000, () -> shown instanceof BookActivity));
        assertEquals(101, ((BookActivity) shown).viewerState.book.id);
    }

    @Test
    public void linkWithAnUnknownCodeFailsAndAddsNothing() throws Exception {
        openLink("vvportal://qr?itemid=203?itemtype=1?compyid=101?compyidentifier=bravano?itemidentifier=epub003?code=VV-NO-SUCH-CODE");
        assertTrue(run(10000, () -> "操作失败，请重试".equals(toast())));

        assertFalse(onShelf(203));
        assertEquals(1, purchaseState(203));
    }

    @Test
    public void linkParametersAreSplitOnQuestionMarks() throws Exception {
        app();
        BookInfo info = QrScanHelper.parseQrCode("vvportal://qr?itemid=x?itemtype=7?compyid=101?opentype=3?lessonid=4?code=C1", 1);
        // A bad number leaves its field as it was; the later parameters are still read.
        assertEquals(0, info.itemId);
        assertEquals(1, info.itemType);
        assertEquals(101, info.companyId);
        assertEquals(3, info.openType);
        assertEquals(4, info.lessonId);
        assertEquals("C1", info.code);
        assertEquals(2, QrScanHelper.parseQrCode("vvportal://qr?itemtype=2", 1).itemType);
        // A text without exactly one "//" is no link.
        assertNull(QrScanHelper.parseQrCode("vvportal:qr?itemid=1", 1));
        assertNull(QrScanHelper.parseQrCode("vvportal://qr?url=http://x", 1));
    }
}
