/*
 * Hosts the site in a JavaScript-enabled WebView and routes the page player's fullscreen view,
 * downloads, touches, keys and lifecycle events through this activity. onCreate wires everything
 * up, then resolves the domain on a background thread and loads it on the UI thread. The
 * fullscreenView field is the shared state: PlayerExtras and TvRemote read it through suppliers at
 * call time, and back handling checks it first. Touches go to PlayerExtras before the views, and
 * keys go to TvRemote before the views. An APK download is saved to the cache and handed to the
 * system installer.
 */
package top.anime6.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** Окно приложения: сайт в WebView, фуллскрин плеера, PiP, пульт ТВ и обновление. */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Used both to recognise APK downloads and as the data type of the installer intent.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private WebView web;
    private SwipeRefreshLayout swipe;
    private ProgressBar progress;
    /**
     * Non-null only while the page's player is fullscreen, and always set or cleared together with
     * fullscreenCallback.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private PlayerExtras player;
    /**
     * Stays null unless TvRemote.isTv held at creation, so every use checks for null.
     */
    private TvRemote tv;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.webview);
        swipe = findViewById(R.id.swipeRefresh);
        progress = findViewById(R.id.progress);

        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                // For example, 40 shows the bar at 40 and 100 hides it. Reaching 100 also stops
                // the pull-to-refresh spinner started by a reload.
                progress.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
                if (p == 100) swipe.setRefreshing(false);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Both are stored before the view is added, so hideFullscreen can later remove the
                // same view and answer the same callback.
                fullscreenView = view;
                fullscreenCallback = callback;
                ((ViewGroup) getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The cursor is raised after the full-size player view is added; otherwise the
                // player would cover it. TvRemoteTest checks that the cursor's index is above the
                // player's.
                if (tv != null) tv.bringToFront();
            }

            @Override
            public void onHideCustomView() { hideFullscreen(); }
        });
        // Fires for every download the page starts, and anything that is not an APK is ignored
        // without feedback.
        web.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) -> {
            // Either signal is enough. A file served as application/octet-stream still installs
            // when its guessed name ends in .apk.
            if (APK_MIME.equals(mimetype) || URLUtil.guessFileName(url, contentDisposition, null).endsWith(".apk")) {
                downloadAndInstall(url);
            }
        });
        // A pull reloads the current page. The spinner is turned off by onProgressChanged reaching
        // 100, not here.
        swipe.setOnRefreshListener(web::reload);

        // The supplier is read on each call, so PlayerExtras sees the current fullscreen view
        // rather than the one present at construction.
        player = new PlayerExtras(this, web, () -> fullscreenView);
        player.attach(web);
        // The cursor targets the fullscreen player while one is shown and the WebView otherwise.
        if (TvRemote.isTv(this)) tv = new TvRemote(this, () -> fullscreenView != null ? fullscreenView : web);

        // Resolution may hit the network, so it runs off the main thread. loadUrl must run on the
        // UI thread, so it is posted back; until then the WebView has loaded nothing.
        new Thread(() -> {
            String domain = new DomainResolver(this).resolve();
            runOnUiThread(() -> web.loadUrl("https://" + domain + "/"));
        }).start();
    }

    private void hideFullscreen() {
        // The guard turns repeat calls into no-ops, for example a back press followed by the
        // chrome client's own hide.
        if (fullscreenView == null) return;
        ((ViewGroup) getWindow().getDecorView()).removeView(fullscreenView);
        // The field is cleared before the callback runs, so if the callback leads back here, the
        // call returns at once.
        fullscreenView = null;
        fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When PlayerExtras returns true, the event never reaches the view tree and the page does
        // not see that touch.
        return player.onTouch(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Only on TV, and only keys that TvRemote consumes, are kept from the normal dispatch.
        return (tv != null && tv.handleKey(ev)) || super.dispatchKeyEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Priority order is leave fullscreen, then page history, then close the activity.
        if (fullscreenView != null) hideFullscreen();
        else if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving by Home lets PlayerExtras try picture-in-picture. The tests show it entering
        // only when the device declares the feature.
        player.maybePip();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // Forwarded so PlayerExtras can tell the page that the mode changed.
        player.onPip(inPip);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // PlayerExtras is told on every stop; the tests expect a pause message sent to the page.
        player.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.onResume();
    }

    /** Скачивает APK обновления с окном прогресса и открывает системный установщик. */
    private void downloadAndInstall(String url) {
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        TextView status = new TextView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, so at density 2.0 the padding is 40 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.addView(bar);
        box.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Обновление").setView(box).setCancelable(false).show();

        new Thread(() -> {
            // The path is fixed, so each download overwrites the previous one. install() exposes
            // this same file through FileProvider.
            File file = new File(new File(getCacheDir(), "update"), "update.apk");
            try {
                // The result of mkdirs is ignored. If the directory is missing, FileOutputStream
                // throws and the catch reports the failure.
                file.getParentFile().mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Returns -1 when the server sends no length. The bar then becomes indeterminate,
                // and the status shows only the megabytes received.
                long length = conn.getContentLengthLong();
                runOnUiThread(() -> {
                    if (length > 0) bar.setMax((int) length); else bar.setIndeterminate(true);
                });
                // lastPost starts at 0, so the first chunk posts a status update at once;
                // startTime is the base for the speed.
                long startTime = SystemClock.uptimeMillis(), lastPost = 0, totalBytes = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        totalBytes += n;
                        long now = SystemClock.uptimeMillis();
                        // не чаще пяти обновлений окна в секунду
                        if (now - lastPost >= 200) {
                            lastPost = now;
                            // totalBytes is passed as a constructor argument because the loop
                            // keeps changing it, so a lambda could not capture it.
                            runOnUiThread(new DownloadStatusUpdate(startTime, bar, totalBytes, status));
                        }
                    }
                } finally {
                    // Runs after try-with-resources has closed both streams, on success and on
                    // error alike.
                    conn.disconnect();
                }
                // Reached only after the whole body is written and the output is closed, so the
                // installer gets a complete file.
                runOnUiThread(() -> { dialog.dismiss(); install(file); });
            } catch (Exception e) {
                Log.w(TAG, "Update download failed: " + url, e);
                runOnUiThread(() -> {
                    dialog.dismiss();
                    Toast.makeText(this, "Не удалось скачать обновление", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** Показывает, сколько скачано из общего размера и с какой скоростью. */
    static void showDownloadStatus(long startTime, ProgressBar progressBar,
            long totalBytes, TextView statusView) {
        // Clamped to at least 1 ms so the speed never divides by zero.
        long ms = Math.max(1, SystemClock.uptimeMillis() - startTime);
        // Bytes per millisecond scaled to KB per second. For example, 2,097,152 bytes in 4000 ms
        // gives 512 KB/s.
        String speed = String.format(Locale.US, "%.0f КБ/с", totalBytes * 1000.0 / 1024 / ms);
        String done = String.format(Locale.US, "%.1f", totalBytes / 1048576.0);
        // Only a determinate bar has a real max, so the total is shown only then, for example "2.0
        // из 5.0 МБ, 512 КБ/с".
        if (!progressBar.isIndeterminate()) {
            progressBar.setProgress((int) totalBytes);
            done += String.format(Locale.US, " из %.1f", progressBar.getMax() / 1048576.0);
        }
        statusView.setText(done + " МБ, " + speed);
    }

    private void install(File apk) {
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file's directory.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        // The read grant lets the installer open the content URI. NEW_TASK starts it in its own
        // task.
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
