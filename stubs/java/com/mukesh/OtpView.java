// Stand-in for the OtpView of the android-otpview-pinview library, which no registry here serves: only the members the app calls.
package com.mukesh;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A one-time-code input. The library draws one box per digit; here the item background is the
 * background of the whole field.
 */
public class OtpView extends AppCompatEditText {
    public OtpView(Context context) {
        super(context);
    }

    public void setItemBackground(Drawable background) {
        setBackground(background);
    }
}
