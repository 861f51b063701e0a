package top.anime6.app;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Carries the values captured for a posted UI update in downloadAndInstall and hands them to
 * MainActivity's static handler.
 */
public final class MainActivityLambda11 implements Runnable {
    public final long startTime;
    public final ProgressBar progressBar;
    public final long totalBytes;
    public final TextView statusView;

    public MainActivityLambda11(long startTime, ProgressBar progressBar,
            long totalBytes, TextView statusView) {
        this.startTime = startTime;
        this.progressBar = progressBar;
        this.totalBytes = totalBytes;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        // Arguments are passed in the same order they were captured in the constructor.
        MainActivity._lambda$downloadAndInstall$11(
            startTime, progressBar, totalBytes, statusView);
    }
}
