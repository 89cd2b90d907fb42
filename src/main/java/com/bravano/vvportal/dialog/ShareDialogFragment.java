/*
 * Shows share buttons for a book page and sends the share to Weixin through the Tencent open SDK,
 * or to Weibo through the host activity. onCreate reads the cover, intro, title and statistics ids
 * from the arguments. It asks CoverImageHelper which targets are available, and dismisses the
 * dialog when the cover, intro or title is empty. bindClickListeners hides the unavailable
 * targets, so onClick only sees buttons that can share. Each share is then recorded with
 * ShareStatistics, using code 301 for both Weixin scenes and 303 for Weibo.
 */
package com.bravano.vvportal.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.app.R;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.statistic.ShareStatistics;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.control.CoverImageHelper;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

public class ShareDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Created in onCreate only when Weixin is available; bindClickListeners hides the Weixin
     * buttons otherwise, so shareToWeixin is never reached without it.
     */
    private IWXAPI wxApi;

    private boolean weixinAvailable;
    private boolean weiboAvailable;

    private BaseActivity shareHost;

    private String cover;
    private String intro;
    private String title;
    private int bookId;
    private int bookCompanyId;
    private int pageNo;
    private long bookSerialNo;

    private View dismissButton;
    private View weixinFriendButton;
    private View weixinGroupButton;
    private View weiboButton;

    /**
     * The title is stored under the key "name", which onCreate reads back.
     */
    public static ShareDialogFragment newInstance(String cover, String intro, String title, int bookId, int bookCompanyId, int pageNo, long bookSerialNo) {
        ShareDialogFragment fragment = new ShareDialogFragment();

        Bundle b = new Bundle();
        b.putString("cover", cover);
        b.putString("intro", intro);
        b.putString("name", title);
        b.putInt("bookId", bookId);
        b.putInt("bookCompanyId", bookCompanyId);
        b.putInt("pageNo", pageNo);
        b.putLong("bookSerialNo", bookSerialNo);
        fragment.setArguments(b);

        return fragment;
    }

    private void bindClickListeners() {
        dismissButton.setOnClickListener(this);
        if (weixinAvailable) {
            weixinFriendButton.setOnClickListener(this);
            weixinGroupButton.setOnClickListener(this);
        } else {
            weixinFriendButton.setVisibility(View.GONE);
            weixinGroupButton.setVisibility(View.GONE);
        }

        if (weiboAvailable) {
            weiboButton.setOnClickListener(this);
        } else {
            weiboButton.setVisibility(View.GONE);
        }
    }

    /**
     * Scene 1 sends to a single chat; any other value posts to the timeline, where the title is
     * replaced by the intro. A thumbnail is added only when CoverImageHelper returns a bitmap for
     * the cover.
     */
    private void shareToWeixin(int scene) {
        WXWebpageObject object = new WXWebpageObject();
        object.webpageUrl = MyApplication.instance.appInfo.shareUrl;
        WXMediaMessage msg = new WXMediaMessage(object);
        msg.title = title;
        msg.description = intro;
        Bitmap bmp = CoverImageHelper.getCoverBitmap(cover);
        if (bmp != null) {
            msg.setThumbImage(bmp);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is a random UUID with the current time in milliseconds appended.
        req.transaction = buildTransaction(UUID.randomUUID().toString());
        req.message = msg;
        if (scene == 1) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            msg.title = intro;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        wxApi.sendReq(req);
    }

    private void bindViews(View rootView) {
        dismissButton = rootView.findViewById(R.id.btn_share_dismiss);
        weixinFriendButton = rootView.findViewById(R.id.btn_share_weixin_friend);
        weixinGroupButton = rootView.findViewById(R.id.btn_share_weixin_group);
        weiboButton = rootView.findViewById(R.id.btn_share_weibo);
    }

    private void shareToWeibo() {
        shareHost.shareToWeibo(intro, cover);
    }

    /**
     * Example: type "abc" at time 1000 gives "abc1000", and a null type gives just "1000".
     */
    public String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    protected void onContextAttached(Context context) {
        shareHost = (BaseActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        if (!ScreenUtils.isThrottled()) {
            // Stays -1 for the dismiss button, so closing the dialog records nothing.
            int code = -1;
            switch (v.getId()) {
                case R.id.btn_share_dismiss:
                    dismissAllowingStateLoss();
                    break;
                case R.id.btn_share_weixin_friend:
                    shareToWeixin(1);
                    code = 301;
                    break;
                case R.id.btn_share_weixin_group:
                    shareToWeixin(0);
                    code = 301;
                    break;
                case R.id.btn_share_weibo:
                    shareToWeibo();
                    code = 303;
                    break;
            }
            if (code == 301 || code == 303) {
                ShareStatistics.record(bookId, bookCompanyId, pageNo, bookSerialNo, code);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = this.getArguments();
        if (b != null) {
            cover = b.getString("cover");
            intro = b.getString("intro");
            title = b.getString("name");
            bookId = b.getInt("bookId");
            bookCompanyId = b.getInt("bookCompanyId");
            pageNo = b.getInt("pageNo");
            bookSerialNo = b.getLong("bookSerialNo");

            // Availability is decided once, here; bindClickListeners hides the buttons of targets
            // that are not available.
            weixinAvailable = CoverImageHelper.isNotInvalid();
            weiboAvailable = CoverImageHelper.isBothInvalid();

            // Dismisses when any text is missing, before the Weixin API is set up.
            if (TextUtils.isEmpty(cover) || TextUtils.isEmpty(intro) || TextUtils.isEmpty(title)) {
                dismissAllowingStateLoss();
            } else {
                if (weixinAvailable) {
                    wxApi = WXAPIFactory.createWXAPI(MyApplication.instance, "-1", true);
                    wxApi.registerApp("-1");
                    // Example: a 150-character intro is cut to its first 100 characters. This
                    // happens only when Weixin is available, and Weibo then also receives the cut
                    // intro.
                    if (intro.length() > 100) {
                        intro = intro.substring(0, 100);
                    }
                }
            }
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes true where AlertDialogFragment passes its cancelableOutside flag.
        DialogLayoutUtil.setupDialogWindow(getDialog(), true);
        View rootView = inflater.inflate(R.layout.dialog_share, container, false);
        bindViews(rootView);
        bindClickListeners();
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // you need to return true to get the remaining events,
                // because system do not pass further events to the rest of views currently under the TouchEvent
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The share layout is applied on every start, after onCreateView has built the content.
        DialogLayoutUtil.setShareDialogLayout(getDialog(), getResources());
    }
}
