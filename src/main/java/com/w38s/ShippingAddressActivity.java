package com.w38s;

/**
 * The user's shipping addresses (/in-app/shipping-address). Opened by AppSession; a plain screen.
 */
public class ShippingAddressActivity extends BaseActivity {
}
