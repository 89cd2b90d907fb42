/*
 * Opens, reuses, re-wires and removes the app's fragments through static helpers that build their
 * transactions from the two animation factories. The show methods look up a caller-given tag and
 * return early if a fragment is already there. Otherwise they create the fragment, set its
 * listeners and hand it to addPersonalFragment or addFragmentOrDialog, which add it to
 * R.id.frag_container_personal on the back stack. The add methods place a fragment in a
 * caller-given container and return its tag: fixed tags for single-instance pages and timestamp
 * tags for stackable ones. Callers keep these tags so refreshFragments can later find the
 * fragments and set their listeners again.
 */
package com.bravano.vvportal.control;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.AboutUsFragment;
import com.bravano.vvportal.fragment.AgreementFragment;
import com.bravano.vvportal.fragment.BookDetailFragment;
import com.bravano.vvportal.fragment.CategoryFragment;
import com.bravano.vvportal.fragment.CollectionFragment;
import com.bravano.vvportal.fragment.EditInfoFragment;
import com.bravano.vvportal.fragment.IndependentActivateFragment;
import com.bravano.vvportal.fragment.IndependentMessageFragment;
import com.bravano.vvportal.fragment.MoreFragment;
import com.bravano.vvportal.fragment.PurchaseFragment;
import com.bravano.vvportal.fragment.SearchFragment;
import com.bravano.vvportal.fragment.SeriesChannelFragment;
import com.bravano.vvportal.fragment.SeriesDetailFragment;
import com.bravano.vvportal.fragment.ServiceFragment;
import com.bravano.vvportal.fragment.SettingFragment;
import com.bravano.vvportal.fragment.SortFragment;
import com.bravano.vvportal.fragment.WebUrlFragment;
import com.bravano.vvportal.fragment.dialog.ModNickNameFragment;
import com.bravano.vvportal.fragment.dialog.ModPasswordFragment;
import com.bravano.vvportal.fragment.dialog.PickerDialog;
import com.bravano.vvportal.fragment.dialog.TimeDialog;
import com.bravano.vvportal.listener.BookBackListener;
import com.bravano.vvportal.callback.CategoryCallback;
import com.bravano.vvportal.callback.DetailIntroCallback;
import com.bravano.vvportal.listener.OperationListener;
import com.bravano.vvportal.listener.ReadListener;
import com.bravano.vvportal.listener.ScrollListener;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.BookmarkCallback;
import com.bravano.vvportal.statistic.ShareStatistics;
import com.bravano.vvportal.display.DisplayUtil;

import java.util.ArrayList;

public class FragmentNavigator {

    /**
     * 判断子fragment back stack是否为空
     *
     * @return true 空/false 不空
     */
    public static boolean isChildBackStackEmpty(Fragment parentFragment) {
        // Looks only at the parent's child manager, not the manager that holds the parent. True
        // means a back press has no child transaction to pop.
        return parentFragment.getChildFragmentManager().getBackStackEntryCount() == 0;
    }

    /**
     * 创建hide show动画事务
     */
    public static FragmentTransaction createAlphaTransaction(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        // The four animators are, in order, enter, exit, pop-enter and pop-exit. Popping a
        // back-stack entry therefore fades with the same pair that adding it used.
        ft.setCustomAnimations(R.animator.alpha_in, R.animator.alpha_out, R.animator.alpha_in, R.animator.alpha_out);
        return ft;
    }

    /**
     * 创建slide动画事务
     */
    public static FragmentTransaction createSlideTransaction(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        // Uses the same ordering as the alpha transaction. Only addSeriesChannelFragment picks
        // this one, and only when its isSlide argument is true.
        ft.setCustomAnimations(R.animator.as2, R.animator.as2_out, R.animator.as2, R.animator.as2_out);
        return ft;
    }

    /**
     * 显示订单列表
     */
    public static void showPurchaseFragment(FragmentManager fm,
                                            String tag,
                                            boolean needRefresh,
                                            BackCallback titleBarListener) {

        // The cast assumes the tag belongs only to a PurchaseFragment. A different fragment type
        // under this tag would make the cast throw ClassCastException.
        PurchaseFragment fragment = (PurchaseFragment) fm.findFragmentByTag(tag);

        // A fragment already under the tag means the page is open. A repeated call then adds no
        // second copy and leaves the existing one's refresh flag and callback unchanged.
        if (fragment != null) return;

        fragment = PurchaseFragment.newInstance(needRefresh);
        // The back callback goes through a setter, not through newInstance, so only needRefresh
        // travels in the factory call.
        fragment.setCallback(titleBarListener);
        addPersonalFragment(fm, fragment, tag);
    }

    /**
     * 显示我的收藏
     */
    public static void showCollectionFragment(FragmentManager fm,
                                              String tag,
                                              BackCallback titleBarListener) {

        CollectionFragment fragment = (CollectionFragment) fm.findFragmentByTag(tag);

        if (fragment != null) return;

        fragment = CollectionFragment.newInstance();
        fragment.setCallback(titleBarListener);
        addPersonalFragment(fm, fragment, tag);
    }

    /**
     * 显示个人信息
     */
    public static void showEditInfoFragment(FragmentManager fm,
                                            String tag,
                                            EditInfoFragment.EditInfoCallback callback,
                                            BackCallback titleBarListener) {

        EditInfoFragment fragment = (EditInfoFragment) fm.findFragmentByTag(tag);

        if (fragment != null) return;

        fragment = EditInfoFragment.newInstance();
        // EditInfoFragment takes its two listeners through separate setters: the edit callback and
        // the title-bar back callback.
        fragment.setCallback(callback);
        fragment.setTitleBarListener(titleBarListener);
        addPersonalFragment(fm, fragment, tag);
    }

    public static void showTimeDialog(FragmentManager fm,
                                      String tag,
                                      TimeDialog.TimeListener callback) {

        // Only existence is checked here, with no cast, so any fragment already under the tag
        // blocks the dialog whatever its type.
        if (fm.findFragmentByTag(tag) != null) return;

        TimeDialog fragment = TimeDialog.newInstance();
        fragment.setCallback(callback);
        // Goes through addFragmentOrDialog. On a pad it shows as a dialog; elsewhere it is added
        // to the personal container.
        addFragmentOrDialog(fm, fragment, tag);
    }

    public static void showPickerDialog(FragmentManager fm,
                                        String tag,
                                        PickerDialog.PickerListener callback) {

        PickerDialog fragment = (PickerDialog) fm.findFragmentByTag(tag);

        if (fragment != null) return;

        fragment = PickerDialog.newInstance();
        fragment.setCallback(callback);
        // Unlike showTimeDialog, the picker is always added to the personal container, on a pad as
        // well.
        addPersonalFragment(fm, fragment, tag);
    }

    public static void showSortFragment(FragmentManager fm,
                                        String tag,
                                        SortFragment.SortListener callback,
                                        BackCallback titleBarListener) {

        SortFragment fragment = (SortFragment) fm.findFragmentByTag(tag);

        if (fragment != null) return;

        fragment = SortFragment.newInstance();
        fragment.setCallback(callback);
        fragment.setBackCallback(titleBarListener);
        addPersonalFragment(fm, fragment, tag);
    }

    /**
     * 显示系统设置
     */
    public static void showSettingFragment(FragmentManager fm,
                                           String tag,
                                           SettingFragment.SettingCallback callback,
                                           BackCallback titleBarListener) {

        SettingFragment fragment = (SettingFragment) fm.findFragmentByTag(tag);

        if (fragment != null) return;

        fragment = SettingFragment.newInstance();
        fragment.setCallback(callback);
        fragment.setBackCallback(titleBarListener);
        addPersonalFragment(fm, fragment, tag);
    }

    /**
     * 显示用户协议
     */
    public static void showAgreementFragment(FragmentManager fm,
                                             String tag,
                                             BackCallback titleBarListener) {

        AgreementFragment fragment = (AgreementFragment) fm.findFragmentByTag(tag);

        if (fragment != null) return;

        fragment = AgreementFragment.newInstance();
        fragment.setCallback(titleBarListener);
        addPersonalFragment(fm, fragment, tag);
    }

    /**
     * 显示关于我们
     */
    public static void showAboutUsFragment(FragmentManager fm,
                                           String tag,
                                           BackCallback titleBarListener) {

        AboutUsFragment fragment = (AboutUsFragment) fm.findFragmentByTag(tag);

        if (fragment != null) return;

        fragment = AboutUsFragment.newInstance();
        fragment.setCallback(titleBarListener);
        addPersonalFragment(fm, fragment, tag);
    }

    /**
     * 修改密码; a dialog on a pad, like the time picker
     */
    public static void showModPasswordFragment(FragmentManager fm,
                                               String tag,
                                               ModPasswordFragment.ModPasswordListener listener) {

        // Uses the same type-free existence check as showTimeDialog before choosing between the
        // dialog and container paths.
        if (fm.findFragmentByTag(tag) != null) return;

        ModPasswordFragment fragment = ModPasswordFragment.newInstance();
        fragment.setListener(listener);
        addFragmentOrDialog(fm, fragment, tag);
    }

    /**
     * 修改昵称; a dialog on a pad, like the time picker
     */
    public static void showModNickNameFragment(FragmentManager fm,
                                               String tag,
                                               ModNickNameFragment.ModNickNameListener listener) {

        if (fm.findFragmentByTag(tag) != null) return;

        ModNickNameFragment fragment = ModNickNameFragment.newInstance();
        fragment.setListener(listener);
        addFragmentOrDialog(fm, fragment, tag);
    }

    /**
     * 显示服务
     */
    public static void showServiceFragment(FragmentManager fm,
                                           String tag,
                                           BackCallback titleBarListener) {
        ServiceFragment fragment = (ServiceFragment) fm.findFragmentByTag(tag);
        if (fragment != null) return;

        fragment = ServiceFragment.newInstance();
        // ServiceFragment receives the back callback through setRefreshListener, while the other
        // pages here use setCallback or setBackCallback.
        fragment.setRefreshListener(titleBarListener);
        addPersonalFragment(fm, fragment, tag);
    }

    /**
     * Shared by most show methods. It fades the fragment into R.id.frag_container_personal with
     * add, not replace, so the page beneath stays in place. The step goes on the back stack, so a
     * back press removes the fragment again. commit() schedules the transaction rather than
     * running it at once.
     */
    private static void addPersonalFragment(FragmentManager fm, Fragment fragment, String tag) {
        FragmentTransaction ft = createAlphaTransaction(fm);
        ft.addToBackStack(null);
        ft.add(R.id.frag_container_personal, fragment, tag).commit();
    }

    private static void addFragmentOrDialog(FragmentManager fm, Fragment fragment, String tag) {
        FragmentTransaction ft = createAlphaTransaction(fm);
        // The back-stack entry is set before branching, so both the dialog path and the container
        // path record it.
        ft.addToBackStack(null);

        // On a pad the fragment must be a BaseDialogFragment, and show(ft, tag) receives the
        // prepared transaction to add and commit. Callers pass TimeDialog, ModPasswordFragment and
        // ModNickNameFragment here.
        if (DisplayUtil.isPad()) ((BaseDialogFragment) fragment).show(ft, tag);
        else ft.add(R.id.frag_container_personal, fragment, tag).commit();
    }

    /**
     * 显示独立激活页
     */
    public static void showIndependentActivateFragment(FragmentManager fm,
                                                       String tag,
                                                       BackCallback titleBarListener) {
        IndependentActivateFragment fragment = (IndependentActivateFragment) fm.findFragmentByTag(tag);

        if (fragment != null) return;

        // Passes false to newInstance, whereas addIndependentActivateFragment passes true for the
        // same page placed in a caller-given container.
        fragment = IndependentActivateFragment.newInstance(false);
        fragment.setCallback(titleBarListener);
        addPersonalFragment(fm, fragment, tag);
    }

    /**
     * 显示独立消息页
     */
    public static void showIndependentMessageFragment(FragmentManager fm,
                                                      String tag,
                                                      boolean isDisMissClick,
                                                      BackCallback titleBarListener) {
        IndependentMessageFragment fragment = (IndependentMessageFragment) fm.findFragmentByTag(tag);

        if (fragment != null) return;

        // A first argument of false mirrors the true passed by addIndependentMessageFragment. The
        // second argument forwards isDisMissClick, which that method always sets to false.
        fragment = IndependentMessageFragment.newInstance(false, isDisMissClick);
        fragment.setCallback(titleBarListener);
        addPersonalFragment(fm, fragment, tag);
    }

    public static String addIndependentMessageFragment(FragmentManager fm, int contId,
                                                       BackCallback titleBarListener) {
        // A fixed tag allows only one instance per manager. The tag is returned whether the
        // fragment was just added or already present, so the caller can always look it up.
        String tag = "FRAG_INDEPENDENT_MESSAGE";
        IndependentMessageFragment fragment = (IndependentMessageFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = IndependentMessageFragment.newInstance(true, false);
            fragment.setCallback(titleBarListener);

            FragmentTransaction ft = createAlphaTransaction(fm);
            ft.addToBackStack(null);
            // Added to the container the caller names, not to the personal container used by the
            // show methods.
            ft.add(contId, fragment, tag);
            ft.commit();
        }

        return tag;
    }

    public static String addWebUrlFragment(FragmentManager fm, int contId,
                                           BackCallback titleBarListener,
                                           OperationListener operaListener
            , BookItem item, Series moduleSeries) {
        // Uses a fixed tag as the independent pages do. A second call while a page is open keeps
        // the existing page with its original item and series, and adds nothing.
        String tag = "FRAG_WEB_URL";
        WebUrlFragment fragment = (WebUrlFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = WebUrlFragment.newInstance(item, moduleSeries);

            fragment.setCallbacks(titleBarListener, operaListener);

            FragmentTransaction ft = createAlphaTransaction(fm);
            ft.addToBackStack(null);
            ft.add(contId, fragment, tag);
            ft.commit();
        }

        return tag;
    }

    public static String addIndependentActivateFragment(FragmentManager fm, int contId,
                                                         BackCallback titleBarListener) {
        // Follows the same single-instance pattern as addIndependentMessageFragment, with true
        // passed to newInstance.
        String tag = "FRAG_INDEPENDENT_ACTIVATE";
        IndependentActivateFragment fragment = (IndependentActivateFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = IndependentActivateFragment.newInstance(true);
            fragment.setCallback(titleBarListener);

            FragmentTransaction ft = createAlphaTransaction(fm);
            ft.addToBackStack(null);
            ft.add(contId, fragment, tag);
            ft.commit();
        }

        return tag;
    }

    public static String addCategoryFragment(FragmentManager fm, int contId,
                                             BookGroup bookGroup,
                                             BackCallback titleBarListener,
                                             ScrollListener listener,
                                             BookmarkCallback titleListener,
                                             BookItem moduleBook) {
        // There is no existence check: each call stacks a new fragment, told apart by a
        // millisecond timestamp suffix. For example, a timestamp of 12345 gives the tag
        // frag_category12345, and the same 12345 is passed to newInstance.
        long timeInMillis = System.currentTimeMillis();
        String tag = "frag_category" + timeInMillis;

        CategoryFragment fragmentLeft = CategoryFragment.newInstance(bookGroup, timeInMillis, moduleBook);
        FragmentTransaction ft = FragmentNavigator.createAlphaTransaction(fm);

        fragmentLeft.setCallbacks(listener, titleBarListener, titleListener);
        ft.addToBackStack(null);
        ft.add(contId, fragmentLeft, tag);
        ft.commit();

        return tag;
    }

    public static String addMoreFragment(FragmentManager fm,
                                         int top,
                                         String title,
                                         int heightPerCell,
                                         String url,
                                         int containerId,
                                         DetailIntroCallback introListener,
                                         BookmarkCallback titleListener,
                                         BackCallback titleBarListener,
                                         BookItem moduleBook) {
        long timeInMillis = System.currentTimeMillis();
        // Uses the same timestamp tag scheme as addCategoryFragment with the prefix frag_more, and
        // builds the fragment with the same timestamp value.
        String tag = "frag_more" + timeInMillis;

        FragmentTransaction ft = FragmentNavigator.createAlphaTransaction(fm);
        MoreFragment moreFragment = MoreFragment.newInstance(top, title, heightPerCell, url, timeInMillis, moduleBook);
        // The order of setCallbacks arguments differs by class. Here it is title, intro, back,
        // whereas BookDetailFragment takes title, intro, category, back.
        moreFragment.setCallbacks(titleListener, introListener, titleBarListener);
        ft.addToBackStack(null);
        ft.add(containerId, moreFragment, tag);
        ft.commit();

        return tag;
    }

    public static String addDetailFragment(FragmentManager fm,
                                           int top,
                                           int heightPerCell,
                                           String title,
                                           String url,
                                           int containerId,
                                           BookmarkCallback titleListener,
                                           DetailIntroCallback introListener,
                                           CategoryCallback categoryListener,
                                           BackCallback titleBarListener) {
        long timeInMillis = System.currentTimeMillis();
        String tag = "frag_detail" + timeInMillis;

        FragmentTransaction ft = FragmentNavigator.createAlphaTransaction(fm);
        BookDetailFragment detailFragment = BookDetailFragment.newInstance(top, heightPerCell, title, url, timeInMillis);
        detailFragment.setCallbacks(titleListener, introListener, categoryListener, titleBarListener);
        ft.addToBackStack(null);
        ft.add(containerId, detailFragment, tag);
        ft.commit();

        // Recorded once commit() has been called, so the event is logged for each call whether or
        // not the transaction has run yet. top goes first and 1 last, whereas addSeriesFragment
        // passes seriesId and 2.
        ShareStatistics.recordEvent(top, MyApplication.instance.appInfo.companyId, 1);

        return tag;
    }

    public static String addSeriesFragment(FragmentManager fm,
                                           int seriesId,
                                           String seriesName,
                                           String seriesCover,
                                           int containerId,
                                           DetailIntroCallback introListener,
                                           BookmarkCallback titleListener,
                                           BackCallback titleBarListener) {
        long timeInMillis = System.currentTimeMillis();
        String tag = "frag_series" + timeInMillis;

        FragmentTransaction ft = FragmentNavigator.createAlphaTransaction(fm);
        // Uses the same timestamp-suffix scheme with the prefix frag_series, and the timestamp is
        // also handed to the fragment.
        SeriesDetailFragment seriesDetailFragment = SeriesDetailFragment.newInstance(seriesId, seriesName, seriesCover, timeInMillis);
        seriesDetailFragment.setCallbacks(introListener, titleListener, titleBarListener);
        ft.addToBackStack(null);
        ft.add(containerId, seriesDetailFragment, tag);
        ft.commit();

        ShareStatistics.recordEvent(seriesId, MyApplication.instance.appInfo.companyId, 2);

        return tag;
    }

    public static String addSeriesChannelFragment(FragmentManager fm, Series moduleSeries, BookItem item,
                                                  int contId,
                                                  BackCallback titleBarListener,
                                                  ScrollListener listener,
                                                  CategoryCallback categoryJumpListener,
                                                  ReadListener readListener,
                                                  OperationListener operaListener,
                                                  SeriesChannelFragment.ChildFragmentListener childFragmentListener,
                                                  BookBackListener bookBackListener,
                                                  boolean isSlide) {
        long timeInMillis = System.currentTimeMillis();
        String tag = "frag_series_channel" + timeInMillis;

        // isSlide picks the slide animators; otherwise the fade is used. Both set the same pair
        // for popping.
        FragmentTransaction ft = null;
        if (isSlide) ft = createSlideTransaction(fm);
        else ft = createAlphaTransaction(fm);

        SeriesChannelFragment fragment = SeriesChannelFragment.newInstance(item, moduleSeries, timeInMillis);
        // Seven listeners are set here, and refreshFragments passes them in the same order when it
        // re-wires this type.
        fragment.setCallbacks(titleBarListener, listener, categoryJumpListener, readListener,
                childFragmentListener, operaListener, bookBackListener);
        ft.addToBackStack(null);
        ft.add(contId, fragment, tag);
        ft.commit();

        return tag;
    }

    public static String addSearchFragment(FragmentManager fm, String userInput, int containerId, DetailIntroCallback introListener) {
        long timeInMillis = System.currentTimeMillis();
        // Uses the prefix frag_search. Both the user's query and the timestamp go to newInstance.
        String tag = "frag_search" + timeInMillis;

        SearchFragment detailFragment = SearchFragment.newInstance(userInput, timeInMillis);
        FragmentTransaction ft = FragmentNavigator.createAlphaTransaction(fm);
        detailFragment.setCallback(introListener);
        ft.addToBackStack(null);
        ft.add(containerId, detailFragment, tag);
        ft.commit();

        return tag;
    }

    public static void refreshFragments(FragmentManager fm, ArrayList<String> list,
                                        BookmarkCallback titleCallback, CategoryCallback categoryCallback,
                                        DetailIntroCallback introCallback, BackCallback titleBarCallback,
                                        ScrollListener scrollListener, ReadListener readListener,
                                        OperationListener catalogListener, SeriesChannelFragment.ChildFragmentListener childFragmentListener,
                                        BookBackListener backListener) {
        // Walks the tags that callers collected from the add methods and sets the current
        // listeners again on each fragment still held by fm. Null or empty tags, tags with no
        // fragment and fragment types not listed below are skipped without error. Only the first
        // matching instanceof branch runs for each fragment.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String tag = list.get(i);
            if (!TextUtils.isEmpty(tag)) {
                Fragment fragment = fm.findFragmentByTag(tag);
                if (fragment != null) {
                    // Each branch passes its arguments in that class's own setter order, the same
                    // order the matching add method uses. catalogListener is the OperationListener
                    // given to SeriesChannelFragment and WebUrlFragment.
                    if (fragment instanceof MoreFragment) {
                        ((MoreFragment) fragment).setCallbacks(titleCallback, introCallback, titleBarCallback);
                    } else if (fragment instanceof SeriesDetailFragment) {
                        ((SeriesDetailFragment) fragment).setCallbacks(introCallback, titleCallback, titleBarCallback);
                    } else if (fragment instanceof BookDetailFragment) {
                        ((BookDetailFragment) fragment).setCallbacks(titleCallback, introCallback, categoryCallback, titleBarCallback);
                    } else if (fragment instanceof SearchFragment) {
                        ((SearchFragment) fragment).setCallback(introCallback);
                    } else if (fragment instanceof IndependentMessageFragment) {
                        ((IndependentMessageFragment) fragment).setCallback(titleBarCallback);
                    } else if (fragment instanceof CategoryFragment) {
                        ((CategoryFragment) fragment).setCallbacks(scrollListener, titleBarCallback, titleCallback);
                    } else if (fragment instanceof SeriesChannelFragment) {
                        ((SeriesChannelFragment) fragment).setCallbacks(titleBarCallback, scrollListener,
                                categoryCallback, readListener, childFragmentListener, catalogListener, backListener);
                    } else if (fragment instanceof IndependentActivateFragment) {
                        ((IndependentActivateFragment) fragment).setCallback(titleBarCallback);
                    } else if (fragment instanceof WebUrlFragment) {
                        ((WebUrlFragment) fragment).setCallbacks(titleBarCallback, catalogListener);
                    }
                }
            }
        }
    }

    public static void removeFragment(FragmentManager fm, Fragment fragment) {
        FragmentTransaction ft = createAlphaTransaction(fm);
        // The removal is not added to the back stack, so a back press cannot restore the fragment.
        // commitAllowingStateLoss lets it run even after the host's state is saved, but the change
        // can then be lost if that saved state is restored.
        ft.remove(fragment).commitAllowingStateLoss();
    }

    /**
     * 清除fm的所有backstack
     */
    public static void popAllBackStack(FragmentManager fm) {
        // The count is read once before popping. Each popBackStackImmediate runs at once and
        // removes one entry, so a count of 3 pops three times and leaves the stack empty, and a
        // count of 0 skips the loop.
        int backStackCount = fm.getBackStackEntryCount();
        if (backStackCount != 0) {
            for (int i = 0; i < backStackCount; i++)
                fm.popBackStackImmediate();
        }
    }
}
