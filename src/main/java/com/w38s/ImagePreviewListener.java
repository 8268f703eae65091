/*
 * Picasso callback for an attachment thumbnail. Once the thumbnail has loaded, it dismisses the
 * progress dialog and shows the same bitmap in a zoomable view inside a dialog that offers
 * download or close. If loading fails, it only dismisses the progress dialog.
 */
package com.w38s;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import belanja.kuota.id.R;

import com.squareup.picasso.Callback;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import loading.ProgressDialog;

import dialogs.AlertDialogBuilder;

import app.link.TransactionItem;

class ImagePreviewListener implements Callback {
	final TransactionDetailsActivity activity;
	final ProgressDialog dialog;
	final SubsamplingScaleImageView imageView;
	final ImageView thumbnail;
	final TransactionItem.Attachment attachment;
	
	ImagePreviewListener(TransactionDetailsActivity activity, ProgressDialog dialog, SubsamplingScaleImageView imageView, ImageView thumbnail, TransactionItem.Attachment attachment) {
		this.activity = activity;
		this.dialog = dialog;
		this.imageView = imageView;
		this.thumbnail = thumbnail;
		this.attachment = attachment;
	}
	
	@Override
	public void onSuccess() {
		dialog.dismiss();
		// The thumbnail's drawable is cast to BitmapDrawable, so this relies on Picasso having
		// already put a bitmap drawable into the thumbnail when onSuccess runs.
		imageView.setImage(ImageSource.bitmap(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()));
		new AlertDialogBuilder(activity.context)
				.setView(imageView)
				.setCancelable(true)
				.setPositiveButton(R.string.download, (di, which) -> {
					// downloadAttachment takes no arguments and works from activity state, so
					// downloadUrl has to be set before it is called.
					activity.downloadUrl = attachment.url;
					activity.downloadAttachment();
				})
				.setNegativeButton(R.string.close, (di, which) -> {
				})
				.show();
	}
	
	@Override
	public void onError(Exception e) {
		dialog.dismiss();
	}
}
