/*
 * Robolectric tests of what a card tap does on the main screen. The sample image, or an edited
 * copy of it, is dispatched as a tag or a tech-discovered intent. The tests check the ticket and
 * history fields that result, the toasts for wrong tags or non-ticket cards, the permission
 * snackbar path, and reading a card that returns fewer pages. Each test starts from
 * Host.main_screen, and most grant storage first, because a reading only completes with that
 * permission.
 */
package net.quariza.android.ct_reader;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import net.quariza.android.ct_reader.stubs.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadCardTest {

    /**
     * Reads a view's current text as a plain string, for assertions.
     */
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void a_tapped_card_fills_the_ticket_and_history_pages() throws Exception {
        Host.grant_storage();
        MainActivity main = Host.main_screen().get();
        Host.tap(Host.image("ticket-ev1.txt"));

        // Child 1 of the animator is the filled ticket view, shown only after a successful read.
        assertEquals(1, ((ViewAnimator) main.findViewById(R.id.ticket_view)).getDisplayedChild());
        // Only the first 23 characters are compared: the grouped number without its final digit.
        assertEquals("0001 1002 5571 3545 344", text(main, R.id.compass_number_field).substring(0, 23));
        assertEquals("Adult 1 Zone", text(main, R.id.ticket_type_field));
        assertTrue(text(main, R.id.stored_value).contains("3.75"));
        assertTrue(text(main, R.id.loaded_at_field).contains("Central Station"));
        // The location may be written in either of the two row fields, so either one is accepted.
        assertTrue(text(main, R.id.newest_log_row2_field2a).contains("Central Station")
                || text(main, R.id.newest_log_row2_field2b).contains("Central Station"));
        // Dropping the first 11 characters, the "yyyy-MM-dd " prefix, leaves just the expiry time.
        assertEquals("09:45", text(main, R.id.estimated_expiry_row1_mesg).substring(11));

        // The history page lists saved trips; an unsaved card shows the status line.
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_status).getVisibility());
        assertEquals("0001 1002 5571 3545 344", text(main, R.id.history_compass_num).substring(0, 23));
    }

    /** The card with one trip slot empty and the other trip's time past the end of its day. */
    static byte[] one_undated_trip() throws Exception {
        byte[] pages = Host.image("ticket-ev1.txt");
        // Offset 33 is byte 1 of row 2, the newer trip record. Filling 48 to 64 zeroes the whole
        // of row 3.
        pages[32 + 1] = (byte) 0xFF;
        java.util.Arrays.fill(pages, 48, 64, (byte) 0);
        return pages;
    }

    @Test
    public void a_card_whose_only_trip_has_no_valid_time_shows_an_invalid_date() throws Exception {
        Host.grant_storage();
        MainActivity main = Host.main_screen().get();
        Host.tap(one_undated_trip());
        // The zeroed row is left out, so history holds just the one trip, whose time is invalid.
        assertEquals(1, MainActivity.compass.history.size());
        assertEquals(main.getString(R.string.invalid_date), text(main, R.id.estimated_expiry_row1_mesg));
    }

    @Test
    public void a_tech_discovered_intent_reads_the_card() throws Exception {
        Host.grant_storage();
        ActivityController<MainActivity> controller = Host.main_screen();
        // This path goes through onNewIntent instead of the reader-mode callback and must reach
        // the same reading.
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, Card.tag(Host.image("ticket-ev1.txt")));
        controller.newIntent(intent);
        ShadowLooper.idleMainLooper();
        assertEquals("Adult 1 Zone", text(controller.get(), R.id.ticket_type_field));
    }

    @Test
    public void another_kind_of_tag_is_an_unknown_tag() throws Exception {
        MainActivity main = Host.main_screen().get();
        // The same pages behind a tag with different identification bytes are refused before any
        // decoding, so compass stays null.
        Host.tap_tag(Card.tag(Host.image("ticket-ev1.txt"), new byte[]{0x04, 0x00}, (short) 0x08));
        assertEquals(main.getString(R.string.unknown_tag), ShadowToast.getTextOfLatestToast());
        assertNull(MainActivity.compass);
    }

    @Test
    public void a_card_without_a_ticket_product_is_not_a_ticket() throws Exception {
        Host.grant_storage();
        MainActivity main = Host.main_screen().get();
        byte[] pages = Host.image("ticket-ev1.txt");
        pages[16] = 0x0b; // the product record's marker byte
        Host.tap(pages);
        // The card is read, but the missing product marker stops decoding, and the empty view
        // stays on screen.
        assertEquals(main.getString(R.string.not_ticket), ShadowToast.getTextOfLatestToast());
        assertNull(MainActivity.compass);
        assertEquals(0, ((ViewAnimator) main.findViewById(R.id.ticket_view)).getDisplayedChild());
    }

    @Test
    public void without_storage_permission_the_snackbar_asks_and_granting_finishes_the_reading() throws Exception {
        MainActivity main = Host.main_screen().get();
        Host.tap(Host.image("ticket-ev1.txt"));
        // Without storage permission the reading is held back, and a snackbar asks for the
        // permission instead.
        assertNull(MainActivity.compass);
        TextView snackbar = main.findViewById(android.support.design.R.id.snackbar_text);
        assertTrue(snackbar.getText().toString().contains("Permission"));
        assertEquals(View.VISIBLE, snackbar.getVisibility());

        Host.grant_storage();
        // Delivering a granted result finishes the pending reading without a second tap.
        main.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals("Adult 1 Zone", text(main, R.id.ticket_type_field));
    }

    @Test
    public void an_ultralight_c_card_ends_its_rows_at_the_key_pages() throws Exception {
        Host.grant_storage();
        MainActivity main = Host.main_screen().get();
        // 44 readable pages: READ fails at the key pages 44 to 47.
        Host.tap(java.util.Arrays.copyOf(Host.image("ticket-ev1.txt"), 44 * 4));
        assertEquals("Ultralight C", MainActivity.compass.get_ticket_tech());
        // 44 pages × 4 bytes is 176 bytes, which makes 11 rows of 16. Slot 11 of the 12-row array
        // is therefore never filled.
        assertNull(MainActivity.compass.ticket[11]);
        assertEquals("Adult 1 Zone", text(main, R.id.ticket_type_field));
    }
}
