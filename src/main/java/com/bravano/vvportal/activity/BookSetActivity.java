package com.bravano.vvportal.activity;

public class BookSetActivity extends HostActivity {
}
