package com.w38s;

/**
 * Resetting a forgotten password (/user/forgot-password). Opened by AppSession; a plain screen.
 */
public class ForgotPassActivity extends BaseActivity {
}
