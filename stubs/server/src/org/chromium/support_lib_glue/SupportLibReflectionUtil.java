/*
 * Stand-in for the device's WebView package glue that androidx.webkit talks to. Robolectric's device has no WebView
 * package, so androidx.webkit would report ALGORITHMIC_DARKENING (framework API 33+) and then refuse to set it. This
 * plain stand-in declares that one feature and keeps the value per WebSettings; it renders nothing. WebViewPackage
 * (registered in robolectric.properties) makes the device's WebView class loader the one that holds this glue.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
    private static final Map<WebSettings, Boolean> DARKENING = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /** The device's WebView, whose package holds this glue. */
    @Implements(WebView.class)
    public static class WebViewPackage extends ShadowWebView {
        @Implementation
        protected static ClassLoader getWebViewClassLoader() {
            return SupportLibReflectionUtil.class.getClassLoader();
        }
    }

    /** Called by androidx.webkit through reflection, as on a device. */
    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler converter = (proxy, method, args) -> settings((WebSettings) args[0]);
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[]{"ALGORITHMIC_DARKENING"};
                case "getWebkitToCompatConverter":
                    return converter;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler settings(WebSettings settings) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "setAlgorithmicDarkeningAllowed":
                    DARKENING.put(settings, (Boolean) args[0]);
                    return null;
                case "isAlgorithmicDarkeningAllowed":
                    return Boolean.TRUE.equals(DARKENING.get(settings));
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
