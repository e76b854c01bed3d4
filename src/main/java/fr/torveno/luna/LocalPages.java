/*
 * Answers WebView requests for the local asset host from the app's assets and keeps top-level
 * navigation on that host. Luna installs it as the page client, so each resource the page fetches
 * passes through shouldInterceptRequest and each main-frame link passes through
 * shouldOverrideUrlLoading. Only five exact paths are served, and each asset name is its path
 * without the leading slash.
 */
package fr.torveno.luna;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

/** Sert l'interface locale et bloque toute autre navigation dans la WebView. */
public class LocalPages extends WebViewClient {
    /**
     * Source of a new asset stream for each served request; the WebView reads the stream through
     * the response.
     */
    public AssetManager assets;

    public LocalPages(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Requests to any other host get null, so the WebView loads them itself.
        if (!"appassets.androidplatform.net".equals(url.getHost())) {
            return null;
        }

        // getPath drops the query string, and the match is exact and case-sensitive, so
        // "/luna.html" or "/Luna.html/" falls through to null.
        String path = url.getPath();
        try {
            if ("/Luna.html".equals(path)) {
                return new WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    assets.open("Luna.html")
                );
            }
            if ("/media-kit/video-worker.js".equals(path)) {
                return new WebResourceResponse(
                    "text/javascript",
                    "UTF-8",
                    assets.open("media-kit/video-worker.js")
                );
            }
            if ("/media-kit/ffmpeg-core.js".equals(path)) {
                return new WebResourceResponse(
                    "text/javascript",
                    "UTF-8",
                    assets.open("media-kit/ffmpeg-core.js")
                );
            }
            if ("/media-kit/ffmpeg-core.wasm".equals(path)) {
                return new WebResourceResponse(
                    "application/wasm",
                    null,
                    assets.open("media-kit/ffmpeg-core.wasm")
                );
            }
            if ("/media-kit/three.min.js".equals(path)) {
                return new WebResourceResponse(
                    "text/javascript",
                    "UTF-8",
                    assets.open("media-kit/three.min.js")
                );
            }
        } catch (IOException exception) {
            // rethrow lets the IOException from assets.open leave this method even though the
            // overridden signature declares no checked exception.
            throw rethrow(exception);
        }
        // A known host with an unknown path is also left to the WebView's own loading.
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations are not intercepted.
        if (!request.isForMainFrame()) {
            return false;
        }

        Uri url = request.getUrl();
        // Links within the local host load in place.
        if ("appassets.androidplatform.net".equals(url.getHost())) {
            return false;
        }

        String scheme = url.getScheme();
        // Every other main-frame load is blocked by returning true. Only https and mailto links go
        // to another app, and only when one can handle them, so an http link does nothing.
        if ("https".equals(scheme) || "mailto".equals(scheme)) {
            Context context = view.getContext();
            Intent external = new Intent(Intent.ACTION_VIEW, url);
            if (external.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(external);
            }
        }
        return true;
    }

    // Relance l'exception telle quelle sans la déclarer.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original Throwable is thrown. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
