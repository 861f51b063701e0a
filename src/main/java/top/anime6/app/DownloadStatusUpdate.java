/*
 * Runnable that forwards its captured start time, progress bar, byte total and status view to
 * MainActivity.showDownloadStatus, so that static call can be handed to anything that runs a
 * Runnable.
 */
package top.anime6.app;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class DownloadStatusUpdate implements Runnable {
    public final long startTime;
    public final ProgressBar progressBar;
    public final long totalBytes;
    public final TextView statusView;

    public DownloadStatusUpdate(long startTime, ProgressBar progressBar,
            long totalBytes, TextView statusView) {
        this.startTime = startTime;
        this.progressBar = progressBar;
        this.totalBytes = totalBytes;
        this.statusView = statusView;
    }

    @Override
    public void run() {
        MainActivity.showDownloadStatus(
            startTime, progressBar, totalBytes, statusView);
    }
}
