/*
 * Runs a search bar over two child fragments, a suggestion/conditions view and a results view,
 * shown one at a time in search_container. Both children are found by tags ending in tag, which
 * comes from the arguments, so they can be located again after recreation. curFrag records which
 * child is showing, and textFlag records whether the text has been edited since the last search.
 * The action button's label switches between search and cancel, and onClick decides what to do by
 * reading that label.
 */
package com.bravano.vvportal.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.callback.DetailIntroCallback;
import com.bravano.vvportal.control.FragmentNavigator;

public class SearchFragment extends BaseFragment implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener, SearchPrimaryFragment.SearchListener {
    private BookStoreActivity activity;
    private DetailIntroCallback callback;
    private TextView searchButton;
    private EditText searchInput;
    private View clearButton;
    // 0 为搜索模式 1为结果模式
    private int curFrag;
    private long tag;

    // 标记文本变化是由输入导致的
    // 还是由系统原因导致的
    private boolean textFlag;

    /**
     * Passing a non-empty trimmed word makes the first showSearchFragments call open the results
     * view for it straight away.
     */
    public static SearchFragment newInstance(String trimmed, long tag) {
        SearchFragment sf = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("word", trimmed);
        bundle.putLong("tag", tag);
        sf.setArguments(bundle);
        return sf;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BookStoreActivity) getActivity();
    }

    public void setCallback(DetailIntroCallback callback) {
        this.callback = callback;
    }

    /**
     * Called by the suggestion view with a chosen word. Setting the input text fires
     * afterTextChanged before doSearch runs.
     */
    @Override
    public void onSearch(String word) {
        if (!NetworkApi.isNetworkAvailable()) {
            activity.showNetworkError();
            return;
        }
        // doSearch receives the trimmed word, and the input shows the trimmed text too.
        String str1 = word.trim();
        PriceValidator.setTextOrEmpty(searchInput, str1);
        doSearch(str1);
    }

    private String word;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Saved state wins over the arguments because showSearchFragments sets word to null
            // once it has used it; the saved null stops the initial search from running again
            // after recreation.
            if (savedInstanceState != null) {
                word = savedInstanceState.getString("word");
            } else {
                word = bundle.getString("word");
            }
            tag = bundle.getLong("tag");
        } else {
            // Without arguments, a fresh time value still gives this instance its own child tags.
            tag = System.currentTimeMillis();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        searchButton = (TextView) rootView.findViewById(R.id.btn_search_search);
        searchInput = (EditText) rootView.findViewById(R.id.et_search_search);
        clearButton = rootView.findViewById(R.id.btn_search_delete);

        bindListeners();

        if (savedInstanceState != null) {
            // The restored mode tells showSearchFragments which of the existing children to show.
            curFrag = savedInstanceState.getInt("KEY_CUR_FRAG");
            textFlag = savedInstanceState.getBoolean("KEY_TEXT_FLAG");
        } else {
            curFrag = 0;
        }

        showSearchFragments();

        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return rootView;
    }

    private void bindListeners() {
        searchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(this);
        // The set-up enables both the action button and the clear button.
        setButtonsClickable(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty box always returns to the suggestion view, sets the label to cancel, hides the
        // clear button and clears textFlag.
        if (TextUtils.isEmpty(searchInput.getText().toString())) {
            showEmptyHint(true);
            showPrimaryFragment();
            textFlag = false;
        } else {
            if (curFrag == 1) {
                // show search result
                // 已经显示结果模式
                // 本次文本变化的原因是 输入变化 或 非输入变化 导致的
                if (textFlag) {
                    // 本次文本变化是 输入变化：按钮保留为搜索
                    showSearchHint();
                } else {
                    // 本次文本变化是 非输入变化
                    if (searchInput.isFocused()) {
                        // Focus means the user is editing after a search, so the button changes
                        // back to search and later changes count as typing.
                        showSearchHint();
                        textFlag = true;
                    } else {
                        // A change made while unfocused, such as text set from code after a
                        // search, keeps the cancel label.
                        showEmptyHint(true);
                        textFlag = false;
                    }
                }
            } else {
                // search template
                // 当前是搜索模式
                showSearchHint();
                textFlag = true;
            }
        }
    }

    /**
     * Removes both children in a single transaction, then pops the parent back stack to take this
     * fragment off screen.
     */
    private void closeSearch() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = FragmentNavigator.createAlphaTransaction(fm);
        // remove fragments from child fm
        SearchPrimaryFragment fd1 = (SearchPrimaryFragment) fm.findFragmentByTag("frag_search_prim" + tag);
        Fragment fd2 = fm.findFragmentByTag("frag_search_result" + tag);
        if (fd1 != null) {
            ft.remove(fd1);
        }
        if (fd2 != null) {
            ft.remove(fd2);
        }

        ft.commit();
        // remove this fragment from parent fm
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View v) {
        // Taps that come too fast are dropped.
        if (ScreenUtils.isThrottled()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_search_search:
                // 点击搜索按钮
                String srcStr = searchInput.getText().toString();
                String str = searchButton.getText().toString();
                String desStr = srcStr.trim();
                // The action depends on the label set by showEmptyHint or showSearchHint, not on
                // the input.
                if (TextUtils.isEmpty(str)) {
                    // 没有得到 搜索/取消 按钮内容
                    closeSearch();
                } else if (str.equals(getString(R.string.sts_14027))) {
                    // 取消
                    closeSearch();
                } else if (str.equals(getString(R.string.sts_19008))) {
                    // 搜索
                    doSearch(desStr);
                }
                break;
            case R.id.btn_search_delete:
                // 清空搜索文本
                searchInput.getText().clear();
                break;
        }
    }

    /**
     * Clears focus first, so later text changes in result mode are treated as not typed. An empty
     * query shows a toast and clears the box, and that empty text returns to the suggestion view
     * through afterTextChanged.
     */
    private void doSearch(String str) {
        searchInput.clearFocus();
        if (TextUtils.isEmpty(str)) {
            activity.showToast(R.string.sts_19004);
            searchInput.getText().clear();
        } else {
            if (NetworkApi.isNetworkAvailable()) {
                // The results view sets curFrag to 1; the label then becomes cancel while the
                // clear button stays visible, and textFlag is reset.
                showSearchResult(str);
                showEmptyHint(false);
                textFlag = false;
            } else {
                activity.showNetworkError();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The keyboard is hidden for any editor action; only the search key is consumed, so other
        // actions return false.
        ScreenUtils.hideKeyboardFromActivity(activity);
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String str = searchInput.getText().toString();
            String word = str.trim();
            // 软键盘搜索键
            doSearch(word);
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_CUR_FRAG", curFrag);
        outState.putBoolean("KEY_TEXT_FLAG", textFlag);
        // word is null here once the initial search has run.
        outState.putString("word", word);
    }

    /**
     * Sets the label to cancel; the clear button is hidden only when the box is empty, and is left
     * as it is after a search.
     */
    private void showEmptyHint(boolean emp) {
        PriceValidator.setTextOrEmpty(searchButton, getString(R.string.sts_14027));
        if (emp) clearButton.setVisibility(View.INVISIBLE);
    }

    private void setButtonsClickable(boolean flag) {
        searchButton.setClickable(flag);
        clearButton.setClickable(flag);
    }

    /**
     * Sets the label to search and shows the clear button.
     */
    private void showSearchHint() {
        PriceValidator.setTextOrEmpty(searchButton, getString(R.string.sts_19008));
        clearButton.setVisibility(View.VISIBLE);
    }

    // 搜索视图（包括搜索条件）视图创建
    private void showSearchFragments() {
        FragmentManager fm = getChildFragmentManager();
        SearchPrimaryFragment fd1 = (SearchPrimaryFragment) fm.findFragmentByTag("frag_search_prim" + tag);
        SearchResultFragment fd2 = (SearchResultFragment) fm.findFragmentByTag("frag_search_result" + tag);
        FragmentTransaction ft = FragmentNavigator.createAlphaTransaction(fm);
        if (curFrag == 0) {
            // search step
            if (fd1 != null) {
                // 存在搜索条件视图 -> 说明在离开搜索之前就存在
                if (fd2 != null) {
                    // 存在结果视图
                    ft.show(fd1).hide(fd2).commit();
                    // 注册接口
                    fd2.setCallback(callback);
                }
                // Listener references do not survive fragment recreation, so they are set again on
                // the children found by tag.
                fd1.setCallback(this);
            } else {
                // 不存在搜索条件视图（第一次进入页面）
                // 创建搜索条件视图
                SearchPrimaryFragment spf = SearchPrimaryFragment.newInstance(tag);
                spf.setCallback(this);
                ft.add(R.id.search_container, spf, "frag_search_prim" + tag);

                // Trace for an initial word: setting the text fires afterTextChanged while curFrag
                // is still 0, which sets the search label and textFlag true; showEmptyHint(true)
                // then changes the label to cancel and hides the clear button. The results view is
                // added with the suggestion view hidden, and textFlag false and curFrag 1 finish
                // the switch.
                if (!TextUtils.isEmpty(word)) {
                    PriceValidator.setTextOrEmpty(searchInput, word);
                    showEmptyHint(true);

                    if (fd2 == null) {
                        SearchResultFragment frg = SearchResultFragment.newInstance(word, tag);
                        frg.setCallback(callback);
                        ft.add(R.id.search_container, frg, "frag_search_result" + tag).hide(spf);
                    }
                    textFlag = false;
                    curFrag = 1;
                    // Cleared so the initial search happens only once per instance.
                    word = null;
                }
                ft.commit();
            }
        } else {
            // show search result
            // 曾经显示过搜索结果
            if (fd1 != null && fd2 != null) {
                // Nothing is committed if either child is missing.
                ft.hide(fd1).show(fd2).commit();
                fd1.setCallback(this);
                fd2.setCallback(callback);
            }
        }
    }

    // 显示检索结果
    private void showSearchResult(String desStr) {
        FragmentManager fm = getChildFragmentManager();
        Fragment fd1 = fm.findFragmentByTag("frag_search_prim" + tag);
        SearchResultFragment fd2 = (SearchResultFragment) fm.findFragmentByTag("frag_search_result" + tag);
        // Runs only when the suggestion view exists; without it the mode stays unchanged.
        if (fd1 != null) {
            FragmentTransaction ft = FragmentNavigator.createAlphaTransaction(fm);
            if (fd2 == null) {
                // 搜索结果视图不存在
                // 创建并显示结果视图，注册接口，隐藏搜索条件视图
                SearchResultFragment frg = SearchResultFragment.newInstance(desStr, tag);
                frg.setCallback(callback);
                ft.add(R.id.search_container, frg, "frag_search_result" + tag).hide(fd1).commit();
            } else {
                // 搜索结果视图存在
                // 搜索并显示结果视图，隐藏搜索条件视图
                fd2.clearResult();
                ft.hide(fd1).show(fd2).commit();
                fd2.search(desStr);
            }
            curFrag = 1;
        }
    }

    // 隐藏检索结果，返回到搜索条件视图
    private void showPrimaryFragment() {
        // Runs only from results mode with both children present; the suggestion view is reset
        // before the mode returns to 0.
        if (curFrag != 0) {
            FragmentManager fm = getChildFragmentManager();
            SearchPrimaryFragment fd1 = (SearchPrimaryFragment) fm.findFragmentByTag("frag_search_prim" + tag);
            Fragment fd2 = fm.findFragmentByTag("frag_search_result" + tag);
            if (fd1 != null && fd2 != null) {
                FragmentNavigator.createAlphaTransaction(fm).show(fd1).hide(fd2).commit();
                fd1.reset();
                curFrag = 0;
            }
        }
    }
}
