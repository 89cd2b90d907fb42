/*
 * Shows an alert with up to three buttons and reports each click to an AlertDialogListener,
 * together with the tag string passed to newInstance. Texts, tag and cancel flags travel in the
 * fragment arguments and are read back in onCreate. Login data and the update flag are set through
 * setters and kept across recreation by saveState and restoreState. onCreateView inflates the
 * layout, binds the views and only then calls the public text setters, so those setters need the
 * views to exist. For ALERT_KICK_MEMBER and ALERT_UPDATE_APP the extra data is attached to the
 * buttons, and an update alert with its flag set stays open after a click.
 */
package com.bravano.vvportal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.app.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.PriceValidator;

public class AlertDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private View divider;
    private View divider2;
    private View buttonBar;
    private TextView posButton;
    private TextView negButton;
    private TextView titleView;
    private TextView messageView;
    private TextView midButton;

    /**
     * tag selects the special handling in bindContent and onClick; equals is called on it, so it
     * must not be null by the time the view is built.
     */
    private String posText, negText, titleText, tag, messageText, midText;
    /**
     * cancelableOutside goes to DialogLayoutUtil.setupDialogWindow and cancelable goes to
     * setCancelable, both in onCreateView.
     */
    private boolean cancelableOutside;
    private boolean cancelable;
    private String account;
    private String password;
    private int userType;
    private String loginToken;
    private boolean updateFlag;
    private String bookName;
    private String bookUrl;
    private int bookType;
    private String bookId;
    private boolean canOpen;

    private AlertDialogListener listener;

    /**
     * Each value is stored under the key that onCreate reads back, so the dialog can be rebuilt
     * from its arguments after recreation.
     */
    public static AlertDialogFragment newInstance(String tag, String title, String message, String posText, String negText, String midText, boolean cancelableOutside, boolean cancelable) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle b = new Bundle();
        b.putString("KEY_POS", posText);
        b.putString("KEY_NEG", negText);
        b.putString("KEY_MID", midText);
        b.putString("KEY_MSG", message);
        b.putString("KEY_TITLE", title);
        b.putBoolean("KEY_CANCELABLE_OUTSIDE", cancelableOutside);
        b.putBoolean("KEY_CANCELABLE", cancelable);
        b.putString("KEY_TAG", tag);
        f.setArguments(b);
        return f;
    }

    /**
     * Passes null as the middle text, so setMidText leaves the middle button and divider2 as the
     * layout inflates them.
     */
    public static AlertDialogFragment newInstance(String tag, String title, String message, String posText, String negText, boolean cancelableOutside, boolean cancelable) {
        return newInstance(tag, title, message, posText, negText, null, cancelableOutside, cancelable);
    }

    /**
     * Runs in onCreateView after bindViews. Each setter changes its view only for non-empty text,
     * so a null or empty text leaves that view as inflated.
     */
    private void bindContent() {
        setPosText(posText);
        setNegText(negText);
        setMidText(midText);
        setMessage(messageText);
        setTitle(titleText);
        // The login data is put on both buttons as view tags under resource ids, so the listener
        // can read it from the View it receives. setLoginInfo must run before the view is created,
        // or these tags carry empty values.
        if (tag.equals("ALERT_KICK_MEMBER")) {
            posButton.setTag(R.id.release_device_login_password, password);
            posButton.setTag(R.id.release_device_login_account, account);
            posButton.setTag(R.id.release_device_user_type, userType);
            posButton.setTag(R.id.release_device_login_token, loginToken);

            negButton.setTag(R.id.release_device_login_password, password);
            negButton.setTag(R.id.release_device_login_account, account);
            negButton.setTag(R.id.release_device_user_type, userType);
            negButton.setTag(R.id.release_device_login_token, loginToken);
        } else if (tag.equals("ALERT_UPDATE_APP")) {
            posButton.setTag(R.id.alert_update_app, updateFlag);
            negButton.setTag(R.id.alert_update_app, updateFlag);
        }
    }

    @Override
    protected void onContextAttached(Context context) {

    }

    public void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Writes to the view fields directly, so it works only after bindViews. The button bar is made
     * visible whenever any button gets text.
     */
    public void setPosText(String posText) {
        if (!TextUtils.isEmpty(posText)) {
            PriceValidator.setTextOrEmpty(posButton, posText);

            posButton.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saved by saveState so the values survive recreation; bindContent reads them only for the tag
     * ALERT_KICK_MEMBER.
     */
    public void setLoginInfo(String account, String password, int userType, String loginToken) {
        this.account = account;
        this.password = password;
        this.userType = userType;
        this.loginToken = loginToken;
    }

    /**
     * When true for an ALERT_UPDATE_APP alert, onClick keeps the dialog open after a button press.
     */
    public void setUpdateFlag(boolean updateFlag) {
        this.updateFlag = updateFlag;
    }

    /**
     * The book that an action alert is about, kept for the listener of its buttons.
     */
    public void setBookData(String bookName, String bookUrl, int bookType, String bookId) {
        this.bookName = bookName;
        this.bookUrl = bookUrl;
        this.bookType = bookType;
        this.bookId = bookId;
    }

    /**
     * Whether the item of a choice alert can be opened (its one button then opens it).
     */
    public void setCanOpen(boolean canOpen) {
        this.canOpen = canOpen;
    }

    /**
     * Each divider is shown only together with its button: divider with the negative button here,
     * divider2 with the middle one.
     */
    public void setNegText(String negText) {
        if (!TextUtils.isEmpty(negText)) {
            PriceValidator.setTextOrEmpty(negButton, negText);

            negButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
        }
    }

    public void setMidText(String midText) {
        if (!TextUtils.isEmpty(midText)) {
            PriceValidator.setTextOrEmpty(midButton, midText);

            midButton.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            buttonBar.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            PriceValidator.setTextOrEmpty(titleView, title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            PriceValidator.setTextOrEmpty(messageView, message);
        }
    }

    @Override
    public void onClick(View v) {

        // All three buttons become unclickable before the listener runs, so a second tap cannot
        // fire another callback while this one is being handled.
        negButton.setClickable(false);
        posButton.setClickable(false);
        midButton.setClickable(false);

        // v is the pressed button itself, so the listener can read the tags set in bindContent
        // from it.
        switch (v.getId()) {
            case R.id.alert_dialog_btn_mid:
                if (listener != null) listener.onMidClick(tag, v);
                break;
            case R.id.alert_dialog_btn_pos:
                if (listener != null) listener.onPositiveClick(tag, v);
                break;
            case R.id.alert_dialog_btn_neg:
                if (listener != null) listener.onNegativeClick(tag, v);
                break;
        }

        // Example: tag ALERT_UPDATE_APP with updateFlag true re-enables the three buttons and
        // keeps the dialog showing. Any other tag, or a false flag, dismisses it; allowing state
        // loss means a dismiss after the state is saved does not throw.
        if (tag.equals("ALERT_UPDATE_APP") && updateFlag) {
            negButton.setClickable(true);
            posButton.setClickable(true);
            midButton.setClickable(true);
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved bundle fills only the setter-provided fields and the arguments fill the text
        // and flag fields, so the two sets do not overwrite each other.
        restoreState(savedInstanceState);

        Bundle b = getArguments();
        if (null != b) {
            posText = b.getString("KEY_POS");
            negText = b.getString("KEY_NEG");
            midText = b.getString("KEY_MID");
            titleText = b.getString("KEY_TITLE");
            messageText = b.getString("KEY_MSG");
            tag = b.getString("KEY_TAG");
            cancelableOutside = b.getBoolean("KEY_CANCELABLE_OUTSIDE");
            cancelable = b.getBoolean("KEY_CANCELABLE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is set up before inflation, using the cancel flags read in onCreate.
        DialogLayoutUtil.setupDialogWindow(getDialog(), cancelableOutside);
        setCancelable(cancelable);

        View rootView = inflater.inflate(R.layout.dialog_alert, container, false);
        bindViews(rootView);

        bindContent();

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
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void bindViews(View rootView) {
        posButton = (TextView) rootView.findViewById(R.id.alert_dialog_btn_pos);
        negButton = (TextView) rootView.findViewById(R.id.alert_dialog_btn_neg);
        midButton = (TextView) rootView.findViewById(R.id.alert_dialog_btn_mid);
        titleView = (TextView) rootView.findViewById(R.id.tv_alert_dialog_title);
        messageView = (TextView) rootView.findViewById(R.id.tv_alert_dialog_message);
        buttonBar = rootView.findViewById(R.id.alert_dialog_bl);

        divider = rootView.findViewById(R.id.alert_dialog_btn_divider);
        divider2 = rootView.findViewById(R.id.alert_dialog_btn_divider2);

        negButton.setOnClickListener(this);
        posButton.setOnClickListener(this);
        midButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /**
     * Reads the keys written by saveState. On first creation the bundle is null and the fields
     * keep their defaults of null, 0 and false.
     */
    private void restoreState(Bundle outState) {
        if (null != outState) {
            account = outState.getString("KEY_ACCOUNT");
            password = outState.getString("KEY_PASSWORD");
            userType = outState.getInt("KEY_USER_TYPE");
            loginToken = outState.getString("KEY_LOGIN_TOKEN");
            updateFlag = outState.getBoolean("KEY_UPDATE_FLAG");
        }
    }

    /**
     * The keys must match those read in restoreState.
     */
    private void saveState(Bundle outState) {
        outState.putString("KEY_ACCOUNT", account);
        outState.putString("KEY_PASSWORD", password);
        outState.putInt("KEY_USER_TYPE", userType);
        outState.putString("KEY_LOGIN_TOKEN", loginToken);
        outState.putBoolean("KEY_UPDATE_FLAG", updateFlag);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog layout is applied on every start, after onCreateView has built the content.
        DialogLayoutUtil.setAlertDialogLayout(getDialog(), getResources());
    }

    /**
     * Each callback receives the tag given to newInstance, so one listener can serve several
     * alerts.
     */
    public interface AlertDialogListener {
        void onPositiveClick(String tag, View v);

        void onNegativeClick(String tag, View v);

        void onMidClick(String tag, View v);
    }
}
