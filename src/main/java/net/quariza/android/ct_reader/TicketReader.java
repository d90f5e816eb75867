/*
 * Reader-mode callback that reads a discovered tag into a 12-row by 16-byte array and hands it to
 * a TicketCallback on the UI thread. It first asks the callback to clear its view, then checks the
 * tag's ATQA and SAK. For one combination it reads the tag four pages at a time through
 * Ultralight; any other tag is passed on with row 0 set to null. The static helpers convert
 * between byte arrays and uppercase hex strings.
 */
package net.quariza.android.ct_reader;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class TicketReader implements NfcAdapter.ReaderCallback {

    /**
     * Held weakly so the reader doesn't keep the callback's owner alive.
     */
    private WeakReference<TicketCallback> mTicketCallback;

    /**
     * Both methods are called on the UI thread through MainActivity.ui_activity.
     */
    public interface TicketCallback {
        void onTicketReceived(byte[][] ticket);
        void clear_view();
    }

    public TicketReader(TicketCallback ticketCallback) {
        mTicketCallback = new WeakReference<>(ticketCallback);
    }

    private static final String TAG = "TicketReader";

    @Override
    public void onTagDiscovered(final Tag tag) {
        boolean success = true;
        // Rows start as zero-filled 16-byte arrays; the Ultralight path sets them to null before
        // reading.
        final byte[][] ticket = new byte[12][16];

        // Reader mode calls onTagDiscovered off the UI thread, so view changes are posted to
        // MainActivity.ui_activity.
        MainActivity.ui_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTicketCallback.get().clear_view();
            }
        });

        // ATQA and SAK come from the discovery data, so reading them needs no connection.
        NfcA tech = NfcA.get(tag);
        byte[] atqa = tech.getAtqa();
        short sak = tech.getSak();
        try { tech.close(); } catch(IOException e) { }

        if(atqa[0] == 0x44 && atqa[1] == 0x00 && sak == 0) {
            Ultralight ticket_tech = new Ultralight(tag);
            try {
                ticket_tech.connect();
                // Every slot is cleared so the IOException handler can tell which reads completed,
                // and the slot of the read that failed ends the rows (an Ultralight C stops at its
                // key pages, row 11).
                for (int i = 0; i < 12; i++) ticket[i] = null;
                // each read returns four pages (16 bytes)
                for(int i=0; i < 4; i++) {
                    // Row i starts at page i<<2, so row 3 covers pages 12 to 15.
                    ticket[i] = ticket_tech.read_pages(i<<2);
                }
                ticket[4] = ticket_tech.read_pages(4<<2);
                for(int i=5; i < 12; i++) {
                    ticket[i] = ticket_tech.read_pages(i<<2);
                }
                ticket_tech.close();
            } catch (TagLostException e) {
                // better luck next time...
                success = false;
                try { ticket_tech.close(); } catch(IOException x) { }
            } catch (IOException e) {
                // A read that failed skipped the close above.
                try { ticket_tech.close(); } catch(IOException x) { }
                // if the first four reads succeeded, assume success (otherwise assume failure)
                for(int i=0; i < 4; i++) {
                    if(ticket[i] == null) success = false;
                }
            }
        } else if (atqa[0] == 0x44 && atqa[1] == 0x03 && sak == 0x20) {
            // This tag is still passed to the callback, with row 0 null and rows 1 to 11 left
            // zero-filled.
            ticket[0] = null;
        } else {
            ticket[0] = null;
        }
        // A lost tag, or a failure within the first four reads, skips the callback, so the view
        // stays cleared.
        if(success) {
            MainActivity.ui_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTicketCallback.get().onTicketReceived(ticket);
                }
            });
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, from its high and low nibble, so {0x0A,
     * (byte)0xFF} becomes 0AFF. Masking with 0xFF maps negative bytes to 0 to 255 before the
     * shift.
     */
    public static String ByteArrayToHexString(byte[] bytes){
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reverses ByteArrayToHexString: each pair of characters becomes one byte, so 0AFF gives
     * {0x0A, (byte)0xFF}. The length must be even and every character a hex digit, in either case.
     */
    public static byte[] HexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
