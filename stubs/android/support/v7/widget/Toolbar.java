package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for appcompat-v7's Toolbar: the platform android.widget.Toolbar, so that
 * AppCompatActivity's stand-in can hand it to Activity.setActionBar. The real class cannot be used
 * here (appcompat-v7 needs android.arch.lifecycle, which is not served).
 */
public class Toolbar extends android.widget.Toolbar {

    /** Used when a layout is inflated. */
    public Toolbar(Context context, AttributeSet attrs) {
        // Only the inflation constructor exists here.
        super(context, attrs);
    }
}
