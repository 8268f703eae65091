/*
 * Builds the home screen twice. First it renders the main page stored in AppSession, so content
 * shows without waiting. Then one "get" request asks for main_page, config and products together;
 * a successful answer saves all three and renders the fresh page in place of the stored one.
 * HomeBuilder draws the items and reports back through a PageCallback: phone and customer-id
 * fields get contact picking, a submit goes back to the PageTypes that made it, and a finished
 * order opens its transaction details.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.home.HomeBuilder;

import belanja.kuota.id.R;

import com.google.android.material.textfield.TextInputEditText;

import dialogs.MessageHelper;
import dialogs.PageTypes;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import r8.NavigationHelper;

import utils.ApiClient;

/**
 * The home screen: renders the stored main page at once, then keeps the config and product catalog
 * the server answers and renders its main page. Its order forms pick numbers from the contacts.
 */
public class HomeActivity extends ContactPickerActivity {
    private LinearLayout container;
    private HomeBuilder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        container = findViewById(R.id.container);
        builder = new HomeBuilder(this, container, new PageTypes.PageCallback() {
            @Override
            public void onPhoneNumberField(TextInputEditText editText) {
                // Picking a contact fills the field with the number only; the name and label are
                // dropped.
                setListener(editText, (number, name, label) -> setTextAndCursor(editText, number));
            }

            @Override
            public void onCustomerIdField(TextInputEditText editText) {
                setListener(editText, (number, name, label) -> setTextAndCursor(editText, number));
            }

            @Override
            public void onSubmit(PageTypes pageTypes, Map<String, String> parameters) {
                pageTypes.submit(parameters);
            }

            @Override
            public void onSuccess(int id, String data) {
                // Opens the order just made; TransactionDetailsActivity loads it by the "id"
                // extra, and "data" is added only when the callback receives non-null data.
                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                intent.putExtra("id", id);
                if (data != null)
                    intent.putExtra("data", data);
                startActivity(intent);
            }

            @Override
            public void onError(String message) {
                MessageHelper.showMessage(context, message, false);
            }
        });
        navigationHelper = new NavigationHelper(this);
        builder.setListener(navigationHelper);
        // Runs before the network answer arrives. An unparsable stored page leaves the container
        // empty, because render swallows the JSON error.
        render(app.getMainPage());

        Map<String, String> params = app.buildRequestParams();
        // The indexed requests[n] keys ask for three parts in one round trip.
        params.put("requests[0]", "main_page");
        params.put("requests[1]", "config");
        params.put("requests[2]", "products");
        new ApiClient(this).post(app.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        app.saveConfig(json);
                        app.saveProducts(json.getJSONArray("products"));
                        JSONArray mainPage = json.getJSONArray("main_page");
                        app.saveMainPage(mainPage);
                        // Clears the stored rendering first, so the fresh page replaces it instead
                        // of being appended after it.
                        container.removeAllViews();
                        render(mainPage.toString());
                    }
                } catch (JSONException ignored) {
                }
            }

            // A failed request leaves the stored page on screen, with no message.
            @Override
            public void onError(String message) {
            }
        });
    }

    private void render(String mainPage) {
        try {
            builder.renderItems(new JSONArray(mainPage));
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // builder.event holds the latest lifecycle stage for the builder; each of the four
        // overrides sets it after the super call.
        builder.event = "onResume";
    }

    @Override
    protected void onPause() {
        super.onPause();
        builder.event = "onPause";
    }

    @Override
    protected void onStop() {
        super.onStop();
        builder.event = "onStop";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        builder.event = "onDestroy";
    }
}
