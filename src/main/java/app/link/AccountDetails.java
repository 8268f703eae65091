package app.link;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The account as the settings screen needs it: only its security block, from the
 * "account_details" results.
 */
public class AccountDetails implements Serializable {
    private Security security;

    public static AccountDetails fromJson(JSONObject json) throws JSONException {
        AccountDetails account = new AccountDetails();
        JSONObject security = json.getJSONObject("security");
        account.security = new Security();
        account.security.otp = security.optString("otp", null);
        account.security.loginNotify = security.getBoolean("login_notify");
        account.security.orderVerify = security.getBoolean("order_verify");
        return account;
    }

    public Security getSecurity() {
        return security;
    }

    public static class Security implements Serializable {
        String otp;
        boolean loginNotify;
        boolean orderVerify;

        /** "email", "sms", "none", or null when the server has none. */
        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public boolean isOrderVerify() {
            return orderVerify;
        }
    }
}
