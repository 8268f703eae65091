/*
 * Builds an image carousel from JSON settings. SliderData.fromJson parses the display options and
 * the list of image and url pairs. setup() then fills a ViewPager2 with one SliderSupport fragment
 * per item through a SliderAdapter. With more than one item, setup() styles and aligns the dots
 * indicator when it is enabled, and it starts a handler loop that reposts itself. Each tick of the
 * loop moves the pager forward by one page and wraps to the first page after the last. The loop
 * reads the shared context.event string and skips the move while it is "onPause", "onStop" or
 * "onDestroy".
 */
package app.home2;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.home.HomeBuilder;
import app.home.SliderAdapter;

import app.fragments.SliderSupport;

import belanja.kuota.id.R;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SliderView
{
    private final HomeBuilder context;
    private final ViewPager2 pager;
    private final DotsIndicator indicator;
    private final SliderData data;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the view.
     * The handler is public, so code outside this class can remove its callbacks.
     */
    public final Handler handler;

    public static class SliderData extends SliderSupport.SliderBaseData
    {
        public boolean autoPlay, showIndicator;
        /**
         * The delay in milliseconds, used both for the first post and for every repost.
         */
        public int autoPlayDelay;
        public String indicatorColor, indicatorAlign;

        /**
         * Every key except indicator_align is required, and a missing one makes getString,
         * getBoolean or getInt throw JSONException. An absent indicator_align becomes "left".
         */
        public static SliderData fromJson(JSONObject json) throws JSONException
        {
            SliderData data = new SliderData();
            data.scaleType = json.getString("scale_type");
            data.indicatorColor = json.getString("indicator_color");
            data.indicatorAlign = json.has("indicator_align") ? json.getString("indicator_align") : "left";
            data.showIndicator = json.getBoolean("show_indicator");
            data.autoPlay = json.getBoolean("auto_play");
            data.autoPlayDelay = json.getInt("auto_play_delay");

            // Each entry must have both an image string and a url string, or parsing throws.
            JSONArray itemsJson = json.getJSONArray("items");
            for(int i = 0; i < itemsJson.length(); ++i)
            {
                SliderItem sliderItem = new SliderItem();
                sliderItem.image = itemsJson.getJSONObject(i).getString("image");
                sliderItem.url = itemsJson.getJSONObject(i).getString("url");
                data.items.add(sliderItem);
            }

            return data;
        }
    }

    public SliderView(HomeBuilder ctx, ViewPager2 pager, DotsIndicator indicator, SliderData data)
    {
        this.context = ctx;
        this.data = data;
        this.pager = pager;
        this.indicator = indicator;
        handler = new Handler();
    }

    private void scheduleAutoPlay()
    {
        // Removing pending posts first means a second setup() restarts one loop instead of running
        // two.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // If autoPlay is false at a tick, nothing is reposted and the loop ends.
                if (data.autoPlay)
                {
                    // While the host is paused, stopped or destroyed, the tick skips the move but
                    // still reposts, so playback resumes once the event changes.
                    if (!context.event.equals("onStop") && !context.event.equals("onPause") && !context.event.equals("onDestroy"))
                    {
                        goToPage(pager.getCurrentItem() + 1);
                    }
                    handler.postDelayed(this, data.autoPlayDelay);
                }
            }
        }, data.autoPlayDelay);
    }

    /**
     * With 3 items, asking for page 3 from the last page gives page 0; any page below the item
     * count is used unchanged.
     */
    private void goToPage(int page)
    {
        if (page >= data.items.size())
        {
            page = 0;
        }
        pager.setCurrentItem(page, true);
    }

    public void setup()
    {
        // The activity must be a FragmentActivity, because the adapter hosts one fragment per
        // slide.
        SliderAdapter adapter = new SliderAdapter((FragmentActivity) context.activity);

        for (SliderSupport.SliderBaseData.SliderItem item : data.items)
        {
            adapter.addFragment(SliderSupport.newInstance(data.scaleType, item), "");
        }
        pager.setAdapter(adapter);

        // A single slide never shows the indicator, even when showIndicator is set.
        if (data.showIndicator && data.items.size() > 1)
        {
            indicator.setViewPager2(pager);
            indicator.setVisibility(View.VISIBLE);

            int color;
            // Dark mode or an empty colour string falls back to colorPrimary; otherwise the string
            // must be one that Color.parseColor accepts.
            if (context.dataManager.isDarkMode() || data.indicatorColor.isEmpty())
            {
                color = context.activity.getResources().getColor(R.color.colorPrimary);
            }
            else
            {
                color = Color.parseColor(data.indicatorColor);
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            // Any value other than "center" or "right", including "left", pins the dots to the
            // start edge. Each case also removes the other two rules, so an alignment left over
            // from an earlier setup() cannot stay in effect.
            switch (data.indicatorAlign)
            {
                case "left":
                default:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    break;
                case "center":
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    break;
                case "right":
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                    break;
            }
            // Setting the params back makes the changed rules take effect.
            indicator.setLayoutParams(layoutParams);

            // The selected dot and the other dots get the same colour.
            indicator.setSelectedDotColor(color);
            indicator.setDotsColor(color);
        }
        else
        {
            indicator.setVisibility(View.GONE);
        }

        // Auto-play needs at least two pages; with fewer, any earlier loop is cancelled instead.
        if (data.items.size() > 1)
        {
            scheduleAutoPlay();
        }
        else
        {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
