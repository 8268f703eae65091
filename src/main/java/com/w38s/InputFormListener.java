/*
 * Form page callback that fills phone and customer ID fields from a picked contact and passes
 * submission on to the target page. On success it reopens the transaction details screen for the
 * returned id and finishes the current one; errors are shown in a message dialog.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import dialogs.MessageHelper;
import dialogs.PageTypes;

class InputFormListener implements PageTypes.PageCallback {
	final TransactionDetailsActivity activity;
	
	InputFormListener(TransactionDetailsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPhoneNumberField(TextInputEditText field) {
		// Only the picker callback's first argument is written into the field; the other two are
		// ignored.
		activity.pickContact(field, (k, v, i) -> activity.setContactNumber(field, k));
	}
	
	@Override
	public void onCustomerIdField(TextInputEditText field) {
		activity.pickContact(field, (k, v, i) -> activity.setContactNumber(field, k));
	}
	
	@Override
	public void onSubmit(PageTypes targetPage, Map extras) {
		targetPage.submit(extras);
	}
	
	@Override
	public void onSuccess(int id, String data) {
		// A fresh details screen is started and this one finished, so the screen reloads for the
		// new id; "data" is attached only when it is non-null.
		Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
		intent.putExtra("id", id);
		if (data != null)
			intent.putExtra("data", data);
		activity.startActivity(intent);
		activity.finish();
	}
	
	@Override
	public void onError(String message) {
		MessageHelper.showMessage(activity.context, message, false);
	}
}
