package com.bravano.vvportal.activity;

public class BookStoreActivity extends HostActivity {
}
