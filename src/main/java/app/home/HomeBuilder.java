/*
 * Builds a screen's home content from a JSON array of item descriptors. renderItems reads each
 * item's "id" and turns the item into a typed data object. addItem hands that object to
 * createView, which picks the matching view class by the object's type, binds it and appends the
 * result to the container. Tabs and categories have their own parsing helpers, and product items
 * are given the page callback. Titles of shown cards are gathered during rendering, and once the
 * page's own builder has finished, it prunes stored card content down to those titles.
 */
package app.home;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import app.home2.BannerView;
import app.home2.CategoryListView;
import app.home2.CategoryView;
import app.home2.MediaCard;
import app.home2.ProductCarousel;
import app.home2.ProductGridView;
import app.home2.ProductSectionView;
import app.home2.RunningTextView;
import app.home2.TabContentView;
import app.home2.TopMenuView;
import app.home2.TopMenuView2;
import app.home2.WebContentView;

import app.link.AppSession;
import app.link.Product;

import r8.NavigationHelper;

import dialogs.PageTypes;

import belanja.kuota.id.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeBuilder {
  public String event = "onCreate";
  public final AppSession dataManager;
  /**
   * Views are appended here in render order by addItem, and replaceItem swaps them by child index,
   * so child positions follow the order items were added.
   */
  public final LinearLayout container;
  public NavigationHelper listener;
  public final Activity activity;
  /**
   * Handed to each product carousel or section as its pageCallback; the builder itself calls
   * nothing on it.
   */
  public final PageTypes.PageCallback actionListener;
  /**
   * Titles of cards rendered by this builder and by its tabs' builders, used to prune stored card
   * content. It is never cleared, so repeated renderItems calls keep earlier titles.
   */
  private final ArrayList cardIds;
  /** The builder of the page whose tab this builder renders, or null for the page's own. */
  public HomeBuilder page;

  public HomeBuilder(Activity activity, LinearLayout container, PageTypes.PageCallback actionListener) {
    this.activity = activity;
    this.container = container;
    this.actionListener = actionListener;
    this.dataManager = AppSession.getInstance(activity);
    this.cardIds = new ArrayList();
  }

  /**
   * Each colors entry is an array with the inactive value at index 0 and the active value at index 1. A
   * missing key or an empty string gives "", an array shorter than two throws, and no colors
   * object at all leaves style null.
   */
  private void addTabs(JSONObject content) throws JSONException {
    // Each color lookup reads its array again. A key whose value is not an array throws
    // JSONException, which leaves renderItems and stops every item after this one.
    TabContentView.TabsData tabItem = new TabContentView.TabsData();
    JSONObject colors = content.has("colors") ? content.getJSONObject("colors") : null;
    if (colors != null) {
      tabItem.style.background.inactive =
        colors.has("background") && !colors.getJSONArray("background").getString(0).isEmpty()
          ? colors.getJSONArray("background").getString(0)
          : "";
      tabItem.style.background.active =
        colors.has("background") && !colors.getJSONArray("background").getString(1).isEmpty()
          ? colors.getJSONArray("background").getString(1)
          : "";
      tabItem.style.stroke.inactive =
        colors.has("border") && !colors.getJSONArray("border").getString(0).isEmpty()
          ? colors.getJSONArray("border").getString(0)
          : "";
      tabItem.style.stroke.active =
        colors.has("border") && !colors.getJSONArray("border").getString(1).isEmpty()
          ? colors.getJSONArray("border").getString(1)
          : "";
      tabItem.style.text.inactive =
        colors.has("text") && !colors.getJSONArray("text").getString(0).isEmpty()
          ? colors.getJSONArray("text").getString(0)
          : "";
      tabItem.style.text.active =
        colors.has("text") && !colors.getJSONArray("text").getString(1).isEmpty()
          ? colors.getJSONArray("text").getString(1)
          : "";
    } else {
      tabItem.style = null;
    }
    // The tab contents array is passed on unparsed, and getJSONArray throws if "contents" is
    // absent, so a tabs item without it aborts renderItems.
    tabItem.tabs = content.getJSONArray("contents");
    addItem(tabItem);
  }

  /**
   * Returns the bound root view for the data object's type, or null for any type not listed, which
   * addItem and replaceItem treat as nothing to show. Checks run top to bottom and the first
   * matching type decides the view.
   */
  private View createView(Object data) {
    if (data instanceof ProductGridView.ProductGridData) {
      return new ProductGridView(this, (ProductGridView.ProductGridData) data).bind().view;
    } else if(data instanceof TopMenuView2.TopMenuData) {
      return new TopMenuView2(this, (TopMenuView2.TopMenuData) data).bind().root;
    } else if (data instanceof TopMenuView.TopMenuData) {
      return new TopMenuView(this, (TopMenuView.TopMenuData) data).bind().view;
    } else if (data instanceof BannerView.BannerData) {
      return new BannerView(this, (BannerView.BannerData) data).bind().container;
    } else if (data instanceof RunningTextView.RunningTextData) {
      return new RunningTextView(this, (RunningTextView.RunningTextData) data).bind().view;
    } else if (data instanceof TopMenuView.TopMenuInfoBinder.TopMenuInfo) {
      return new MediaCard(this, (TopMenuView.TopMenuInfoBinder.TopMenuInfo) data).bind().view;
    } else if (data instanceof WebContentView.WebData) {
      // Web content is built through load() instead of bind(), and tabs below through build().
      return new WebContentView(this, (WebContentView.WebData) data).load().root;
    } else if (data instanceof ProductSectionView.ProductSectionData) {
      return new ProductSectionView(this, (ProductSectionView.ProductSectionData) data).bind().view;
    } else if (data instanceof ProductCarousel.CarouselModel) {
      return new ProductCarousel(this, (ProductCarousel.CarouselModel) data).bind().view;
    } else if (data instanceof CategoryView.CategoryData) {
      return new CategoryView(this, (CategoryView.CategoryData) data).bind().view;
    } else if (data instanceof TabContentView.TabsData) {
      return new TabContentView(this, (TabContentView.TabsData) data).build().root;
    } else if (data instanceof CategoryListView.CategoryListData) {
      return new CategoryListView(this, (CategoryListView.CategoryListData) data).bind().view;
    }
    return null;
  }

  /**
   * Data that createView does not recognise adds nothing and raises no error.
   */
  public void addItem(Object data) {
    View view = createView(data);
    if (view != null) {
      this.container.addView(view);
    }
  }

  /**
   * position must be an existing child index or removeViewAt throws. The old view is removed only
   * once a replacement exists, so unrecognised data leaves it in place.
   */
  public void replaceItem(int position, Object data) {
    View view = createView(data);
    if (view != null) {
      this.container.removeViewAt(position);
      this.container.addView(view, position);
    }
  }

  /**
   * Items are handled in array order, and each must have a string "id"; ids the switch does not
   * name are skipped. A JSONException from any item ends the loop, leaving earlier views added and
   * skipping the card pruning at the end.
   */
  public void renderItems(JSONArray items) throws JSONException {
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      switch (item.getString("id")) {
        case "tabs":
          addTabs(item);
          break;
        case "product": {
          // Product rows are skipped entirely for the "demo" account, compared case-insensitively.
          if (!this.dataManager.getUsername().equalsIgnoreCase("demo")) {
            JSONArray data = item.getJSONArray("data");
            if (data.length() > 0) {
              // Any orientation other than exactly "horizontal" falls through to the vertical
              // section layout; for example "Horizontal" gives a section.
              String orientation = item.getString("orientation");
              if (orientation.equals("horizontal")) {
                ProductCarousel.CarouselModel productItem =
                  new ProductCarousel.CarouselModel();
                productItem.title = item.getString("title");
                for (int x = 0; x < data.length(); x++) {
                  // Entries are read as ints and inserted at their own index, so array order is
                  // kept; a non-numeric entry throws.
                  productItem.products.add(x, data.getInt(x));
                }
                productItem.pageCallback = this.actionListener;
                addItem(productItem);
              } else {
                ProductSectionView.ProductSectionData productItem =
                  new ProductSectionView.ProductSectionData();
                productItem.title = item.getString("title");
                for (int x = 0; x < data.length(); x++) {
                  productItem.products.add(x, data.getInt(x));
                }
                productItem.pageCallback = this.actionListener;
                addItem(productItem);
              }
            }
          }
          break;
        }
        case "banner": {
          JSONArray data = item.getJSONArray("data");
          if (data.length() > 0) {
            BannerView.BannerData bannerData = new BannerView.BannerData();
            for (int x = 0; x < data.length(); x++) {
              BannerView.BannerData.BannerItem bannerItem = new BannerView.BannerData.BannerItem();
              bannerItem.image = data.getJSONObject(x).getString("image");
              bannerItem.url = data.getJSONObject(x).getString("url");
              bannerData.items.add(bannerItem);
            }
            // A missing config still goes through BannerConfig.parse as an empty object, so banner
            // defaults come from that parser.
            JSONObject config = item.has("config") ? item.getJSONObject("config") : new JSONObject();
            bannerData.config = BannerView.BannerData.BannerConfig.parse(config);
            addItem(bannerData);
          }
          break;
        }
        case "category": {
          // The config flag outranks the account check: "show" true gives every default category
          // and false gives only this item's category. Only when the flag is absent does a "demo"
          // account get all categories.
          JSONObject xproducts = (JSONObject) this.dataManager.getConfigValue("xproducts", new JSONObject());
          if (xproducts.has("show")) {
            if (xproducts.getBoolean("show")) {
              addAllCategories();
              break;
            } else {
              addCategory(item);
              break;
            }
          } else if (this.dataManager.getUsername().equalsIgnoreCase("demo")) {
            addAllCategories();
            break;
          } else {
            addCategory(item);
            break;
          }
        }
        // The item's "data" string is used directly as the page URL.
        case "webview":
          WebContentView.WebData webContentItem = new WebContentView.WebData();
          webContentItem.url = item.getString("data");
          addItem(webContentItem);
          break;
        case "media_card":
        case "card":
          if (item.has("contents")) {
            // Both ids share one parser. A card is shown only once its title resolves, because
            // that title is the key its stored content is kept under.
            TopMenuView.TopMenuInfoBinder.TopMenuInfo menu = TopMenuView.TopMenuInfoBinder.TopMenuInfo.parse(item.getJSONObject("contents"));
            String cardTitle = MediaCard.resolveTitle(dataManager, menu);
            // Only cards whose title resolves are shown and recorded, a tab's in its page's
            // builder. Their stored content survives the pruning below.
            if (cardTitle != null) {
              (page == null ? cardIds : page.cardIds).add(cardTitle);
              addItem(menu);
            }
          }
          break;
        case "running_text":
        case "text_marquee":
          // An empty text adds no marquee. Both colors are optional, and a config without them
          // leaves the data object's own values.
          if (!item.getString("text").isEmpty()) {
            RunningTextView.RunningTextData runningTextItem =
              new RunningTextView.RunningTextData();
            runningTextItem.html = item.getString("text");
            if (item.has("config")) {
              if (item.getJSONObject("config").has("text_color")) {
                runningTextItem.textColor =
                  item.getJSONObject("config").getString("text_color");
              }
              if (item.getJSONObject("config").has("background_color")) {
                runningTextItem.backgroundColor =
                  item.getJSONObject("config").getString("background_color");
              }
            }
            addItem(runningTextItem);
          }
          break;
      }
    }
    // Drop stored card content for cards that are no longer shown
    // (a tab's builder leaves this to its page's builder, which records the cards of both)
    if (page != null) return;
    // Stored content is a JSON object keyed by card title and defaults to an empty object.
    // Example: stored keys "A" and "B" with cardIds holding only "A" leaves just "A" written back.
    String json = this.dataManager.getPrefs().getString("card_main_content", new JSONObject().toString());
    JSONObject object;
    try {
      object = new JSONObject(json);
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (!cardIds.contains(key)) {
          // Removing through the keys iterator deletes the entry from the parsed object, and that
          // object is what gets written back.
          keys.remove();
        }
      }
      this.dataManager.getPrefs().edit().putString("card_main_content", object.toString()).apply();
    } catch (Exception e) {
      // Stored content that fails to parse is dropped in full rather than kept.
      this.dataManager.getPrefs().edit().remove("card_main_content").apply();
    }
  }

  public void setListener(NavigationHelper listener) {
    this.listener = listener;
  }

  /**
   * Builds one category block from the item; without a "title" the localized category string is
   * used.
   */
  private void addCategory(JSONObject content) throws JSONException {
    JSONObject object;
    CategoryView.CategoryData categoryItem = new CategoryView.CategoryData();
    categoryItem.title =
      content.has("title")
        ? content.getString("title")
        : this.activity.getString(R.string.category);
    // content.get throws if "data" is missing. Any value that is not an object, such as an array,
    // selects the fixed defaults in the else branch. Inside a data object, max_visible and
    // circle_icon are required, and span_count defaults to 4.
    if (content.get("data") instanceof JSONObject) {
      object = content.getJSONObject("data");
      categoryItem.options.setMaxVisible(object.getInt("max_visible"));
      categoryItem.options.setSpanCount(
        object.has("span_count") ? object.getInt("span_count") : 4
      );
      categoryItem.options.setCircleIcon(object.getBoolean("circle_icon"));
      // Margin, title and divider default to on and are turned off only by an explicit false.
      categoryItem.options.setUseMargin(
        !object.has("use_margin") || object.getBoolean("use_margin")
      );
      categoryItem.options.setShowTitle(
        !object.has("show_title") || object.getBoolean("show_title")
      );
      categoryItem.options.setShowDivider(
        !object.has("show_divider") || object.getBoolean("show_divider")
      );
      if (object.has("colors")) {
        JSONObject colors = object.getJSONObject("colors");
        // Each color is optional, and a missing one is passed as null.
        categoryItem.options.setBackgroundColor(
          colors.has("background") ? colors.getString("background") : null
        );
        categoryItem.options.setBorderColor(
          colors.has("border") ? colors.getString("border") : null
        );
        categoryItem.options.setTitleColor(
          colors.has("title") ? colors.getString("title") : null
        );
        categoryItem.options.setDividerColor(
          colors.has("divider") ? colors.getString("divider") : null
        );
        categoryItem.options.setCategoryColor(
          colors.has("category") ? colors.getString("category") : null
        );
      }
    } else {
      // Without a data object no colors are set at all.
      categoryItem.options.setMaxVisible(0);
      categoryItem.options.setSpanCount(4);
      categoryItem.options.setCircleIcon(true);
      categoryItem.options.setUseMargin(true);
      categoryItem.options.setShowTitle(true);
      categoryItem.options.setShowDivider(true);
    }
    // The more option is always off for a single category, unlike addAllCategories.
    categoryItem.options.setShowMore(false);
    if (content.has("contents") && content.getJSONArray("contents").length() > 0) {
      if (content.has("more")) {
        // "more" is read as a two-element array of text then URL; a shorter array throws.
        categoryItem.more.text = content.getJSONArray("more").getString(0);
        categoryItem.more.url = content.getJSONArray("more").getString(1);
      } else {
        categoryItem.more = null;
      }
      categoryItem.products = Product.parseList(content.getJSONArray("contents"));
    } else {
      categoryItem.more = null;
      // With no contents, the block lists the session's products instead, copying only name, image
      // and price and blanking the subtitle.
      for (Product product : this.dataManager.getProducts()) {
        Product categoryProduct = new Product();
        categoryProduct.setName(product.getName());
        categoryProduct.setImageUrl(product.getImageUrl());
        categoryProduct.setPrice(product.getPrice());
        categoryProduct.setSubtitle("");
        categoryItem.products.add(categoryProduct);
      }
    }
    addItem(categoryItem);
  }

  /**
   * Adds one category block per default category, in the session's order. Each block gets a new
   * options object with the same fixed values: up to 32 visible, 4 columns, and the more option
   * on.
   */
  private void addAllCategories() throws JSONException {
    JSONArray categories = this.dataManager.getDefaultProductCategories();
    for (int i = 0; i < categories.length(); i++) {
      CategoryView.CategoryData categoryItem = new CategoryView.CategoryData();
      categoryItem.title = categories.getJSONObject(i).getString("title");
      categoryItem.more = null;
      categoryItem.products = Product.parseList(categories.getJSONObject(i).getJSONArray("contents"));
      categoryItem.options = new Product.ListOptions()
        .setMaxVisible(32)
        .setSpanCount(4)
        .setCircleIcon(true)
        .setShowMore(true)
        .setShowTitle(true)
        .setShowDivider(true)
        .setUseMargin(true);
      addItem(categoryItem);
    }
  }
}
