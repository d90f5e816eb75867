/*
 * Hosts the app's preference screen and builds the shared date/time formatters that other code
 * reads from static fields. The activity only installs SettingsFragment, which loads
 * preference_settings and shows the current value of each list and text preference as its summary.
 * It also hides the app-directory and machine-code options unless tech mode is on. While resumed,
 * the fragment listens for changes: it refreshes the changed summary, shows or hides those two
 * options and MainActivity.tech with tech mode, rebuilds the formatters through set_date_formats
 * when a date or time format changes, and asks the history fragment to redisplay when
 * pref_show_zeroes changes.
 */
package net.quariza.android.ct_reader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;

public class SettingsActivity extends PreferenceActivity {
    private static final String TAG = "SettingsActivity";
    /**
     * Formatters built by set_date_formats: date only, date plus hours and minutes, and date plus
     * hours, minutes and seconds.
     */
    public static SimpleDateFormat date_format_date;
    public static SimpleDateFormat date_format_hm;
    public static SimpleDateFormat date_format_hms;
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Kept in fields because once removePreference detaches these two options, findPreference
         * can no longer return them, and they are still needed to re-add them when tech mode is
         * switched on.
         */
        private static EditTextPreference ep_save;
        private static CheckBoxPreference ep_machinecode;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preference_settings);
            // With readAgain false, the defaults from the XML are applied only if default values
            // have never been set before, so they don't overwrite the user's choices.
            PreferenceManager.setDefaultValues(MainActivity.app_context,
                    R.xml.preference_settings, false);

            // Top-level items may be categories, and init_pref_summary recurses into them so that
            // nested preferences also get a summary.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                Preference pref = getPreferenceScreen().getPreference(i);
                init_pref_summary(pref);
            }

            CheckBoxPreference techmode = (CheckBoxPreference)findPreference("pref_techmode");
            ep_save = (EditTextPreference)findPreference("pref_app_directory");
            ep_machinecode = (CheckBoxPreference)findPreference("pref_machinecode");

            PreferenceScreen screen = getPreferenceScreen();
            // The tech options start hidden while tech mode is off; onSharedPreferenceChanged adds
            // them back when it is switched on.
            if (techmode.isChecked() == false) {
                screen.removePreference(ep_save);
                screen.removePreference(ep_machinecode);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Paired with the registration in onResume, so changes only update this screen while
            // it is in the foreground.
            getPreferenceScreen().getSharedPreferences().
                    unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().
                    registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            // For a key that is not on the screen, such as a removed tech option, findPreference
            // returns null; set_pref_summary then does nothing, because instanceof is false for
            // null.
            set_pref_summary(findPreference(key));
            if (key.equals("pref_techmode")) {
                CheckBoxPreference techmode = (CheckBoxPreference)findPreference(key);

                // Skips the toggle if any of the three preferences could not be looked up, which
                // avoids a null dereference.
                if (techmode != null && ep_save != null && ep_machinecode != null) {
                    PreferenceScreen screen = getPreferenceScreen();
                    if (techmode.isChecked()) {
                        screen.addPreference(ep_save);
                        screen.addPreference(ep_machinecode);
                        MainActivity.tech.setVisibility(View.VISIBLE);
                    } else {
                        screen.removePreference(ep_save);
                        screen.removePreference(ep_machinecode);
                        MainActivity.tech.setVisibility(View.GONE);
                    }
                }
            } else if (key.equals("pref_date_format") || key.equals("pref_time_format")) {
                set_date_formats();
            } else if (key.equals("pref_show_zeroes")) {
                MainActivity.history_fragment.reset_display();
            }
        }

        /**
         * Walks nested categories to any depth; only leaf preferences get a summary.
         */
        private void init_pref_summary(Preference pref) {
            if (pref instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory)pref;
                for (int i = 0; i < category.getPreferenceCount(); ++i) {
                    Preference subpref = category.getPreference(i);
                    init_pref_summary(subpref);
                }
            } else {
                set_pref_summary(pref);
            }
        }

        /**
         * Only list and edit-text preferences get a summary; a list shows its visible entry label,
         * not its stored value, and checkboxes are left unchanged.
         */
        private void set_pref_summary(Preference pref) {
            if (pref instanceof ListPreference) {
                ListPreference list_pref = (ListPreference)pref;
                pref.setSummary(list_pref.getEntry());
            } else if (pref instanceof EditTextPreference) {
                EditTextPreference edit_text_pref = (EditTextPreference)pref;
                pref.setSummary(edit_text_pref.getText());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the fragment directly in the activity's content root; the activity has no layout of
        // its own.
        getFragmentManager().beginTransaction().
                replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static void set_date_formats() {
        String fmt;
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(MainActivity.app_context);
        // These defaults are used when a key is unset.
        String pdf = pref.getString("pref_date_format", "MMM dd, YYYY");
        String ptf = pref.getString("pref_time_format", "24:00");

        String hms, hm, date;

        // Maps each stored choice to a SimpleDateFormat pattern; for example "DD/MM/YYYY" with
        // "12:00" gives the hm pattern "dd/MM/yyyy hh:mma".
        if (pdf.equals("YYYY-MM-DD")) {
            date = "yyyy-MM-dd";
            // fmt is the date pattern plus a trailing space; it becomes the prefix of both
            // time-bearing patterns.
            fmt = "yyyy-MM-dd ";
        } else if (pdf.equals("DD/MM/YYYY")) {
            date = "dd/MM/yyyy";
            fmt = "dd/MM/yyyy ";
        } else if (pdf.equals("Mmm DD, YYYY")) {
            date = "MMM d, yyyy";
            fmt = "MMM d, yyyy ";
        } else if (pdf.equals("DD Mmm YYYY")) {
            date = "dd MMM yyyy";
            fmt = "dd MMM yyyy ";
        } else {
            // Any value not listed above is logged and the yyyy-MM-dd pattern is used.
            Log.i(TAG, "Unknown pref_date_format " + pdf);
            date = "yyyy-MM-dd";
            fmt = "yyyy-MM-dd ";
        }

        if (ptf.equals("24:00")) {
            hms = "HH:mm:ss";
            hm = "HH:mm";
        } else if (ptf.equals("12:00")) {
            // 12-hour clock, with the AM/PM marker placed directly after the minutes or seconds
            // and no space before it.
            hms = "hh:mm:ssa";
            hm = "hh:mma";
        } else {
            Log.i(TAG, "Unknown pref_time_format " + ptf);
            hms = "HH:mm:ss";
            hm = "HH:mm";
        }

        hms = fmt + hms;
        hm = fmt + hm;

        // SimpleDateFormat uses the default locale, so month names and AM/PM markers follow the
        // device language.
        date_format_date = new SimpleDateFormat(date);
        date_format_hm = new SimpleDateFormat(hm);
        date_format_hms = new SimpleDateFormat(hms);
    }
}
