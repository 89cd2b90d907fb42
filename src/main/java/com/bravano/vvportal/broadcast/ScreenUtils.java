/*
 * Static helpers that request screen orientations, switch immersive system bars on and off, hide
 * the soft keyboard and debounce clicks. applyPortraitRule and applyAutoRotateRule are a matched
 * pair: each dispatches on the concrete viewer activity type (audio, video, multimedia, book), and
 * every other screen falls back to a rule that applies only on pads. Book screens branch further
 * on viewerState.orientationMode. isThrottled keeps one static timestamp shared by all callers and
 * writes it to AppPrefs, so the debounce window carries over after the process restarts.
 */
package com.bravano.vvportal.broadcast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.activity.MultimediaActivity;

public class ScreenUtils {
    /**
     * Time in ms of the last click that was let through. 0 means it has not been loaded yet, which
     * makes isThrottled read it from AppPrefs first.
     */
    public static long lastCheckTime;

    public static void setPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void hideKeyboardFromDialog(Dialog dialog) {
        if (dialog != null) {
            // getCurrentFocus may return null when nothing in the dialog has focus;
            // hideKeyboardFromView ignores a null view.
            hideKeyboardFromView(dialog.getCurrentFocus());
        }
    }

    /**
     * 设置沉浸式的状态栏样式(Status + Navigation)
     */
    public static void setImmersive(View decorView) {
        // From KitKat on, IMMERSIVE_STICKY is added so that bars swiped into view hide again by
        // themselves; older levels get the same flags without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    /**
     * 执行全局的屏幕旋转判断
     */
    public static void applyPortraitRule(BaseActivity activity) {
        // Non-viewer activities, and viewer activities of a type not matched below, fall through
        // to the pad rule at the end.
        if (activity.isViewerActivity()) {
            if (activity instanceof ContentAudioActivity) {
                // 音频界面不作任何屏幕旋转处理
                return;
            } else if (activity instanceof ContentVideoActivity) {
                // 视频播放界面强制竖屏
                setPortrait(activity);
                return;
            } else if (activity instanceof MultimediaActivity) {
                // 多媒体界面，如果是视频的课程则强制为竖屏
                if (((MultimediaActivity) activity).isVideo()) {
                    setPortrait(activity);
                }
                return;
            } else if (activity instanceof BookActivity) {
                // 阅读器处理方式不同
                applyBookPortraitRule((BookActivity) activity);
                return;
            }
        }

        // 其余界面 平板配置时强制竖屏
        if (DisplayUtil.isPad()) {
            setPortrait(activity);
        }
    }

    private static void applyBookPortraitRule(BookActivity activity) {
        // These modes line up case by case with applyBookAutoRotateRule, so a change to a mode
        // must be made in both switches to keep the portrait and restore paths consistent.
        switch (activity.viewerState.orientationMode) {
            case 1:
                // 平板尺寸则强制竖屏
                if (DisplayUtil.isPad()) {
                    setPortrait(activity);
                }
                break;
            case 2:
                // 不做处理
                break;
            case 3:
                setPortrait(activity);
                break;
            case 4:
                // Mode 4 acts only while orientationLocked is true; when unlocked it leaves the
                // current orientation request untouched.
                if (activity.viewerState.orientationLocked) {
                    setPortrait(activity);
                }
                break;
            default:
                // 强制竖屏
                setPortrait(activity);
        }
    }

    /**
     * 获取当前事件是否处于点击防抖范围
     * @return true 处于防抖范围不接收点击事件
     * @return false 不处于防抖范围接收点击事件
     */
    public static boolean isThrottled() {
        // The first call after process start loads the saved time. If AppPrefs also returns 0, the
        // field stays 0 and the first click passes.
        if (lastCheckTime == 0)
            lastCheckTime = AppPrefs.getLastClickTime();

        long now = System.currentTimeMillis();

        // 系统时间被调回时以当前时间为准
        if (now < lastCheckTime)
            lastCheckTime = now;

        // Example: if clickableTime were 500 and the last accepted click was at 10000 ms, a click
        // at 10300 returns true and leaves lastCheckTime alone, while a click at 10500 returns
        // false and moves both the field and AppPrefs to 10500. Throttled clicks never extend the
        // window.
        if (now - lastCheckTime >= MyApplication.instance.clickableTime) {
            lastCheckTime = now;
            AppPrefs.setLastClickTime(now);
            return false;
        } else {
            return true;
        }
    }

    public static void setUnspecifiedOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * 清理沉浸式
     */
    public static void clearImmersive(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * 执行全局的屏幕旋转还原判断
     */
    public static void applyAutoRotateRule(BaseActivity activity) {
        // Counterpart of applyPortraitRule. Video switches to sensor landscape, a video lesson
        // hands off to applyOrientation, and on pads other screens drop the forced portrait.
        if (activity.isViewerActivity()) {
            if (activity instanceof ContentAudioActivity) {
                // 音频界面不作任何屏幕旋转处理
                return;
            } else if (activity instanceof ContentVideoActivity) {
                // 视频播放界面 进行横屏处理
                setSensorLandscape(activity);
                return;
            } else if (activity instanceof MultimediaActivity) {
                // 多媒体界面，如果是视频的课程则交给界面自行处理
                if (((MultimediaActivity) activity).isVideo()) {
                    ((MultimediaActivity) activity).applyOrientation();
                }
                return;
            } else if (activity instanceof BookActivity) {
                // 阅读器处理方式不同
                applyBookAutoRotateRule((BookActivity) activity);
                return;
            }
        }

        // 其余界面 平板配置时取消竖屏强制
        if (DisplayUtil.isPad()) {
            setUnspecifiedOrientation(activity);
        }
    }

    private static void applyBookAutoRotateRule(BookActivity activity) {
        // Mode 3, and mode 4 when locked, switch to sensor landscape here rather than unspecified.
        // The default case releases the lock, undoing the forced portrait of
        // applyBookPortraitRule's default.
        switch (activity.viewerState.orientationMode) {
            case 1:
                if (DisplayUtil.isPad()) {
                    setUnspecifiedOrientation(activity);
                }
                break;
            case 2:
                break;
            case 3:
                setSensorLandscape(activity);
                break;
            case 4:
                if (activity.viewerState.orientationLocked) {
                    setSensorLandscape(activity);
                }
                break;
            default:
                setUnspecifiedOrientation(activity);
        }
    }

    public static void setSensorLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * The view may be null, or detached with no window token; in either case nothing is hidden.
     * HIDE_NOT_ALWAYS leaves a keyboard in place that the user opened explicitly.
     */
    private static void hideKeyboardFromView(View dialogView) {
        if (dialogView != null) {
            IBinder windowToken = dialogView.getWindowToken();
            if (windowToken != null) {
                InputMethodManager imm = (InputMethodManager) MyApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static void setPortraitIfPhone(Activity activity) {
        // On pads the orientation request is left as it was.
        if (!DisplayUtil.isPad()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void hideKeyboardFromActivity(Activity activity) {
        if (activity != null) {
            hideKeyboardFromView(activity.getCurrentFocus());
        }
    }
}
