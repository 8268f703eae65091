package app.util;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import app.link.AppSession;
import app.link.MenuModel;
import app.link.Product;

import belanja.kuota.id.R;

/**
 * Opens what a menu item or a product tile stands for, through the app's own link routing.
 */
public class MenuNavigator {

    /**
     * Opens the item's link. finish closes the calling screen afterwards; animate slides the new
     * screen in.
     */
    public static void navigate(FragmentActivity activity, boolean finish, MenuModel model, boolean animate) {
        AppSession.getInstance(activity).handleUrl(model.getLink());
        if (animate) activity.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        if (finish) activity.finish();
    }

    /**
     * Opens the product's link, or its order screen when it has no link.
     */
    public static void open(Activity activity, boolean finish, Product product) {
        AppSession session = AppSession.getInstance(activity);
        if (product.getLink() != null && !product.getLink().isEmpty()) {
            session.handleUrl(product.getLink());
        } else {
            Intent intent = session.newOrderIntent();
            intent.putExtra("product_id", product.getId());
            activity.startActivity(intent);
        }
        if (finish) activity.finish();
    }
}
