/*
 * Form page callback that fills phone and customer ID fields from the activity's current
 * transaction instead of asking the user. Submitting goes to the target page, success reopens the
 * details screen for the returned id, and errors appear in a message dialog.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import dialogs.MessageHelper;
import dialogs.PageTypes;

class PrefilledFormListener implements PageTypes.PageCallback {
	final TransactionDetailsActivity activity;
	
	PrefilledFormListener(TransactionDetailsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPhoneNumberField(TextInputEditText inputField) {
		// Reads activity.transaction, so the transaction must be loaded before the form creates
		// its fields.
		inputField.setText(activity.transaction.getPhone());
	}
	
	@Override
	public void onCustomerIdField(TextInputEditText inputField) {
		inputField.setText(activity.transaction.getCustomerId());
	}
	
	@Override
	public void onSubmit(PageTypes targetPage, Map extras) {
		targetPage.submit(extras);
	}
	
	@Override
	public void onSuccess(int id, String data) {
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
