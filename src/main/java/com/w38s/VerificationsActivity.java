package com.w38s;

/**
 * Account verification (/akun/verifikasi). Opened by AppSession; a plain screen.
 */
public class VerificationsActivity extends BaseActivity {
}
