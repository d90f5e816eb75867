/*
 * Robolectric tests of saving readings to external storage, reloading them, attaching notes, and
 * browsing with the file selector. The first save of a card writes a text file named after the
 * card number. A later, changed reading turns it into a zip holding both readings and a metadata
 * entry, and notes are stored as extra zip entries. Compass can also be built from a file path,
 * which lets the tests check what was written without the UI. A shared setup grants storage, opens
 * the main screen and points dir at the folder where saves are expected.
 */
package net.quariza.android.ct_reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    /**
     * The number decoded from the sample image, which names its saved files.
     */
    static final String NUMBER = "00011002557135453441";

    ActivityController<MainActivity> controller;
    MainActivity main;
    File dir;

    @Before
    public void main_screen() {
        Host.grant_storage();
        controller = Host.main_screen();
        main = controller.get();
        // The folder where saves are expected under the default app-directory setting. One test
        // changes that setting to make saving fail.
        dir = new File(Environment.getExternalStorageDirectory(), "TransitCards");
    }

    /** The card after one more trip: serial 4, a tap-in at Harbour Front, pushes serial 2 out. */
    static byte[] one_trip_later() throws Exception {
        // Row 2 moves into row 3, replacing the older trip, and a new record is written into row
        // 2.
        byte[] pages = Host.image("ticket-ev1.txt");
        System.arraycopy(pages, 32, pages, 48, 16);
        byte[] trip = {(byte) 0x36, 0x44, 0x02, 0x00, (byte) 0x84, (byte) 0x9B, 0x00, 0x00,
                0x05, 0x0B, 0x00, 0x01, (byte) 0xF3, 0x2B, 0x00, 0x00};
        System.arraycopy(trip, 0, pages, 32, 16);
        return pages;
    }

    List<String> zip_entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        // zip4j returns the headers as an untyped list, so each one is cast to read its name.
        for (Object header : new ZipFile(zip).getFileHeaders()) names.add(((FileHeader) header).getFileName());
        return names;
    }

    Dialog load() {
        // The load menu item opens the file selector as a dialog. Idling lets it list the
        // directory before the dialog is returned.
        shadowOf(main).clickMenuItem(R.id.action_load);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static List<String> listed(Dialog selector) {
        ListView list = selector.findViewById(R.id.fileselector_list);
        List<String> names = new ArrayList<>();
        // Names are collected in adapter order, which is the order currently on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((File) list.getAdapter().getItem(i)).getName());
        return names;
    }

    static void choose(Dialog selector, String name) {
        ListView list = selector.findViewById(R.id.fileselector_list);
        // indexOf gives −1 when the name is not listed, so callers must pass a name that is
        // present.
        int position = listed(selector).indexOf(name);
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void save_then_load_gives_the_same_card_and_trips() throws Exception {
        Host.tap(Host.image("ticket-ev1.txt"));
        main.findViewById(R.id.save_button).performClick();
        assertTrue(new File(dir, NUMBER + ".txt").exists());
        // After a save the button hides until a reading that differs is shown.
        assertEquals(View.GONE, main.findViewById(R.id.save_button).getVisibility());
        assertEquals(2, ((ListView) main.findViewById(R.id.history_list)).getAdapter().getCount());
        byte[][] read = MainActivity.compass.ticket;

        shadowOf(main).clickMenuItem(R.id.action_clear);
        assertNull(MainActivity.compass);
        choose(load(), NUMBER + ".txt");
        assertEquals(NUMBER, MainActivity.compass.get_compass_number(false));
        // Only the first five rows are compared with the rows read from the card.
        for (int i = 0; i < 5; i++) assertArrayEquals(read[i], MainActivity.compass.ticket[i]);
        assertEquals(2, MainActivity.compass.extended_history.size());
        assertEquals("Adult 1 Zone", ((TextView) main.findViewById(R.id.ticket_type_field)).getText().toString());
    }

    @Test
    public void a_changed_second_save_makes_a_zip_of_both_readings() throws Exception {
        Host.tap(Host.image("ticket-ev1.txt"));
        main.findViewById(R.id.save_button).performClick();

        Host.tap(one_trip_later());
        // The saved reading fills the extended history before this one is saved.
        assertEquals(2, MainActivity.compass.extended_history.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.save_button).getVisibility());
        main.findViewById(R.id.save_button).performClick();

        // A second, different reading replaces the text file with a zip holding both readings,
        // numbered from 000, plus a metadata entry.
        File zip = new File(dir, NUMBER + ".zip");
        assertTrue(zip.exists());
        assertFalse(new File(dir, NUMBER + ".txt").exists());
        List<String> entries = zip_entries(zip);
        assertTrue(entries.contains(NUMBER + "-000.txt"));
        assertTrue(entries.contains(NUMBER + "-001.txt"));
        assertTrue(entries.contains("metadata"));
        // The history list now shows three trips, because the new serial 4 joins the two that were
        // already saved.
        assertEquals(3, ((ListView) main.findViewById(R.id.history_list)).getAdapter().getCount());

        Compass reloaded = new Compass(zip.getAbsolutePath());
        assertEquals(4, reloaded.history.get(0).serial_number);
        assertEquals(3, reloaded.extended_history.size());
    }

    Intent note_result(Intent request, String text) {
        // Types the note, saves it, and returns the result intent that NoteActivity sets before
        // finishing.
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, request).setup().get();
        ((EditText) note.findViewById(R.id.note_text)).setText(text);
        note.findViewById(R.id.save_button).performClick();
        assertTrue(note.isFinishing());
        return shadowOf(note).getResultIntent();
    }

    @Test
    public void ticket_and_trip_notes_survive_a_reload_and_an_empty_note_deletes() throws Exception {
        Host.tap(Host.image("ticket-ev1.txt"));
        main.findViewById(R.id.save_button).performClick();

        shadowOf(main).clickMenuItem(R.id.action_edit_note);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, note_result(request, "bought at the airport"));
        // Pausing and resuming makes the main screen redraw the ticket note from the reloaded
        // state. The stored text gains a trailing newline.
        controller.pause().resume();
        assertEquals("bought at the airport\n", ((TextView) main.findViewById(R.id.ticket_note)).getText().toString());

        ListView history = main.findViewById(R.id.history_list);
        View row = history.getAdapter().getView(0, null, history);
        row.findViewById(R.id.transaction_note_edit).performClick();
        Intent trip_request = shadowOf(main).getNextStartedActivityForResult().intent;
        // NOTE_ACTION 1 marks a trip note, as opposed to the ticket note started from the menu.
        assertEquals(1, trip_request.getIntExtra("NOTE_ACTION", -1));
        shadowOf(main).receiveResult(trip_request, Activity.RESULT_OK, note_result(trip_request, "late train"));

        // Notes are stored as zip entries, so the card's save is now a zip even though only one
        // reading was saved.
        File zip = new File(dir, NUMBER + ".zip");
        List<String> entries = zip_entries(zip);
        assertTrue(entries.contains("ticket-note.txt"));
        assertTrue(entries.contains("tr-note.20261210-0815-003.txt"));
        Compass reloaded = new Compass(zip.getAbsolutePath());
        assertEquals("bought at the airport\n", reloaded.note);
        assertEquals("late train\n", reloaded.extended_history.get(0).note);

        // Saving an empty note returns 0 and removes the entry. A reload then gives null notes.
        assertEquals(0, reloaded.save_note(""));
        assertEquals(0, reloaded.extended_history.get(0).save_note(""));
        entries = zip_entries(zip);
        assertFalse(entries.contains("ticket-note.txt"));
        assertFalse(entries.contains("tr-note.20261210-0815-003.txt"));
        Compass again = new Compass(zip.getAbsolutePath());
        assertNull(again.note);
        assertNull(again.extended_history.get(0).note);
    }

    @Test
    public void a_note_on_an_unsaved_card_that_cannot_be_saved_says_so() throws Exception {
        // The app directory is a file, so the ticket can't be saved to hold the note.
        Files.write(new File(Environment.getExternalStorageDirectory(), "blocked").toPath(), new byte[1]);
        // A file named "blocked" is where the app directory should be, so any save attempt fails.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("pref_app_directory", "blocked").commit();
        Host.tap(Host.image("ticket-ev1.txt"));

        shadowOf(main).clickMenuItem(R.id.action_edit_note);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, note_result(request, "bought at the airport"));
        assertEquals("Could not save note.", ShadowToast.getTextOfLatestToast());
        assertNull(MainActivity.compass.note);
        // A trip note on the same unsaved card returns −1 rather than writing anything.
        assertEquals(-1, MainActivity.compass.history.get(0).save_note("late train"));
    }

    @Test
    public void a_file_that_is_no_ticket_is_refused() throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "shopping.txt").toPath(), "milk\nbread\n".getBytes());
        // The text file is listed and chosen, but its contents are not a ticket, so nothing is
        // loaded.
        choose(load(), "shopping.txt");
        assertEquals(main.getString(R.string.not_ticket_file), ShadowToast.getTextOfLatestToast());
        assertNull(MainActivity.compass);
    }

    @Test
    public void the_file_selector_lists_folders_first_sorts_and_goes_up() throws Exception {
        new File(dir, "older").mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), new byte[300]);
        Files.write(new File(dir, "b.zip").toPath(), new byte[10]);
        // a.txt is 300 bytes with a much older modification time, and b.zip is 10 bytes and new.
        // Each sort order therefore puts a different file first.
        new File(dir, "a.txt").setLastModified(1000000000000L);
        Dialog selector = load();
        assertEquals(dir.getAbsolutePath(), ((TextView) selector.findViewById(R.id.fileselector_path)).getText().toString());
        assertEquals(java.util.Arrays.asList("older", "a.txt", "b.zip"), listed(selector));

        String[] orders = {"name_desc", "size_asc", "size_desc", "mtime_asc", "mtime_desc"};
        int[] ids = {R.id.fileselector_sort_name_desc, R.id.fileselector_sort_size_asc, R.id.fileselector_sort_size_desc,
                R.id.fileselector_sort_mtime_asc, R.id.fileselector_sort_mtime_desc};
        // Index 1 is checked because the single folder stays in index 0 in every sort order.
        String[] first_file = {"b.zip", "b.zip", "a.txt", "a.txt", "b.zip"};
        for (int i = 0; i < ids.length; i++) {
            selector.findViewById(ids[i]).performClick();
            assertEquals(orders[i], first_file[i], listed(selector).get(1));
        }

        // Choosing a folder goes into it and updates the path label. The parent icon then goes
        // back up one level.
        choose(selector, "older");
        assertEquals(new File(dir, "older").getAbsolutePath(),
                ((TextView) selector.findViewById(R.id.fileselector_path)).getText().toString());
        selector.findViewById(R.id.fileselector_parent_icon).performClick();
        assertEquals(dir.getAbsolutePath(), ((TextView) selector.findViewById(R.id.fileselector_path)).getText().toString());
    }
}
