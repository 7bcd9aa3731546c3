/*
 * Checks that ScrimInsetsFrameLayout and ScrimInsetsLinearLayout paint the insetForeground colour
 * over exactly the system-window inset bands. Each layout is tested both with and without that
 * attribute. The layout is given insets of left 10, top 20, right 5 and bottom 30, laid out at
 * 100x100 inside a FrameLayout, and drawn into a bitmap. The test then samples pixels just inside
 * and just outside each band edge.
 */
package cloud.torviria.ahmedneinaa;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    /** Both layouts paint insetForeground on the inset bands only, and nothing without it. */
    @Test
    public void scrimCoversInsetBands() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet green = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        AttributeSet none = Robolectric.buildAttributeSet().build();
        // The explicit type witness lets both constructor references be taken as the same
        // BiFunction type, so one loop covers both layouts.
        for (BiFunction<Context, AttributeSet, ViewGroup> make : Arrays.<BiFunction<Context, AttributeSet, ViewGroup>>asList(
                ScrimInsetsFrameLayout::new, ScrimInsetsLinearLayout::new)) {
            for (AttributeSet attrs : new AttributeSet[] {green, none}) {
                // The two attribute sets are distinct objects, so the identity check picks the
                // case: green is expected with the attribute, and transparent 0 without it.
                int band = attrs == green ? Color.GREEN : 0;
                ViewGroup view = make.apply(context, attrs);
                // FrameLayout's default layout params are MATCH_PARENT, so the view fills the
                // parent's exact 100x100.
                FrameLayout parent = new FrameLayout(context);
                parent.addView(view);
                // The insets are dispatched before measure and layout, so the layout already holds
                // them when it is sized and drawn.
                view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                        .setSystemWindowInsets(Insets.of(10, 20, 5, 30)).build());
                parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
                parent.layout(0, 0, 100, 100);
                // A new ARGB_8888 bitmap starts all zero, so any pixel nobody paints reads as 0.
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                parent.draw(new Canvas(bitmap));
                String name = view.getClass().getSimpleName();
                // Top band rows are 0..19, so y 19 is its last row and y 21, checked below, lies
                // inside. The bottom band starts at 100 - 30 = 70.
                assertEquals(name + " top", band, bitmap.getPixel(50, 19));
                assertEquals(name + " bottom", band, bitmap.getPixel(50, 70));
                // Left band columns are 0..9, and the right band starts at 100 - 5 = 95.
                assertEquals(name + " left", band, bitmap.getPixel(9, 50));
                assertEquals(name + " right", band, bitmap.getPixel(95, 50));
                assertEquals(name + " inside", 0, bitmap.getPixel(50, 21));
                // The point (10, 69) is the inner corner: the first column past the left band and
                // the last row above the bottom band.
                assertEquals(name + " inside", 0, bitmap.getPixel(10, 69));
                assertEquals(name + " inside", 0, bitmap.getPixel(94, 50));
            }
        }
    }
}
