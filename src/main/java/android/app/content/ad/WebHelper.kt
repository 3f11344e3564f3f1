/*
 * Builds a web page's views: a FrameLayout holding the WebView, with the LoadingLayout added after
 * it so the overlay draws on top. A main-frame load error puts the overlay in state 2, and the
 * overlay's refresh link calls reload. ShowAdPage.refresh calls the same reload, and resetWebMenu
 * later restores the stacking.
 */
package android.app.content.ad

import android.annotation.SuppressLint
import android.app.Activity
import android.app.content.widget.LoadingLayout
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import logging.Logger

/**
 * The views of a web page: the WebView, and over it the error overlay whose refresh link reloads
 * the page when the page could not be loaded.
 */
class WebHelper(activity: Activity) {
    val root = FrameLayout(activity)
    val loadingLayout = LoadingLayout(activity)

    @SuppressLint("SetJavaScriptEnabled")
    val webView = WebView(activity).apply {
        // DOM storage is enabled together with JavaScript, so page scripts can use localStorage.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                Logger.w("WebHelper", "onReceivedError: ${request.url} ${error.errorCode}")
                // Only a failure of the page itself sets the overlay; a failed image or script
                // inside a loaded page is logged and nothing more.
                if (request.isForMainFrame) loadingLayout.setState(2)
            }
        }
    }

    init {
        loadingLayout.refreshListener = { reload() }
        root.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(loadingLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Used by both the overlay's refresh link and ShowAdPage.refresh.
     */
    fun reload() {
        loadingLayout.reset()
        webView.reload()
    }

    /** Lays the page and its overlay out again, as after the screen turned; on the main thread, as the bridge calls it from its own. */
    fun resetWebMenu() {
        // The post runs the block on the main thread's queue, so any thread may call this;
        // bringToFront keeps the overlay above the WebView.
        root.post {
            loadingLayout.bringToFront()
            root.requestLayout()
        }
    }
}
