package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import belanja.kuota.id.R;

/**
 * A preference row that shows a bitmap (the print logo) at its end. With animate, the next change
 * of the image or summary fades in.
 */
public class ImagePreference extends Preference {
    private Bitmap image;
    private boolean animate;

    public ImagePreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_image);
    }

    /** The image, or null to show none. */
    public void setImage(Bitmap image, boolean animate) {
        this.image = image;
        this.animate = animate;
        notifyChanged();
    }

    public Bitmap getImage() {
        return image;
    }

    public void updateSummary(CharSequence summary, boolean animate) {
        this.animate = animate;
        setSummary(summary);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView imageView = (ImageView) holder.findViewById(R.id.image);
        imageView.setImageBitmap(image);
        imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
        if (animate) {
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            animate = false;
        }
    }
}
