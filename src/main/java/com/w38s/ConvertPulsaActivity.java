package com.w38s;

/**
 * Converting airtime to balance (/in-app/convert-pulsa). Opened by AppSession; a plain screen.
 */
public class ConvertPulsaActivity extends BaseActivity {
}
