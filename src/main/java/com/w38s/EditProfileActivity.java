package com.w38s;

/**
 * Editing the profile (/in-app/edit-profile). Opened by AppSession; a plain screen.
 */
public class EditProfileActivity extends BaseActivity {
}
