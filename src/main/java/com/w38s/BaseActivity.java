package com.w38s;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import app.link.AppSession;
import belanja.kuota.id.R;
import r8.NavigationHelper;

/**
 * Base of the app's screens: the context, the app session and the helpers every screen uses.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected AppSession app;
    protected NavigationHelper navigationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        app = AppSession.getInstance(this);
        super.onCreate(savedInstanceState);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The app's font, the asset named by R.string.font. */
    public Typeface getFontTypeface() {
        return Typeface.createFromAsset(getAssets(), getString(R.string.font));
    }
}
