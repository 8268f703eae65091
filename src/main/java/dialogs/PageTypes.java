package dialogs;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.link.AppSession;
import app.link.Product;
import app.link.VoucherParser;

import belanja.kuota.id.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

/**
 * The order form of one voucher: the phone-number and customer-id fields its product asks for,
 * labelled and typed as the product says. Submitting hands the fields to the callback, which
 * normally passes them on to submit(), which posts the order.
 */
public class PageTypes {

    public interface PageCallback {
        /** The phone field's contact button was tapped. */
        void onPhoneNumberField(TextInputEditText editText);

        /** The customer-id field's contact button was tapped. */
        void onCustomerIdField(TextInputEditText editText);

        void onSubmit(PageTypes pageTypes, Map<String, String> fields);

        /** The order was taken: the new transaction's id and its record as JSON. */
        void onSuccess(int id, String data);

        void onError(String message);
    }

    private final Activity activity;
    private VoucherParser product;
    private String phoneNumber;
    private String customerId;
    private PageCallback callback;
    private AlertDialog dialog;
    private MaterialButton submitButton;

    public PageTypes(Activity activity) {
        this.activity = activity;
    }

    public void setProduct(VoucherParser product) {
        this.product = product;
    }

    /** Prefills the phone field; null leaves it empty. */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** Prefills the customer-id field; null leaves it empty. */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCallback(PageCallback callback) {
        this.callback = callback;
    }

    public void show() {
        // A product missing from the saved catalog gets the plain form: a phone field only.
        Product provider = AppSession.getInstance(activity).getProductByKey(product.getProductId());
        View view = View.inflate(activity, R.layout.order_form_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(product.getName());
        ((TextView) view.findViewById(R.id.price)).setText(product.getPrice());
        TextInputLayout phoneLayout = view.findViewById(R.id.phoneNumberLayout);
        TextInputEditText phoneField = view.findViewById(R.id.phoneNumber);
        TextInputLayout customerIdLayout = view.findViewById(R.id.customerIdLayout);
        TextInputEditText customerIdField = view.findViewById(R.id.customerId);
        boolean usePhone = provider == null || provider.isUsePhoneNumber();
        boolean useCustomerId = provider != null && provider.getCustomerIdLabel() != null;
        if (usePhone) {
            String label = provider == null || provider.getPhoneNumberLabel() == null
                    ? activity.getString(R.string.phone_number) : provider.getPhoneNumberLabel();
            setUpField(phoneLayout, phoneField, label, provider == null ? null : provider.getPhoneNumberInputType(),
                    phoneNumber, provider == null || provider.isShowPhoneNumberButtons());
            phoneLayout.setEndIconOnClickListener(v -> callback.onPhoneNumberField(phoneField));
        }
        if (useCustomerId) {
            setUpField(customerIdLayout, customerIdField, provider.getCustomerIdLabel(),
                    provider.getCustomerIdInputType(), customerId, provider.isShowCustomerIdButtons());
            customerIdLayout.setEndIconOnClickListener(v -> callback.onCustomerIdField(customerIdField));
        }
        submitButton = view.findViewById(R.id.submit);
        submitButton.setOnClickListener(v -> {
            Map<String, String> fields = new HashMap<>();
            fields.put("voucher_id", String.valueOf(product.getId()));
            if (usePhone) fields.put("phone", String.valueOf(phoneField.getText()));
            if (useCustomerId) fields.put("customer_id", String.valueOf(customerIdField.getText()));
            callback.onSubmit(this, fields);
        });
        dialog = new AlertDialogBuilder(activity).setView(view).create();
        dialog.show();
    }

    private void setUpField(TextInputLayout layout, TextInputEditText field, String label, String inputType,
                            String value, boolean contactButton) {
        layout.setVisibility(View.VISIBLE);
        layout.setHint(label);
        field.setInputType(toInputType(inputType));
        if (value != null) field.setText(value);
        if (contactButton) {
            layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            layout.setEndIconDrawable(R.drawable.ic_phone_black_24dp);
            layout.setEndIconContentDescription(R.string.order_pick_contact);
        }
    }

    /** The product's input type name ("number", "phone", or text for anything else). */
    private static int toInputType(String name) {
        if ("number".equals(name)) return InputType.TYPE_CLASS_NUMBER;
        if ("phone".equals(name) || "tel".equals(name)) return InputType.TYPE_CLASS_PHONE;
        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * Posts the order. The server answers the new transaction's id and record (onSuccess, after
     * the form closes) or a refusal (onError, the form stays open).
     */
    public void submit(Map<String, String> fields) {
        AppSession app = AppSession.getInstance(activity);
        @SuppressWarnings("unchecked")
        Map<String, String> params = app.buildRequestParams();
        params.putAll(fields);
        if (submitButton != null) submitButton.setEnabled(false);
        new ApiClient(activity).post(app.buildApiUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (submitButton != null) submitButton.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        if (dialog != null) dialog.dismiss();
                        callback.onSuccess(json.getInt("id"), json.optString("data", null));
                    } else {
                        callback.onError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                if (submitButton != null) submitButton.setEnabled(true);
                callback.onError(message);
            }
        });
    }
}
