package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for preference-v7's PreferenceManager (not served, so the real one cannot be had here):
 * inflates the preferences XML and gives the default SharedPreferences, the same file as the
 * platform's android.preference.PreferenceManager. Only the members the project calls, under the
 * names it calls them.
 */
public class PreferenceManager {
    /** android: attributes read from each element, in ascending id order as obtainStyledAttributes needs. */
    private static final int[] ATTRIBUTES = {
            android.R.attr.entries, android.R.attr.title, android.R.attr.key,
            android.R.attr.summary, android.R.attr.defaultValue, android.R.attr.entryValues};
    static final int ENTRIES = 0, TITLE = 1, KEY = 2, SUMMARY = 3, DEFAULT_VALUE = 4, ENTRY_VALUES = 5;

    final Context context;
    /** The screen that is set (shown by the fragment). */
    public PreferenceScreen preferenceScreen;

    PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    SharedPreferences getSharedPreferences() {
        return getDefaultSharedPreferences(context);
    }

    /**
     * Inflates a PreferenceScreen root element whose child elements are Preference or
     * ListPreference; the children go into rootPreferences when it is given. Returns the screen.
     */
    public PreferenceScreen inflateFromResource(int xmlResId, PreferenceScreen rootPreferences) {
        PreferenceScreen screen = rootPreferences;
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) continue;
                String name = parser.getName().substring(parser.getName().lastIndexOf('.') + 1);
                TypedArray attributes = context.obtainStyledAttributes(attrs, ATTRIBUTES);
                // Deeper elements all go flat into the root screen; preference-v7 nests them in
                // their groups.
                if (parser.getDepth() == 1) {
                    if (screen == null) screen = new PreferenceScreen(this, attributes);
                } else if (name.equals("ListPreference")) {
                    screen.add(new ListPreference(this, attributes));
                } else if (name.equals("Preference")) {
                    screen.add(new Preference(this, attributes));
                } else {
                    // Any other element throws here, unlike preference-v7, which creates other
                    // Preference classes by name.
                    throw new InflateException(parser.getPositionDescription() + ": unknown preference " + name);
                }
                attributes.recycle();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
