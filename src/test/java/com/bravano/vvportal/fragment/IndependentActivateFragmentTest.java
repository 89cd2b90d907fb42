/*
 * Activates a code from the personal centre. An empty field and an unknown code are refused and a
 * known code succeeds, after which the item appears in the purchases list and, once downloaded, on
 * the shelf.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 22: an activation code from the personal centre puts its item on the shelf. */
public class IndependentActivateFragmentTest extends StorePageTest {

    @Test
    public void activatesACodeAndTheItemReachesTheShelf() throws Exception {
        launch();
        tap(R.id.tv_store_tab_personal);
        tap(R.id.btn_personal_activate);
        assertTrue(run(3000, () -> text(R.id.btn_activate_submit) != null));
        tap(R.id.btn_activate_submit);
        // An empty submit only sets an error on the field.
        assertEquals("请输入激活码", ((EditText) find(R.id.et_activate_code)).getError().toString());
        type(R.id.et_activate_code, "VV-NO-SUCH-CODE");
        tap(R.id.btn_activate_submit);
        assertTrue(run(5000, () -> "激活失败，请检查激活码".equals(toast())));
        type(R.id.et_activate_code, "VV-BOOK-0202");
        tap(R.id.btn_activate_submit);
        assertTrue(run(5000, () -> "激活成功，内容已加入书架".equals(toast())));
        // The purchases show the item; its download puts it on the shelf.
        RecyclerView purchases = ((PullRefreshRecyclerView) shown.findViewById(R.id.ptr_purchase)).getRefreshView();
        assertTrue(run(8000, () -> shownText(purchases, "Stories of Numbers") != null));
        // The row holding the title is found first, so that its own download button is the one
        // tapped.
        tapView(purchases.findContainingItemView(shownText(purchases, "Stories of Numbers")).findViewById(R.id.btn_purchase_download));
        tap(R.id.tv_store_tab_shelf);
        // The downloaded item is now listed on the shelf tab.
        assertNotNull(item(R.id.rv_collection, "Stories of Numbers"));
    }
}
