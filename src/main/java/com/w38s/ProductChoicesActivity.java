/*
 * Lists the vouchers of a product row. The ids from the "product" extra go out in one
 * vouchers_by_id request, and each result is parsed by VoucherParser and appended to a
 * ProductAdapter. Tapping a product, or its info button, opens ProductDetailsActivity with that
 * product. A network error or a JSON error leaves the list as far as it had got, with no message.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.ProductAdapter;
import app.link.VoucherParser;

import belanja.kuota.id.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

/**
 * Every voucher of a home product row. Extras: "title", and "product", the ids in List.toString
 * form such as "[12, 7]".
 */
public class ProductChoicesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_choices_activity);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ProductAdapter adapter = new ProductAdapter(this);
        adapter.setListener(new ProductAdapter.OnProductActionListener() {
            @Override
            public void onProductClick(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                // The adapter's item at the tapped position is passed whole as the "productModel"
                // extra.
                intent.putExtra("productModel", adapter.getProduct(position));
                startActivity(intent);
            }

            @Override
            public void onProductInfoClick(int position) {
                // The order form is reached from the details screen.
                onProductClick(position);
            }
        });
        recyclerView.setAdapter(adapter);

        // "[12, 7]" is asked for as ",12,7", the form the product rows send.
        String ids = "," + getIntent().getStringExtra("product").replaceAll("[\\[\\] ]", "");
        Map<String, String> params = app.buildRequestParams();
        // An empty list "[]" sends just ",".
        params.put("requests[vouchers_by_id][id]", ids);
        new ApiClient(this).post(app.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray results = new JSONObject(response).getJSONObject("vouchers_by_id").getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        // Items are added one by one in the server's order; if one fails to parse,
                        // the loop stops and the items already added stay.
                        adapter.addItem(VoucherParser.fromJson(ProductChoicesActivity.this, results.getJSONObject(i)));
                    }
                } catch (JSONException ignored) {
                }
            }

            // A failed request leaves the list empty, with no message to the user.
            @Override
            public void onError(String message) {
            }
        });
    }
}
