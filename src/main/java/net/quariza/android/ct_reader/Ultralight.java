/*
 * Thin wrapper over NfcA; callers connect, read by page number, then close, after which the object
 * can't be reused.
 */
package net.quariza.android.ct_reader;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.io.IOException;

public class Ultralight {
    Tag tag;
	NfcA nfca;

    public Ultralight(Tag aTag) {
        this.tag = aTag;
        this.nfca = NfcA.get(this.tag);
    }

    public void connect() throws IOException {
        this.nfca.connect();
    }
    public void close() throws IOException {
        this.nfca.close();
        // After the reference is dropped, any later call on this object throws
        // NullPointerException.
        this.nfca = null;
    }
    public byte[] read_pages(int page) throws IOException {
        byte[] frame = new byte[2];
        frame[0] = (byte) 0x30; // read command
        frame[1] = (byte) page;
        // A read starting at page p returns pages p to p+3, four bytes each; a response of any
        // other length is rejected below.
        byte[] response = this.nfca.transceive(frame);

        // should probably be a different exception, but whatever
        if(response.length != 16) throw new IOException("I/O Error");

        return response;
    }
}
