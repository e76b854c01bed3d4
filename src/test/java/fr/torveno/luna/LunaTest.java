/*
 * Robolectric tests that drive the Luna activity through its WebView clients, without a device.
 * Each test starts a fresh activity, then calls the page-serving client (LocalPages) and the
 * chooser/prompt client (Picker) directly with requests built from proxies. Those calls cover
 * asset serving, link routing, file choosing, base64 export through a created document, back
 * navigation and the options menu. Outcomes are read from the shadows: started intents, toasts,
 * history and the streams that received the saved bytes.
 */
package fr.torveno.luna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner supplies shadows for the activity, WebView, package manager and content
 * resolver, so started intents and toasts can be inspected.
 */
@RunWith(RobolectricTestRunner.class)
public class LunaTest {
    /**
     * This is the address the activity loads at start, and the only URL whose save prompts the
     * tests expect to be handled.
     */
    static final String PAGE = "https://appassets.androidplatform.net/Luna.html";
    /**
     * Toast text that every refused export is expected to show.
     */
    static final String REFUSED = "Export indisponible. Réessayez ou ouvrez la version en ligne.";

    Luna luna;
    ShadowActivity shadow;
    LocalPages pages;
    Picker picker;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the WebView already has
        // its clients and first URL when a test begins.
        luna = Robolectric.buildActivity(Luna.class).setup().get();
        shadow = shadowOf(luna);
        // The casts fail the setup if the WebView was given clients of other types.
        pages = (LocalPages) shadowOf(luna.view).getWebViewClient();
        picker = (Picker) shadowOf(luna.view).getWebChromeClient();
    }

    @Test
    public void startShowsTheLocalPage() {
        assertEquals(PAGE, shadowOf(luna.view).getLastLoadedUrl());
        assertTrue(luna.view.getSettings().getJavaScriptEnabled());
        assertFalse(luna.view.getSettings().getAllowFileAccess());
    }

    @Test
    public void localPagesServeTheAssetsWithTheirTypes() throws Exception {
        // Each row gives an asset path, its expected MIME type and its encoding; the wasm binary
        // expects no encoding.
        String[][] served = {{"Luna.html", "text/html", "UTF-8"},
            {"media-kit/video-worker.js", "text/javascript", "UTF-8"},
            {"media-kit/ffmpeg-core.js", "text/javascript", "UTF-8"},
            {"media-kit/ffmpeg-core.wasm", "application/wasm", null},
            {"media-kit/three.min.js", "text/javascript", "UTF-8"}};
        for (String[] asset : served) {
            WebResourceResponse response = serve("https://appassets.androidplatform.net/" + asset[0]);
            assertEquals(asset[1], response.getMimeType());
            assertEquals(asset[2], response.getEncoding());
            // The served bytes must equal the copy under target/assets, so the assets must be in
            // the build output before the tests run.
            assertArrayEquals(Files.readAllBytes(Path.of("target/assets", asset[0])), response.getData().readAllBytes());
        }
        // An unlisted asset and the same file name on another host both get null, which leaves the
        // request to the WebView's own loading.
        assertNull(serve("https://appassets.androidplatform.net/media-kit/other.js"));
        assertNull(serve("https://example.org/Luna.html"));
    }

    @Test
    public void linksStayLocalOrOpenInAnotherApp() {
        // A fragment link within the local page returns false, so the WebView navigates itself.
        assertFalse(link(PAGE + "#aide", true));
        for (String url : new String[] {"https://example.org/a", "mailto:luna@example.org"}) {
            // Registering a handler first lets the ACTION_VIEW intent resolve; the link is then
            // claimed and the external app receives the same URL.
            handle(url);
            assertTrue(link(url, true));
            assertEquals(url, shadow.getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void otherLinksAreCancelledAndSubframesLeftToTheWebView() {
        // With no app that can open it, an https link is still claimed, so it is cancelled rather
        // than loaded.
        assertTrue(link("https://example.org/a", true));
        handle("http://example.org/a");
        // Plain http is claimed and starts nothing, even though a handler was registered for it.
        assertTrue(link("http://example.org/a", true));
        handle("https://example.org/b");
        // A link that is not for the main frame returns false even when a handler exists.
        assertFalse(link("https://example.org/b", false));
        // None of the cases above started an activity.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void chosenFilesReachThePage() throws Exception {
        List<Uri[]> answers = choose();
        IntentForResult started = shadow.getNextStartedActivityForResult();
        // The chooser is started for a result with request code 947, and the test delivers its
        // answer with that code.
        assertEquals(947, started.requestCode);
        Uri video = Uri.parse("content://media/video/1");
        // RESULT_OK with a data Uri passes through the parsing set up in choose() and reaches the
        // page as a one-element array.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[] {video}, answers.get(0));
    }

    @Test
    public void cancelledOrReplacedChooserAnswersNull() throws Exception {
        List<Uri[]> first = choose();
        // Opening a second chooser must answer the first one before the second is shown.
        List<Uri[]> second = choose();
        // The first callback already received null before any result arrived.
        assertNull(first.get(0));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(second.get(0));
        // The later cancel answers only the second callback; the first was called exactly once.
        assertEquals(1, first.size());
    }

    @Test
    public void exportWritesTheChosenDocument() {
        // The prompt answers an empty string at once, and the bytes are written only after the
        // document is chosen.
        assertEquals("", prompt(PAGE, "LUNA_SAVE_V1:clip.mp4", "AAECAw==", true).getStringResult());
        IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(948, started.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        // The MIME type follows from the .mp4 extension, and the title is the part of the message
        // after the prefix.
        assertEquals("video/mp4", started.intent.getType());
        assertEquals("clip.mp4", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream written = save(started.intent, Activity.RESULT_OK, new ByteArrayOutputStream());
        // "AAECAw==" decodes to the four bytes 0, 1, 2, 3.
        assertArrayEquals(new byte[] {0, 1, 2, 3}, written.toByteArray());
        assertEquals("Fichier enregistré.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportIsRefusedWhilePendingOversizedOrMalformed() {
        prompt(PAGE, "LUNA_SAVE_V1:a.bin", "AAEC", true);
        Intent pending = shadow.getNextStartedActivityForResult().intent;
        // Three refusals in turn: an export already pending, a string 33_554_436 characters long,
        // and a single character that is not valid base64. Both long strings are multiples of
        // four, so only their size differs.
        for (String base64 : new String[] {"AAEC", "A".repeat(33_554_436), "A"}) {
            ShadowToast.reset();
            assertEquals("", prompt(PAGE, "LUNA_SAVE_V1:b.bin", base64, true).getStringResult());
            assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
            assertNull(shadow.getNextStartedActivityForResult());
            // Cancelling the first request after each case means later refusals come from the data
            // itself, not from a pending export.
            shadow.receiveResult(pending, Activity.RESULT_CANCELED, null);
        }
        // A string of 33_554_432 characters is accepted, so the size limit lies between the two
        // lengths tried.
        prompt(PAGE, "LUNA_SAVE_V1:c.bin", "A".repeat(33_554_432), true);
        assertNotNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void cancelledSaveWritesNothingAndFreesTheNextExport() {
        prompt(PAGE, "LUNA_SAVE_V1:a.bin", "AAEC", true);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // A cancelled result writes nothing, and the next export is still accepted after it.
        assertEquals(0, save(request, Activity.RESULT_CANCELED, new ByteArrayOutputStream()).size());
        prompt(PAGE, "LUNA_SAVE_V1:b.bin", "AAEC", true);
        assertNotNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void failedWriteShowsItsMessage() {
        prompt(PAGE, "LUNA_SAVE_V1:a.bin", "AAEC", true);
        boolean[] closed = {false};
        // The stream fails on its first byte; the test then checks the failure toast and that the
        // stream was closed anyway.
        save(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException();
            }

            public void close() {
                closed[0] = true;
            }
        });
        assertEquals("Enregistrement impossible. Réessayez depuis Luna.", ShadowToast.getTextOfLatestToast());
        assertTrue(closed[0]);
    }

    @Test
    public void otherPromptsKeepTheDefault() {
        // Neither a save prompt from another origin nor a message without the prefix is claimed,
        // so the WebView shows its default dialog.
        prompt("https://example.org/Luna.html", "LUNA_SAVE_V1:a.bin", "AAEC", false);
        prompt(PAGE, "Votre nom ?", "AAEC", false);
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        // With two history entries, the first back press goes back within the page and keeps the
        // activity open.
        shadowOf(luna.view).pushEntryToHistory(PAGE);
        shadowOf(luna.view).pushEntryToHistory(PAGE + "#aide");
        luna.onBackPressed();
        assertEquals(1, shadowOf(luna.view).getGoBackInvocations());
        assertFalse(luna.isFinishing());
        luna.onBackPressed();
        // Once no entry is left behind the current one, back finishes the activity.
        assertTrue(luna.isFinishing());
    }

    @Test
    public void menuOpensTheOnlineVersion() {
        RoboMenu menu = new RoboMenu(luna);
        luna.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals("Ouvrir la version en ligne", item.getTitle().toString());
        // Selecting the only menu item opens the online version through an ACTION_VIEW intent.
        luna.onOptionsItemSelected(item);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://web-version.example/luna/app/Luna-Web.html", started.getDataString());
    }

    /**
     * Builds a dynamic proxy of one interface whose every call goes to handler, for framework
     * interfaces the tests cannot construct.
     */
    static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(LunaTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // getUrl answers the Uri; every other method answers the mainFrame flag, which is what
        // isForMainFrame reads.
        return proxy(WebResourceRequest.class,
            (request, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    WebResourceResponse serve(String url) {
        return pages.shouldInterceptRequest(luna.view, request(url, true));
    }

    boolean link(String url, boolean mainFrame) {
        return pages.shouldOverrideUrlLoading(luna.view, request(url, mainFrame));
    }

    void handle(String url) {
        // The resolve entry makes the package manager report an activity for ACTION_VIEW on
        // exactly this Uri.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        shadowOf(luna.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    JsPromptResult prompt(String url, String message, String base64, boolean handled) {
        // The no-op receiver lets the test read the answer later through getStringResult.
        JsPromptResult result = new JsPromptResult(done -> { });
        // The base64 data travels as the prompt's default value; handled is what the picker must
        // return.
        assertEquals(handled, picker.onJsPrompt(luna.view, url, message, base64, result));
        return result;
    }

    <T extends OutputStream> T save(Intent request, int resultCode, T stream) {
        // The document Uri comes from the title extra, and the content resolver hands back the
        // given stream when that Uri is opened for writing.
        Uri document = Uri.parse("content://docs/" + request.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(luna.getContentResolver()).registerOutputStream(document, stream);
        // The result goes to the activity's onActivityResult with the request's code.
        shadow.receiveResult(request, resultCode, new Intent().setData(document));
        return stream;
    }

    /** Opens the chooser; the device's WebView provider, which parses its result, is stood in for. */
    List<Uri[]> choose() throws Exception {
        // args[0] is the result code and args[1] the result intent: RESULT_OK yields the intent's
        // data Uri, anything else null.
        WebViewFactoryProvider.Statics statics = proxy(WebViewFactoryProvider.Statics.class, (s, method, args) ->
            (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        // The framework reaches these statics through the provider held in this private static
        // field, so it is replaced by reflection.
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        // Every provider method returns the statics proxy.
        instance.set(null, proxy(WebViewFactoryProvider.class, (provider, method, args) -> statics));
        List<Uri[]> answers = new ArrayList<>();
        // answers::add serves as the ValueCallback, so each answer is appended and a test can tell
        // a missing call from a null answer.
        picker.onShowFileChooser(luna.view, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"video/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        // The list stays empty until a result or a later chooser answers the callback.
        return answers;
    }
}
