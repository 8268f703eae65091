package com.w38s;

/**
 * A menu page as a list, by the extra "id" (may be null). Opened by AppSession; a plain screen.
 */
public class MenuListPageActivity extends BaseActivity {
}
