package top.anime6.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.anime6.app.stub.StubServer;

/**
 * Starts the app as the launcher does, with Robolectric as its host and the stand-in server up, and
 * prints what it shows. Not part of the test run: {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Prints the URL the WebView was told to load, then the decor view tree.
        MainActivity activity = MainActivityTest.launch(StubServer.start()).get();
        WebView web = activity.findViewById(R.id.webview);
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("On screen:");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Only ids with top byte 0x7f are the app's own and get a looked-up name. Any other id
        // prints without one.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? " @id/" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // Walks the tree depth first, indenting two more spaces per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
