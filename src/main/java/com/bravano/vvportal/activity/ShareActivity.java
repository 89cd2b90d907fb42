/*
 * Shares an intro text and a cover image to Weibo and closes itself once the SDK reports back.
 * onCreate needs both the intro and the cover URL extras; it registers the share API and sends the
 * message straight away. Replies arrive either through onNewIntent or, after recreation, through
 * the relaunch intent, and a reply, a cancel or an error all end the activity. A token returned by
 * an authorization step is stored only when its session is valid, and the next share reads it from
 * TokenStore.
 */
package com.bravano.vvportal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.broadcast.TokenStore;
import com.bravano.vvportal.control.CoverImageHelper;

public class ShareActivity extends BaseActivity implements IWeiboHandler.Response, WeiboAuthListener {

    private IWeiboShareAPI shareApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtils.setPortraitIfPhone(this);

        Intent intent = getIntent();

        String intro = intent.getStringExtra("KEY_INTRO");
        String coverUrl = intent.getStringExtra("KEY_COVER");

        // If either extra is missing or empty, nothing is shared and shareApi stays null.
        if (TextUtils.isEmpty(intro) || TextUtils.isEmpty(coverUrl)) {
            finish();
            return;
        }

        shareApi = WeiboShareSDK.createWeiboAPI(MyApplication.instance, "-1");

        shareApi.registerApp();

        // After recreation the intent may carry the SDK's reply to the previous share, so it is
        // handed to this activity's callbacks before a new share is sent.
        if (savedInstanceState != null) {
            shareApi.handleWeiboResponse(getIntent(), this);
        }

        // A null bitmap from getCoverBitmap is allowed and yields a text-only share.
        shareToWeibo(intro, CoverImageHelper.getCoverBitmap(coverUrl));
    }

    /**
     * @DESC:分享文字，图片到微博
     */
    public void shareToWeibo(String msg, Bitmap bitmap) {

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        TextObject textObject = new TextObject();
        // The application's share link is appended straight after the message, with no separator.
        textObject.text = msg + MyApplication.instance.appInfo.shareUrl;
        weiboMessage.textObject = textObject;

        if (bitmap != null) {
            ImageObject imageObject = new ImageObject();

            imageObject.setImageObject(bitmap);

            weiboMessage.imageObject = imageObject;
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();

        // The current time in milliseconds serves as the transaction id of the request.
        request.transaction = String.valueOf(System.currentTimeMillis());

        request.multiMessage = weiboMessage;

        AuthInfo authInfo = new AuthInfo(this, "-1", "-1", "");

        Oauth2AccessToken oauthToken = TokenStore.readAccessToken(MyApplication.instance);

        // Stays empty when TokenStore holds no token.
        String token = "";

        if (oauthToken != null) {
            token = oauthToken.getToken();
        }

        shareApi.sendRequest(this, request, authInfo, token, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A reply delivered to this running instance lands here and ends in onResponse.
        shareApi.handleWeiboResponse(intent, this);
    }

    /**
     * @DESC:微博分享回调
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        finish();
    }

    @Override
    public void onComplete(Bundle bundle) {
        Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);

        // A token with an invalid session is dropped, so the stored token stays as it was.
        if (token.isSessionValid()) {
            TokenStore.writeAccessToken(MyApplication.instance, token);
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onWeiboException(WeiboException e) {
        finish();
    }
}
