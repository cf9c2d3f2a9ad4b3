/*
 * Renders a ScrimInsetsFrameLayout with a red insetForeground and a blue child into a 100 by 200
 * bitmap, before and after window insets are dispatched. Before, the child covers every checked
 * pixel. After insets of 10, 20, 30 and 40 on the left, top, right and bottom, pixels inside each
 * strip are red and the centre is not. A point just past the left and top strips still shows the
 * child.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make drawing produce real pixels for getPixel to read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    private static final int W = 100;
    private static final int H = 200;

    @Test
    public void scrimCoversTheInsetStripsOnceInsetsArrive() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        final View child = new View(activity);
        child.setBackgroundColor(Color.BLUE);
        layout.addView(child);

        final Bitmap before = draw(layout);
        assertEquals(Color.BLUE, before.getPixel(W / 2, 5));
        assertEquals(Color.BLUE, before.getPixel(W / 2, H / 2));

        layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(10, 20, 30, 40)).build());
        final Bitmap after = draw(layout);
        assertEquals(Color.RED, after.getPixel(W / 2, 5));
        assertEquals(Color.RED, after.getPixel(W / 2, H - 5));
        assertEquals(Color.RED, after.getPixel(5, H / 2));
        assertEquals(Color.RED, after.getPixel(W - 5, H / 2));
        assertNotEquals(Color.RED, after.getPixel(W / 2, H / 2));
        // (15, 25) lies just past the left and top strips, so no scrim covers it.
        assertEquals(Color.BLUE, after.getPixel(15, 25));
    }

    private static Bitmap draw(final View view) {
        // Exact measure and layout at the fixed size, since no window lays the view out.
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
