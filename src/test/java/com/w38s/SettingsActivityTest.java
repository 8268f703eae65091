/*
 * Robolectric tests for the settings screen sign in the test account and start the home screen
 * before each test. They then open SettingsActivity and wait until its fragment holds the
 * preferences loaded from the server. Switches, lists and dialogs are driven directly. Changes
 * that need a PIN are confirmed through the latest AlertDialog with enterPin. stored() reads what
 * the fake backend saved for the account, while print settings are read from AppSession's local
 * preferences. Several tests reopen the screen to check that a value survives a new start.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.fragments.SettingsFragment;
import app.link.AppSession;

import belanja.kuota.id.R;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import testutil.AppTest;

public class SettingsActivityTest extends AppTest {

    @Before
    public void signIn() {
        login("budi");
        // budi's PIN has 6 digits; the config the home screen keeps allows that many
        startHome();
    }

    /**
     * Finds the fragment in the container; returns null until the activity has attached it, which
     * the wait in open() accounts for.
     */
    private static SettingsFragment fragment(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Starts the screen without extras, so it loads the account and settings from the server. */
    private SettingsFragment open() {
        return open(new Intent(context, SettingsActivity.class));
    }

    /**
     * Waits until a preference built from the server's response exists, so both the fragment and
     * its asynchronous load are done before the test continues.
     */
    private SettingsFragment open(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        waitUntil(() -> fragment(activity) != null && fragment(activity).findPreference("custom_set_order_verify") != null);
        return fragment(activity);
    }

    /**
     * Walks settings, then values, then the account's entry with optJSONObject. A missing level
     * yields null, and the caller's getBoolean or optString then fails the test.
     */
    private JSONObject stored() {
        return backend.data.optJSONObject("settings").optJSONObject("values").optJSONObject("budi");
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the PIN field of the newest dialog and confirms, so the caller must have just
     * triggered the PIN prompt.
     */
    private static void enterPin(String pin) {
        AlertDialog dialog = latestDialog();
        ((TextView) dialog.findViewById(R.id.pin)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsBuiltInAndServerCategoriesWithTheAccount() throws Exception {
        SettingsFragment fragment = open();

        PreferenceScreen screen = fragment.getPreferenceScreen();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(String.valueOf(screen.getPreference(i).getTitle()));
        }
        // "display" adds nothing of its own; pin, print and security come in the server's order
        assertEquals(List.of(context.getString(R.string.pin_and_finger_print), context.getString(R.string.print_receipt),
                context.getString(R.string.security), "Transaksi"), titles);
        // The account's OTP target shows up both as the list value and as the matching summary
        // text.
        ListPreference otp = fragment.findPreference("pref_otp");
        assertEquals("email", otp.getValue());
        assertEquals(context.getString(R.string.otp_to_email), otp.getSummary().toString());
        SwitchPreference loginNotify = fragment.findPreference("pref_login_notify");
        assertTrue(loginNotify.isChecked());
    }

    @Test
    public void orderVerifyStoresOnlyWithTheRightPin() throws Exception {
        SettingsFragment fragment = open();
        SwitchPreference orderVerify = fragment.findPreference("custom_set_order_verify");
        assertFalse(orderVerify.isChecked());

        // callChangeListener runs the listener as a user toggle would. A wrong PIN must then leave
        // the switch off and the stored flag false.
        orderVerify.callChangeListener(true);
        enterPin("654321");
        // The PIN check goes to the server, so the test waits for the resulting toast instead of
        // asserting at once.
        waitUntil(() -> "PIN yang Anda masukkan salah".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(orderVerify.isChecked());
        assertFalse(stored().getBoolean("order_verify"));

        orderVerify.callChangeListener(true);
        enterPin("123456");
        // The switch is enabled again only when the save has finished, so the stored flag can be
        // read after this.
        waitUntil(orderVerify::isEnabled);
        assertTrue(stored().getBoolean("order_verify"));
        assertTrue(orderVerify.isChecked());
        assertEquals("Pengaturan disimpan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinTransactionSwitchKeepsItsStateOverANewStart() {
        // Both directions run in order, so the second pass checks that storing off replaces the on
        // stored by the first pass.
        for (boolean on : new boolean[]{true, false}) {
            SwitchPreferenceCompat pinTrx = open().findPreference("pref_use_pin_trx");
            pinTrx.callChangeListener(on);
            enterPin("123456");
            // Waits for the switch to reach the requested state after the PIN is accepted.
            waitUntil(() -> pinTrx.isChecked() == on);

            // Starting home again before reopening mirrors the state that signIn sets up.
            startHome();
            assertEquals(on, open().<SwitchPreferenceCompat>findPreference("pref_use_pin_trx").isChecked());
        }
    }

    @Test
    public void cancellingThePinUndoesTheSwitch() throws Exception {
        SettingsFragment fragment = open();
        SwitchPreference orderVerify = fragment.findPreference("custom_set_order_verify");

        orderVerify.callChangeListener(true);
        // While the PIN dialog is open, the switch already shows the new state. The negative
        // button must revert it, re-enable it and store nothing.
        assertTrue(orderVerify.isChecked());
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the callbacks posted by the dismissal before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(orderVerify.isChecked());
        assertTrue(orderVerify.isEnabled());
        assertFalse(stored().getBoolean("order_verify"));
    }

    @Test
    public void customListWithoutPinIsStoredAndComesBack() throws Exception {
        SettingsFragment fragment = open();
        ListPreference language = fragment.findPreference("custom_set_receipt_language");
        // The entries come from the server: index 1 is labelled English, and the stored value
        // starts as "id".
        assertEquals("English", language.getEntries()[1].toString());
        assertEquals("id", language.getValue());

        language.callChangeListener("en");
        // Waits for both the backend value and the re-enabled list, so reopening does not race the
        // save.
        waitUntil(() -> "en".equals(stored().optString("receipt_language")) && language.isEnabled());

        ListPreference reopened = open().findPreference("custom_set_receipt_language");
        assertEquals("en", reopened.getValue());
    }

    @Test
    public void printHeaderAndPaperSizePersist() throws Exception {
        SettingsFragment fragment = open();

        EditTextPreference header = fragment.findPreference("print_header");
        header.performClick();
        // The edit dialog is built after the click is processed, so the test polls until its text
        // field exists.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialog().findViewById(android.R.id.edit) != null);
        ((EditText) latestDialog().findViewById(android.R.id.edit)).setText("Toko Budi");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Toko Budi".equals(String.valueOf(header.getSummary())));

        ListPreference paper = fragment.findPreference("print_size");
        paper.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialog().getListView() != null);
        ListView list = latestDialog().getListView();
        // Clicks position 1, the second entry, which the following wait expects to store "80mm".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The paper size is kept in AppSession's preferences rather than on the backend.
        waitUntil(() -> "80mm".equals(AppSession.getInstance(context).getPrefs().getString("print_size", null)));

        SettingsFragment reopened = open();
        assertEquals("Toko Budi", String.valueOf(reopened.findPreference("print_header").getSummary()));
        assertEquals("80mm", String.valueOf(reopened.findPreference("print_size").getSummary()));
    }

    @Test
    public void choosingALogoStoresItForTheReceipt() throws Exception {
        SettingsFragment fragment = open();
        // Index 1 of the screen is the print category, matching the title order checked in the
        // first test; its second preference is the logo item.
        PreferenceCategory print = (PreferenceCategory) fragment.getPreferenceScreen().getPreference(1);
        Preference logo = print.getPreference(1);
        assertEquals(context.getString(R.string.not_used), logo.getSummary().toString());

        logo.performClick();
        NavigationView menu = latestDialog().findViewById(R.id.logo_menu);
        menu.getMenu().performIdentifierAction(R.id.menu1, 0);
        ShadowActivity activity = shadowOf(fragment.requireActivity());
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 640 by 320 image is encoded as PNG and served by the content resolver for the picked
        // uri.
        ImageIO.write(new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(fragment.requireActivity().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the pick result with the uri, as an image picker would return it.
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.used), logo.getSummary().toString());
        AppSession session = AppSession.getInstance(context);
        assertTrue(session.getPrefs().getBoolean("print_use_logo", false));
        // ShareActivity's receipt shows getLogo(2): the stored 320 px copy
        assertEquals(320, session.getLogo(2).getWidth());
    }

    @Test
    public void editPinActionChangesThePinOnTheServer() throws Exception {
        // The "edit-pin" action extra makes the screen open the change-PIN dialog straight away.
        open(new Intent(context, SettingsActivity.class).putExtra("action", "edit-pin"));
        AlertDialog dialog = latestDialog();
        ((TextView) dialog.findViewById(R.id.old_pin)).setText("123456");
        ((TextView) dialog.findViewById(R.id.new_pin)).setText("654321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The result appears in a new dialog; comparing against the PIN form keeps the test from
        // reading the form's own text.
        waitUntil(() -> latestDialog() != dialog && latestDialog().isShowing());
        assertEquals("PIN berhasil diubah", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // Users entry 0 is the signed-in account, whose PIN must now be the new one.
        assertEquals("654321", backend.data.getJSONArray("users").getJSONObject(0).getString("pin"));
    }
}
