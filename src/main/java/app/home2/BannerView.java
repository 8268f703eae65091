/*
 * Turns banner data into a pager with a dots indicator. The constructor inflates
 * main_content_banner and finds the pager and the indicator. bind then copies the banner's config
 * and items into a SliderView.SliderData and passes the pager, the indicator and that data to
 * SliderView, whose setup drives the slides. data.config must be set before bind, which reads
 * every field of it.
 */
package app.home2;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import app.home.HomeBuilder;

import belanja.kuota.id.R;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A banner block: the banner images run in a SliderView with the banner's config.
 */
public class BannerView {
    public final HomeBuilder host;
    public final BannerData data;
    public final View container;
    private final ViewPager2 pager;
    private final DotsIndicator indicator;

    public static class BannerData {
        public List<BannerItem> items = new ArrayList<>();
        public BannerConfig config;

        public static class BannerItem {
            public String image, url;
        }

        public static class BannerConfig {
            /**
             * Defaults used when a key is missing: center_crop scaling, no custom indicator
             * colour, a left-aligned indicator that is shown, and auto-play every 5000 ms.
             */
            public String scaleType = "center_crop";
            public String indicatorColor = "";
            public String indicatorAlign = "left";
            public boolean showIndicator = true;
            public boolean autoPlay = true;
            public int autoPlayDelay = 5000;

            /**
             * Every key is optional: scale_type, indicator_color, indicator_align, show_indicator,
             * auto_play, auto_play_delay (ms). A missing key keeps the default above.
             */
            public static BannerConfig parse(JSONObject json) {
                BannerConfig config = new BannerConfig();
                // Each opt call returns the given fallback when its key is absent. For example,
                // {"auto_play": false} turns auto-play off but keeps center_crop and the 5000 ms
                // delay.
                config.scaleType = json.optString("scale_type", config.scaleType);
                config.indicatorColor = json.optString("indicator_color", config.indicatorColor);
                config.indicatorAlign = json.optString("indicator_align", config.indicatorAlign);
                config.showIndicator = json.optBoolean("show_indicator", config.showIndicator);
                config.autoPlay = json.optBoolean("auto_play", config.autoPlay);
                config.autoPlayDelay = json.optInt("auto_play_delay", config.autoPlayDelay);
                return config;
            }
        }
    }

    public BannerView(HomeBuilder host, BannerData data) {
        this.host = host;
        this.data = data;
        // Inflated without a parent, so the caller must add container to its own layout.
        container = View.inflate(host.activity, R.layout.main_content_banner, null);
        pager = container.findViewById(R.id.pager);
        indicator = container.findViewById(R.id.indicator);
    }

    /**
     * Returns this so that construction and binding can be chained in one expression.
     */
    public BannerView bind() {
        SliderView.SliderData slider = new SliderView.SliderData();
        slider.scaleType = data.config.scaleType;
        slider.indicatorColor = data.config.indicatorColor;
        slider.indicatorAlign = data.config.indicatorAlign;
        slider.showIndicator = data.config.showIndicator;
        slider.autoPlay = data.config.autoPlay;
        slider.autoPlayDelay = data.config.autoPlayDelay;
        // Items are copied field by field in list order, so the slide order matches the banner's
        // item order.
        for (BannerData.BannerItem item : data.items) {
            SliderView.SliderData.SliderItem slide = new SliderView.SliderData.SliderItem();
            slide.image = item.image;
            slide.url = item.url;
            slider.items.add(slide);
        }
        new SliderView(host, pager, indicator, slider).setup();
        return this;
    }
}
