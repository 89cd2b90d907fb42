package com.bravano.vvportal.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayHelper;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.DialogCallback;
import com.bravano.vvportal.control.DialogHelper;
import com.bravano.vvportal.dialog.AlertDialogFragment;
import com.bravano.vvportal.dialog.RegisterDialog;
import com.bravano.vvportal.dialog.RegisterOneFragment;
import com.bravano.vvportal.dialog.RegisterResultFragment;
import com.bravano.vvportal.dialog.RegisterTwoFragment;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.export.QrScanHelper;
import com.bravano.vvportal.export.StatFileHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.MessageItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.BookShelfSeriesFragment;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.ShelfDataFragment;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Main screen with the personal centre: the login pages (in rl_login_dialog_root), the kick
 * dialog, the services, the message dot and the series grid (in frag_container_host_series). It
 * keeps the retained data fragment that answers the pages' data requests. The layout of a
 * subclass holds those containers and the dot iv_host_msg_dot.
 */
public abstract class HostActivity extends BaseActivity {

    protected static final String TAG_DATA = "FRAG_SHELF_DATA";
    private static final String TAG_LOGIN = "FRAG_REGISTER_DIALOG";
    private static final String TAG_REGISTER_ONE = "FRAG_REGISTER_ONE";
    private static final String TAG_REGISTER_TWO = "FRAG_REGISTER_TWO";
    private static final String TAG_REGISTER_RESULT = "FRAG_REGISTER_RESULT";
    private static final String TAG_KICK = "ALERT_BEEN_KICK";
    private static final String TAG_SERIES = "FRAG_SHELF_SERIES";

    protected PersonalFragment personalFragment;

    private ShelfDataFragment dataFragment;

    private final LoginFlow loginFlow = new LoginFlow();

    private final KickCallback kickCallback = new KickCallback();

    private HostReceiver hostReceiver;

    /**
     * Switches to the home page (false) or the personal centre (true).
     */
    public abstract void switchTab(boolean personal);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        dataFragment = (ShelfDataFragment) fm.findFragmentByTag(TAG_DATA);
        if (dataFragment == null) {
            dataFragment = new ShelfDataFragment();
            // Added before any page, so it answers the pages' first requests.
            fm.beginTransaction().add(dataFragment, TAG_DATA).commitNow();
        }

        hostReceiver = new HostReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("per_return_msg");
        filter.addAction("bs_series_return_data");
        filter.addAction("close_series_dialog");
        filter.addAction("qr_worker_success");
        filter.addAction("qr_worker_fail");
        BroadcastUtil.registerReceiver(hostReceiver, filter);

        if (savedInstanceState == null) handleQrLink(getIntent());
        if (savedInstanceState == null && getIntent().getBooleanExtra("KEY_SHOW_LOGIN", false)) showLoginDialog();
        // Payments that an earlier run left unfinished are checked with the server again.
        if (savedInstanceState == null) AlipayHelper.retryPendingPayments();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleQrLink(intent);
        if (intent.getBooleanExtra("KEY_SHOW_LOGIN", false)) showLoginDialog();
    }

    /**
     * A QR link that started the app (WelcomeActivity forwards it with START_FROM_QR) goes to
     * QrScanHelper, which activates its code, stores the item and answers with qr_worker_success
     * or qr_worker_fail.
     */
    private void handleQrLink(Intent intent) {
        if (intent == null || intent.getData() == null || !intent.getBooleanExtra("START_FROM_QR", false)) return;
        final BookInfo bookInfo = QrScanHelper.parseQrCode(intent.getData().toString(), 1);
        if (bookInfo == null) return;
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    QrScanHelper.handleQrEntity(bookInfo);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    QrScanHelper.sendQrFail(bookInfo, 0);
                }
            }
        });
    }

    /**
     * Open type 1 opens the book of the link; any other adds the item to the shelf.
     */
    private void onQrItemReady(BookInfo bookInfo, Book book) {
        if (bookInfo.openType == 1 && book != null) {
            BookManager.getInstance().openBookDefault(this, bookInfo.itemId, true, bookInfo.companyId,
                    bookInfo.companyIdentifier, bookInfo.itemIdentifier, book.type);
        } else if (MyApplication.instance.pushSetting != null) {
            ShelfTasks.addToShelfAsync(MyApplication.instance.pushSetting.memberId, bookInfo.itemId, bookInfo.itemType,
                    bookInfo.companyId, bookInfo.companyIdentifier, bookInfo.itemIdentifier, bookInfo);
            showToast(R.string.sts_11018);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Pages restored after recreation get their listeners back.
        FragmentManager fm = getFragmentManager();
        for (String tag : new String[]{TAG_LOGIN, TAG_REGISTER_ONE, TAG_REGISTER_TWO, TAG_REGISTER_RESULT}) {
            Fragment f = fm.findFragmentByTag(tag);
            if (f instanceof RegisterOneFragment) ((RegisterOneFragment) f).setListener(loginFlow);
            else if (f instanceof RegisterTwoFragment) ((RegisterTwoFragment) f).setListener(loginFlow);
            else if (f instanceof RegisterResultFragment) ((RegisterResultFragment) f).setListener(loginFlow);
            else if (f instanceof RegisterDialog) ((RegisterDialog) f).setListener(loginFlow);
        }
        AlertDialogFragment kick = (AlertDialogFragment) fm.findFragmentByTag(TAG_KICK);
        if (kick != null) kick.setListener(kickCallback);
    }

    @Override
    protected void onDestroy() {
        BroadcastUtil.unregisterReceiver(hostReceiver);
        super.onDestroy();
    }

    /**
     * Back closes the login pages and the series grid first.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag(TAG_SERIES) != null) {
            closeSeriesGrid();
        } else if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else if (!onBackInPage()) {
            super.onBackPressed();
        }
    }

    /**
     * The camera permission that Edit Info asked for (203): once allowed, it takes the picture.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 203 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && personalFragment != null) {
            personalFragment.notifyEditInfoFragment();
        }
    }

    /**
     * Lets the page on screen go back within itself; true when it did.
     */
    protected boolean onBackInPage() {
        return false;
    }

    /**
     * The retained fragment that keeps the pages' data.
     */
    public ShelfDataFragment getDataHolder() {
        return dataFragment;
    }

    public void setPersonalFragment(PersonalFragment fragment) {
        personalFragment = fragment;
        refreshBookshelf();
    }

    /**
     * Opens a service in the service web page.
     */
    public void openService(int type, int id, String url) {
        Intent intent = new Intent(this, ServiceWebActivity.class);
        intent.putExtra("bundle_key_service_url", url);
        intent.putExtra("bundle_key_service_id", id);
        intent.putExtra("bundle_key_service_type", type);
        startActivity(intent);
    }

    /**
     * Opens a bought series: its books in the series grid.
     */
    public void openDetail(int id, int type) {
        Intent intent = new Intent("bs_series_get_data");
        intent.putExtra("key_bookshelf_series_id", id);
        intent.putExtra("key_bookshelf_pay_status", 2);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * The buy dialog of a bought item whose time ran out; the dialog reads the price and the book's
     * type itself.
     */
    public void showPurchaseDialog(int itemId, int itemType, String name, double price, String companyIdentifier,
                                   String identifier, int companyId, String cover) {
        showBookDetail(itemId, itemType, -1, name, companyIdentifier, identifier, companyId, cover);
    }

    /**
     * The login page; register and password reset open from it.
     */
    @Override
    public void showLoginDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    DialogHelper.showRegisterDialog(getFragmentManager(), TAG_LOGIN, loginFlow);
                }
            }
        });
    }

    public void showLoginPage() {
        showLoginDialog();
    }

    /**
     * After the account was signed in elsewhere: the guest member takes its place.
     */
    public void clearUserData() {
        MyApplication.instance.pushSetting = MyApplication.instance.pendingPush;
        MyApplication.instance.onUserChanged();
        updateMessageDot(0);
    }

    public void showKickDialog() {
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag(TAG_KICK) != null) return;
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(TAG_KICK, null,
                getString(R.string.shell_kick_message), getString(R.string.shell_kick_login), null, false, false);
        dialog.setListener(kickCallback);
        dialog.show(fm, TAG_KICK);
    }

    public void updateMessageDot(final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.iv_host_msg_dot).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The user's details changed in the personal centre: the unread count is read again.
     */
    public void notifyPersonalChanged() {
        refreshBookshelf();
    }

    /**
     * A refresh of the personal centre from the server failed: it shows what is stored.
     */
    public void refreshPersonal() {
        refreshBookshelf();
    }

    /**
     * Clears the cache that the settings page measures: the downloaded book data (its files and
     * its rows) and the image cache; then the pages read the stored books again.
     */
    public void refreshAfterCacheClear() {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao2.getInstance().deleteAllBookData();
                } catch (SQLException e) {
                    ErrorLogger.log(e);
                }
                StatFileHelper.clearDataDir();
                CacheFileUtil.renameAndDelete(CacheFileUtil.getImageCacheDir());
                BroadcastUtil.sendUpdateItemListSuccess();
            }
        });
    }

    /**
     * Reads the stored messages again; their unread count goes to the personal centre's dot.
     */
    public void refreshBookshelf() {
        Intent intent = new Intent("per_get_msg");
        BroadcastUtil.sendBroadcast(intent);
    }

    private void onMessagesReturned(ArrayList<MessageItem> messages) {
        int unread = 0;
        if (messages != null) {
            for (MessageItem m : messages) {
                if (m.readState == 1) unread++;
            }
        }
        if (personalFragment != null) {
            personalFragment.setMessageCount(unread);
        } else {
            updateMessageDot(unread);
        }
    }

    /**
     * Shows the books of a series in the series grid, over the page.
     */
    protected void showSeriesGrid(ArrayList books) {
        FragmentManager fm = getFragmentManager();
        Fragment old = fm.findFragmentByTag(TAG_SERIES);
        android.app.FragmentTransaction ft = fm.beginTransaction();
        if (old != null) ft.remove(old);
        ft.add(R.id.frag_container_host_series, BookShelfSeriesFragment.newInstance(books, 0), TAG_SERIES);
        ft.commitAllowingStateLoss();
    }

    protected void closeSeriesGrid() {
        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag(TAG_SERIES);
        if (f != null) {
            fm.beginTransaction().remove(f).commitAllowingStateLoss();
        }
    }

    class HostReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastUtil.isActivityDestroyed(HostActivity.this)) return;
            String action = intent.getAction();
            if ("per_return_msg".equals(action)) {
                onMessagesReturned((ArrayList<MessageItem>) intent.getSerializableExtra("key_data_frag_data"));
            } else if ("bs_series_return_data".equals(action)) {
                Series series = (Series) intent.getSerializableExtra("key_data_frag_data");
                if (series != null && series.books != null) {
                    showSeriesGrid(series.books);
                }
            } else if ("close_series_dialog".equals(action)) {
                closeSeriesGrid();
            } else if ("qr_worker_success".equals(action)) {
                BookInfo bookInfo = (BookInfo) intent.getSerializableExtra("bundle_key_qr_entity");
                if (bookInfo != null) onQrItemReady(bookInfo, (Book) intent.getSerializableExtra("bundle_key_qr_data"));
            } else if ("qr_worker_fail".equals(action)) {
                showToast(R.string.sts_12019);
            }
        }
    }

    class KickCallback extends DialogCallback {
        @Override
        public void onPositiveClick(String tag, View v) {
            showLoginDialog();
        }
    }

    /**
     * The login page and the register pages (step one: account and code; step two: password;
     * then the result), all in rl_login_dialog_root, each on the back stack.
     */
    class LoginFlow implements RegisterDialog.RegisterDialogListener, RegisterOneFragment.RegisterOneListener,
            RegisterTwoFragment.RegisterTwoListener, RegisterResultFragment.RegisterResultListener {

        /** Register (type 1) or reset the password (type 2) from the login page. */
        public void onRegisterRequested(int type) {
            DialogHelper.showLoginDialogWithListener(getFragmentManager(), TAG_REGISTER_ONE, type, this, false);
        }

        public void onLoginSucceeded() {
            closeLoginPages();
        }

        @Override
        public void onCodeSent(String account, int type) {
            DialogHelper.showOrderDialog(account, getFragmentManager(), TAG_REGISTER_TWO, type, this, false);
        }

        @Override
        public void onBack(int type) {
            getFragmentManager().popBackStack();
        }

        @Override
        public void onDismiss(int type) {
            closeLoginPages();
        }

        @Override
        public void hideKeyboard() {
            ScreenUtils.hideKeyboardFromActivity(HostActivity.this);
        }

        /** The phone is bound (type 3) and its member logged in. */
        @Override
        public void onSuccess(int type) {
            BroadcastUtil.sendLoginSuccess();
            closeLoginPages();
        }

        @Override
        public void onDismissRequested() {
            closeLoginPages();
        }

        @Override
        public void onBackRequested() {
            getFragmentManager().popBackStack();
        }

        @Override
        public void onRegisterSucceeded(int type) {
            DialogHelper.showRegisterResultDialog(getFragmentManager(), TAG_REGISTER_RESULT, type, this, false);
        }

        @Override
        public void onBlankAreaTouched() {
            hideKeyboard();
        }

        @Override
        public void onBack() {
            closeLoginPages();
        }

        @Override
        public void onLogin() {
            closeLoginPages();
        }

        private void closeLoginPages() {
            hideKeyboard();
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }
}
