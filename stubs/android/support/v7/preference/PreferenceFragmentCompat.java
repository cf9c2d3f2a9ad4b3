// Stand-in for the support library's PreferenceFragmentCompat: an android.app.Fragment listing the preference screen.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PreferenceFragmentCompat extends Fragment {
    /** The preference manager, made in onCreate. */
    protected PreferenceManager preferenceManager;
    /** Whether a preference screen has been set. */
    protected boolean havePrefs;
    /** Whether the list view is ready, so a set screen is shown through message 1. */
    protected boolean initDone;
    /** Message 1 shows the preference screen in the list. */
    protected final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        bind();
        return true;
    });
    private ListView list;

    /** Sets the preference screen, called from onCreate. */
    public abstract void onCreatePreferences();

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    /** The preference with this key, or null. */
    public Preference findPreference(final String key) {
        return getPreferenceScreen() == null ? null : getPreferenceScreen().findPreference(key);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        // Called with no arguments; the support library's onCreatePreferences takes the saved
        // state and a root key.
        onCreatePreferences();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A ListView here, where the support library lists preferences in a RecyclerView.
        list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        // Clicks go straight to onClick, skipping the enabled check and click listener that the
        // support library's performClick applies.
        list.setOnItemClickListener((parent, view, position, id) -> ((Preference) parent.getItemAtPosition(position)).onClick());
        return list;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (havePrefs) {
            bind();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(1);
        initDone = false;
        list = null;
        super.onDestroyView();
    }

    /** Shows each preference of the screen as a row with its title and summary. */
    private void bind() {
        final PreferenceScreen screen = getPreferenceScreen();
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return screen.preferences.size();
            }

            @Override
            public Preference getItem(final int position) {
                return screen.preferences.get(position);
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).summary);
                return row;
            }
        };
        for (final Preference preference : screen.preferences) {
            preference.shownIn = adapter;
        }
        list.setAdapter(adapter);
    }
}
