/*
 * Launches the main screen through the package manager as a launcher would, then checks the
 * toolbar title, the station rows, the player controls and the title view, and writes a PNG of the
 * window. Two smaller tests draw a ScrimInsetsFrameLayout to see where its scrim falls, and check
 * ScrollingTextView's focus after the window loses focus.
 */
package com.selberia.radiokediri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher does. It prints the toolbar title and the station rows and
 * saves a screenshot to target/radio-kediri.png, so it also serves as the app's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherOpensStationListWithRadioControls() throws Exception {
        Host host = new Host();
        // The launcher entry must lead to Radio168303.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Radio168303.class.getName(), launch.getComponent().getClassName());
        Radio168303 activity = Robolectric.buildActivity(Radio168303.class, launch).setup().get();
        // Delivers the service starts the screen made while being set up.
        host.run();

        assertEquals("Radio Kediri", activity.getSupportActionBar().getTitle().toString());
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // 100 ms of main-looper time lets the list bind and lay out its rows before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String[] titles = host.app.getResources().getStringArray(R.array.Radio168303_track_titles);
        // Every station must be laid out at once, so the child count equals the number of titles.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
            assertEquals(titles[i], title);
            System.out.println("Station: " + title + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop).getVisibility());
        // Before playback the clock reads 0:00, the same as TimeFormatter.format gives for 0 ms.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertTrue(activity.findViewById(R.id.track_title) instanceof ScrollingTextView);

        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out by now, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target directory must exist for
        // the stream to open.
        File file = new File("target/radio-kediri.png");
        FileOutputStream out = new FileOutputStream(file);
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    @Test
    public void scrimIsPaintedOverTheInsetsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#44000000").build());
        // Insets of 10 at the top and 20 at the bottom: with a height of 100 the scrim covers rows
        // 0 to 9 and 80 to 99.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // Pixel (50, 5) is in the top inset and (50, 90) in the bottom one, both at the 0x44 alpha
        // set by insetForeground; (50, 50) stays clear.
        assertEquals(0x44, Color.alpha(bitmap.getPixel(50, 5)));
        assertEquals(0x44, Color.alpha(bitmap.getPixel(50, 90)));
        assertEquals(0, Color.alpha(bitmap.getPixel(50, 50)));
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeWithoutFocus() {
        ScrollingTextView view = new ScrollingTextView(RuntimeEnvironment.getApplication());
        // Losing window focus must not end the focused state the marquee depends on.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }
}
