/*
 * Creates, shows and dismisses dialogs by FragmentManager tag. Nine of the show methods look the
 * tag up first and do nothing when a fragment already holds it, so repeated calls don't stack
 * copies. showShareDialog, showActionDialog and showChoiceDialog always create a new one. Login
 * and register steps are added into the rl_login_dialog_root container on the back stack; the
 * other dialogs are shown as dialog fragments. Where a listener is given, it is set on the new
 * instance before that instance is shown or added.
 */
package com.bravano.vvportal.control;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.text.TextUtils;

import com.ecnup.app.R;
import com.bravano.vvportal.dialog.AlertDialogFragment;
import com.bravano.vvportal.dialog.ConfirmDialog;
import com.bravano.vvportal.dialog.PayDialog;
import com.bravano.vvportal.dialog.RegisterDialog;
import com.bravano.vvportal.dialog.RegisterOneFragment;
import com.bravano.vvportal.dialog.RegisterResultFragment;
import com.bravano.vvportal.dialog.RegisterTwoFragment;
import com.bravano.vvportal.dialog.ShareDialogFragment;

public class DialogHelper {

    /**
     * dismissAllowingStateLoss still works after the activity has saved its state, where a plain
     * dismiss would throw.
     */
    public static void dismissShareDialog(FragmentManager fm) {
        ShareDialogFragment f = (ShareDialogFragment) fm.findFragmentByTag("FRAG_VVP_SHARE");
        if (f != null) {
            f.dismissAllowingStateLoss();
        }
    }

    /**
     * Returns false and shows nothing if the cover, intro or title is null or empty.
     */
    public static boolean showShareDialog(String cover, String intro, String title,
            FragmentManager fm, int bookId, int companyId, int pageNo, long bookSerialNo) {
        if (TextUtils.isEmpty(cover) || TextUtils.isEmpty(intro)
                || TextUtils.isEmpty(title)) return false;
        ShareDialogFragment fragment = ShareDialogFragment.newInstance(cover, intro, title, bookId,
                companyId, pageNo, bookSerialNo);
        fragment.show(fm, "FRAG_VVP_SHARE");
        return true;
    }

    public static void showLoginDialogWithListener(FragmentManager fm, String tag, int type,
            RegisterOneFragment.RegisterOneListener listener, boolean isForce) {
        // The transaction is begun before the lookup but committed only when a new fragment is
        // added; if the tag is already present, the transaction is left unused.
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        RegisterOneFragment f1 = (RegisterOneFragment) fm.findFragmentByTag(tag);
        if (f1 == null) {
            f1 = RegisterOneFragment.newInstance(type, isForce);
            f1.setListener(listener);
            // Being on the back stack lets Back remove this step from the container.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.add(R.id.rl_login_dialog_root, f1, tag).commit();
        }
    }

    public static void showRegisterDialog(FragmentManager fm, String tag, RegisterDialog.RegisterDialogListener listener) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        RegisterDialog dialog = (RegisterDialog) fm.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = RegisterDialog.newInstance();
            dialog.setListener(listener);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.add(R.id.rl_login_dialog_root, dialog, tag).commit();
        }
    }

    public static void showConfirmDialog(FragmentManager fm, String tag, boolean isBuyActivate, boolean isBuyDelay, ConfirmDialog.ConfirmDialogListener listener) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        ConfirmDialog cDialog = (ConfirmDialog) fm.findFragmentByTag(tag);
        if (cDialog == null) {
            cDialog = ConfirmDialog.newInstance(isBuyActivate, isBuyDelay);
            cDialog.setListener(listener);
            // show with a transaction commits that transaction itself. Because addToBackStack is
            // not called, this dialog is not on the back stack, unlike the login steps.
            cDialog.show(fragmentTransaction, tag);
        }
    }

    public static void showBuyDialog(FragmentManager fm, String volleyTag, String progressTag,
            String dialog_model_tag, int itemId, int itemType, int bookType, String itemName,
            int companyId, String companyIdentifier, String identifier, String cover,
            PayDialog.PayDialogListener listener, boolean fullScreen) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        PayDialog cDialog = (PayDialog) fm.findFragmentByTag(dialog_model_tag);
        if (cDialog == null) {
            // Argument order differs from this method's signature: itemName moves after
            // identifier, and volleyTag and progressTag follow it.
            cDialog = PayDialog.newInstance(itemId, itemType, bookType, companyId, companyIdentifier,
                    identifier, itemName, volleyTag, progressTag, cover, fullScreen);
            cDialog.setListener(listener);
            cDialog.show(fragmentTransaction, dialog_model_tag);
        }
    }

    public static void showErrorDialog(Resources res, FragmentManager fm, String dialog_tag) {
        if (fm.findFragmentByTag(dialog_tag) == null) {
            // Title and right button are null, leaving only a message and a single left button
            // text.
            AlertDialogFragment d = AlertDialogFragment.newInstance(dialog_tag,
                    null,
                    res.getString(R.string.sts_14045),
                    res.getString(R.string.sts_14046),
                    null,
                    false,
                    false);
            d.show(fm, dialog_tag);
        }
    }

    public static void showTipDialog(Resources res, FragmentManager fm, String dialog_tag, final AlertDialogFragment.AlertDialogListener listener) {
        if (fm.findFragmentByTag(dialog_tag) == null) {
            AlertDialogFragment d = AlertDialogFragment.newInstance(dialog_tag,
                    res.getString(R.string.sts_14041),
                    null,
                    res.getString(R.string.sts_14043),
                    res.getString(R.string.sts_14044),
                    res.getString(R.string.sts_14042),
                    false,
                    false);
            // Unlike showErrorDialog, this dialog takes a listener, so the caller hears the button
            // clicks.
            d.setListener(listener);
            d.show(fm, dialog_tag);
        }
    }

    public static void showOrderDialog(String account, FragmentManager fm, String dialog_tag,
            int type, RegisterTwoFragment.RegisterTwoListener listener, boolean isForce) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        RegisterTwoFragment f1 = (RegisterTwoFragment) fm.findFragmentByTag(dialog_tag);
        if (f1 == null) {
            f1 = RegisterTwoFragment.newInstance(account, type, isForce);
            f1.setListener(listener);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.add(R.id.rl_login_dialog_root, f1, dialog_tag).commit();
        }
    }

    public static void showActionDialog(Resources res, FragmentManager fm, String dialog_tag, final AlertDialogFragment.AlertDialogListener listener, String bookName, String bookUrl,
                                        int bookType, String bookId) {
        // There is no tag check here, so each call shows another dialog even if one is already
        // open under dialog_tag.
        AlertDialogFragment d = AlertDialogFragment.newInstance(dialog_tag,
                null,
                res.getString(R.string.sts_12018),
                res.getString(R.string.sts_14008),
                res.getString(R.string.sts_14027),
                true,
                true);
        // Book data is attached before show, together with the listener.
        d.setBookData(bookName, bookUrl, bookType, bookId);
        d.setListener(listener);
        d.show(fm, dialog_tag);
    }

    public static void showChoiceDialog(Resources res, FragmentManager fm, String dialog_tag, boolean isOpen, final AlertDialogFragment.AlertDialogListener listener) {
        String title, content, left, right;
        title = res.getString(R.string.sts_20004);
        content = res.getString(R.string.sts_20005);
        // When open, only a left button is given; otherwise both buttons are shown. The same flag
        // is also passed to setCanOpen.
        if (isOpen) {
            left = res.getString(R.string.sts_14028);
            right = null;
        } else {
            left = res.getString(R.string.sts_20007);
            right = res.getString(R.string.sts_20006);
        }

        AlertDialogFragment d = AlertDialogFragment.newInstance(dialog_tag,
                title,
                content,
                left,
                right,
                false,
                false);
        d.setCanOpen(isOpen);
        d.setListener(listener);
        d.show(fm, dialog_tag);
    }

    public static void showRegisterResultDialog(FragmentManager fm, String tag, int type,
            RegisterResultFragment.RegisterResultListener listener, boolean isForce) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        RegisterResultFragment f1 = (RegisterResultFragment) fm.findFragmentByTag(tag);
        if (f1 == null) {
            f1 = RegisterResultFragment.newInstance(type, isForce);
            f1.setListener(listener);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.add(R.id.rl_login_dialog_root, f1, tag).commit();
        }
    }

    public static void dismissLoginDialog(FragmentManager fm) {
        // The cast assumes FRAG_LOGIN_DIALOG holds a ConfirmDialog; a different fragment type
        // under that tag would throw ClassCastException.
        ConfirmDialog f = (ConfirmDialog) fm.findFragmentByTag("FRAG_LOGIN_DIALOG");
        if (f != null) {
            f.dismissAllowingStateLoss();
        }
    }

    public static void showRetryDialog(Resources res, FragmentManager fm, String dialog_tag) {
        if (fm.findFragmentByTag(dialog_tag) == null) {
            // Same layout as showErrorDialog, with no title and one button, but the two trailing
            // flags are true.
            AlertDialogFragment d = AlertDialogFragment.newInstance(dialog_tag,
                    null,
                    res.getString(R.string.sts_12019),
                    res.getString(R.string.sts_14028),
                    null,
                    true,
                    true);
            d.show(fm, dialog_tag);
        }
    }
}
