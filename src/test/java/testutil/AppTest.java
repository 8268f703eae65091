package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.link.AppSession;

import belanja.kuota.id.R;

import com.w38s.HomeActivity;
import com.w38s.LoginActivity;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import server.Backend;

/** Base of the app's tests: a fresh server replacement per test, the base URL pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        resetSession();
        backend = Backend.start();
        context = ApplicationProvider.getApplicationContext();
        // Robolectric does not create manifest providers; Picasso needs its own
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Signs in on the login screen as a user of the server replacement, with the password it holds. */
    protected void login(String username) {
        String password = null;
        JSONArray users = backend.data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("username").equals(username)) password = users.optJSONObject(i).optString("password");
        }
        Intent intent = new Intent(context, LoginActivity.class).putExtra("username", username).putExtra("password", password);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        activity.findViewById(R.id.button).performClick();
        waitUntil(activity::isFinishing);
        // the login screen's loading dialog is not the screen under test's
        ShadowDialog.reset();
        // as in the app, the first screen that asks for the session is the context it starts screens from
        resetSession();
    }

    /**
     * Starts the home screen, as the launcher does, and waits until it kept the served catalog and
     * config, which the server ends with the signed-in user's stored PIN Transaksi switch.
     */
    protected HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SharedPreferences prefs = AppSession.getInstance(context).getPrefs();
        String served = String.valueOf(backend.data.opt("config"));
        JSONObject values = backend.data.optJSONObject("settings").optJSONObject("values").optJSONObject(AppSession.getInstance(context).getUsername());
        String kept = served.substring(0, served.length() - 1) + ",\"pin_required\":" + (values != null && values.optBoolean("pref_use_pin_trx")) + "}";
        waitUntil(() -> kept.equals(prefs.getString("config", null))
                && String.valueOf(backend.data.opt("products")).equals(prefs.getString("products", null)));
        return home;
    }

    /** AppSession is a process-wide singleton: drop it, so the next caller creates it anew. */
    private static void resetSession() {
        try {
            java.lang.reflect.Field instance = AppSession.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits, without running it, until an answer is queued on the main thread, 10 s at most. */
    protected static void waitForQueuedAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    /** Runs the main looper until the condition holds (the app's requests answer on it), 10 s at most. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
