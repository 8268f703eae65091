package com.w38s;

/**
 * The balance history (/akun/riwayat-saldo); extra "transfer" (boolean) for a balance transfer. Opened by AppSession; a plain screen.
 */
public class BalanceActivity extends BaseActivity {
}
