package com.w38s;

/**
 * One blog post, by the extra "slug". Opened by AppSession; a plain screen.
 */
public class BlogSinglePostActivity extends BaseActivity {
}
