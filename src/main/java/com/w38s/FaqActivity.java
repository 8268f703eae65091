package com.w38s;

/**
 * Frequently asked questions (/faq). Opened by AppSession; a plain screen.
 */
public class FaqActivity extends BaseActivity {
}
