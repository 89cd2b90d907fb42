package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.ServiceWebActivity;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 21: the messages (72926): list, read state, red dot, accessory actions. */
public class IndependentMessageFragmentTest extends StorePageTest {

    /** The view of this id in the row of the message of this title. */
    private View inRow(String title, int id) throws Exception {
        RecyclerView list = (RecyclerView) find(R.id.rv_message);
        TextView text = listText(list, title);
        assertNotNull(title, text);
        return list.findContainingItemView(text).findViewById(id);
    }

    private Object dot() {
        View dot = shown.findViewById(R.id.iv_per_msg_red_dot);
        return dot.isShown() ? dot.getTag() : "hidden";
    }

    @Test
    public void listsReadsAndActsOnTheMessages() throws Exception {
        launch();
        tap(R.id.tv_store_tab_personal);
        assertTrue(run(5000, () -> "6".equals(dot())));
        tap(R.id.btn_personal_message);
        assertTrue(run(5000, () -> find(R.id.rv_message) != null && ((RecyclerView) find(R.id.rv_message)).getAdapter().getItemCount() == 6));

        // Read: the flag goes and the dot counts one less.
        tapView(inRow("Welcome", R.id.rl_msg_container));
        assertTrue(run(3000, () -> "5".equals(dot())));
        assertFalse(inRow("Welcome", R.id.ic_msg_read_flag).isShown());

        // Activate the message's code: the book is the member's.
        tapView(inRow("Your code", R.id.rl_msg_accessory));
        assertTrue(run(8000, () -> "激活成功，内容已加入书架".equals(toast())));
        assertTrue(PortalServer.log().stream().anyMatch(line -> line.startsWith("code VV-MSG-0401 granted item 1:401")));

        // Buy the paid audio course of a sale message: naming it gives it to nobody.
        tapView(inRow("On sale", R.id.btn_msg_accessory_buy));
        assertTrue(waitText(R.id.tv_pay_item_name, "Poems Read Aloud"));
        // Its cover is the course's own (audio/aud002/cover), as the row shows it.
        assertTrue(run(5000, () -> ((BitmapDrawable) ((ImageView) find(R.id.iv_pay_cover)).getDrawable()).getBitmap() != null));
        assertEquals(1, PurchaseDataManager.getInstance().checkPurchaseState(MyApplication.instance.pushSetting.memberId, 302, 1, ""));
        tap(R.id.btn_pay_dismiss_dialog);

        // Open a service, and the book of a message.
        Activity store = shown;
        tapView(inRow("Homework help", R.id.rl_msg_accessory));
        assertTrue(run(5000, () -> shown instanceof ServiceWebActivity));
        assertEquals(7002, shown.getIntent().getIntExtra("bundle_key_service_id", 0));
        shown.finish();
        shown = store;
        tapView(inRow("A gift for you", R.id.rl_msg_accessory));
        assertTrue(waitText(R.id.tv_book_detail_book_name, "Math Workbook Grade 3"));
    }
}
