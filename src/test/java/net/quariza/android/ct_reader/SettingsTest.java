/*
 * Exercises the preference screen of SettingsActivity under Robolectric and checks that each
 * change shows up on MainActivity's main screen. Before each test, main_screen grants storage and
 * builds a fresh main screen. The test then opens the settings screen and changes preferences
 * through the fragment's own Preference objects. It taps a card image through Host so the main
 * screen shows the reading with the new settings. Assertions read main-screen fields, the static
 * tech panel of MainActivity, history rows, and files written under external storage.
 */
package net.quariza.android.ct_reader;

import android.app.Dialog;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Lifecycle handle of the main activity built for this test.
     */
    ActivityController<MainActivity> controller;
    /**
     * The activity that controller built, read by text and by every test.
     */
    MainActivity main;

    /**
     * Storage access is granted before the activity is built, and each test gets a new controller
     * and activity rather than sharing one.
     */
    @Before
    public void main_screen() {
        Host.grant_storage();
        controller = Host.main_screen();
        main = controller.get();
    }

    /**
     * Builds and fully sets up a new SettingsActivity, then idles the main looper so pending
     * fragment work runs before the fragment placed in android.R.id.content is looked up; the cast
     * fails if something other than a PreferenceFragment sits there.
     */
    static PreferenceFragment settings_screen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Text of a TextView on the main screen; a missing id gives a NullPointerException and a view
     * of another kind a ClassCastException.
     */
    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void date_and_time_formats_change_the_trip_times_shown() throws Exception {
        PreferenceFragment screen = settings_screen();
        ListPreference date = (ListPreference) screen.findPreference("pref_date_format");
        // The date format summary mirrors its value: it starts at YYYY-MM-DD and reads DD/MM/YYYY
        // after setValue, with no reopening of the screen.
        assertEquals("YYYY-MM-DD", date.getSummary().toString());
        date.setValue("DD/MM/YYYY");
        ((ListPreference) screen.findPreference("pref_time_format")).setValue("12:00");
        assertEquals("DD/MM/YYYY", date.getSummary().toString());

        // Tapping ticket-ev1.txt after the change makes the newest trip row use both new formats,
        // day/month/year with a 12-hour time and AM suffix.
        Host.tap(Host.image("ticket-ev1.txt"));
        assertEquals("10/12/2026 08:15AM", text(R.id.newest_log_row1_field2));
    }

    @Test
    public void tech_mode_shows_the_data_panel_and_its_two_entries_and_off_hides_them() throws Exception {
        PreferenceFragment screen = settings_screen();
        // With tech mode off, both entries are absent from the fragment, not merely disabled, and
        // the data panel is GONE.
        assertNull(screen.findPreference("pref_app_directory"));
        assertNull(screen.findPreference("pref_machinecode"));
        assertEquals(View.GONE, MainActivity.tech.getVisibility());

        CheckBoxPreference techmode = (CheckBoxPreference) screen.findPreference("pref_techmode");
        // Checking the box alone brings both entries back and shows the panel.
        techmode.setChecked(true);
        assertNotNull(screen.findPreference("pref_app_directory"));
        assertNotNull(screen.findPreference("pref_machinecode"));
        assertEquals(View.VISIBLE, MainActivity.tech.getVisibility());
        Host.tap(Host.image("ticket-ev1.txt"));
        TextView hex = MainActivity.tech.findViewById(R.id.ticket_data);
        // Only the first line of the panel's ticket data is compared.
        assertEquals("045B2EF99A314C8067480000FFFFFFFF", hex.getText().toString().split("\n")[0]);

        // Unchecking removes the entries again and hides the panel.
        techmode.setChecked(false);
        assertNull(screen.findPreference("pref_app_directory"));
        assertEquals(View.GONE, MainActivity.tech.getVisibility());
    }

    @Test
    public void help_links_open_their_explanations_and_tech_rows_expand() throws Exception {
        // The machine code box only exists in the fragment while tech mode is on, so tech mode has
        // to be checked first or findPreference returns null.
        PreferenceFragment screen = settings_screen();
        ((CheckBoxPreference) screen.findPreference("pref_techmode")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("pref_machinecode")).setChecked(true);
        Host.tap(Host.image("ticket-ev1.txt"));

        // Clicking the loaded TVM field opens an explanation, taken as the latest dialog shown.
        main.findViewById(R.id.loaded_tvm_field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String explained = ((TextView) dialog.findViewById(R.id.explanation_text)).getText().toString();
        // The resource string has its tags stripped by the regex and both sides trimmed, since the
        // dialog shows the text without markup.
        assertEquals(main.getString(R.string.explain_tvm_mangle_is_tvm).replaceAll("<[^>]+>", "").trim(), explained.trim());

        // Saving adds the reading to the history list; row 0 is built straight from the adapter,
        // with no layout pass.
        main.findViewById(R.id.save_button).performClick();
        ListView history = main.findViewById(R.id.history_list);
        View row = history.getAdapter().getView(0, null, history);
        // A transaction row starts collapsed; a click on its date expands it to show the raw
        // record in hex.
        assertEquals(View.GONE, row.findViewById(R.id.transaction_row).getVisibility());
        row.findViewById(R.id.transaction_date).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.transaction_row).getVisibility());
        assertEquals("F63D020083BB0000050A0001FA275AC3",
                ((TextView) row.findViewById(R.id.transaction_record)).getText().toString());
    }

    @Test
    public void zero_balances_show_only_with_show_zeroes_and_saves_go_to_the_app_directory() throws Exception {
        // Rows at bytes 32 and 48 of the image (the loop runs twice) are copied out, passed to
        // CompassRulesTest.serial with the low seven bits of their byte 4 and a 0, and written
        // back, so the image gives the zero stored value checked below.
        byte[] pages = Host.image("ticket-ev1.txt");
        for (int row = 32; row <= 48; row += 16) {
            byte[] record = Arrays.copyOfRange(pages, row, row + 16);
            CompassRulesTest.serial(record, record[4] & 0x7f, 0);
            System.arraycopy(record, 0, pages, row, 16);
        }
        Host.tap(pages);
        // Without show zeroes, a zero stored value is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.newest_storedvalue).getVisibility());

        // The app directory entry exists only with tech mode on, so tech mode is checked before
        // its text is set; its summary then follows the new text.
        PreferenceFragment screen = settings_screen();
        ((CheckBoxPreference) screen.findPreference("pref_show_zeroes")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("pref_techmode")).setChecked(true);
        ((EditTextPreference) screen.findPreference("pref_app_directory")).setText("Elsewhere");
        assertEquals("Elsewhere", screen.findPreference("pref_app_directory").getSummary().toString());
        // The same image is tapped again so the main screen is redrawn with the new settings.
        Host.tap(pages);
        assertEquals(View.VISIBLE, main.findViewById(R.id.newest_storedvalue).getVisibility());
        assertEquals("$0.00", text(R.id.newest_storedvalue));

        main.findViewById(R.id.save_button).performClick();
        // The save goes to the directory set above under external storage, named after the card
        // number digits plus .txt.
        assertTrue(new File(new File(Environment.getExternalStorageDirectory(), "Elsewhere"),
                "00011002557135453441.txt").exists());
    }
}
