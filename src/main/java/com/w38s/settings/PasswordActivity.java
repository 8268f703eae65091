package com.w38s.settings;

import com.w38s.BaseActivity;

/**
 * Changing the password (/in-app/settings/change-password, settings). Opened by AppSession; a
 * plain screen.
 */
public class PasswordActivity extends BaseActivity {
}
