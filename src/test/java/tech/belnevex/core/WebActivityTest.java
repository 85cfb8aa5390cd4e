/*
 * Exercises WebActivity, the screen of a "web" stage, under Robolectric. Most tests build a worker
 * of their own through screen(): settings written to a temporary file become the worker's
 * httpProxy setting, and the worker's launch event supplies a context pooled under "web-test". The
 * activity is then started with that id, path and name. The first test goes the engine's way
 * instead: it restarts AppLauncher's worker on the settings and serves the placeholder image from
 * a local HttpServer. The page side is driven through ShadowWebView: its WebViewClient, its
 * WebChromeClient, its download listener and the "context" JavaScript interface.
 */
package tech.belnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import tech.belnevex.core.permission.Permission;
import tech.belnevex.core.permission.PermissionActivity;
import worker.Environ;
import worker.Event;
import worker.ServiceWorker;
import worker.Worker;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by screen() each time a screen is built, so a test can read the worker that the page's
     * context belongs to.
     */
    private ServiceWorker worker;

    @Test
    @Config(application = DefaultApplication.class)
    public void aWebStageShowsThePageBehindItsPlaceholderAndTellsThePageItsEvents() throws Exception {
        // Port 0 lets the system pick a free loopback port, and the base URL below reads that port
        // back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 x 8 image is encoded once; the handler sends its bytes with their exact length as
        // the content length.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The stage's params name logo.png as the placeholder image, and base is both fileUrl
            // and serverUrl, so the placeholder is fetched from this server.
            AppLauncher.restartWorker(settings(base, "{\"x-placeholderImage\":\"logo.png\"}"));
            // The launch goes through the dispatcher, which starts the screen; the intent is then
            // taken from the recorded started activities.
            Engine.launchStage("page");
            Intent opened = AppLauncher.nextStartedActivity();
            ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, opened).setup();
            ViewGroup content = controller.get().findViewById(android.R.id.content);
            // The content view holds the web view as its first child and the placeholder image
            // over it as its second.
            MADWebView webView = (MADWebView) content.getChildAt(0);
            ShadowWebView page = shadowOf(webView);
            assertEquals(base + "page.html", page.getLastLoadedUrl());
            ImageView placeholder = (ImageView) content.getChildAt(1);
            // The image arrives off the main thread, so AppLauncher.idle(50) is called up to 100
            // times, about 5 s, until the drawable is set.
            for (int i = 0; i < 100 && placeholder.getDrawable() == null; i++) {
                AppLauncher.idle(50);
            }
            assertNotNull("the placeholder shows the served image", placeholder.getDrawable());

            // Page start alone leaves the placeholder in place; only the finish removes it,
            // leaving the web view as the single child.
            page.getWebViewClient().onPageStarted(webView, base + "page.html", null);
            assertEquals(2, content.getChildCount());
            page.getWebViewClient().onPageFinished(webView, base + "page.html");
            assertEquals("the placeholder is gone", 1, content.getChildCount());
            // On finish the page is handed script that defines its events, back among them; pause
            // and resume then dispatch the disappear and appear events.
            assertTrue(page.getLastEvaluatedJavascript().contains("context.eventBack=new Event('back')"));
            controller.pause();
            assertEquals("window.dispatchEvent(context.eventDisappear)", page.getLastEvaluatedJavascript());
            controller.resume();
            assertEquals("window.dispatchEvent(context.eventAppear)", page.getLastEvaluatedJavascript());
            // The bridge answers from the stage's params as written in the settings.
            assertEquals("logo.png", ((MADWebView.ContextBridge) page.getJavascriptInterface("context")).getParam("x-placeholderImage"));

            Uri[][] picked = new Uri[1][];
            // A file chooser request starts an activity for result, and the result delivered to
            // the activity has to reach the page's ValueCallback.
            page.getWebChromeClient().onShowFileChooser(webView, (ValueCallback<Uri[]>) uris -> picked[0] = uris, new Chooser());
            Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
            shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///a.txt")));
            assertEquals("the picked file reaches the page", Uri.parse("file:///a.txt"), picked[0][0]);
        } finally {
            // Both steps run even when an assertion fails: the server stops with no delay, and the
            // worker is restarted with an empty settings URL so later tests don't keep these
            // settings.
            server.stop(0);
            AppLauncher.restartWorker("");
        }
    }

    @Test
    public void backGoesToThePageThenThroughItsHistoryThenCloses() throws Exception {
        WebActivity activity = open();
        ShadowWebView page = shadowOf((MADWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        MADWebView.ContextBridge context = (MADWebView.ContextBridge) page.getJavascriptInterface("context");

        // With the session value __handleBackEvent set to yes, back is dispatched to the page as
        // an event; it neither goes back in history nor finishes.
        context.sessionSetString("__handleBackEvent", "yes");
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals("window.dispatchEvent(context.eventBack)", page.getLastEvaluatedJavascript());
        assertEquals("the page handles back", 0, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With "no", back goes to the web view's history while that history can go back.
        context.sessionSetString("__handleBackEvent", "no");
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, back finishes the activity.
        page.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePagesCallsReachItsWorkerContextWhileTheScreenLives() throws Exception {
        WebActivity activity = open();
        MADWebView.ContextBridge context = (MADWebView.ContextBridge) shadowOf((MADWebView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("context");

        // x-secure comes from the stage params that screen() wrote.
        assertEquals("yes", context.getParam("x-secure"));
        context.sessionSetString("token", "t1");
        // A value the page stores in the session is read back from the worker, so the page and the
        // worker share one session.
        assertEquals("t1", worker.sessionGetString("token"));
        // A stage missing from the settings gives 0 while the screen lives.
        assertEquals(0, context.isStageAvailable("none"));
        // A query after the stage name overrides its params: the worker's next event opens page
        // with x-secure set to no.
        context.launchStage("page?x-secure=no");
        Event event = worker.eventGet();
        assertEquals("open", event.getCommand());
        assertEquals("no", event.getContext().getParam("x-secure"));

        context.finish();
        assertTrue(activity.isFinishing());
        // Finishing releases the context on the main looper, so the looper is idled before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", context.getParam("x-secure"));
        // Once the context is released, even a known stage gives -1, and params read as empty
        // strings.
        assertEquals(-1, context.isStageAvailable("page"));
    }

    @Test
    public void aDownloadWaitsForTheStoragePermission() throws Exception {
        WebActivity activity = open();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // Both storage permissions refused: no download request is made, and a dialog offering the
        // settings shows.
        download(activity).onRequestPermissionsResult(1, Permission.STORAGE, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("refused: nothing is fetched", 0, shadowOf(downloads).getRequestCount());
        assertTrue("the settings are offered", ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // A fresh download starts a new permission screen; granting in the shadow before the
        // result arrives lets the permission check pass.
        PermissionActivity request = download(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.STORAGE);
        request.onRequestPermissionsResult(1, Permission.STORAGE, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        // The granted result lets the pending download go to DownloadManager with the page's URL.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://127.0.0.1/f.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // Once the permission is granted, a download starts no permission screen and is fetched at
        // once, so the helper returns null and the count reaches 2.
        assertNull("granted: not asked again", download(activity));
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void aScreenTheSystemDestroysReleasesItsPageAndIsMadeAgain() throws Exception {
        ActivityController<WebActivity> controller = screen();
        MADWebView webView = (MADWebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // recreate destroys the activity and builds a new one; the old web view must have been
        // destroyed along the way.
        controller.recreate();
        assertTrue("the old page is released", shadowOf(webView).wasDestroyCalled());
        assertFalse("made again", controller.get().isFinishing());
    }

    /** The page asks for a file; the screen's permission request, when it opens one. */
    private static PermissionActivity download(WebActivity activity) {
        MADWebView webView = (MADWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The loop body is empty: each call removes one recorded start until none are left, so the
        // next start read is the one this download causes.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what an earlier request started
        }
        // Content length 3 and an empty content disposition; only the URL is checked afterwards.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/f.pdf", "agent", "", "application/pdf", 3);
        Intent request = shadowOf(activity).getNextStartedActivity();
        // A started permission request is brought up to resumed so that a result can be delivered
        // to it; null means no request was started.
        return request == null ? null : Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
    }

    private WebActivity open() throws Exception {
        return screen().get();
    }

    /** A web stage's screen opened as the dispatcher opens it, on a worker made here. */
    private ActivityController<WebActivity> screen() throws Exception {
        // A worker separate from AppLauncher's, configured by its httpProxy setting, which here
        // holds the settings file's URI.
        Environ env = Worker.newEnviron();
        env.setEnv("httpProxy", settings("file:///pages/", "{\"x-secure\":\"yes\"}"));
        worker = Worker.newServiceWorker(env);
        worker.launchStage("page");
        Event event = worker.eventGet();
        // The context is pooled under a fixed id, which the intent then names; the path comes from
        // the launch event.
        ContextPool.sharedPool().put("web-test", event.getContext());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("__ContextID", "web-test").putExtra("__Path", event.getPath()).putExtra("__Name", "page");
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    private String settings(String base, String params) throws Exception {
        // Each call writes a new temporary file, which the rule deletes after the test.
        File settings = folder.newFile();
        // fileUrl and serverUrl both take base, and the single stage "page" uses module web, path
        // page.html and the given params JSON, inserted into the text as it is.
        Files.write(settings.toPath(), ("{\"fileUrl\":\"" + base + "\",\"serverUrl\":\"" + base + "\",\"stages\":{"
                + "\"page\":{\"module\":\"web\",\"path\":\"page.html\",\"params\":" + params + "}}}")
                .getBytes(StandardCharsets.UTF_8));
        return settings.toURI().toString();
    }

    /**
     * A fixed FileChooserParams: open mode, any type, and an ACTION_GET_CONTENT intent for any
     * type.
     */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
