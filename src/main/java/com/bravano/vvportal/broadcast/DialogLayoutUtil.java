/*
 * Sizes and positions dialog windows. Each sizing helper fetches the dialog's Window, does nothing
 * if it is null, then sets gravity and a width and height. Those come either from dimension
 * resources or from DisplayUtil screen metrics, chosen by tablet check or orientation.
 * setupDialogWindow calls requestWindowFeature, which Android only allows before the dialog's
 * content is added.
 */
package com.bravano.vvportal.broadcast;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.display.DisplayUtil;

public class DialogLayoutUtil {
    public static void setDialogLayout(Dialog dialog, Resources res, int fragType) {
        // Both full flags are false, so tablets get the resource size picked by fragType and
        // phones get the full screen size.
        applyDialogSize(dialog, res, fragType, false, false);
    }

    public static void setupDialogWindow(Dialog dialog, boolean cancelOnTouchOutside) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static void setPayDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout((int) res.getDimension(R.dimen.pay_dialog_width), (int) res.getDimension(R.dimen.pay_dialog_height));
        }
    }

    public static void setShareDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout((int) res.getDimension(R.dimen.share_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void setAlertDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout((int) res.getDimension(R.dimen.alert_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * On tablets the width is a fixed dimension; on phones it is the full screen width. In both
     * cases the dialog is anchored to the bottom and its height wraps its content.
     */
    public static void setBottomDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            int dialogWidth;

            if (DisplayUtil.isPad()) {
                dialogWidth = (int) res.getDimension(R.dimen.bottom_dialog_width);
            } else {
                dialogWidth = DisplayUtil.getScreenWidth();
            }
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void setAudioProgressLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout((int) res.getDimension(R.dimen.viewer_audio_progress_view_width), (int) res.getDimension(R.dimen.viewer_audio_progress_view_height));
        }
    }

    /**
     * Phones in portrait get the full screen width; tablets, and phones in landscape, get the
     * fixed menu width. The height is always the full screen height, anchored left.
     */
    public static void setLeftDialogLayout(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        if (window != null) {
            float width;
            if (!DisplayUtil.isPad() && !DisplayUtil.isLandscape()) {
                width = DisplayUtil.getScreenWidth();
            } else {
                width = res.getDimension(R.dimen.viewer_menu_dialog_width);
            }
            float height = DisplayUtil.getScreenHeight();
            window.setGravity(Gravity.LEFT);
            window.setLayout((int) width, (int) height);
        }
    }

    /**
     * 设置底部弹出式窗口
     *
     * @param dialog
     */
    public static void setBottomSheetLayout(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            int dialogWidth;
            int dialogHeight;

            dialogWidth = DisplayUtil.getScreenWidth();
            // The sheet covers 70% of the screen height; a 2000-pixel-tall screen gives 1400.
            dialogHeight = (int) (DisplayUtil.getScreenHeight() * 0.7F);

            window.setGravity(Gravity.BOTTOM);
            window.setLayout(dialogWidth, (int) dialogHeight);
        }
    }

    public static void setWindowAnimations(Dialog dialog, int stringId) {
        Window window = dialog.getWindow();
        if (window != null) {
            // Despite its name, stringId is stored as windowAnimations, which takes a style
            // resource id.
            window.getAttributes().windowAnimations = stringId;
        }
    }

    /**
     * @param dialog  弹窗
     * @param fullW   是否铺满宽
     * @param fullHAB 是否铺满高
     */
    public static void applyDialogSize(Dialog dialog, Resources resources, int fragType, boolean fullW, boolean fullHAB) {
        // With fullW, the width is the screen width and the height is the screen height or the
        // content height, depending on fullHAB. Without fullW, fullHAB is ignored: tablets use the
        // password-dialog dimensions for fragType 1 and the login-dialog dimensions for any other
        // value, while phones use the full screen size.
        Window window = dialog.getWindow();
        if (window != null) {
            float width, height;
            if (fullW) {
                width = DisplayUtil.getScreenWidth();
                height = fullHAB ? DisplayUtil.getScreenHeight() : DisplayUtil.getContentHeight();

            } else {
                if (DisplayUtil.isPad()) {
                    switch (fragType) {
                        case 1:
                            height = resources.getDimension(R.dimen.mod_password_dialog_height);
                            width = resources.getDimension(R.dimen.mod_password_dialog_width);
                            break;
                        default:
                            height = resources.getDimension(R.dimen.login_dialog_height);
                            width = resources.getDimension(R.dimen.login_dialog_width);
                            break;
                    }

                } else {
                    width = DisplayUtil.getScreenWidth();
                    height = DisplayUtil.getScreenHeight();

                }
            }
            window.setLayout((int) width, (int) height);
        }
    }
}
