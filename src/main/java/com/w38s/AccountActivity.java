package com.w38s;

/**
 * The user's account (/akun/profil, /user/logout). Opened by AppSession; a plain screen.
 */
public class AccountActivity extends BaseActivity {
}
