package com.w38s;

import android.os.Bundle;

import belanja.kuota.id.R;

/**
 * The login screen. Started with the extras "username" and "password" after a registration and
 * with "animation" = "right" when the user comes back from the registration screen.
 */
public class LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("right".equals(getIntent().getStringExtra("animation"))) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }
}
