/*
 * Turns Luna page requests into Android dialogs. A prompt message that starts with the save marker
 * carries a file name after the marker and Base64 content in its default value. The content is
 * decoded, stored in the activity's exportData, and a create-document dialog is opened. File
 * inputs start the system chooser and store their callback in pending. Luna.onActivityResult
 * finishes both.
 */
package fr.torveno.luna;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URLConnection;

/** Ouvre le sélecteur Android quand Luna demande un fichier. */
public class Picker extends WebChromeClient {
    /**
     * Activity that holds the shared pending and exportData fields and starts the dialogs.
     */
    public Luna owner;

    public Picker(Luna owner) {
        this.owner = owner;
    }

    @Override
    public boolean onJsPrompt(
        WebView view,
        String url,
        String message,
        String defaultValue,
        JsPromptResult result
    ) {
        String expected = "https://appassets.androidplatform.net/Luna.html";
        // Prompts from other pages, or without the marker, return false and get the WebView's
        // default handling.
        if (!url.startsWith(expected) || !message.startsWith("LUNA_SAVE_V1:")) {
            return false;
        }

        // The prompt is answered at once with an empty string, so the page never learns whether
        // the save worked.
        result.confirm("");
        // A save still waiting for its dialog blocks this one.
        if (null != owner.exportData) {
            Toast.makeText(
                owner,
                "Export indisponible. Réessayez ou ouvrez la version en ligne.",
                Toast.LENGTH_LONG
            ).show();
            return true;
        }

        try {
            // The limit counts Base64 characters, so the decoded data is at most about three
            // quarters of that size.
            if (defaultValue.length() > 33_554_432) {
                Toast.makeText(
                    owner,
                    "Export indisponible. Réessayez ou ouvrez la version en ligne.",
                    Toast.LENGTH_LONG
                ).show();
                return true;
            }
            byte[] data = Base64.decode(defaultValue, Base64.DEFAULT);
            // 13 is the marker length, so "LUNA_SAVE_V1:photo.png" gives the name "photo.png".
            String name = message.substring(13);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String type = URLConnection.guessContentTypeFromName(name);
            // A name with no recognised extension is offered as application/octet-stream.
            intent.setType(null == type ? "application/octet-stream" : type);
            intent.putExtra(Intent.EXTRA_TITLE, name);
            // Set just before the dialog starts; the catch clears it if starting fails.
            owner.exportData = data;
            owner.startActivityForResult(intent, 948);
        } catch (Exception e) {
            owner.exportData = null;
            Toast.makeText(
                owner,
                "Export indisponible. Réessayez ou ouvrez la version en ligne.",
                Toast.LENGTH_LONG
            ).show();
        }
        return true;
    }

    @Override
    public boolean onShowFileChooser(
        WebView view,
        ValueCallback<Uri[]> callback,
        FileChooserParams parameters
    ) {
        // Une sélection encore en attente est annulée avant d'en ouvrir une nouvelle.
        ValueCallback<Uri[]> previous = owner.pending;
        if (null != previous) {
            previous.onReceiveValue(null);
        }
        owner.pending = callback;
        // Returning true tells the WebView that the callback will be called later, from
        // Luna.onActivityResult.
        owner.startActivityForResult(parameters.createIntent(), 947);
        return true;
    }
}
