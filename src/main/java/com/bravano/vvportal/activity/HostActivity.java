package com.bravano.vvportal.activity;

public class HostActivity extends BaseActivity {
}
