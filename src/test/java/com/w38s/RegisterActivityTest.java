/*
 * Robolectric tests drive the registration screen through its form, submit button and terms link,
 * then check the outcome against the fake backend's "users" list and the activity's queued
 * launches. Each test builds a fresh activity with open() and fills the fields with fill(). After
 * a submit click, the test polls with waitUntil until the asynchronous request has been handled,
 * and storedUser shows what reached the server. The last test posts through ApiClient to a local
 * port with nothing listening and expects the error callback.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import belanja.kuota.id.R;
import testutil.AppTest;
import utils.ApiClient;

public class RegisterActivityTest extends AppTest {

    /**
     * setup() creates, starts and resumes the activity, so the form views exist before fill
     * touches them.
     */
    private RegisterActivity open() {
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private static void fill(RegisterActivity activity, String username, String phone, boolean terms) {
        ((TextInputEditText) activity.findViewById(R.id.username)).setText(username);
        ((TextInputEditText) activity.findViewById(R.id.email)).setText(username + "@example.com");
        ((TextInputEditText) activity.findViewById(R.id.phoneNumber)).setText(phone);
        ((TextInputEditText) activity.findViewById(R.id.password)).setText("rahasia99");
        ((MaterialCheckBox) activity.findViewById(R.id.tosCheckBox)).setChecked(terms);
    }

    /**
     * Scans the backend's "users" array and returns null when no entry has that username; the
     * rejection tests rely on this null to prove nothing was stored.
     */
    private JSONObject storedUser(String username) throws Exception {
        JSONArray users = backend.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void validFormRegistersAndOpensLogin() throws Exception {
        RegisterActivity activity = open();
        fill(activity, "andi", "+62 812-3456-7890", true);
        activity.findViewById(R.id.button).performClick();

        // The request finishes off the main thread, so the test waits for a queued launch instead
        // of sleeping a fixed time.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        JSONObject user = storedUser("andi");
        assertNotNull(user);
        assertEquals("rahasia99", user.getString("password"));
        assertEquals("andi@example.com", user.getString("email"));
        // "+62 812-3456-7890" loses its non-digits and the 628 prefix becomes 08
        assertEquals("081234567890", user.getString("phone"));
        // Unlike the peek above, getNextStartedActivity removes the queued intent it returns.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("andi", login.getStringExtra("username"));
        assertEquals("rahasia99", login.getStringExtra("password"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortUsernameShowsErrorAndSendsNothing() throws Exception {
        RegisterActivity activity = open();
        fill(activity, "abc", "081234567890", true);
        MaterialButton button = activity.findViewById(R.id.button);
        button.performClick();

        // The field error is set on the TextInputLayout two levels above the edit text, not on the
        // edit text itself.
        TextInputLayout layout = (TextInputLayout) activity.findViewById(R.id.username).getParent().getParent();
        assertEquals(activity.getString(R.string.error_username_length), String.valueOf(layout.getError()));
        // submitting disables the button first: still enabled means nothing was posted
        assertTrue(button.isEnabled());
        assertNull(storedUser("abc"));
    }

    @Test
    public void untickedTermsSendsNothing() throws Exception {
        RegisterActivity activity = open();
        fill(activity, "andi", "081234567890", false);
        MaterialButton button = activity.findViewById(R.id.button);
        button.performClick();

        // The button still being enabled, no queued launch and no stored user together show the
        // unticked box stopped the submit before any request.
        assertTrue(button.isEnabled());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertNull(storedUser("andi"));
    }

    @Test
    public void takenUsernameShowsServerMessageAndReenablesButton() throws Exception {
        RegisterActivity activity = open();
        fill(activity, "budi", "081234567890", true);
        MaterialButton button = activity.findViewById(R.id.button);
        button.performClick();
        // Disabled right after the click, so the request is in flight.
        assertFalse(button.isEnabled());

        // The button is enabled again only once the server's answer has been handled.
        waitUntil(button::isEnabled);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Username budi sudah digunakan",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The backend still holds its two seeded users, so the duplicate was not appended.
        assertEquals(2, backend.data.getJSONArray("users").length());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void normalizePhoneKeepsDigitsAndDotsOnly() throws Exception {
        RegisterActivity activity = open();
        // no 628 prefix: only the stripping applies
        assertEquals("0812.345", activity.normalizePhone("(0812).345"));
        // Empty input stays empty, because there is nothing to strip and no prefix to replace.
        assertEquals("", activity.normalizePhone(""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingTosLinkOpensTermsDialog() throws Exception {
        RegisterActivity activity = open();
        TextView tos = activity.findViewById(R.id.tosContent);
        Layout layout = tos.getLayout();
        // Offset two characters into "Syarat" puts the touch inside the linked word rather than on
        // its edge.
        int offset = tos.getText().toString().indexOf("Syarat") + 2;
        int line = layout.getLineForOffset(offset);
        // The horizontal position of that character plus the left padding gives the view-relative
        // x coordinate.
        float x = tos.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        // y is the vertical middle of the line holding the offset, so the touch maps back to that
        // same line.
        float y = tos.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // A single down event is enough here for the link to open its dialog.
        tos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.termsText));
    }

    @Test
    public void apiClientReportsRefusedConnection() throws Exception {
        int port;
        // Binding to port 0 picks a free port; closing the socket leaves that port with no
        // listener when the post goes out.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AtomicReference<String> error = new AtomicReference<>();
        new ApiClient(open()).post("http://127.0.0.1:" + port + "/api/v2/get", new HashMap<>(),
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Success is stored with a prefix so the final assertion can tell it apart
                        // from any error message.
                        error.set("success: " + response);
                    }

                    @Override
                    public void onError(String message) {
                        error.set(message);
                    }
                });
        // Waits for whichever callback arrives first.
        waitUntil(() -> error.get() != null);
        assertFalse(error.get().startsWith("success"));
    }
}
