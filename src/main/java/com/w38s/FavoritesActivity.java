package com.w38s;

/**
 * The user's favourite vouchers (/in-app/favorites). Opened by AppSession; a plain screen.
 */
public class FavoritesActivity extends BaseActivity {
}
