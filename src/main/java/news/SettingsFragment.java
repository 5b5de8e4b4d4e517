/*
 * Builds the settings screen from the R.xml.settings preference resource and wires each row to
 * PrefsStore, the hosting SettingsActivity or a helper. onCreatePreferences fills list entries,
 * current values and summaries, then attaches handlers that store a new value and refresh the
 * row's summary. The hosting activity pushes storage sizes and bottom padding through public
 * setters, which keep the values in fields so they survive until the rows or the list exist. The
 * version row gets a touch listener from onCreateRecyclerView that counts extra fingers put down
 * while the row is held, and eight of them toggle developer mode.
 */
package news;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.article.Article2;
import app.article2.Analytics;
import app.article2.AppActions;
import app.article2.PrefsStore;
import app.article2.RemoteConfig;

import cz.dornetix.tools.ConsentManager;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;
import cz.alvozo.computer.SettingsActivity;

import java.util.ArrayList;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {
    /**
     * Cache size in bytes; the initial -1 shows the loading summary until setDeleteCacheSize
     * supplies a size, and the delete click only acts when it is above zero.
     */
    private long cacheSize = -1;
    /**
     * Size of the downloaded issues, with the same -1 start and rules as cacheSize, fed by
     * setDeleteIssuesSize.
     */
    private long issuesSize = -1;
    private int bottomPadding = 0;
    /**
     * True from the first finger going down on the version row until the gesture ends or a toggle
     * happens; onVersionTapped counts only while it holds.
     */
    private boolean touching = false;
    /**
     * Extra-finger count for the current gesture; set to Integer.MIN_VALUE after a toggle so
     * onVersionClick sees a negative value until the next ACTION_DOWN resets it to 0.
     */
    private int tapCount = 0;
    private RecyclerView recycler;

    /**
     * Returns null when the fragment is detached or hosted by another activity, so every caller
     * checks the result before using it.
     */
    private SettingsActivity getSettingsActivity() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity instanceof SettingsActivity)
            return (SettingsActivity) activity;

        return null;
    }

    /**
     * Maps a frame height to its label, with 0 as the automatic option; a height with no string
     * resource falls through, so 240 becomes "240p".
     */
    private String formatVideoQuality(int quality) {
        switch (quality) {
            case 0:
                return getString(R.string.video_quality_auto);
            case 360:
                return getString(R.string.video_quality_360);
            case 480:
                return getString(R.string.video_quality_480);
            case 720:
                return getString(R.string.video_quality_720);
            case 1080:
                return getString(R.string.video_quality_1080);
            default:
                return quality + "p";
        }
    }

    /**
     * Returns false so the row's normal click handling still receives every event, which is how
     * onVersionClick runs after the gesture ends.
     */
    private boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            tapCount = 0;
        }

        // Each further finger put on the row while it is held is one tap.
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            onVersionTapped();
        }

        if (e.getAction() == MotionEvent.ACTION_UP ||
            e.getAction() == MotionEvent.ACTION_CANCEL) {
            // The count is left as it is, so a click fired by this ACTION_UP still sees
            // Integer.MIN_VALUE if this gesture toggled developer mode.
            touching = false;
        }

        return false;
    }

    private void attachTouchListener(View root) {
        root.setOnTouchListener((v, e) -> onTouch(v, e));
    }

    /**
     * Formats settings_version with its two fixed arguments and appends " DEV" when developer mode
     * is stored; used at setup and after each toggle.
     */
    private void updateVersionSummary() {
        Context context = getContext();
        Preference preference = findPreference("pref_version");

        if (context != null && preference != null) {
            String ver = getString(R.string.settings_version, "2.1.5", 39);

            if (PrefsStore.isDeveloperMode(context)) {
                ver += " DEV";
            }

            preference.setSummary(ver);
        }
    }

    // Eight taps during one touch sequence toggle developer mode.
    public void onVersionTapped() {
        if (touching) {
            tapCount++;

            // Example: one finger holds the row and eight more go down one after another, giving
            // counts 1 to 8; the eighth toggles.
            if (tapCount >= 8) {
                // Clearing touching stops further fingers in the same gesture from counting again
                // until a new ACTION_DOWN.
                touching = false;
                tapCount = Integer.MIN_VALUE;

                Context context = getContext();

                if (context != null) {
                    // Flips the stored developer mode, so eight more taps in a later touch
                    // sequence switch it back.
                    boolean developerMode = !PrefsStore.isDeveloperMode(context);
                    PrefsStore.setDeveloperMode(developerMode, context);
                    Analytics.setDeveloperMode(developerMode);
                    // Analytics is told the new mode before remote config is fetched again, here
                    // with no callback.
                    RemoteConfig.fetchRemoteConfig(null);

                    updateVersionSummary();
                }
            }
        }
    }

    private boolean onThemeChanged(Context context, ListPreference preference, Preference p, Object object) {
        // The value is an index string built in onCreatePreferences, so it also indexes
        // getEntries(). A non-numeric or out-of-range value throws.
        int value = Integer.parseInt(object.toString());
        PrefsStore.setTheme(value, context);
        preference.setSummary(preference.getEntries()[value]);

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            // Recreated only after setTheme has stored the new value.
            AppActions.recreateActivity(activity);
        }

        return true;
    }

    /**
     * Uses the same index scheme as the theme handler, so the value indexes getEntries(), but the
     * activity is not recreated.
     */
    private static boolean onFontChanged(Context context, ListPreference preference, Preference p, Object object) {
        int value = Integer.parseInt(object.toString());
        PrefsStore.setFontSize(value, context);
        preference.setSummary(preference.getEntries()[value]);

        return true;
    }

    private boolean onVideoQualityChanged(Context context, ListPreference preference, Preference p, Object object) {
        int value = Integer.parseInt(object.toString());
        PrefsStore.setVideoQuality(value, context);
        // The value is a frame height, not an index, so the summary is formatted rather than
        // looked up in getEntries().
        preference.setSummary(formatVideoQuality(value));

        return true;
    }

    /**
     * Any value is accepted by returning true, but only a Boolean is stored; the activity
     * refreshes its soft keys after the flag is written.
     */
    private boolean onSoftkeysChanged(Context context, Preference preference, Object object) {
        if (object instanceof Boolean) {
            PrefsStore.setSoftkeysHidden((Boolean) object, context);

            SettingsActivity activity = getSettingsActivity();
            if (activity != null) {
                activity.refreshSoftkeys();
            }
        }

        return true;
    }

    /**
     * Returns the activity's answer, so false leaves the switch unchanged; a non-Boolean value or
     * a missing SettingsActivity also rejects the change.
     */
    private boolean onNotificationsChanged(Preference preference, Object object) {
        if (object instanceof Boolean) {
            boolean enabled = (Boolean) object;

            SettingsActivity activity = getSettingsActivity();
            if (activity != null) {
                return activity.setNotificationsEnabled(enabled);
            }
        }

        return false;
    }

    private static boolean onOldIssuesChanged(Context context, Preference preference, Object object) {
        if (object instanceof Boolean) {
            PrefsStore.setDeleteOldIssues((Boolean) object, context);
        }

        return true;
    }

    /**
     * Only a positive size triggers clearCache, so clicks while loading (-1), deleting (-2) or at
     * zero do nothing.
     */
    private boolean onDeleteCacheClick(Preference preference) {
        SettingsActivity activity = getSettingsActivity();

        if (activity != null && cacheSize > 0) {
            activity.clearCache();
        }

        return true;
    }

    /**
     * Same rule as the cache row: clearFiles runs only when issuesSize is above zero.
     */
    private boolean onDeleteIssuesClick(Preference preference) {
        SettingsActivity activity = getSettingsActivity();

        if (activity != null && issuesSize > 0) {
            activity.clearFiles();
        }

        return true;
    }

    private static boolean onConsentClick(Preference preference) {
        ConsentManager.getInstance().showConsentForm();
        return true;
    }

    private boolean onDeleteAccountClick(Preference preference) {
        SettingsActivity activity = getSettingsActivity();

        if (activity != null) {
            activity.showDeleteAccountDialog();
        }

        return true;
    }

    // Skipped right after the developer mode toggle, until the next touch resets the count.
    private boolean onVersionClick(Context context, Preference preference) {
        if (tapCount >= 0) {
            AppActions.showVersionInfo(context);
        }

        return true;
    }

    public void setDeleteCacheSize(long size) {
        // Stored before the preference lookup, so a size set before onCreatePreferences runs is
        // kept and replayed there.
        cacheSize = size;
        Preference preference = findPreference("pref_delete_cache");

        if (preference != null) {
            // Example: -1 shows loading, -2 deleting, 0 the literal "0 MB", and any other size
            // such as 5000000 goes through Tools.formatSize.
            if (size == -1)
                preference.setSummary(R.string.settings_loading);
            else if (size == -2)
                preference.setSummary(R.string.settings_deleting);
            else if (size == 0)
                preference.setSummary(getString(R.string.settings_delete_cache_desc, "0 MB"));
            else
                preference.setSummary(getString(R.string.settings_delete_cache_desc, Tools.formatSize(size)));
        }
    }

    /**
     * Mirrors setDeleteCacheSize for the issues row, storing issuesSize and using the
     * settings_issues_desc text.
     */
    public void setDeleteIssuesSize(long size) {
        issuesSize = size;
        Preference preference = findPreference("pref_delete_issues");

        if (preference != null) {
            if (size == -1)
                preference.setSummary(R.string.settings_loading);
            else if (size == -2)
                preference.setSummary(R.string.settings_deleting);
            else if (size == 0)
                preference.setSummary(getString(R.string.settings_issues_desc, "0 MB"));
            else
                preference.setSummary(getString(R.string.settings_issues_desc, Tools.formatSize(size)));
        }
    }

    /**
     * Also called from onCreatePreferences; each call recomputes the switch state and attaches the
     * handler again.
     */
    public void setupNotifications() {
        Context context = getContext();
        SwitchPreferenceCompat preference = findPreference("pref_notifications");

        if (context != null && preference != null) {
            // On only when both the check on NotificationManagerCompat.from(context) and the stored flag agree.
            boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled() && PrefsStore.isNotificationsEnabled(context);

            // Keep this order: the listener is cleared before setChecked applies the computed
            // state, and the handler is passed only afterwards.
            preference.setOnPreferenceChangeListener(null);
            preference.setChecked(enabled);

            preference.setOnPreferenceChangeListener((p, o) -> onNotificationsChanged(p, o));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run first, since every findPreference below looks up rows created from this
        // resource.
        setPreferencesFromResource(R.xml.settings, rootKey);

        // With no context nothing below is wired, and the rows keep what the XML defines.
        final Context context = getContext();
        if (context != null) {
            ListPreference themePreference = findPreference("pref_theme");

            if (themePreference != null) {
                // Example: three theme entries give values "0", "1", "2"; a stored theme of 1
                // selects the second entry, whose label getEntry() then returns for the summary.
                ArrayList<String> list = new ArrayList<>();

                // Values become "0".."n-1", matching getEntries() positions, which is why the
                // change handlers can index getEntries() with them.
                for (int i = 0; i < themePreference.getEntries().length; i++) {
                    list.add(Integer.toString(i));
                }

                themePreference.setEntryValues(list.toArray(new String[0]));
                themePreference.setValue(Integer.toString(PrefsStore.getTheme(context)));
                themePreference.setSummary(themePreference.getEntry());

                themePreference.setOnPreferenceChangeListener((p, o) -> onThemeChanged(context, themePreference, p, o));
            }

            ListPreference fontPreference = findPreference("pref_font");

            if (fontPreference != null) {
                ArrayList<String> list = new ArrayList<>();

                for (int i = 0; i < fontPreference.getEntries().length; i++) {
                    list.add(Integer.toString(i));
                }

                fontPreference.setEntryValues(list.toArray(new String[0]));
                fontPreference.setValue(Integer.toString(PrefsStore.getFontSize(context)));
                fontPreference.setSummary(fontPreference.getEntry());

                fontPreference.setOnPreferenceChangeListener((p, o) -> onFontChanged(context, fontPreference, p, o));
            }

            ListPreference qualityPreference = findPreference("pref_video_quality");
            if (qualityPreference != null) {
                // The shorter screen side caps the offered heights: on a 1080 by 2400 screen the
                // cap is 1080, so a level of 1440 is dropped while 720 is kept.
                int minFrameSize = Math.min(Tools.getScreenWidth(context),
                        Tools.getScreenHeight(context));

                ArrayList<String> entries = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();

                for (int i = 0; i < Article2.qualityLevels.length; i++) {
                    int q = Article2.qualityLevels[i];
                    if (q <= minFrameSize) {
                        entries.add(formatVideoQuality(q));
                        values.add(Integer.toString(Article2.qualityLevels[i]));
                    }
                }

                // The summary comes from the stored height through formatVideoQuality, not from
                // getEntry().
                int current = PrefsStore.getVideoQuality(context);

                qualityPreference.setEntries(entries.toArray(new String[0]));
                qualityPreference.setEntryValues(values.toArray(new String[0]));
                qualityPreference.setValue(Integer.toString(current));
                qualityPreference.setSummary(formatVideoQuality(current));

                qualityPreference.setOnPreferenceChangeListener((p, o) -> onVideoQualityChanged(context, qualityPreference, p, o));
            }

            SwitchPreferenceCompat softkeysPreference = findPreference("pref_softkeys");
            // The activity is needed to measure the navigation bar height.
            if (softkeysPreference != null && getActivity() != null) {
                // The option is kept only when a navigation bar has height; otherwise it is
                // hidden.
                if (Tools.getNavigationBarHeight(getActivity()) > 0) {
                    softkeysPreference.setChecked(PrefsStore.isSoftkeysHidden(context));

                    softkeysPreference.setOnPreferenceChangeListener((p, o) -> onSoftkeysChanged(context, p, o));
                } else {
                    softkeysPreference.setVisible(false);
                }
            }

            setupNotifications();

            SwitchPreferenceCompat oldPreference = findPreference("pref_old_issues");
            if (oldPreference != null) {
                oldPreference.setChecked(PrefsStore.isDeleteOldIssues(context));
                oldPreference.setOnPreferenceChangeListener((p, o) -> onOldIssuesChanged(context, p, o));
            }

            Preference accountPreference = findPreference("pref_delete_account");
            if (accountPreference != null) {
                accountPreference.setOnPreferenceClickListener(p -> onDeleteAccountClick(p));
            }

            Preference issuesPreference = findPreference("pref_delete_issues");

            if (issuesPreference != null) {
                // Replays the stored size, -1 at first for the loading text, so a size pushed
                // before this method runs shows up.
                setDeleteIssuesSize(issuesSize);
                issuesPreference.setOnPreferenceClickListener(p -> onDeleteIssuesClick(p));
            }

            Preference cachePreference = findPreference("pref_delete_cache");

            if (cachePreference != null) {
                setDeleteCacheSize(cacheSize);
                cachePreference.setOnPreferenceClickListener(p -> onDeleteCacheClick(p));
            }

            Preference consentPreference = findPreference("pref_consent");
            if (consentPreference != null) {
                // Visible only when ConsentManager reports a form; clicking opens it.
                consentPreference.setVisible(ConsentManager.getInstance().isConsentFormAvailable());
                consentPreference.setOnPreferenceClickListener(p -> onConsentClick(p));
            }

            Preference versionPreference = findPreference("pref_version");
            if (versionPreference != null) {
                // The version row's click runs onVersionClick, while its touches reach onTouch via
                // the id set below.
                updateVersionSummary();

                // onCreateRecyclerView searches attached rows for this id to hook up the tap counter.
                versionPreference.setViewId(R.id.empty_view);
                versionPreference.setOnPreferenceClickListener(p -> onVersionClick(context, p));
            }
        }
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // With clipping off, rows can scroll into the bottom padding instead of being cut at its
        // edge.
        recycler = super.onCreateRecyclerView(inflater, container, state);
        recycler.setClipToPadding(false);
        recycler.setVerticalScrollBarEnabled(false);
        recycler.setPadding(0, 0, 0, bottomPadding);

        // Track touches on the version row once it is attached.
        recycler.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(View v) {
            }

            @Override
            public void onChildViewAttachedToWindow(View v) {
                // findViewById also matches v itself, which is how the version row, given this id
                // by setViewId, is found; rows are rebound as they attach, so the listener is set
                // again on each attach.
                View root = v.findViewById(R.id.empty_view);
                if (root != null) {
                    attachTouchListener(root);
                }
            }
        });

        return recycler;
    }

    /**
     * Called by the host; the value is kept in a field and applied at once only if the list
     * already exists.
     */
    public void setBottomPadding(int padding) {
        // Kept even without a view yet; onCreateRecyclerView applies it once the list is created.
        bottomPadding = padding;

        if (recycler != null) {
            recycler.setPadding(0, 0, 0, bottomPadding);
        }
    }
}
