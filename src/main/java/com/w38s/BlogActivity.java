package com.w38s;

/**
 * The blog (/blog). Opened by AppSession; a plain screen.
 */
public class BlogActivity extends BaseActivity {
}
