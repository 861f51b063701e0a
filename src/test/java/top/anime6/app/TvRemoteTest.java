/*
 * Checks TvRemote through MainActivity on a device that declares the leanback feature. Arrow keys
 * move an on-screen cursor, OK sends a tap to the page at the cursor, Menu turns the cursor off,
 * and a media key reaches the fullscreen player as a different key code. On a phone no cursor is
 * added.
 */
package top.anime6.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import top.anime6.app.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TvRemoteTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
    }

    private MainActivity launchOnTv() throws Exception {
        // Must be set before launch, because the activity creates TvRemote in onCreate only when
        // the device counts as a TV.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        return MainActivityTest.launch(stub).get();
    }

    private static View cursor(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Looks for the cursor by its class's simple name among the decor view's direct children,
        // and returns null when none is found.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i).getClass().getSimpleName().equals("CursorView")) return decor.getChildAt(i);
        }
        return null;
    }

    private static void press(MainActivity activity, int code) {
        // One press means a down event and then an up event, both through the activity's dispatch.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void arrowMovesTheCursorAndOkTapsThePageUnderIt() throws Exception {
        MainActivity activity = launchOnTv();
        View cursor = cursor(activity);
        float dp = activity.getResources().getDisplayMetrics().density;
        float x = cursor.getTranslationX();
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // One right press moves the cursor 12 dp.
        assertEquals(x + 12 * dp, cursor.getTranslationX(), 0.01f);

        // the host gives the WebView no size, so the page's touches land on the layout that holds it
        List<MotionEvent> pageGot = new ArrayList<>();
        // The events are copied with MotionEvent.obtain because dispatched events can be recycled
        // after delivery.
        activity.findViewById(R.id.swipeRefresh).setOnTouchListener((v, e) -> pageGot.add(MotionEvent.obtain(e)) && false);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // OK gives exactly one down event and one up event.
        assertEquals(2, pageGot.size());
        assertEquals(MotionEvent.ACTION_DOWN, pageGot.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, pageGot.get(1).getAction());
        // The tap lands 3 dp right of the cursor's translation.
        assertEquals(cursor.getTranslationX() + 3 * dp, pageGot.get(0).getRawX(), 0.01f);
    }

    @Test
    public void menuTurnsTheCursorOffAndLeavesArrowsToFocus() throws Exception {
        MainActivity activity = launchOnTv();
        View cursor = cursor(activity);
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, cursor.getVisibility());
        float x = cursor.getTranslationX();
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // With the cursor off, right is not consumed and the cursor does not move.
        assertEquals(x, cursor.getTranslationX(), 0f);
    }

    @Test
    public void mediaKeyReachesTheFullscreenPlayerAsItsNewCode() throws Exception {
        MainActivity activity = launchOnTv();
        View player = new View(activity);
        List<Integer> playerGot = new ArrayList<>();
        player.setOnKeyListener((v, code, e) -> playerGot.add(code) && false);
        WebView web = activity.findViewById(R.id.webview);
        shadowOf(web).getWebChromeClient().onShowCustomView(player, () -> { });
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The cursor was raised above the player after the player was added.
        assertTrue(decor.indexOfChild(cursor(activity)) > decor.indexOfChild(player));
        press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // The listener sees both the down and the up event, so the two entries are one
        // fast-forward press turned into DPAD_RIGHT.
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT), playerGot);
    }

    @Test
    public void phoneGetsNoCursor() throws Exception {
        // Without the leanback feature, no cursor view is added to the decor view.
        assertNull(cursor(MainActivityTest.launch(stub).get()));
    }
}
