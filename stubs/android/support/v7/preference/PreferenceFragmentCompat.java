package android.support.v7.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for preference-v7's PreferenceFragmentCompat (not served, so the real one cannot be had
 * here), on the Fragment stand-in: shows the set PreferenceScreen as a list of rows with each
 * preference's title and summary; a click on a row goes to its preference. Only the members the
 * project uses, under the names it uses them.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    protected static final int MSG_BIND_PREFERENCES = 1;

    /** The fragment's PreferenceManager, made in onCreate. */
    protected PreferenceManager preferenceManager;
    /** A screen has been set. */
    protected boolean havePreferences;
    /** The list view exists, so a screen that is set is bound through MSG_BIND_PREFERENCES. */
    protected boolean initDone;
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) bindPreferences();
        }
    };
    private ListView listView;

    /** Sets the screen; called from onCreate. */
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ListView of two-line rows, unlike preference-v7, which lists rows in a RecyclerView.
        listView = new ListView(inflater.getContext());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Preference) parent.getItemAtPosition(position)).onClick();
            }
        });
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePreferences) bindPreferences();
        initDone = true;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        // With no screen set this throws, unlike preference-v7, which returns null.
        return getPreferenceScreen().findPreference(key);
    }

    private void bindPreferences() {
        final PreferenceScreen screen = getPreferenceScreen();
        screen.adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return screen.preferences.size();
            }

            @Override
            public Preference getItem(int position) {
                return screen.preferences.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).summary);
                return row;
            }
        };
        listView.setAdapter(screen.adapter);
    }
}
