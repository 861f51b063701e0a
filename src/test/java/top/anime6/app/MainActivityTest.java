/*
 * Runs MainActivity under Robolectric against StubServer and checks several behaviours: the URL it
 * loads, the progress bar and pull-to-refresh, back navigation, and both the successful and failed
 * APK update paths. The app posts results back from its own threads, so await alternates real
 * sleeps with advancing the main looper until a value appears. launch is shared with the other
 * test classes as the common way to start the app with its page loaded.
 */
package top.anime6.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;
import java.util.function.Supplier;

import top.anime6.app.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
    }

    /** Idles the main looper until {@code value} gives something, as the app's threads post back. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // The limit is 30 seconds. On timeout, await returns the last null, so a caller's
        // assertion fails instead of the test hanging.
        long end = System.currentTimeMillis() + 30_000;
        T v;
        while ((v = value.get()) == null && System.currentTimeMillis() < end) {
            // The real sleep lets background threads progress. idleFor then runs what they posted,
            // such as runOnUiThread bodies, on Robolectric's main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return v;
    }

    /** Starts the app as the launcher does, with its domain up, and waits for the page to load. */
    static ActivityController<MainActivity> launch(StubServer stub) throws Exception {
        // Marks up the domain the resolver falls back to, so startup loads it.
        stub.up("fallback-site.example");
        // setup() drives the activity through create, start and resume, which also starts the
        // resolver thread.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until loadUrl has run, so each test starts with the page set.
        await(() -> shadowOf((WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());
        return controller;
    }

    private MainActivity start() throws Exception {
        return launch(stub).get();
    }

    @Test
    public void startLoadsTheDomainThatIsUp() throws Exception {
        WebView web = start().findViewById(R.id.webview);
        assertEquals("https://fallback-site.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void progressShowsOnTheBarAndPullReloads() throws Exception {
        MainActivity activity = start();
        WebView web = activity.findViewById(R.id.webview);
        ProgressBar bar = activity.findViewById(R.id.progress);
        // Calls the chrome client directly as the WebView would, with 40 and then 100.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        long t = SystemClock.uptimeMillis();
        // Goes through dispatchTouchEvent, so PlayerExtras sees the drag first. With no fullscreen
        // player, it passes on to the layout.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves from y 100 to 800 in 100 px steps, one every 10 ms, far enough for
        // SwipeRefreshLayout to start refreshing.
        for (int y = 100; y <= 800; y += 100) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 800, 0));
        // the layout recognised the pull; it calls its listener once the spinner has settled
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        assertTrue(swipe.isRefreshing());
        // Reads the library's private listener field by name and calls it, because the layout
        // invokes it only after the spinner animation finishes.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Exactly one reload shows that the listener is web::reload and fired once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void backGoesBackInThePageElseLeaves() throws Exception {
        MainActivity activity = start();
        WebView web = activity.findViewById(R.id.webview);
        shadowOf(web).pushEntryToHistory("https://fallback-site.example/");
        // Two entries make canGoBack true for the first press.
        shadowOf(web).pushEntryToHistory("https://fallback-site.example/title/1");
        activity.onBackPressed();
        // The first press goes back in the page and keeps the activity open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With no earlier page left, the second press reaches super.onBackPressed and finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void apkDownloadIsSavedAndHandedToTheInstaller() throws Exception {
        MainActivity activity = start();
        byte[] apk = new byte[300_000];
        // Seeded random content, so a truncated or corrupted copy cannot match by chance. 300,000
        // bytes take about 37 reads of the 8 KiB buffer.
        new Random(6).nextBytes(apk);
        stub.file("https://fallback-site.example/files/app-release.apk", apk);
        shadowOf((WebView) activity.findViewById(R.id.webview)).getDownloadListener().onDownloadStart(
                "https://fallback-site.example/files/app-release.apk", "", "", "application/octet-stream", apk.length);

        // The installer intent is the first activity the app starts after the download.
        Intent installer = await(() -> shadowOf(activity).peekNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // A content URI from FileProvider, not a file path.
        assertEquals("content", installer.getData().getScheme());
        // Reads the file back through the app's content resolver to check that every byte was
        // written.
        try (InputStream in = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void failedDownloadOpensNoInstaller() throws Exception {
        MainActivity activity = start();
        shadowOf((WebView) activity.findViewById(R.id.webview)).getDownloadListener().onDownloadStart(
                "https://fallback-site.example/gone.apk", "", "", "application/vnd.android.package-archive", 0);
        assertEquals("Не удалось скачать обновление", await(ShadowToast::getTextOfLatestToast));
        // The failure path shows only the toast and starts no activity.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
