/*
 * Opens book 101 from its detail page into the reader, taps the reader's share button and checks
 * the share dialog, found by its fragment tag FRAG_VVP_SHARE. Its WeChat friend, WeChat group and
 * Weibo buttons are all gone, and its dismiss button removes the fragment.
 */
package com.bravano.vvportal.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 27: the reader's share dialog, whose targets stay hidden while the share keys are blank. */
public class ShareDialogFragmentTest extends AppTest {

    @Test
    public void shareFromTheReaderShowsTheDialogWithItsTargetsHiddenAndDismisses() throws Exception {
        launch();
        ((BookStoreActivity) shown).openDetail(101, 1, "pdf001", 101, "bravano");
        // The detail page loads asynchronously and its button may exist before it is shown, so
        // both are polled.
        assertTrue(run(8000, () -> find(R.id.btn_book_detail_free) != null && find(R.id.btn_book_detail_free).isShown()));
        tap(R.id.btn_book_detail_free);
        // The book is downloaded before the reader opens, hence the 60 s wait; the share button
        // must also be visible in BookActivity.
        assertTrue(run(60000, () -> shown instanceof BookActivity && find(R.id.btn_viewer_share) != null
                && find(R.id.btn_viewer_share).isShown()));

        tap(R.id.btn_viewer_share);
        assertTrue(run(3000, () -> shown.getFragmentManager().findFragmentByTag("FRAG_VVP_SHARE") != null));
        ShareDialogFragment dialog = (ShareDialogFragment) shown.getFragmentManager().findFragmentByTag("FRAG_VVP_SHARE");
        assertTrue(dialog.getDialog().isShowing());
        View root = dialog.getView();
        assertEquals(View.GONE, root.findViewById(R.id.btn_share_weixin_friend).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_share_weixin_group).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_share_weibo).getVisibility());
        assertNotNull(find(R.id.btn_share_dismiss));

        tap(R.id.btn_share_dismiss);
        // Dismissal is asynchronous, so the tag lookup is polled until it returns null.
        assertTrue(run(3000, () -> shown.getFragmentManager().findFragmentByTag("FRAG_VVP_SHARE") == null));
    }
}
