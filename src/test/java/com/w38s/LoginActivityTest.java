/*
 * Drives the sign-in flow through real screens under Robolectric, with the server answers coming
 * from the backend data kept by AppTest. The first test starts on the home screen, taps the
 * "Masuk" card and its dialog, moves from login to registration, then back to a login screen that
 * arrives prefilled. It signs in, checks that the stored session token matches the new account's
 * token in the backend, and checks that the welcome notification is listed. The second test checks
 * that a wrong password leaves the screen open with the server's message and stores no token.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.home.NotificationAdapter;
import app.link.AppSession;

import belanja.kuota.id.R;

import com.google.android.material.checkbox.MaterialCheckBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

public class LoginActivityTest extends AppTest {

    /**
     * Reads the intent that the previous screen started and asserts its target class. It then
     * builds that screen from the same intent, so the extras carry over. Robolectric removes each
     * intent from the queue as it is read, so each call follows one screen change.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newUserRegistersFromHomeThenSignsInAndSeesTheirNotifications() throws Exception {
        HomeActivity home = startHome();
        ViewGroup container = home.findViewById(R.id.container);
        View card = null;
        // Walks every child of the container and keeps the last one whose title reads "Masuk". The
        // null check skips children that have no title view.
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView title = container.getChildAt(i).findViewById(R.id.title);
            if (title != null && "Masuk".contentEquals(title.getText())) card = container.getChildAt(i);
        }
        card.findViewById(R.id.materialCardView).performClick();
        // Runs the work the click posted to the main looper, so the dialog exists before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();

        LoginActivity first = next(home, LoginActivity.class);
        first.findViewById(R.id.btn_register).performClick();
        RegisterActivity register = next(first, RegisterActivity.class);
        type(register, R.id.username, "sari");
        type(register, R.id.email, "sari@example.com");
        type(register, R.id.phoneNumber, "081255556666");
        type(register, R.id.password, "sandi123");
        ((MaterialCheckBox) register.findViewById(R.id.tosCheckBox)).setChecked(true);
        register.findViewById(R.id.button).performClick();
        // The register screen finishes only after the server has answered, so the next started
        // intent is read only from that point on.
        waitUntil(register::isFinishing);

        LoginActivity login = next(register, LoginActivity.class);
        // Registration hands the new credentials to the login screen as extras, and they show up
        // in its fields without any typing.
        assertEquals("sari", text(login, R.id.username));
        assertEquals("sandi123", text(login, R.id.password));
        login.findViewById(R.id.button).performClick();
        waitUntil(login::isFinishing);

        JSONArray users = backend.data.getJSONArray("users");
        // The new account is the last entry in the backend's users array, and its token must equal
        // the one in the session.
        JSONObject sari = users.getJSONObject(users.length() - 1);
        assertEquals(sari.getString("token"), AppSession.getInstance(context).getToken());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = notifications.findViewById(R.id.recyclerView);
        // The list fills asynchronously. A count of exactly 1 means the new user has only the
        // welcome notification.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Selamat bergabung", ((NotificationAdapter) list.getAdapter()).getItem(0).getTitle());
    }

    @Test
    public void wrongPasswordShowsTheServersRefusalAndKeepsNoToken() {
        // The username and password extras prefill the fields, just as registration does.
        Intent intent = new Intent(context, LoginActivity.class).putExtra("username", "budi").putExtra("password", "salah");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.button).performClick();
        // The button being enabled again is taken as the sign-in request having ended.
        waitUntil(() -> login.findViewById(R.id.button).isEnabled());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Password salah", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // An empty token means the refusal stored no login.
        assertEquals("", AppSession.getInstance(context).getToken());
        assertFalse(login.isFinishing());
    }
}
