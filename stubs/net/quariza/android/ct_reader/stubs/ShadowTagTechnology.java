/*
 * Stand-in for the NFC card, for Robolectric: no shadow of the tag technologies exists, so this
 * one answers connect, transceive and close of every NfcA (and Ultralight) handle from a card
 * image in the ticket file format (lines of 8 hex digits, one page each, four lines a 16-byte
 * row). READ (0x30, page) returns four pages from that page on, wrapping past the last page as an
 * Ultralight does; a page past the image fails with an IOException as a card's NAK does. ATQA
 * and SAK are not answered here: NfcA reads them from the Tag's own extras.
 */
package net.quariza.android.ct_reader.stubs;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {

    @RealObject
    private Object real;

    private boolean connected;

    @Implementation
    public void connect() throws IOException {
        if (Card.of(tag()) == null) throw new IOException("no card in the field");
        connected = true;
    }

    @Implementation
    public boolean isConnected() {
        return connected;
    }

    @Implementation
    public void close() {
        connected = false;
    }

    @Implementation
    public byte[] transceive(byte[] data, boolean raw) throws IOException {
        Card card = Card.of(tag());
        if (!connected || card == null) throw new IOException("not connected");
        if (data.length != 2 || data[0] != (byte) 0x30) throw new IOException("command not supported");
        int page = data[1] & 0xff;
        int pages = card.pages.length / 4;
        if (page >= pages) throw new IOException("Transceive failed");
        byte[] answer = new byte[16];
        for (int i = 0; i < 16; i++) {
            answer[i] = card.pages[((page * 4) + i) % card.pages.length];
        }
        return answer;
    }

    private Tag tag() {
        return ((TagTechnology) real).getTag();
    }
}
