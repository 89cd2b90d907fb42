package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.ecnup.aAyu8S3.R;

import java.io.File;

/** The steps through the store's pages that the tests of its detail, search and shelf pages share. */
public abstract class StorePageTest extends AppTest {

    protected boolean waitText(int id, String text) throws Exception {
        return run(8000, () -> text.equals(text(id)));
    }

    protected RecyclerView recommendList() {
        return ((PullRefreshRecyclerView) shown.findViewById(R.id.ptr_recommend)).getRefreshView();
    }

    /** Taps the item of the list that shows this text where a user taps it (the clickable view around it). */
    protected void tapItem(RecyclerView list, String text) throws Exception {
        View view = null;
        for (int i = 0; i < 30 && view == null; i++) {
            run(300, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            view = listText(list, text);
        }
        tapAround(view, text);
    }

    /** The same in the shown list of this id. */
    protected void tapItem(int listId, String text) throws Exception {
        tapAround(item(listId, text), text);
    }

    /** The text view with this text in the shown list of this id, once it shows it; or null. */
    protected TextView item(int listId, String text) throws Exception {
        TextView view = null;
        for (int i = 0; i < 30 && view == null; i++) {
            run(300, () -> find(listId) != null && ((RecyclerView) find(listId)).getAdapter().getItemCount() > 0);
            view = find(listId) == null ? null : listText((RecyclerView) find(listId), text);
        }
        return view;
    }

    private void tapAround(View view, String text) throws Exception {
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tapView(view);
    }

    /** The text of the view of this id in the row of the shown list of listId that shows name. */
    protected String rowText(int listId, String name, int id) throws Exception {
        assertTrue(run(8000, () -> find(listId) != null && ((RecyclerView) find(listId)).getAdapter().getItemCount() > 0));
        RecyclerView list = (RecyclerView) find(listId);
        View row = list.findContainingItemView(listText(list, name));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Logs the seed user 13800000001 in from the personal tab. */
    protected void logIn() throws Exception {
        tap(R.id.tv_store_tab_personal);
        tap(R.id.tv_personal_account);
        assertTrue(run(3000, () -> text(R.id.btn_login_login) != null));
        type(R.id.et_login_account, "13800000001");
        type(R.id.et_login_password, "123456");
        tap(R.id.btn_login_login);
        assertTrue(waitText(R.id.tv_personal_account, "Reader One"));
    }

    /** The portal server starts again, after a test stopped it. */
    protected static void restartServer() throws Exception {
        PortalServer.start(PortalServer.DEFAULT_PORT, new File("stubs/portal-server/data"));
    }
}
