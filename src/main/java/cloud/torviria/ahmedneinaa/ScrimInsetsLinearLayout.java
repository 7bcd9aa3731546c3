/*
 * Linear layout that paints a drawable over the system window inset areas on top of its children,
 * the same way as the frame layout variant. fitSystemWindows stores the insets and enables
 * drawing. draw fills the top, bottom, left and right strips. The drawable is read from the
 * ScrimInsetsFrameLayout styleable's insetForeground attribute.
 */
package cloud.torviria.ahmedneinaa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * A single Rect reused for all four strips, so drawing allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Uses the frame layout's styleable, so both layouts accept the same insetForeground
        // attribute.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a != null) {
            scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
        } else {
            return;
        }

        // Drawing stays off until fitSystemWindows supplies insets and finds a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after the children, so it covers them.
        super.draw(canvas);
        int width = getWidth(), height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Cancels scrolling so the strips stay fixed at the edges. For example, with width
            // 1080 and a right inset of 96, the right strip spans x 984–1080.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The left and right strips run only between the top and bottom strips, which avoids
            // double-painting the corners.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top,
                    width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is stored; returning true marks the insets as consumed by this view.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        // Schedules a redraw on the next animation frame to show the new strips.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable invalidate this view while it is attached; detach clears the callback
        // again.
        if (scrim != null) scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) scrim.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
