package com.bravano.vvportal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 1: the start, from the launcher activity to the store's Recommend tab. */
public class WelcomeActivityTest extends AppTest {

    @Test
    public void startRegistersTheDeviceAndOpensTheStoreWithTheServersChannels() throws Exception {
        launch();

        assertEquals(BookStoreActivity.class, shown.getClass());
        assertNotNull(MyApplication.instance.pushSetting);
        assertEquals(2, MyApplication.instance.pushSetting.userType);
        PullRefreshRecyclerView refresh = shown.findViewById(R.id.ptr_recommend);
        RecyclerView list = refresh.getRefreshView();
        assertTrue(run(5000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
    }
}
