/*
 * Parses the voucher list reply when both the outer reply and its vouchers_by_id section report
 * success. It displays a view for the voucher whose id matches the transaction's voucher id and
 * saves every description it finds. A failure message at either level, or a JSON error, is shown
 * in a dialog; a network error only dismisses the progress dialog.
 */
package com.w38s;

import loading.ProgressDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import dialogs.MessageHelper;

import app.link.VoucherParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

class VoucherListResponseHandler implements ApiClient.ApiCallback {
	final TransactionDetailsActivity activity;
	final ProgressDialog progressDialog;
	
	VoucherListResponseHandler(TransactionDetailsActivity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public void onSuccess(String response) {
		progressDialog.dismiss();
		try {
			JSONObject jo = new JSONObject(response);
			if (jo.getBoolean("success")) {
				if (jo.getJSONObject("vouchers_by_id").getBoolean("success")) {
					JSONArray vouchers = jo.getJSONObject("vouchers_by_id").getJSONArray("results");
					Map<String, String> descriptions = new HashMap<>();
					for (int i = 0; i < vouchers.length(); i++) {
						JSONObject voucher = vouchers.getJSONObject(i);
						// The loop does not stop at the matching voucher, because descriptions are
						// still collected from the vouchers after it.
						if (activity.transaction.getVoucherId() == voucher.getInt("id")) {
							VoucherParser parser = VoucherParser.fromJson(activity.context, voucher);
							activity.createVoucherView(parser).display();
						}
						if (voucher.has("description"))
							descriptions.put(String.valueOf(voucher.getInt("id")), voucher.getString("description"));
					}
					if (!descriptions.isEmpty())
						activity.app.saveVouchersDescription(descriptions);
				} else {
					MessageHelper.showMessage(activity.context, jo.getJSONObject("vouchers_by_id").getString("message"), false);
				}
			} else {
				MessageHelper.showMessage(activity.context, jo.getString("message"), false);
			}
		} catch (JSONException e) {
			String message = e.getMessage();
			Objects.requireNonNull(message);
			MessageHelper.showMessage(activity.context, message, false);
		}
	}
	
	@Override
	public void onError(String message) {
		progressDialog.dismiss();
	}
}
