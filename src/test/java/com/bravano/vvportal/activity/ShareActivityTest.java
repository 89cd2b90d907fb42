/*
 * Calls the store's Weibo share directly and checks that the ShareActivity it starts closes again
 * with no Weibo app present; a finishing activity may already be destroyed within that run step.
 */
package com.bravano.vvportal.activity;

import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.AppTest;

import org.junit.Test;

/** Job 27: the Weibo share, as the reader's share dialog starts it (BaseActivity.shareToWeibo). */
public class ShareActivityTest extends AppTest {

    @Test
    public void weiboShareWithoutTheWeiboAppFinishes() throws Exception {
        launch();
        BaseActivity store = (BaseActivity) shown;

        store.shareToWeibo("A garden story", "files/bravano/epub/epub001/cover/t1.jpg");
        assertTrue(run(5000, () -> shown instanceof ShareActivity));
        assertTrue(run(3000, () -> shown.isFinishing() || shown.isDestroyed()));
    }
}
