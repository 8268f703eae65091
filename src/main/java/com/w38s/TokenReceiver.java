/*
 * Receives verification-token broadcasts for RegisterActivity. While the activity's tokenDialog is
 * showing, it dismisses the dialog and hands the decoded code and token to preRegister with the
 * phone number typed in the form.
 */
package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

class TokenReceiver extends BroadcastReceiver {
    final RegisterActivity activity;

    TokenReceiver(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String token = intent.getStringExtra("token");
        if (token != null && activity.tokenDialog != null && activity.tokenDialog.isShowing()) {
            activity.tokenDialog.dismiss();
            // The extra is decoded from Base64 and split on ':' into exactly two parts: code first
            // and token second, e.g. '1234:abc' gives code '1234' and token 'abc'.
            String[] tokenParts = new String(Base64.decode(token.getBytes(), Base64.DEFAULT)).split(":");
            if (tokenParts.length == 2 && activity.phoneInput != null && activity.phoneInput.getText() != null) {
                activity.runOnUiThread(() ->
                    activity.preRegister("whatsapp", activity.phoneInput.getText().toString(), tokenParts[1], tokenParts[0]));
            }
        }
    }
}
