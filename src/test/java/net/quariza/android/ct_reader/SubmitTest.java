package net.quariza.android.ct_reader;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import net.quariza.android.ct_reader.stubs.SubmitReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.PrivateKey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Contributing a reading, received by the submission stand-in of stubs/ on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * Private key read from stubs/submit_private_key.der, used to decrypt what the socket
     * receives.
     */
    PrivateKey key;

    @Before
    public void read_a_card_of_an_unlisted_product() throws Exception {
        Host.grant_storage();
        controller = Host.main_screen();
        main = controller.get();
        byte[] pages = Host.image("ticket-ev1.txt");
        // Index 22 is byte 6 of the second 16-byte row.
        pages[16 + 6] = (byte) 0x85; // a product the app asks to be contributed
        Host.tap(pages);
        key = SubmitReceiver.private_key("stubs/submit_private_key.der");
    }

    /**
     * The button must be visible before it is clicked; under Robolectric the click only records
     * the Intent, so SubmitActivity is built here from that Intent with whatever extras
     * MainActivity put in it.
     */
    SubmitActivity open_submit() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.contrib_button).getVisibility());
        main.findViewById(R.id.contrib_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SubmitActivity.class, intent).setup().get();
    }

    @Test
    public void a_send_arrives_encrypted_records_the_uid_and_clearing_offers_it_again() throws Exception {
        // The socket is bound before the send and closed by try-with-resources before the database
        // checks; the 10-second timeout keeps a lost packet from hanging the test.
        try (DatagramSocket socket = new DatagramSocket(SubmitReceiver.PORT, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(10000);
            SubmitActivity submit = open_submit();
            ((EditText) submit.findViewById(R.id.ticket_comment)).setText("bus to the airport");
            submit.findViewById(R.id.send_button).performClick();
            // A successful send finishes the screen.
            assertTrue(submit.isFinishing());

            SubmitReceiver.Submission received = SubmitReceiver.receive(socket, key);
            assertEquals("bus to the airport", received.comment);
            // Exactly five rows are expected, each equal to the matching row of
            // MainActivity.compass.ticket in order.
            assertEquals(5, received.rows.size());
            for (int i = 0; i < 5; i++) assertArrayEquals(MainActivity.compass.ticket[i], received.rows.get(i));
        }
        // After the send, the card's UID is recorded in SubmitDatabase.
        assertTrue(new SubmitDatabase(main).check(MainActivity.compass.uid));
        // After a pause and resume, the button is hidden for a card already sent.
        controller.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.contrib_button).getVisibility());

        // Clearing the database from the main menu shows the reset toast and brings the button
        // back.
        shadowOf(main).clickMenuItem(R.id.action_clear_submit_db);
        assertEquals(main.getString(R.string.submit_db_reset), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.contrib_button).getVisibility());
    }

    @Test
    public void an_empty_comment_sends_nothing() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(SubmitReceiver.PORT, InetAddress.getByName("127.0.0.1"))) {
            // Here the timeout is the expected outcome: the SocketTimeoutException caught below
            // shows no packet came within 1.5 seconds.
            socket.setSoTimeout(1500);
            SubmitActivity submit = open_submit();
            submit.findViewById(R.id.send_button).performClick();
            // With no comment typed, the screen stays open and a toast says why.
            assertFalse(submit.isFinishing());
            assertEquals("Comment is empty.  Not sent.", ShadowToast.getTextOfLatestToast());
            try {
                SubmitReceiver.receive(socket, key);
                fail("a packet was sent");
            } catch (SocketTimeoutException expected) {
            }
        }
        // Nothing was recorded either, so the card can still be offered.
        assertFalse(new SubmitDatabase(main).check(MainActivity.compass.uid));
    }

    @Test
    public void the_submit_screen_clears_the_submitted_list() {
        // The UID is inserted directly and SubmitActivity is built without an Intent, so the
        // menu's clear works with no reading passed in.
        new SubmitDatabase(main).insert(MainActivity.compass.uid);
        SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class).setup().get();
        shadowOf(submit).clickMenuItem(R.id.submit_clear_db);
        assertFalse(new SubmitDatabase(main).check(MainActivity.compass.uid));
    }
}
