/*
 * Tests the plain text export screen TextExport. Each test reads ticket-ev1.txt, opens the export
 * from the main menu, and reads back the file written under TransitCards in external storage.
 * export_text checks the suggested file name, presses the export button, and returns the file's
 * text. Shared preferences set before the screen opens change what that text holds. Other tests
 * cover the question asked when the file already exists, a trip with no valid time, and the case
 * with no ticket loaded.
 */
package net.quariza.android.ct_reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextExportTest {
    /**
     * File name suggested for the card read in setup: the card number digits 0001 1002 5571 3545
     * 3441 run together, plus -export.txt.
     */
    static final String NAME = "00011002557135453441-export.txt";

    MainActivity main;
    File export;

    @Before
    public void read_card() throws Exception {
        Host.grant_storage();
        main = Host.main_screen().get();
        Host.tap(Host.image("ticket-ev1.txt"));
        // Only the expected path; nothing is created here, and the app directory setting is left
        // untouched.
        export = new File(new File(Environment.getExternalStorageDirectory(), "TransitCards"), NAME);
    }

    /**
     * The menu click only records the started Intent, so TextExport is built from it here; each
     * call builds a new screen.
     */
    TextExport open_export() {
        shadowOf(main).clickMenuItem(R.id.action_text_export);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TextExport.class, intent).setup().get();
    }

    String export_text() throws Exception {
        TextExport screen = open_export();
        assertEquals(NAME, ((EditText) screen.findViewById(R.id.text_export_input)).getText().toString());
        screen.findViewById(R.id.text_export_do_button).performClick();
        // A successful export finishes the screen before the file is read.
        assertTrue(screen.isFinishing());
        return new String(Files.readAllBytes(export.toPath()));
    }

    @Test
    public void an_export_holds_the_card_product_and_trips_newest_first() throws Exception {
        String text = export_text();
        // With default settings, lines end in \r\n.
        assertTrue(text.contains("Compass No: 0001 1002 5571 3545 3441\r\n"));
        assertTrue(text.contains("Product: Adult 1 Zone"));
        assertTrue(text.contains("Stored value: $3.75"));
        // Trips come newest first: the Central Station tap-in must be found past index 0 and
        // before the bus tap.
        int newest = text.indexOf("Tap in at Central Station");
        int older = text.indexOf("Bus tap");
        assertTrue(newest > 0 && older > newest);
        // Without tech mode, there are no footnote markers and no code 10234.
        assertFalse(text.contains("[1]"));
        assertFalse(text.contains("10234"));
    }

    @Test
    public void machine_codes_and_footnotes_only_with_tech_mode_and_machine_codes() throws Exception {
        // The newline setting becomes the two characters backslash and n; commit writes at once,
        // so the screen built next reads both values.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("pref_machinecode", true).putString("pref_newline", "\\n").commit();
        String machine_codes_alone = export_text();
        // Machine codes alone are not enough: 10234 stays out until tech mode is on too, and with
        // the newline setting changed no \r\n appears.
        assertFalse(machine_codes_alone.contains("10234"));
        assertFalse(machine_codes_alone.contains("\r\n"));

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("pref_techmode", true).commit();
        // The first file is deleted so the second export is written without the overwrite
        // question.
        export.delete();
        String text = export_text();
        // With both on, the code carries footnote marker [1], and the fourth entry (index 3) of
        // text_footnotes appears in the text.
        assertTrue(text.contains("10234 [1]"));
        assertTrue(text.contains(main.getResources().getStringArray(R.array.text_footnotes)[3]));
    }

    @Test
    public void a_card_whose_only_trip_has_no_valid_time_exports_an_invalid_date() throws Exception {
        // Tapping a second image replaces the card read in setup before the export.
        Host.tap(ReadCardTest.one_undated_trip());
        assertTrue(export_text().contains(main.getString(R.string.invalid_date)));
    }

    /**
     * Takes the latest alert, checks it is the file-exists question, presses the given button,
     * then idles the main looper so work posted by the click runs before the caller checks the
     * result.
     */
    void answer_overwrite(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.file_exists), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void an_existing_file_asks_before_it_is_overwritten() throws Exception {
        export.getParentFile().mkdirs();
        Files.write(export.toPath(), "old".getBytes());

        TextExport screen = open_export();
        screen.findViewById(R.id.text_export_do_button).performClick();
        // Negative keeps the old content and leaves the screen open for another try; positive then
        // overwrites and finishes.
        answer_overwrite(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        assertEquals("old", new String(Files.readAllBytes(export.toPath())));

        screen.findViewById(R.id.text_export_do_button).performClick();
        answer_overwrite(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertTrue(new String(Files.readAllBytes(export.toPath())).contains("Product: Adult 1 Zone"));
    }

    @Test
    public void with_no_ticket_loaded_it_says_so_and_closes() {
        // Clearing from the main menu leaves no ticket, so the export screen closes at once with a
        // toast instead of showing its form.
        shadowOf(main).clickMenuItem(R.id.action_clear);
        TextExport screen = open_export();
        assertTrue(screen.isFinishing());
        assertEquals("No Compass Ticket has been loaded.", ShadowToast.getTextOfLatestToast());
    }
}
