package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.link.AppSession;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    /** Logs in as a seeded user of stubs/server/data.json. */
    protected void login(String username, String token) {
        AppSession session = AppSession.getInstance(context);
        session.saveUsername(username);
        session.saveToken(token);
        // as in the app, the first screen that asks for the session is the context it starts screens from
        resetSession();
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
