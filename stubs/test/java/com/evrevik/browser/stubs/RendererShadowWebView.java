/*
 * Stand-in for the WebView renderer's parts that Robolectric's WebView lacks: it hands androidx.webkit the
 * support-library glue stand-in (org.chromium.support_lib_glue), which Robolectric's null WebView class
 * loader would hide. Registered for every test and the start in robolectric.properties.
 */
package com.evrevik.browser.stubs;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RendererShadowWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return RendererShadowWebView.class.getClassLoader();
    }
}
