package news;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.u0_2;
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

/**
 * Settings screen. Theme and font lists store item indexes as their values, video quality stores
 * the frame height, and every summary is rebuilt from PrefsStore or from the size setters.
 */
public class SettingsFragment extends androidx.preference.g_2 {
    /**
     * -1 until a size arrives, -2 while deleting, otherwise a byte count. The delete click acts
     * only when this is above 0.
     */
    private long cacheSize = -1;
    private long issuesSize = -1;
    private int bottomPadding = 0;
    /**
     * Taps on the version row are counted only while touching is true, which a touch DOWN on that
     * row sets.
     */
    private boolean touching = false;
    private int tapCount = 0;
    private RecyclerView recycler;

    private SettingsActivity getSettingsActivity() {
        androidx.fragment.app.e_2 activity = m();
        if (activity instanceof SettingsActivity)
            return (SettingsActivity) activity;

        return null;
    }

    /**
     * Maps 0 and the four listed heights to resource strings. Any other height falls back to a
     * plain label, e.g. 240 gives "240p".
     */
    private String formatVideoQuality(int quality) {
        switch (quality) {
            case 0:
                return U(R.string.video_quality_auto);
            case 360:
                return U(R.string.video_quality_360);
            case 480:
                return U(R.string.video_quality_480);
            case 720:
                return U(R.string.video_quality_720);
            case 1080:
                return U(R.string.video_quality_1080);
            default:
                return quality + "p";
        }
    }

    /**
     * Returns false so the event is not consumed and still reaches the row's own click handling.
     * DOWN starts a fresh count.
     */
    private boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            tapCount = 0;
        }

        if (e.getAction() == MotionEvent.ACTION_UP ||
            e.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }

        return false;
    }

    private void attachTouchListener(View root) {
        root.setOnTouchListener((v, e) -> onTouch(v, e));
    }

    private void updateVersionSummary() {
        Context context = t();
        Preference preference = b("pref_version");

        if (context != null && preference != null) {
            String ver = V(R.string.settings_version, "2.1.5", 39);

            if (PrefsStore.isOptedIn(context)) {
                ver += " DEV";
            }

            preference.G0(ver);
        }
    }

    // Eight taps during one touch sequence toggle developer mode.
    public void onVersionTapped() {
        if (touching) {
            tapCount++;

            if (tapCount >= 8) {
                touching = false;
                // A negative count makes onVersionClick skip the info dialog. Further taps cannot
                // raise it because touching is now false, and the next DOWN resets it to 0.
                tapCount = Integer.MIN_VALUE;

                Context context = t();

                if (context != null) {
                    // Flips the stored opt-in, so eight more taps in a later touch sequence switch
                    // it back.
                    boolean optedIn = !PrefsStore.isOptedIn(context);
                    PrefsStore.setOptedIn(optedIn, context);
                    Analytics.setDeveloperMode(optedIn);
                    RemoteConfig.fetchRemoteConfig(null);

                    updateVersionSummary();
                }
            }
        }
    }

    private boolean onThemeChanged(Context context, ListPreference preference, Preference p, Object object) {
        // The value is an index string built in W1, so it also indexes Y0. A non-numeric or
        // out-of-range value throws.
        int value = Integer.parseInt(object.toString());
        PrefsStore.setLevel(value, context);
        preference.G0(preference.Y0()[value]);

        androidx.fragment.app.e_2 activity = m();
        if (activity != null) {
            // Recreated only after setLevel has stored the new value.
            AppActions.recreateActivity(activity);
        }

        return true;
    }

    private static boolean onFontChanged(Context context, ListPreference preference, Preference p, Object object) {
        int value = Integer.parseInt(object.toString());
        PrefsStore.setMode(value, context);
        preference.G0(preference.Y0()[value]);

        return true;
    }

    private boolean onVideoQualityChanged(Context context, ListPreference preference, Preference p, Object object) {
        int value = Integer.parseInt(object.toString());
        PrefsStore.setCounter(value, context);
        // The value is a frame height, not an index, so the summary is formatted rather than
        // looked up in Y0.
        preference.G0(formatVideoQuality(value));

        return true;
    }

    private boolean onSoftkeysChanged(Context context, Preference preference, Object object) {
        if (object instanceof Boolean) {
            PrefsStore.setDismissed((Boolean) object, context);

            SettingsActivity activity = getSettingsActivity();
            if (activity != null) {
                activity.refreshSoftkeys();
            }
        }

        return true;
    }

    private boolean onNotificationsChanged(Preference preference, Object object) {
        if (object instanceof Boolean) {
            boolean enabled = (Boolean) object;

            SettingsActivity activity = getSettingsActivity();
            if (activity != null) {
                // The switch takes the new state only if the activity reports success. Without a
                // SettingsActivity the change is rejected.
                return activity.setNotificationsEnabled(enabled);
            }
        }

        return false;
    }

    private static boolean onOldIssuesChanged(Context context, Preference preference, Object object) {
        if (object instanceof Boolean) {
            PrefsStore.setNotifyEnabled((Boolean) object, context);
        }

        return true;
    }

    private boolean onDeleteCacheClick(Preference preference) {
        SettingsActivity activity = getSettingsActivity();

        // Clicks while the size is loading (-1), deleting (-2) or zero do nothing.
        if (activity != null && cacheSize > 0) {
            activity.clearCache();
        }

        return true;
    }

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
        // Stored before the preference lookup, so a size set before W1 runs is kept and replayed
        // there.
        cacheSize = size;
        Preference preference = b("pref_delete_cache");

        if (preference != null) {
            if (size == -1)
                preference.F0(R.string.settings_loading);
            else if (size == -2)
                preference.F0(R.string.settings_deleting);
            else if (size == 0)
                preference.G0(V(R.string.settings_delete_cache_desc, "0 MB"));
            else
                preference.G0(V(R.string.settings_delete_cache_desc, Tools.formatSize(size)));
        }
    }

    public void setDeleteIssuesSize(long size) {
        issuesSize = size;
        Preference preference = b("pref_delete_issues");

        if (preference != null) {
            if (size == -1)
                preference.F0(R.string.settings_loading);
            else if (size == -2)
                preference.F0(R.string.settings_deleting);
            else if (size == 0)
                preference.G0(V(R.string.settings_issues_desc, "0 MB"));
            else
                preference.G0(V(R.string.settings_issues_desc, Tools.formatSize(size)));
        }
    }

    public void setupNotifications() {
        Context context = t();
        SwitchPreferenceCompat preference = b("pref_notifications");

        if (context != null && preference != null) {
            // On only when both the check on u0_2.b(context) and the stored flag agree.
            boolean enabled = u0_2.b(context).a() && PrefsStore.isNotified(context);

            // Keep this order: C0 gets null before S0 applies the computed state, and the handler
            // is passed only afterwards.
            preference.C0(null);
            preference.S0(enabled);

            preference.C0((p, o) -> onNotificationsChanged(p, o));
        }
    }

    @Override
    public void W1(Bundle savedInstanceState, String rootKey) {
        e2(R.xml.settings, rootKey);

        final Context context = t();
        if (context != null) {
            ListPreference themePreference = b("pref_theme");

            if (themePreference != null) {
                ArrayList<String> list = new ArrayList<>();

                // Values become "0".."n-1", matching Y0 positions, which is why the change
                // handlers can index Y0 with them.
                for (int i = 0; i < themePreference.Y0().length; i++) {
                    list.add(Integer.toString(i));
                }

                themePreference.e1(list.toArray(new String[0]));
                themePreference.f1(Integer.toString(PrefsStore.getLevel(context)));
                themePreference.G0(themePreference.Z0());

                themePreference.C0((p, o) -> onThemeChanged(context, themePreference, p, o));
            }

            ListPreference fontPreference = b("pref_font");

            if (fontPreference != null) {
                ArrayList<String> list = new ArrayList<>();

                for (int i = 0; i < fontPreference.Y0().length; i++) {
                    list.add(Integer.toString(i));
                }

                fontPreference.e1(list.toArray(new String[0]));
                fontPreference.f1(Integer.toString(PrefsStore.getMode(context)));
                fontPreference.G0(fontPreference.Z0());

                fontPreference.C0((p, o) -> onFontChanged(context, fontPreference, p, o));
            }

            ListPreference qualityPreference = b("pref_video_quality");
            if (qualityPreference != null) {
                // Only levels no larger than the shorter screen side are offered. For a 1080×2340
                // screen the limit is 1080.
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

                // The stored value may have been filtered out of the list, yet the summary still
                // shows it through formatVideoQuality.
                int current = PrefsStore.getCounter(context);

                qualityPreference.d1(entries.toArray(new String[0]));
                qualityPreference.e1(values.toArray(new String[0]));
                qualityPreference.f1(Integer.toString(current));
                qualityPreference.G0(formatVideoQuality(current));

                qualityPreference.C0((p, o) -> onVideoQualityChanged(context, qualityPreference, p, o));
            }

            SwitchPreferenceCompat softkeysPreference = b("pref_softkeys");
            if (softkeysPreference != null && m() != null) {
                // The option is kept only when a navigation bar has height; otherwise L0(false) is
                // applied.
                if (Tools.getNavigationBarHeight(m()) > 0) {
                    softkeysPreference.S0(PrefsStore.isDismissed(context));

                    softkeysPreference.C0((p, o) -> onSoftkeysChanged(context, p, o));
                } else {
                    softkeysPreference.L0(false);
                }
            }

            setupNotifications();

            SwitchPreferenceCompat oldPreference = b("pref_old_issues");
            if (oldPreference != null) {
                oldPreference.S0(PrefsStore.isNotifyEnabled(context));
                oldPreference.C0((p, o) -> onOldIssuesChanged(context, p, o));
            }

            Preference accountPreference = b("pref_delete_account");
            if (accountPreference != null) {
                accountPreference.D0(p -> onDeleteAccountClick(p));
            }

            Preference issuesPreference = b("pref_delete_issues");

            if (issuesPreference != null) {
                // Replays the last known size, -1 if none has arrived yet.
                setDeleteIssuesSize(issuesSize);
                issuesPreference.D0(p -> onDeleteIssuesClick(p));
            }

            Preference cachePreference = b("pref_delete_cache");

            if (cachePreference != null) {
                setDeleteCacheSize(cacheSize);
                cachePreference.D0(p -> onDeleteCacheClick(p));
            }

            Preference consentPreference = b("pref_consent");
            if (consentPreference != null) {
                consentPreference.L0(ConsentManager.getInstance().isConsentFormAvailable());
                consentPreference.D0(p -> onConsentClick(p));
            }

            Preference versionPreference = b("pref_version");
            if (versionPreference != null) {
                updateVersionSummary();

                // X1 searches attached rows for this id to hook up the tap counter.
                versionPreference.K0(R.id.empty_view);
                versionPreference.D0(p -> onVersionClick(context, p));
            }
        }
    }

    @Override
    public RecyclerView X1(LayoutInflater inflater, ViewGroup container, Bundle state) {
        recycler = super.X1(inflater, container, state);
        // Padding is not clipping, so the list scrolls beneath the bottom padding.
        recycler.setClipToPadding(false);
        recycler.setVerticalScrollBarEnabled(false);
        recycler.setPadding(0, 0, 0, bottomPadding);

        // Track touches on the version row once it is attached.
        recycler.j(new RecyclerView.r_2() {
            @Override
            public void b(View v) {
            }

            @Override
            public void d(View v) {
                // Rows without a view of this id get no touch listener.
                View root = v.findViewById(R.id.empty_view);
                if (root != null) {
                    attachTouchListener(root);
                }
            }
        });

        return recycler;
    }

    public void setBottomPadding(int padding) {
        // Kept even without a view yet; X1 applies it once the list is created.
        bottomPadding = padding;

        if (recycler != null) {
            recycler.setPadding(0, 0, 0, bottomPadding);
        }
    }
}
