package com.w38s;

/**
 * Topping up the balance (/akun/deposit without a deposit_url). Opened by AppSession; a plain screen.
 */
public class DepositActivity extends BaseActivity {
}
