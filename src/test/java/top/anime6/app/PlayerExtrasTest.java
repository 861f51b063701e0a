/*
 * Checks PlayerExtras through MainActivity with a hand-made fullscreen view given to the chrome
 * client. Touches are sent through the activity at fractions of the decor view's size. What
 * PlayerExtras tells the page is read back from the last JavaScript the WebView evaluated. The
 * tests cover four things: a seek after a double tap and a brightness change after a swipe while
 * fullscreen, untouched pass-through once fullscreen is left, picture-in-picture when the feature
 * is declared, and a pause on stop.
 */
package top.anime6.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import top.anime6.app.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerExtrasTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private View fullscreen;
    /**
     * Set by the view callback when the activity answers onCustomViewHidden.
     */
    private boolean fullscreenHidden;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a launched activity whose page URL is already loaded.
        controller = MainActivityTest.launch(StubServer.start());
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
    }

    /** The page's player goes fullscreen: the WebView hands its view to the chrome client. */
    private void showFullscreen() {
        fullscreen = new View(activity);
        shadowOf(web).getWebChromeClient().onShowCustomView(fullscreen, () -> fullscreenHidden = true);
        // Runs anything posted on the main looper in response to showing the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private boolean touch(long downTime, long at, int action, float fx, float fy) {
        View root = activity.getWindow().getDecorView();
        // Fractions of the decor view's size, so 0.9 is near the right edge and 0.25 is on the
        // left half.
        return activity.dispatchTouchEvent(MotionEvent.obtain(downTime, at, action,
                root.getWidth() * fx, root.getHeight() * fy, 0));
    }

    /** The message of the last script that PlayerExtras sent to the page's frames. */
    private String sentToPage() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Keeps the argument after the last "})(" minus the final character; for
        // "...})({__apx:'seek',d:10})" this gives "{__apx:'seek',d:10}".
        return js == null ? null : js.substring(js.lastIndexOf("})(") + 3, js.length() - 1);
    }

    /** A double tap near the right edge, then a swipe up on the left half. */
    private void doubleTapRightThenSwipeLeft() {
        // The two taps start 150 ms apart, and the swipe starts a second later so it is not read
        // as another tap.
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 0.9f, 0.5f);
        touch(t, t + 50, MotionEvent.ACTION_UP, 0.9f, 0.5f);
        touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, 0.9f, 0.5f);
        touch(t + 150, t + 200, MotionEvent.ACTION_UP, 0.9f, 0.5f);
        t += 1000;
        touch(t, t, MotionEvent.ACTION_DOWN, 0.25f, 0.7f);
        // The swipe moves up from 70% to 30% of the height, 40% of the view in all.
        touch(t, t + 100, MotionEvent.ACTION_MOVE, 0.25f, 0.5f);
        touch(t, t + 200, MotionEvent.ACTION_MOVE, 0.25f, 0.3f);
        touch(t, t + 300, MotionEvent.ACTION_UP, 0.25f, 0.3f);
    }

    @Test
    public void fullscreenDoubleTapSeeksAndSwipeSetsBrightness() {
        showFullscreen();
        doubleTapRightThenSwipeLeft();
        // the swipe went up by 40% of the view, so brightness rose from its start by 0.4 / 0.7
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        // Anything above 0.5 means the swipe raised the brightness.
        assertTrue("brightness " + brightness, brightness > 0.5f);
        // A double tap on the right side seeks forward by 10.
        assertEquals("{__apx:'seek',d:10}", sentToPage());
    }

    @Test
    public void afterBackLeavesFullscreenTouchesReachThePageUntouched() {
        showFullscreen();
        activity.onBackPressed();
        assertTrue(fullscreenHidden);
        // The view is removed from the decor view, not just hidden.
        assertNull(fullscreen.getParent());
        // Back only left fullscreen and did not close the activity.
        assertFalse(activity.isFinishing());

        // the host gives the WebView no size, so the page's touches land on the layout that holds it
        List<Integer> pageGot = new ArrayList<>();
        // The listener records each action and returns false, so it never consumes the events
        // itself.
        activity.findViewById(R.id.swipeRefresh).setOnTouchListener((v, e) -> pageGot.add(e.getActionMasked()) && false);
        doubleTapRightThenSwipeLeft();
        // Four tap events and four swipe events all reach the page, so none were taken as
        // gestures.
        assertEquals(8, pageGot.size());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        // Brightness stays unset outside fullscreen.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void leavingWhileFullscreenEntersPipWhereSupportedAndStopPauses() {
        showFullscreen();
        controller.userLeaving();
        // Without the declared feature, leaving does not enter picture-in-picture.
        assertFalse(activity.isInPictureInPictureMode());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        // the system tells the activity that it is now in picture-in-picture
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        assertEquals("{__apx:'pip',on:true}", sentToPage());
        // Stopping the activity tells the page to pause.
        controller.pause().stop();
        assertEquals("{__apx:'pause'}", sentToPage());
    }
}
