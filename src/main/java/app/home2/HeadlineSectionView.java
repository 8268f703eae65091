/*
 * Draws a two-entry headline strip. bind() runs bindItem on the first item and then the second,
 * and each item carries its own target container. For each item a fresh row is inflated and filled
 * with an icon, a title and a value, and the value may be masked behind a tap-to-reveal toggle.
 * Outside dark mode the texts are tinted from the item's colour strings, and a click on the
 * container opens the item's url through the data manager. Old rows are removed first, so binding
 * again replaces the row instead of adding another.
 */
package app.home2;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.home.HomeBuilder;

import belanja.kuota.id.R;

import com.squareup.picasso.Picasso;

import androidx.core.content.ContextCompat;

public class HeadlineSectionView
{
    public static class HeadlineSectionData
    {
        public static class HeadlineItemData
        {
            /**
             * Receives the inflated row and the click listener, so it must be set before bind()
             * runs.
             */
            public LinearLayout container;
            /**
             * The two colours are strings for Color.parseColor, such as "#RRGGBB", and are applied
             * only outside dark mode.
             */
            public String iconUrl, title, value, titleColor, valueColor, url;
            /**
             * When true, the value starts out as stars and a tap on it shows the real text.
             */
            public boolean masked = false;
        }
        public HeadlineItemData first = new HeadlineItemData(), second = new HeadlineItemData();
    }

    private final HomeBuilder context;
    private final HeadlineSectionView.HeadlineSectionData data;

    public HeadlineSectionView(HomeBuilder context, HeadlineSectionView.HeadlineSectionData data)
    {
        this.context = context;
        this.data = data;
    }

    private void bindItem(HeadlineSectionData.HeadlineItemData item)
    {
        // Clearing first keeps exactly one row in the container however often the item is bound.
        item.container.removeAllViews();

        View itemView = View.inflate(context.activity, R.layout.main_content_custom_top_menu_v3_headline_item, null);
        ImageView icon = itemView.findViewById(R.id.icon);
        TextView title = itemView.findViewById(R.id.text);
        TextView value = itemView.findViewById(R.id.text2);

        // A null or empty icon URL sets the icon to GONE, so the texts take up its space.
        if(item.iconUrl == null || item.iconUrl.isEmpty())
        {
            icon.setVisibility(View.GONE);
        }
        else
        {
            icon.setVisibility(View.VISIBLE);
            Picasso.get().load(context.dataManager.getImageUrl(item.iconUrl)).into(icon);
        }
        title.setText(item.title);

        if (item.masked)
        {
            // Tapping the value toggles between the masked and the plain text
            String maskedText = "*".repeat(item.value.length() - 1);
            // The mask is one star shorter than the value, so "123456" shows "*****".
            value.setText(maskedText);
            value.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context.activity, R.drawable.outline_visibility_24), null);

            value.setOnClickListener(v ->
            {
                // The state is read back from the text itself, so no flag is kept; the eye icon
                // flips along with the text.
                if (value.getText().equals(maskedText))
                {
                    value.setText(item.value);
                    value.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context.activity, R.drawable.outline_visibility_off_24), null);
                }
                else
                {
                    value.setText(maskedText);
                    value.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context.activity, R.drawable.outline_visibility_24), null);
                }
            });
        }
        else
        {
            value.setText(item.value);
        }

        // In dark mode both texts keep the layout's colours.
        if (!context.dataManager.isDarkMode())
        {
            if (item.titleColor != null && !item.titleColor.isEmpty())
            {
                title.setTextColor(Color.parseColor(item.titleColor));
            }
            if (item.valueColor != null && !item.valueColor.isEmpty())
            {
                value.setTextColor(Color.parseColor(item.valueColor));
            }
        }

        // An empty url clears any earlier listener, so a container that is bound again does not
        // keep an old action.
        if(!item.url.isEmpty())
        {
            item.container.setOnClickListener(v ->
            {
                context.dataManager.handleUrl(item.url);
            });
        }
        else
        {
            item.container.setOnClickListener(null);
        }

        item.container.addView(itemView);
    }

    public void bind()
    {
        bindItem(data.first);
        bindItem(data.second);
    }
}
