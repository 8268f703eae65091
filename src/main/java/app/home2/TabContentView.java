/*
 * Builds a bar of chip tabs. Each tab carries a JSON array of content items, and the selected
 * tab's items are drawn into a page area below the bar. build() makes one Chip per entry in
 * data.tabs, styles it as inactive, gives it a click listener, sets margins on the tab views and
 * then shows the first tab. switchTab() styles the chosen chip as active and replaces the page
 * with a new nested HomeBuilder that renders the tab's contents. It then slides the page in from
 * the side that matches the direction of the move and styles the previous chip as inactive.
 * selectedIndex is the state shared by all the listeners, and it changes only after switchTab
 * returns without an exception.
 */
package app.home2;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import app.home.HomeBuilder;

import belanja.kuota.id.R;

import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;

import dialogs.PageTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabContentView
{
    public final HomeBuilder context;
    public final View root;
    public final TabsData data;
    private final TabLayout tabLayout;
    private final LinearLayout pageLayout;
    /**
     * The index of the tab on show. It starts at 0 because build() shows the first tab.
     */
    int selectedIndex = 0;

    public static class TabsData
    {
        /**
         * Each element is an object with a "title" string and a "contents" array.
         */
        public JSONArray tabs;
        public TabStyle style = new TabStyle();

        public static class TabStyle
        {
            public ColorPair background = new ColorPair();
            public ColorPair stroke = new ColorPair();
            public ColorPair text = new ColorPair();

            public static class ColorPair
            {
                /**
                 * Colour strings for Color.parseColor. A pair is used only when both of its values
                 * are non-empty.
                 */
                public String inactive, active;
            }
        }
    }

    public TabContentView(HomeBuilder context, TabsData data)
    {
        this.context = context;
        this.data = data;
        root = View.inflate(context.activity, R.layout.main_content_tab, null);
        tabLayout = root.findViewById(R.id.tabs);
        pageLayout = root.findViewById(R.id.pages);
    }

    private int dpToPx(int dp)
    {
        // Uses the system display density, so 8 dp at a density of 2.0 gives 16 px; the cast drops
        // any fraction.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private HomeBuilder createPage(LinearLayout pageLayout, PageTypes.PageCallback listener)
    {
        // Clearing first leaves only the new page's views in the layout.
        pageLayout.removeAllViews();
        HomeBuilder builder = new HomeBuilder(context.activity, pageLayout, listener);
        // Each nested builder points at the outermost page: a top-level context passes itself, and
        // a nested context passes its own page along.
        builder.page = context.page == null ? context : context.page;
        return builder;
    }

    private void applyInactiveStyle(Chip chip, TabsData.TabStyle style)
    {
        // For each of fill, text and stroke, the configured inactive colour is used only when both
        // values of the pair are non-empty. Otherwise the built-in colours apply: colorBackground,
        // colorPrimary and primaryToDark.
        if (style != null && style.background != null && !style.background.inactive.isEmpty() && !style.background.active.isEmpty())
        {
            chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(style.background.inactive)));
        }
        else
        {
            chip.setChipBackgroundColor(ColorStateList.valueOf(context.activity.getResources().getColor(R.color.colorBackground)));
        }

        if (style != null && style.text != null && !style.text.inactive.isEmpty() && !style.text.active.isEmpty())
        {
            chip.setTextColor(Color.parseColor(style.text.inactive));
        }
        else
        {
            chip.setTextColor(context.activity.getResources().getColor(R.color.colorPrimary));
        }

        if (style != null && style.stroke != null && !style.stroke.inactive.isEmpty() && !style.stroke.active.isEmpty())
        {
            chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(style.stroke.inactive)));
        }
        else
        {
            chip.setChipStrokeColor(ColorStateList.valueOf(context.activity.getResources().getColor(R.color.primaryToDark)));
        }
    }

    private void applyActiveStyle(Chip chip, TabsData.TabStyle style)
    {
        // Uses the same pair checks as applyInactiveStyle, but takes the active values, with
        // colorPrimary, white and colorPrimary as the built-in fallbacks.
        if (style != null && style.background != null && !style.background.inactive.isEmpty() && !style.background.active.isEmpty())
        {
            chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(style.background.active)));
        }
        else
        {
            chip.setChipBackgroundColor(ColorStateList.valueOf(context.activity.getResources().getColor(R.color.colorPrimary)));
        }

        if (style != null && style.text != null && !style.text.inactive.isEmpty() && !style.text.active.isEmpty())
        {
            chip.setTextColor(Color.parseColor(style.text.active));
        }
        else
        {
            chip.setTextColor(context.activity.getResources().getColor(R.color.white));
        }

        if (style != null && style.stroke != null && !style.stroke.inactive.isEmpty() && !style.stroke.active.isEmpty())
        {
            chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(style.stroke.active)));
        }
        else
        {
            chip.setChipStrokeColor(ColorStateList.valueOf(context.activity.getResources().getColor(R.color.colorPrimary)));
        }
    }

    private void switchTab(JSONArray contents, TabsData.TabStyle style, int lastSelectedIndex, int selectedIndex) throws JSONException
    {
        // An index with no tab leaves everything as it was, including the page.
        TabLayout.Tab tabLink = tabLayout.getTabAt(selectedIndex);
        if (tabLink != null)
        {
            Chip selectedTab = (Chip) tabLink.getCustomView();
            if (selectedTab != null)
            {
                applyActiveStyle(selectedTab, style);
            }

            // The page is built again from contents on every switch, so the views of the tab shown
            // before are thrown away.
            HomeBuilder pageBuilder = createPage(pageLayout, context.actionListener);
            pageBuilder.renderItems(contents);

            // Equal indices, as in the first call from build(), skip both the animation and the
            // restyling of a previous chip.
            if (lastSelectedIndex != selectedIndex)
            {
                Animation transition;
                // A move to a higher index, such as from 0 to 2, loads trans_left_in; a move to a
                // lower index loads trans_right_in.
                if (lastSelectedIndex < selectedIndex)
                {
                    transition = AnimationUtils.loadAnimation(context.activity, R.anim.trans_left_in);
                }
                else
                {
                    transition = AnimationUtils.loadAnimation(context.activity, R.anim.trans_right_in);
                }
                transition.setDuration(300);
                pageLayout.startAnimation(transition);

                // The previous chip is restyled only after the new page is in place.
                tabLink = tabLayout.getTabAt(lastSelectedIndex);
                if (tabLink != null)
                {
                    Chip previousTab = (Chip) tabLink.getCustomView();
                    if (previousTab != null)
                    {
                        applyInactiveStyle(previousTab, style);
                    }
                }
            }
        }
    }

    public TabContentView build()
    {
        try
        {
            for (int i = 0; i < data.tabs.length(); ++i)
            {
                JSONObject tab = data.tabs.getJSONObject(i);

                TabLayout.Tab tabLink = tabLayout.newTab();

                Chip tabChip = (Chip) View.inflate(context.activity, R.layout.tab_textview_menu, null);
                // The tag stores the tab's position, which the listener reads back as the clicked
                // index.
                tabChip.setTag(Integer.valueOf(i));
                tabChip.setText(tab.getString("title"));
                applyInactiveStyle(tabChip, data.style);
                tabLink.setCustomView(tabChip);

                tabChip.setOnClickListener(v ->
                {
                    int clickedIndex = (int) tabChip.getTag();
                    if (selectedIndex != clickedIndex)
                    {
                        try
                        {
                            // tab.getJSONArray runs before switchTab, so a missing "contents" key
                            // throws before any restyling, and selectedIndex keeps its old value.
                            // selectedIndex is passed in as the previous tab before it is
                            // overwritten.
                            switchTab(tab.getJSONArray("contents"), data.style, selectedIndex, clickedIndex);
                            selectedIndex = clickedIndex;
                        }
                        catch (JSONException e)
                        {

                        }
                    }
                });

                tabLayout.addTab(tabLink);
            }

            // The TabLayout's first child holds one view per tab, and giving each view 8 dp
            // margins on both sides spaces the chips apart.
            for (int i = 0; i < tabLayout.getTabCount(); ++i)
            {
                ViewGroup tabViewGroup = (ViewGroup) tabLayout.getChildAt(0);
                View tabChild = tabViewGroup.getChildAt(i);
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) tabChild.getLayoutParams();
                margins.setMargins(dpToPx(8), 0, dpToPx(8), 0);
                tabChild.requestLayout();
            }

            // Showing tab 0 with both indices at 0 styles it as active and renders its page
            // without animation. An empty tabs array makes getJSONObject(0) throw, and the catch
            // below lets build() still return.
            switchTab(data.tabs.getJSONObject(0).getJSONArray("contents"), data.style, 0, 0);
        }
        catch (JSONException e)
        {

        }

        // Returning the instance lets the caller chain straight on to root.
        return this;
    }
}
