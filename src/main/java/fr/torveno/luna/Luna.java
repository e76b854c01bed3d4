/*
 * Hosts the Luna page in a single WebView and passes Android activity results back to it. onCreate
 * sets Picker as the chrome client and LocalPages as the page client, then loads the page from the
 * local asset host. Picker starts two activities: a file chooser under 947, whose callback waits
 * in pending, and a save dialog under 948, whose bytes wait in exportData. onActivityResult
 * completes each one and clears its field so the next request can start.
 */
package fr.torveno.luna;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

public class Luna extends Activity {
    public WebView view;
    /**
     * Callback of the open file chooser; it is null when none is waiting.
     */
    public ValueCallback<Uri[]> pending;
    /**
     * Decoded bytes waiting for the save dialog. While it is non-null, Picker refuses a new
     * export.
     */
    public byte[] exportData;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = new WebView(this);
        WebSettings settings = view.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Content URLs stay loadable, while file URLs and their cross-origin access are turned
        // off.
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        view.setWebChromeClient(new Picker(this));
        view.setWebViewClient(new LocalPages(getAssets()));
        setContentView(view);
        // LocalPages answers this address from the assets, not from the network.
        view.loadUrl("https://appassets.androidplatform.net/Luna.html");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (948 == requestCode) {
            // The bytes are taken and the field is cleared before any check, so a cancelled or
            // failed save still frees the slot for the next export.
            byte[] bytes = exportData;
            exportData = null;
            if (RESULT_OK != resultCode || null == data) {
                return;
            }
            // Reached only if the bytes were already gone when the result arrived.
            if (null == bytes) {
                Toast.makeText(
                    this,
                    "Enregistrement impossible. Réessayez depuis Luna.",
                    Toast.LENGTH_LONG
                ).show();
                return;
            }

            try {
                Uri target = data.getData();
                if (null == target) {
                    return;
                }
                try (OutputStream output = getContentResolver().openOutputStream(target)) {
                    // A null stream becomes an IOException, so it shows the same failure toast as
                    // a write error.
                    if (null == output) {
                        throw new IOException();
                    }
                    output.write(bytes);
                }
            } catch (Exception e) {
                Toast.makeText(
                    this,
                    "Enregistrement impossible. Réessayez depuis Luna.",
                    Toast.LENGTH_LONG
                ).show();
                return;
            }
            Toast.makeText(this, "Fichier enregistré.", Toast.LENGTH_LONG).show();
            return;
        }

        // A result with no waiting callback is ignored.
        if (947 != requestCode || null == pending) {
            return;
        }
        ValueCallback<Uri[]> callback = pending;
        // The field is cleared before the callback runs, so a chooser the page opens in response
        // is not wiped out.
        pending = null;
        // parseResult gives null when the pick is cancelled, which tells the page that no file was
        // chosen.
        callback.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(resultCode, data)
        );
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back moves through page history before leaving the activity.
        if (view.canGoBack()) {
            view.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Ouvrir la version en ligne");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu holds one item, so any selection opens the online version in another app.
        Uri url = Uri.parse("https://web-version.example/luna/app/Luna-Web.html");
        startActivity(new Intent(Intent.ACTION_VIEW, url));
        return true;
    }
}
