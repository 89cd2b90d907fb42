package com.bravano.vvportal.callback;

/**
 * Values picked in the profile editor's pickers.
 */
public interface EditInfoInputListener {
    void onNicknameConfirm(String text);

    void onGenderSelected(String gender);

    void onProvinceSelected(String province);
}
