/*
 * Loads one transaction through AppSession by the "id" extra. On success it fills the detail
 * fields, keeps the TransactionItem and its receipt, and wires the attachment, print, share and
 * sync buttons. A second request then fetches the transaction's voucher, which createVoucherView
 * can wrap in a VoucherView with the order buttons. Printing runs through BluetoothConnector and
 * its listener, which share this activity's package-visible fields; printReceipt writes plain text
 * to printerSocket. Payment updates and status sync post to their own endpoints and pass the
 * replies to separate handler classes.
 */
package com.w38s;

import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import app.link.TransactionDetails;
import app.link.TransactionItem;
import app.link.VoucherParser;
import app.util.MessageBar;

import belanja.kuota.id.R;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import dialogs.AlertDialogBuilder;
import dialogs.MessageHelper;
import dialogs.PageTypes;
import loading.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

import util.BluetoothConnector;
import utils.ApiClient;

/**
 * One transaction of the user, loaded by the "id" extra: its voucher, repeat order, attachment,
 * payment, Bluetooth receipt printing, receipt sharing and status sync.
 */
public class TransactionDetailsActivity extends ContactPickerActivity {

    /**
     * Not assigned in this class; downloadAttachment needs it to be a full URL whose last path
     * segment names the saved file.
     */
    String downloadUrl;
    Button printButton;
    /**
     * The connected printer's socket: printReceipt writes to it, checkBluetooth forgets it and
     * onDestroy closes it.
     */
    BluetoothSocket printerSocket;
    View connectingView;
    /**
     * Package-visible so that listeners such as ButtonClickListener can set the device error and
     * reach the connector; deviceInputLayout and connectingView belong to the print dialog shown
     * most recently.
     */
    TextInputLayout deviceInputLayout;
    BluetoothConnector bluetoothConnector;
    PaymentView paymentView;
    /**
     * Set in showTransaction, which also wires the buttons that read it, so it is set before any
     * of them can be tapped.
     */
    TransactionItem transaction;

    private TransactionDetails receipt;
    /**
     * True when the latest details answer carried a non-empty print_logo; it is passed on to
     * ShareActivity.
     */
    private boolean printLogo;
    /**
     * Both launchers are registered in onCreate, because result launchers must be registered
     * before the activity is started.
     */
    private ActivityResultLauncher<Intent> enableBluetooth;
    private ActivityResultLauncher<Intent> shareReceipt;

    /** The paid amount on the screen. */
    static class PaymentView {
        final TextView text;

        PaymentView(TextView text) {
            this.text = text;
        }

        /**
         * Shows the string as given; showTransaction formats it with formatCurrency first.
         */
        void setAmount(String amount) {
            text.setText(amount);
        }
    }

    /** The voucher of the transaction, with the repeat-order buttons. */
    class VoucherView {
        final VoucherParser voucher;

        VoucherView(VoucherParser voucher) {
            this.voucher = voucher;
        }

        /**
         * Shows the voucher name and wires both buttons; each opens the order form for this
         * voucher with a different PageCallback.
         */
        void display() {
            ((TextView) findViewById(R.id.voucher)).setText(voucher.getName());
            findViewById(R.id.voucherLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonRepeat).setOnClickListener(v -> order(voucher, new PrefilledFormListener(TransactionDetailsActivity.this)));
            findViewById(R.id.buttonOther).setOnClickListener(v -> order(voucher, new InputFormListener(TransactionDetailsActivity.this)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_details_activity);
        bluetoothConnector = new BluetoothConnector(new PrinterConnectionListener(this));
        // Once Bluetooth is turned on, bluetoothConnector.start() is called again, the same call
        // the print button makes.
        enableBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) bluetoothConnector.start();
        });
        shareReceipt = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled or empty result shares nothing; otherwise the "image_uri" string becomes
            // the stream of an image share chooser, with read access granted to the chosen app.
            if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(result.getData().getStringExtra("image_uri")));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        });
        // A missing id extra sends 0.
        app.requestTransactionDetails(new ApiClient(this), getIntent().getIntExtra("id", 0), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // Only a true success reaches showTransaction; a JSON error, including one
                        // thrown inside showTransaction, shows the exception text, and
                        // String.valueOf turns a null message into "null".
                        showTransaction(json);
                    } else {
                        MessageHelper.showMessage(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageHelper.showMessage(context, String.valueOf(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                MessageHelper.showMessage(context, message, false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Closing here releases the Bluetooth connection when the screen is destroyed.
            if (printerSocket != null) printerSocket.close();
        } catch (IOException ignored) {
            // the printer went away already
        }
    }

    /**
     * Throws if transaction_details or its receipt is missing; the content then stays hidden,
     * because it is made visible only near the end of this method.
     */
    private void showTransaction(JSONObject json) throws JSONException {
        JSONObject details = json.getJSONObject("transaction_details");
        transaction = TransactionItem.fromJson(this, details);
        receipt = TransactionDetails.fromJson(details.getJSONObject("receipt"));
        // the seller's logo for receipts; AppSession.getLogo falls back to it
        String logo = json.optString("print_logo");
        // An empty or missing print_logo keeps the value already saved and leaves printLogo false
        // for this screen.
        printLogo = !logo.isEmpty();
        if (printLogo) app.getPrefs().edit().putString("print_logo", logo).apply();
        ((TextView) findViewById(R.id.title)).setText("#" + transaction.getId() + " " + transaction.getProductId());
        ((TextView) findViewById(R.id.status)).setText(transaction.getStatus());
        ((TextView) findViewById(R.id.date)).setText(transaction.getDate());
        ((TextView) findViewById(R.id.phone)).setText(transaction.getPhone());
        ((TextView) findViewById(R.id.customerId)).setText(transaction.getCustomerId());
        ((TextView) findViewById(R.id.price)).setText(transaction.getPrice());
        ((TextView) findViewById(R.id.sn)).setText(transaction.getSerialNumber());
        paymentView = new PaymentView(findViewById(R.id.paid));
        paymentView.setAmount(app.formatCurrency(transaction.getPaidAmount()));
        TransactionItem.Attachment attachment = transaction.getAttachment();
        // The attachment block stays hidden when the transaction has none.
        if (attachment != null) {
            findViewById(R.id.attachmentLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonAttachment).setOnClickListener(v -> {
                ProgressDialog dialog = progressDialog();
                dialog.show();
                ImageView thumbnail = findViewById(R.id.attachment);
                // Picasso loads the image into the thumbnail; the callback receives the progress
                // dialog, a new SubsamplingScaleImageView, the thumbnail and the attachment.
                Picasso.get().load(attachment.url).into(thumbnail,
                        new ImagePreviewListener(this, dialog, new SubsamplingScaleImageView(context), thumbnail, attachment));
            });
        }
        findViewById(R.id.buttonPrint).setOnClickListener(v -> bluetoothConnector.start());
        findViewById(R.id.buttonShare).setOnClickListener(v -> share());
        findViewById(R.id.buttonSync).setOnClickListener(v -> confirmSync());
        findViewById(R.id.content).setVisibility(View.VISIBLE);

        // A second request fetches the voucher by the transaction's voucher id;
        // VoucherListResponseHandler receives the dialog shown here.
        ProgressDialog dialog = progressDialog();
        dialog.show();
        Map params = app.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", String.valueOf(transaction.getVoucherId()));
        new ApiClient(this).post(app.buildApiUrl("get"), params, new VoucherListResponseHandler(this, dialog));
    }

    private ProgressDialog progressDialog() {
        // Each call builds a new dialog that cannot be cancelled; the caller shows it and hands it
        // to the handler of its request.
        return new ProgressDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
    }

    /**
     * Package-visible so other classes of the package can wrap a voucher; the inner class needs
     * this activity instance.
     */
    VoucherView createVoucherView(VoucherParser voucher) {
        return new VoucherView(voucher);
    }

    /**
     * Opens the order form for the voucher; the given callback receives the form's events.
     */
    private void order(VoucherParser voucher, PageTypes.PageCallback callback) {
        PageTypes pageTypes = new PageTypes(this);
        pageTypes.setProduct(voucher);
        pageTypes.setCallback(callback);
        pageTypes.show();
    }

    /**
     * These two methods give other classes of the package the contact picking and field filling of
     * ContactPickerActivity.
     */
    void pickContact(TextInputEditText field, ContactSelectListener listener) {
        setListener(field, listener);
    }

    void setContactNumber(TextInputEditText field, String number) {
        setTextAndCursor(field, number);
    }

    /** Saves the attachment into the phone's Download folder. */
    void downloadAttachment() {
        // The last path segment names the file, so a URL ending in "/receipt.pdf" is saved as
        // receipt.pdf in Download; the system shows a notification while it runs and after it
        // completes.
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }

    /** Asks to turn Bluetooth on; once it is on, the printers are listed again. */
    void checkBluetooth() {
        // Forgets the earlier connection before the prompt; the socket is not closed here.
        printerSocket = null;
        enableBluetooth.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /** The print settings dialog: the printer to connect to, payment, paper size, header, footer. */
    void showDeviceList(Set<BluetoothDevice> devices) {
        View view = View.inflate(context, R.layout.print_settings_dialog, null);
        SharedPreferences prefs = app.getPrefs();
        // The set is copied into a list so that names and list keep one order; the print listeners
        // find a device by the index of its name, and when two devices share a name the first one
        // is chosen.
        ArrayList<BluetoothDevice> list = new ArrayList<>(devices);
        ArrayList<String> names = new ArrayList<>();
        AutoCompleteTextView device = view.findViewById(R.id.device);
        for (BluetoothDevice d : list) {
            names.add(d.getName());
            // Preselects the device whose address matches the saved print_device; passing false
            // stops the dropdown from filtering on that text.
            if (d.getAddress().equals(prefs.getString("print_device", ""))) device.setText(d.getName(), false);
        }
        device.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        deviceInputLayout = view.findViewById(R.id.deviceLayout);
        connectingView = view.findViewById(R.id.connecting);
        TextInputEditText amount = view.findViewById(R.id.amount);
        amount.setText(String.valueOf(transaction.getPaidAmount()));
        AutoCompleteTextView size = view.findViewById(R.id.paperSize);
        // The paper size defaults to 58mm; printReceipt reads this same preference.
        size.setText(prefs.getString("print_size", "58mm"), false);
        size.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[]{"58mm", "80mm"}));
        TextInputEditText header = view.findViewById(R.id.header);
        header.setText(prefs.getString("print_header", ""));
        TextInputEditText footer = view.findViewById(R.id.footer);
        footer.setText(prefs.getString("print_footer", ""));
        // The buttons get null listeners here; PrintSettingsDialogListener is given them when the
        // dialog shows, which lets Connect work while the dialog stays open.
        AlertDialog dialog = new AlertDialogBuilder(context)
                .setTitle(R.string.print_receipt)
                .setView(view)
                .setPositiveButton(R.string.print, null)
                .setNeutralButton(R.string.print_connect, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new PrintSettingsDialogListener(this, names, device, view, dialog, list, amount,
                view.findViewById(R.id.markPaid), size, header, footer));
        dialog.show();
    }

    /** Records what the buyer paid; the reply goes to SaveResponseHandler. */
    void updatePayment(long paid, long previous, String status, String source) {
        // Posts id, paid, previous, status and source to update-payment, with each amount sent as
        // a decimal string, e.g. 15000 as "15000".
        ProgressDialog dialog = progressDialog();
        dialog.show();
        Map params = app.buildRequestParams();
        params.put("id", String.valueOf(transaction.getId()));
        params.put("paid", String.valueOf(paid));
        params.put("previous", String.valueOf(previous));
        params.put("status", status);
        params.put("source", source);
        new ApiClient(this).post(app.buildApiUrl("update-payment"), params, new SaveResponseHandler(this, dialog));
    }

    /** The price the buyer is charged: the paid amount once there is one. */
    private String receiptPrice() {
        // A paid amount of 0 or less keeps getPrice() unchanged; any positive amount is formatted
        // with app.formatCurrency.
        return transaction.getPaidAmount() > 0 ? app.formatCurrency(transaction.getPaidAmount()) : transaction.getPrice();
    }

    /** Writes the receipt as plain text, one line per item, as wide as the saved paper size. */
    void printReceipt() {
        SharedPreferences prefs = app.getPrefs();
        // Any saved size starting with "80" gives 48 characters per line; every other size gives
        // 32.
        int width = prefs.getString("print_size", "58mm").startsWith("80") ? 48 : 32;
        String line = repeat('-', width) + "\n";
        StringBuilder text = new StringBuilder(prefs.getString("print_header", "")).append('\n').append(line);
        text.append(receipt.getDate()).append('\n').append(receipt.getTitle()).append('\n').append(line);
        for (String[] item : receipt.getItems()) {
            // Replaces {HARGA} in a value with receiptPrice(), so the receipt shows the amount
            // charged.
            String value = item[1].replace("{HARGA}", receiptPrice());
            // Pads the label and value to fill one line: at width 32, a label of 5 characters and
            // a value of 9 get 18 spaces. When the gap is 0 or less, the value moves to a line of
            // its own.
            int gap = width - item[0].length() - value.length();
            text.append(item[0]).append(gap > 0 ? repeat(' ', gap) : "\n").append(value).append('\n');
        }
        // The serial number block is printed only when the receipt has a serial number.
        if (!receipt.getSerialNumber().isEmpty())
            text.append(receipt.getSerialNumberLabel()).append(":\n").append(receipt.getSerialNumber()).append('\n');
        // Three trailing newlines leave blank paper after the footer.
        text.append(line).append(prefs.getString("print_footer", "")).append("\n\n\n");
        try {
            // The UTF-8 bytes are sent with no printer commands; a failed write shows a short
            // error bar and leaves the socket open.
            printerSocket.getOutputStream().write(text.toString().getBytes(StandardCharsets.UTF_8));
            printerSocket.getOutputStream().flush();
        } catch (IOException e) {
            MessageBar.make(context, getString(R.string.print_failed), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
        }
    }

    /**
     * Builds a string of count copies of c, used for the separator lines and the padding.
     */
    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** Renders the receipt as an image in ShareActivity; its "image_uri" result is shared. */
    private void share() {
        SharedPreferences prefs = app.getPrefs();
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("header", prefs.getString("print_header", ""));
        intent.putExtra("footer", prefs.getString("print_footer", ""));
        // For example, transaction 42 names the image transaction-42.png.
        intent.putExtra("file_name", "transaction-" + transaction.getId() + ".png");
        intent.putExtra("harga", receiptPrice());
        intent.putExtra("print_logo", printLogo);
        // The receipt object itself goes in as an extra, so TransactionDetails must be Parcelable
        // or Serializable.
        intent.putExtra("data", receipt);
        shareReceipt.launch(intent);
    }

    /** Asks the server to check the status again; the reply goes to SyncTimeResponseHandler. */
    private void confirmSync() {
        // Nothing is sent until the user confirms; the positive button then posts the id to
        // sync-transaction, and SyncTimeResponseHandler receives both the progress dialog and the
        // confirm dialog.
        new AlertDialogBuilder(context)
                .setMessage(R.string.transaction_sync_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.transaction_sync, (dialogInterface, which) -> {
                    ProgressDialog dialog = progressDialog();
                    dialog.show();
                    Map params = app.buildRequestParams();
                    params.put("id", String.valueOf(transaction.getId()));
                    new ApiClient(this).post(app.buildApiUrl("sync-transaction"), params,
                            new SyncTimeResponseHandler(this, dialog, dialogInterface));
                })
                .show();
    }
}
