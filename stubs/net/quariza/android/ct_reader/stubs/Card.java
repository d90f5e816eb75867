/*
 * Stand-in for a MIFARE Ultralight card in the reader's field, for Robolectric. A card image in
 * the ticket file format becomes a Tag (NfcA and MifareUltralight, with the ATQA and SAK given)
 * whose reads ShadowTagTechnology answers from the image.
 */
package net.quariza.android.ct_reader.stubs;

import android.nfc.Tag;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class Card {
    /** ATQA and SAK of an Ultralight, as the reader reports them. */
    public static final byte[] ULTRALIGHT_ATQA = {0x44, 0x00};
    public static final short ULTRALIGHT_SAK = 0;

    private static final Map<String, Card> in_field = new HashMap<>();

    final byte[] pages;

    private Card(byte[] pages) {
        this.pages = pages;
    }

    /** Reads a card image: one page of 8 hex digits a line. */
    public static byte[] read_image(Path image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : new String(Files.readAllBytes(image), StandardCharsets.US_ASCII).split("\\R")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (!line.matches("[0-9a-fA-F]{8}")) throw new IOException("not a card image line: " + line);
            for (int i = 0; i < 8; i += 2) bytes.write(Integer.parseInt(line.substring(i, i + 2), 16));
        }
        return bytes.toByteArray();
    }

    /** An Ultralight tag holding the image. */
    public static Tag tag(byte[] pages) {
        return tag(pages, ULTRALIGHT_ATQA, ULTRALIGHT_SAK);
    }

    /** A tag holding the image, with the ATQA and SAK its NfcA extras give. */
    public static Tag tag(byte[] pages, byte[] atqa, short sak) {
        // The serial number (UID) is the seven bytes around the check byte of page 0 to 2.
        byte[] uid = {pages[0], pages[1], pages[2], pages[4], pages[5], pages[6], pages[7]};
        Bundle nfca = new Bundle();
        nfca.putByteArray("atqa", atqa.clone());
        nfca.putShort("sak", sak);
        Bundle ultralight = new Bundle();
        ultralight.putBoolean("isulc", pages.length >= 48 * 4);
        Tag tag = Tag.createMockTag(uid, new int[]{1 /* NfcA */, 9 /* MifareUltralight */},
                new Bundle[]{nfca, ultralight}, 0L);
        in_field.put(key(uid), new Card(pages.clone()));
        return tag;
    }

    static Card of(Tag tag) {
        return in_field.get(key(tag.getId()));
    }

    private static String key(byte[] uid) {
        StringBuilder s = new StringBuilder();
        for (byte b : uid) s.append(String.format("%02X", b));
        return s.toString();
    }
}
