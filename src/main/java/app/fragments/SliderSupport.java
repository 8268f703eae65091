/*
 * Builds one full-size image page for a slider from a scale type, an image address and a tap url.
 * newInstance packs those values into the fragment's arguments. onCreateView reads them back,
 * creates an ImageView, loads the picture with Picasso and hooks a tap to the app session's url
 * handling.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.link.AppSession;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One slider page: an image that opens its url when tapped.
 */
public class SliderSupport extends Fragment {

    /**
     * Plain holder for a whole slider: one scale type shared by every page, plus its items in
     * display order.
     */
    public static class SliderBaseData {
        /** An ImageView.ScaleType name in any case, e.g. "center_crop" or "fit_xy". */
        public String scaleType;
        public List<SliderItem> items = new ArrayList<>();

        public static class SliderItem {
            public String image, url;
        }
    }

    /**
     * The values go into the arguments bundle rather than into fields so they survive when the
     * framework re-creates the fragment.
     */
    public static SliderSupport newInstance(String scaleType, SliderBaseData.SliderItem item) {
        Bundle args = new Bundle();
        args.putString("scale_type", scaleType);
        args.putString("image", item.image);
        args.putString("url", item.url);
        SliderSupport fragment = new SliderSupport();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(requireContext());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The name is upper-cased with the root locale to match the enum constants, so
        // "center_crop" becomes CENTER_CROP. valueOf throws IllegalArgumentException for a name
        // with no matching constant, and a missing scale_type fails even earlier, on toUpperCase.
        image.setScaleType(ImageView.ScaleType.valueOf(requireArguments().getString("scale_type").toUpperCase(Locale.ROOT)));
        Picasso.get().load(requireArguments().getString("image")).into(image);
        String url = requireArguments().getString("url");
        // An empty url leaves the image without a tap action.
        if (url != null && !url.isEmpty()) {
            image.setOnClickListener(v -> AppSession.getInstance(requireContext()).handleUrl(url));
        }
        return image;
    }
}
