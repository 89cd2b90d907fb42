/*
 * One class serves as both a dialog and an embedded page, and getDialog() being non-null decides
 * the dialog-only steps: window setup, layout and hiding the keyboard. On first creation the input
 * is filled with the current nickname. Save trims the text: an empty result shows an error, an
 * unchanged one goes back, and anything else goes to onAccountTaskRequested. The fragment sends
 * nothing itself.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;

/**
 * Nickname editor under Edit Info: a page in the personal container on a phone, a dialog on a
 * pad. The new nickname goes to the listener, which sends it (profile edit type 3); the result
 * comes back to Edit Info as edit_info_success, which closes this page.
 */
public class ModNickNameFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Save is ignored entirely while this is null; back checks it separately.
     */
    private ModNickNameListener listener;
    private EditText nickNameInput;

    public interface ModNickNameListener extends BackCallback {
        // 提交新昵称
        void onAccountTaskRequested(String nickName);
    }

    public static ModNickNameFragment newInstance() {
        return new ModNickNameFragment();
    }

    public void setListener(ModNickNameListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog form, the window is set up before the layout is inflated.
        if (getDialog() != null) DialogLayoutUtil.setupDialogWindow(getDialog(), false);
        View view = inflater.inflate(R.layout.fragment_mod_nick_name, container, false);
        nickNameInput = (EditText) view.findViewById(R.id.et_mod_nick_name);
        // Filled only when there is no saved state, so text the user typed is kept after a
        // recreate.
        if (savedInstanceState == null && MyApplication.instance.pushSetting != null
                && !TextUtils.isEmpty(MyApplication.instance.pushSetting.memberNickname)) {
            nickNameInput.setText(MyApplication.instance.pushSetting.memberNickname);
            // Places the cursor after the prefilled name.
            nickNameInput.setSelection(nickNameInput.length());
        }
        view.findViewById(R.id.btn_mod_nick_name_save).setOnClickListener(this);
        ((PopupFragmentTitle) view.findViewById(R.id.pft_mod_nick_name)).setPTFLis(new PopupFragmentTitle.PopupFragmentTitleListener() {
            @Override
            public void onTitleBackClick() {
                hideKeyboard();
                if (listener != null) listener.onBack();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog layout is applied in onStart, once the dialog exists, with argument 0.
        if (getDialog() != null) DialogLayoutUtil.setDialogLayout(getDialog(), getResources(), 0);
    }

    private void hideKeyboard() {
        // A dialog's keyboard is hidden through the dialog; an embedded page uses the activity.
        if (getDialog() != null) ScreenUtils.hideKeyboardFromDialog(getDialog());
        else ScreenUtils.hideKeyboardFromActivity(getActivity());
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled() || listener == null) return;
        // Trimmed before checks. For example, "  abc " becomes "abc", and text that is only spaces
        // becomes empty and fails.
        String nickName = nickNameInput.getText().toString().trim();
        // An empty name is not sent, and an unchanged one just closes the page.
        if (TextUtils.isEmpty(nickName)) {
            // The error is shown on the field itself, using the hint string.
            nickNameInput.setError(getString(R.string.account_nick_name_hint));
        } else if (MyApplication.instance.pushSetting != null && nickName.equals(MyApplication.instance.pushSetting.memberNickname)) {
            hideKeyboard();
            listener.onBack();
        } else {
            hideKeyboard();
            // The listener does the sending; this page stays open until that flow closes it.
            listener.onAccountTaskRequested(nickName);
        }
    }
}
