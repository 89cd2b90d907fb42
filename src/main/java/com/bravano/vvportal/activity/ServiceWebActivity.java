/*
 * Shows one service page in a WebView and reports its use once. onCreate reads the URL, id, type
 * and optional link item from the launching intent, and closes at once if the URL is empty or the
 * id is missing. When a push setting exists it rewrites the URL with the member id, then loads the
 * page and sends the usage request. hasSentRequest and the link item survive recreation through
 * the saved state bundle, so the request is not repeated on rotation. Type 6 marks a special
 * service, which hides the refresh button and may show the news expand view instead.
 */
package com.bravano.vvportal.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.customview.NewsExpand;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.control.AccountWorker;

public class ServiceWebActivity extends BaseActivity implements View.OnClickListener, NewsExpand.NewsExpandListener {

    /**
     * WEB视图
     */
    private WebView webView;

    /**
     * 返回按钮
     */
    private View returnButton;

    /**
     * 刷新按钮
     */
    private View refreshButton;

    /**
     * 关闭按钮
     */
    private View dismissButton;

    /**
     * 资讯推荐拓展视图
     */
    private NewsExpand newsExpand;


    /**
     * 服务链接
     */
    private String serviceUrl;

    /**
     * 服务ID
     */
    private int serviceId;

    /**
     * 服务类型
     */
    private int serviceType;

    /**
     * 实例KEY
     */
    private String instanceKey;

    /**
     * 是否已发送统计请求
     */
    private boolean hasSentRequest;

    /**
     * 是否是特殊服务
     */
    private boolean isSpecialService;

    /**
     * 特殊服务链接实体类
     */
    private LinkItem webUrlEntity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtils.setPortraitIfPhone(this);

        setContentView(R.layout.activity_service);

        findViews();

        bindListeners();

        // Tags this instance's network requests so onDestroy can cancel them. It is built from the
        // class name followed by the creation time in milliseconds.
        instanceKey = this.getClass().getSimpleName() + System.currentTimeMillis();

        Intent intent = getIntent();
        if (intent != null) {
            serviceUrl = intent.getStringExtra("bundle_key_service_url");
            serviceId = intent.getIntExtra("bundle_key_service_id", -1);
            serviceType = intent.getIntExtra("bundle_key_service_type", -1);

            webUrlEntity = (LinkItem) intent.getSerializableExtra("bundle_key_service_web_url");

            // Only type 6 counts as special, and refreshViewState reads this flag to pick which
            // buttons and views to show.
            isSpecialService = serviceType == 6;
        }

        // This runs after the views and listeners are set up, so a bad launch still inflates the
        // layout before it closes. The return keeps the rest of onCreate from working with a
        // missing URL.
        if (TextUtils.isEmpty(serviceUrl) || serviceId == -1) {
            finish();
            return;
        }


        // The URL goes through buildServiceUrl with the member id only when the application holds
        // a push setting. Otherwise the intent's URL is loaded as given.
        if (MyApplication.instance.pushSetting != null) {
            serviceUrl = BookSetUiHelper.buildServiceUrl(serviceUrl, serviceId, MyApplication.instance.pushSetting.memberId, false);
        }

        // This runs after the intent is read, so a link item saved before recreation replaces the
        // one from the intent. A saved hasSentRequest of true also stops sendServiceRequest below
        // from sending again.
        restoreState(savedInstanceState);

        loadUrl(serviceUrl);

        sendServiceRequest();

        refreshViewState();
    }

    /**
     * @DESC : 恢复状态
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            hasSentRequest = savedInstanceState.getBoolean("hasSendRequest");

            webUrlEntity = (LinkItem) savedInstanceState.getSerializable("webUrlEntity");
        }
    }

    /**
     * @DESC : 保存状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key "hasSendRequest" must match the one read in restoreState, or the request is sent
        // again after every recreation.
        outState.putBoolean("hasSendRequest", hasSentRequest);
        outState.putSerializable("webUrlEntity", webUrlEntity);
    }

    /**
     * @DESC : 绑定视图
     */
    private void findViews() {
        webView = (WebView) findViewById(R.id.web_view_service);

        returnButton = findViewById(R.id.btn_service_return);

        refreshButton = findViewById(R.id.btn_service_refresh);

        dismissButton = findViewById(R.id.btn_service_dismiss);

        newsExpand = (NewsExpand) findViewById(R.id.news_expand_service);
    }


    /**
     * @DESC : 绑定监听
     */
    private void bindListeners() {
        newsExpand.setNewsExpandListener(this);

        refreshButton.setOnClickListener(this);

        returnButton.setOnClickListener(this);

        dismissButton.setOnClickListener(this);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        // With wide viewport support, the page's viewport meta tag sets its layout width, and zoom
        // lets the user scale the result.
        settings.setJavaScriptEnabled(true);

        // Routes every navigation through ServiceWebViewClient so it stays in this WebView.
        webView.setWebViewClient(new ServiceWebViewClient());
    }

    @Override
    public void onNewsExpand(NewsExpand expand) {
        // Does nothing when no link item came with the intent or saved state. Otherwise it opens
        // the item's URL and title and passes the same item back to the view.
        if (webUrlEntity != null) {
            openWebLink(webUrlEntity.url, webUrlEntity.title);
            newsExpand.updateLinkItem(webUrlEntity);
        }
    }

    /**
     * @DESC : 发送服务请求
     */
    private void sendServiceRequest() {
        // Sending needs three things: a network, no earlier send by this activity (including one
        // before recreation), and a known type. Once hasSentRequest is set it stays true, so the
        // refresh button only sends when the first attempt was skipped, for example because no
        // network was available.
        if (NetworkApi.isNetworkAvailable() && !hasSentRequest && serviceType != -1) {
            hasSentRequest = true;

            AccountWorker.loadUserData(serviceType, serviceId);
        }
    }

    /**
     * @DESC: 刷新视图状态
     */
    private void refreshViewState() {
        // The news expand view appears only for a special service that has a link item; every
        // other case hides it.
        if (isSpecialService) {
            refreshButton.setVisibility(View.GONE);

            if (webUrlEntity != null) {
                newsExpand.showLinkItem(webUrlEntity);
            } else {
                newsExpand.setVisibility(View.GONE);
            }
        } else {
            refreshButton.setVisibility(View.VISIBLE);

            newsExpand.setVisibility(View.GONE);
        }
    }

    /**
     * @DESC : 加载页面
     */
    private void loadUrl(String url) {
        webView.loadUrl(url);

        webView.requestFocus();
    }

    /**
     * class ServiceWebViewClient
     */
    class ServiceWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every URL the page navigates to, whatever its scheme, is loaded into this same
            // WebView. Returning true tells the WebView the request was handled here.
            view.loadUrl(url);

            return true;
        }
    }

    /**
     * @DESC : 后退功能
     */
    @Override
    public void onBackPressed() {
        // Back first walks the page history and only leaves the activity when there is none. The
        // return button in onClick does the same but calls finish directly.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_service_return:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;

            case R.id.btn_service_dismiss:
                finish();
                break;

            case R.id.btn_service_refresh:
                // Reloads the current page, then retries the usage request, which
                // sendServiceRequest skips if it was already sent.
                webView.reload();

                sendServiceRequest();

                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onDestroy() {
        // Announces that the service screen is closing, then cancels the application requests
        // tagged with instanceKey before the activity is torn down.
        BroadcastUtil.sendBroadcast(new Intent("quit_service_activity"));

        MyApplication.instance.cancelRequest(instanceKey);

        super.onDestroy();
    }
}
