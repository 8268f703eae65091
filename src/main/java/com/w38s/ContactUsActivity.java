package com.w38s;

/**
 * Contact us (/akun/contact-us). Opened by AppSession; a plain screen.
 */
public class ContactUsActivity extends BaseActivity {
}
