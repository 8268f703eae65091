/*
 * Robolectric tests open the transaction details screen for an id held in the fake backend and
 * wait until its voucher section is visible. They then press its buttons: repeat order, sync,
 * print to a shadow Bluetooth printer, attachment preview and share. transaction() reads the
 * backend's record to check what the server received, and message() reads the newest dialog's
 * message text. connectPrinter pairs a shadow device and connects it through the print dialog,
 * which the print tests then fill and confirm. The last test feeds failure payloads straight into
 * the response handlers.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.link.TransactionDetails;

import belanja.kuota.id.R;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.checkbox.MaterialCheckBox;

import dialogs.AlertDialogBuilder;
import loading.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import testutil.AppTest;

public class TransactionDetailsActivityTest extends AppTest {

    /**
     * Signs in before building the screen. A visible voucher layout marks that the details have
     * loaded.
     */
    private TransactionDetailsActivity open(int id) {
        login("budi");
        Intent intent = new Intent(context, TransactionDetailsActivity.class).putExtra("id", id);
        TransactionDetailsActivity activity = Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.voucherLayout).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Casts the found view to TextView, so the id must belong to a text view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the message view of the newest dialog; it needs a dialog with a standard message view
     * to be showing.
     */
    private static String message() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /**
     * Throws instead of returning null, so a wrong id fails with the id in the message.
     */
    private JSONObject transaction(int id) throws Exception {
        JSONArray all = backend.data.getJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        throw new AssertionError("no transaction " + id);
    }

    /** A bonded printer, opens the print settings, chooses it and connects; returns the dialog. */
    private AlertDialog connectPrinter(TransactionDetailsActivity activity) throws Exception {
        // This address is what the print test later expects to find saved as "print_device".
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer58");
        // the shadow's socket is made without its device; a real socket knows it
        ReflectionHelpers.setField(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()), "mDevice", printer);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // Bluetooth is enabled and the device bonded before the click, so the print dialog opens
        // directly.
        activity.findViewById(R.id.buttonPrint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button print = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Print stays disabled until a device is connected.
        assertFalse(print.isEnabled());
        ((AutoCompleteTextView) dialog.findViewById(R.id.device)).setText("Printer58", false);
        // The neutral button connects to the chosen device; print becomes enabled once the
        // connection is up.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(print::isEnabled);
        return dialog;
    }

    @Test
    public void showsTransactionAndItsVoucher() {
        TransactionDetailsActivity activity = open(1002);
        View root = activity.getWindow().getDecorView();
        assertEquals("081211110002", text(root, R.id.phone));
        assertEquals("532100001", text(root, R.id.customerId));
        assertEquals("4455-6677-8899", text(root, R.id.sn));
        // The expected amount comes from the app's own currency formatter, so the test does not
        // hard-code the format.
        assertEquals(activity.app.formatCurrency(5000), text(root, R.id.paid));
        assertEquals("Bayar Tagihan PLN", text(root, R.id.voucher));
    }

    @Test
    public void repeatOrderFillsThisNumberAndOpensTheNewTransaction() throws Exception {
        startHome();
        TransactionDetailsActivity activity = open(1012);
        activity.findViewById(R.id.buttonRepeat).performClick();
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // the phone field's contact button fills the number of this transaction
        form.findViewById(R.id.phoneNumberLayout).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        assertEquals("081211110012", text(form, R.id.phoneNumber));
        // Submitting places a new order. The screen finishes and opens the details of the new
        // transaction.
        form.findViewById(R.id.submit).performClick();
        waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The backend gives the new order id 1014, whose record must hold the repeated number.
        assertEquals(1014, next.getIntExtra("id", 0));
        assertEquals("081211110012", transaction(1014).getString("phone"));
    }

    @Test
    public void syncReachesServerAndShowsItsMessage() throws Exception {
        TransactionDetailsActivity activity = open(1006);
        activity.findViewById(R.id.buttonSync).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Status transaksi #1006: pending".equals(ShadowToast.getTextOfLatestToast()));
        // The backend marks a synced record with "synced_at".
        assertTrue(transaction(1006).has("synced_at"));
    }

    @Test
    public void connectingEnablesPrintAndPrintingWritesTheReceipt() throws Exception {
        TransactionDetailsActivity activity = open(1012);
        AlertDialog dialog = connectPrinter(activity);
        ((EditText) dialog.findViewById(R.id.header)).setText("TOKO BUDI");
        ((EditText) dialog.findViewById(R.id.footer)).setText("SAMPAI JUMPA");
        // an amount longer than a payment can hold is left as it is; the receipt still prints
        ((EditText) dialog.findViewById(R.id.amount)).setText("99999999999999999999");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The socket's output sink collects every byte written to the printer, so available()
        // covers the whole receipt.
        InputStream sink = shadowOf(activity.printerSocket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        assertEquals(bytes.length, sink.read(bytes));
        String receipt = new String(bytes, StandardCharsets.UTF_8);
        // The header is the first line and the footer is a full line, with the transaction title
        // and serial in between.
        assertTrue(receipt, receipt.startsWith("TOKO BUDI\n"));
        assertTrue(receipt, receipt.contains("Telkomsel 10.000") && receipt.contains("SN1012"));
        assertTrue(receipt, receipt.contains("SAMPAI JUMPA\n"));
        SharedPreferences prefs = activity.app.getPrefs();
        // Printing saves the device address and footer for later prints.
        assertEquals("00:11:22:33:44:55", prefs.getString("print_device", null));
        assertEquals("SAMPAI JUMPA", prefs.getString("print_footer", null));
    }

    @Test
    public void printSettingsCapHeaderAndFooterAndSavePaymentFromDigits() throws Exception {
        TransactionDetailsActivity activity = open(1012);
        AlertDialog dialog = connectPrinter(activity);
        ((EditText) dialog.findViewById(R.id.header)).setText("H".repeat(200));
        ((EditText) dialog.findViewById(R.id.footer)).setText("F".repeat(400));
        ((EditText) dialog.findViewById(R.id.amount)).setText("Rp 10.000");
        ((MaterialCheckBox) dialog.findViewById(R.id.markPaid)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        SharedPreferences prefs = activity.app.getPrefs();
        assertEquals(180, prefs.getString("print_header", "").length());
        assertEquals(360, prefs.getString("print_footer", "").length());
        // Saving the payment finishes the screen and then opens the transactions list.
        waitUntil(activity::isFinishing);
        assertEquals(10000, transaction(1012).getLong("paid"));
        assertEquals("Pembayaran transaksi #1012 sebesar 10000 disimpan", ShadowToast.getTextOfLatestToast());
        assertEquals(TransactionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void attachmentPreviewOpens() throws Exception {
        // the server replacement serves no images: point the attachment at a local PNG
        String png = new File("src/main/res/drawable/image_default.png").getAbsolutePath();
        // The backend record is changed before opening, so the loaded details point at the local
        // file.
        transaction(1004).getJSONObject("attachment").put("url", "file://" + png);
        TransactionDetailsActivity activity = open(1004);
        activity.findViewById(R.id.buttonAttachment).performClick();
        String download = activity.getString(R.string.download);
        // Picasso batches its results with a delay: let the clock run
        waitUntil(() -> {
            // Each poll moves the main looper clock 250 ms forward, so delayed image callbacks get
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog
                    && download.contentEquals(((AlertDialog) latest).getButton(AlertDialog.BUTTON_POSITIVE).getText());
        });
        assertTrue(findScaleView(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    /**
     * Depth-first search of the view tree; returns true at the first zoomable image view found.
     */
    private static boolean findScaleView(View view) {
        if (view instanceof SubsamplingScaleImageView) return true;
        if (!(view instanceof android.view.ViewGroup)) return false;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (findScaleView(group.getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    public void shareRendersTheReceiptAndSharesItsImage() {
        TransactionDetailsActivity activity = open(1002);
        // The fixture preferences already hold a "print_logo" entry, which the share intent is
        // expected to pass on as true.
        assertTrue(activity.app.getPrefs().contains("print_logo"));
        // The header is put straight into preferences rather than entered through the print
        // dialog.
        activity.app.getPrefs().edit().putString("print_header", "TOKO BUDI").apply();
        activity.findViewById(R.id.buttonShare).performClick();
        Intent render = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), render.getComponent().getClassName());
        assertEquals("TOKO BUDI", render.getStringExtra("header"));
        assertEquals(activity.app.formatCurrency(5000), render.getStringExtra("harga"));
        assertTrue(render.getBooleanExtra("print_logo", false));
        assertEquals("Bayar Tagihan PLN", ((TransactionDetails) render.getSerializableExtra("data")).getTitle());

        // Returning an image uri, as ShareActivity does, makes the screen start a chooser whose
        // send intent streams that uri.
        shadowOf(activity).receiveResult(render, Activity.RESULT_OK, new Intent().putExtra("image_uri", "content://media/1"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void printWithBluetoothOffAsksToTurnItOnThenListsPrinters() {
        TransactionDetailsActivity activity = open(1012);
        // With the adapter off, print first asks the system to enable Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.findViewById(R.id.buttonPrint).performClick();
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // An OK result after enabling lets the flow continue to the printer dialog with its device
        // field.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.device) != null);
    }

    @Test
    public void handlersShowFailuresAndKeepTheScreen() {
        TransactionDetailsActivity activity = open(1002);
        // One progress dialog is reused by every handler call below.
        ProgressDialog progress = new ProgressDialog.LoadingDialogBuilder(activity).build();
        progress.show();
        // A success flag of false hides the progress dialog and shows the server's message, while
        // the screen stays open.
        new SaveResponseHandler(activity, progress).onSuccess("{\"success\":false,\"message\":\"Saldo kurang\"}");
        assertFalse(progress.isShowing());
        assertEquals("Saldo kurang", message());
        assertFalse(activity.isFinishing());

        new VoucherListResponseHandler(activity, progress)
                .onSuccess("{\"success\":true,\"vouchers_by_id\":{\"success\":false,\"message\":\"Voucher tidak aktif\"}}");
        assertEquals("Voucher tidak aktif", message());

        Dialog confirm = new AlertDialogBuilder(activity).setMessage("?").show();
        // A failed sync leaves the confirmation dialog showing next to the error.
        new SyncTimeResponseHandler(activity, progress, confirm).onSuccess("{\"success\":false,\"message\":\"Coba lagi nanti\"}");
        assertTrue(confirm.isShowing());
        assertEquals("Coba lagi nanti", message());

        // A transport error's text is shown unchanged.
        new SaveResponseHandler(activity, progress).onError("HTTP 500");
        assertEquals("HTTP 500", message());
    }
}
