/*
 * Fills a top menu header from a TopMenuData tree. The constructor inflates the layout and looks
 * up each child view once, and bind() then pushes the data into those views. bind() sets the icon,
 * title and subtitle, and it shows an optional text button and an icon button that open their urls
 * through the data manager. It also colours a headline card whose left and right entries are
 * copied into a HeadlineSectionData and drawn by HeadlineSectionView. The menu list and the info
 * row are handed to TopMenuView's TopMenuListBinder and TopMenuInfoBinder, and bind() returns the
 * same instance so construction and binding chain.
 */
package app.home2;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.home.HomeBuilder;

import belanja.kuota.id.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

public class TopMenuView2
{
    public static class TopMenuData
    {
        /**
         * When true, the layout's background is removed so whatever lies behind the menu shows
         * through.
         */
        public boolean transparent;
        public String iconUrl;
        public String title, subtitle;
        /**
         * The nested data objects start out non-null, so the null checks in bind() only matter if
         * a caller sets one of them to null.
         */
        public ButtonData button = new ButtonData();
        public IconButtonData iconButton = new IconButtonData();
        public HeadlineData headline = new HeadlineData();
        public TopMenuView.TopMenuListBinder.TopMenuListData menu = new TopMenuView.TopMenuListBinder.TopMenuListData();
        public TopMenuView.TopMenuInfoBinder.TopMenuInfo info = new TopMenuView.TopMenuInfoBinder.TopMenuInfo();

        public static class ButtonData
        {
            /**
             * A null or empty text hides the button.
             */
            public String text, url;
        }

        public static class IconButtonData
        {
            /**
             * When iconButton is non-null, the image is always loaded and url is opened on tap.
             */
            public String image, url;
        }

        public static class HeadlineData
        {
            public static class HeadlineMenuData
            {
                public String title, subtitle, link;
            }

            /**
             * A colour string for Color.parseColor, used only outside dark mode.
             */
            public String backgroundColor;
            public HeadlineMenuData leftItem = new HeadlineMenuData();
            public HeadlineMenuData rightItem = new HeadlineMenuData();
        }
    }

    public final HomeBuilder context;
    public final View root;
    public final TopMenuData data;
    private final LinearLayout layout;
    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;
    private final MaterialButton button;
    private final ImageView rightIcon;
    private final MaterialCardView headlineCard;
    private final LinearLayout headlineMenu1;
    private final TextView headline1Title;
    private final TextView headline1Subtitle;
    private final LinearLayout headlineMenu2;
    private final TextView headline2Title;
    private final TextView headline2Subtitle;
    private final RecyclerView menuList;
    private final View infoDivider;
    private final LinearLayout infoLayout;
    private final ImageView infoIcon;
    private final TextView infoText;

    public TopMenuView2(HomeBuilder context, TopMenuData data)
    {
        // Every view lookup happens once here, so bind() works on a view tree that is already
        // resolved.
        this.context = context;
        this.data = data;
        root = View.inflate(context.activity, R.layout.main_content_custom_top_menu_v2, null);
        layout = root.findViewById(R.id.layout);
        icon = root.findViewById(R.id.topMenuV2Icon);
        title = root.findViewById(R.id.topMenuV2Text1);
        subtitle = root.findViewById(R.id.topMenuV2Text2);
        button = root.findViewById(R.id.topMenuV2Button);
        rightIcon = root.findViewById(R.id.topMenuV2RightImgBtn);
        headlineCard = root.findViewById(R.id.topMenuV2HeadlineCardView);
        headlineMenu1 = root.findViewById(R.id.topMenuV2HeadlineMenu1);
        headline1Title = root.findViewById(R.id.topMenuV2HeadlineMenu1Text1);
        headline1Subtitle = root.findViewById(R.id.topMenuV2HeadlineMenu1Text2);
        headlineMenu2 = root.findViewById(R.id.topMenuV2HeadlineMenu2);
        headline2Title = root.findViewById(R.id.topMenuV2HeadlineMenu2Text1);
        headline2Subtitle = root.findViewById(R.id.topMenuV2HeadlineMenu2Text2);
        menuList = root.findViewById(R.id.topMenuV2Menu);
        infoDivider = root.findViewById(R.id.topMenuV2InfoDivider);
        infoLayout = root.findViewById(R.id.topMenuV2InfoLayout);
        infoIcon = root.findViewById(R.id.topMenuV2InfoIcon);
        infoText = root.findViewById(R.id.topMenuV2Info);
    }

    public TopMenuView2 bind()
    {
        if(data.transparent)
        {
            // There is no else branch, so a menu that is not transparent keeps the layout's
            // background.
            layout.setBackground(null);
        }
        // iconUrl goes through getImageUrl before Picasso loads it into the icon.
        Picasso.get().load(context.dataManager.getImageUrl(data.iconUrl)).into(icon);
        title.setText(data.title);
        subtitle.setText(data.subtitle);

        // The button is shown only for non-empty text, and its listener reads button.url when it
        // is clicked, not when it is bound.
        if(data.button != null && !TextUtils.isEmpty(data.button.text))
        {
            button.setText(data.button.text);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> context.dataManager.handleUrl(data.button.url));
        }
        else
        {
            button.setVisibility(View.GONE);
        }

        // iconButton exists by default, so the right icon is loaded and clickable unless the field
        // is set to null.
        if(data.iconButton != null)
        {
            Picasso.get().load(context.dataManager.getImageUrl(data.iconButton.image)).into(rightIcon);
            rightIcon.setOnClickListener(v -> context.dataManager.handleUrl(data.iconButton.url));
        }
        else
        {
            rightIcon.setVisibility(View.GONE);
        }

        if(data.headline != null)
        {
            // In dark mode the configured background is ignored in favour of pinBgColor. In light
            // mode backgroundColor must be a string Color.parseColor accepts, such as "#RRGGBB";
            // without one the card keeps the layout's colour.
            if(context.dataManager.isDarkMode())
            {
                headlineCard.setCardBackgroundColor(context.activity.getResources().getColor(R.color.pinBgColor));
            }
            else if(data.headline.backgroundColor != null)
            {
                headlineCard.setCardBackgroundColor(Color.parseColor(data.headline.backgroundColor));
            }

            // Only title, value and url are copied. iconUrl, the colours and masked keep their
            // defaults, so HeadlineSectionView hides each icon, leaves the text colours alone and
            // shows the values in plain text.
            HeadlineSectionView.HeadlineSectionData headline = new HeadlineSectionView.HeadlineSectionData();
            headline.first.container = headlineMenu1;
            headline.first.title = data.headline.leftItem.title;
            headline.first.value = data.headline.leftItem.subtitle;
            headline.first.url = data.headline.leftItem.link;
            headline.second.container = headlineMenu2;
            headline.second.title = data.headline.rightItem.title;
            headline.second.value = data.headline.rightItem.subtitle;
            headline.second.url = data.headline.rightItem.link;
            // Each entry is drawn into its own container, headlineMenu1 or headlineMenu2.
            new HeadlineSectionView(context, headline).bind();
        }
        else
        {
            headlineCard.setVisibility(View.GONE);
        }

        // The menu list is bound on every call, with no check on data.menu here.
        new TopMenuView.TopMenuListBinder(context, menuList, data.menu).bind();

        // The divider and info row appear only when both the icon and the message are non-empty.
        if(data.info == null || TextUtils.isEmpty(data.info.icon) || TextUtils.isEmpty(data.info.message))
        {
            infoDivider.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
        }
        else
        {
            infoDivider.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            // The info binder fills the icon and text only after both views are made visible.
            new TopMenuView.TopMenuInfoBinder(context, data.info, infoLayout, infoIcon, infoText).bind();
        }
        // Returns the same instance so the caller can read root right after binding.
        return this;
    }
}
