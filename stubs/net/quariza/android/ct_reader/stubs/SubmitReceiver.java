/*
 * Stand-in for the submission server, which cannot be had: listens on UDP port 11437 of this
 * machine, decrypts each packet that SubmitActivity sends with the private key that matches
 * src/main/assets/public_key.der (stubs/submit_private_key.der, a key made for this stand-in),
 * and prints the comment and each ticket row in hex. SubmitActivity sends to the host
 * submit.example: a hosts entry points it at this machine (see README).
 *
 * Run: java -cp target/test-classes net.quariza.android.ct_reader.stubs.SubmitReceiver [key]
 */
package net.quariza.android.ct_reader.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SubmitReceiver {
    public static final int PORT = 11437;

    /** One decrypted submission: the comment and the ticket rows. */
    public static class Submission {
        public String comment;
        public List<byte[]> rows = new ArrayList<>();
    }

    public static PrivateKey private_key(String path) throws Exception {
        byte[] der = Files.readAllBytes(Paths.get(path));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * A packet is "Base64(RSA-encrypted AES key):Base64(AES-128-CBC data)"; the data, with a zero
     * IV, is "1:Base64(comment)" then ":Base64(row)" for each row.
     */
    public static Submission decrypt(byte[] packet, int length, PrivateKey key) throws Exception {
        String[] parts = new String(packet, 0, length, StandardCharsets.US_ASCII).split(":");
        if (parts.length != 2) throw new IllegalArgumentException("not a submission packet");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] aes_key = rsa.doFinal(Base64.getDecoder().decode(parts[0]));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes_key, "AES"), new IvParameterSpec(new byte[16]));
        String plain = new String(aes.doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8);
        String[] fields = plain.split(":");
        if (fields.length < 2 || !fields[0].equals("1")) throw new IllegalArgumentException("unknown submission version");
        Submission submission = new Submission();
        submission.comment = new String(Base64.getDecoder().decode(fields[1]), StandardCharsets.UTF_8);
        for (int i = 2; i < fields.length; i++) submission.rows.add(Base64.getDecoder().decode(fields[i]));
        return submission;
    }

    /** Receives one packet on the socket and decrypts it. */
    public static Submission receive(DatagramSocket socket, PrivateKey key) throws Exception {
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return decrypt(packet.getData(), packet.getLength(), key);
    }

    public static void main(String[] args) throws Exception {
        PrivateKey key = private_key(args.length > 0 ? args[0] : "stubs/submit_private_key.der");
        try (DatagramSocket socket = new DatagramSocket(PORT)) {
            System.out.println("SubmitReceiver: listening on UDP " + PORT);
            while (true) {
                try {
                    Submission submission = receive(socket, key);
                    System.out.println("comment: " + submission.comment);
                    for (byte[] row : submission.rows) {
                        StringBuilder hex = new StringBuilder();
                        for (byte b : row) hex.append(String.format("%02X", b));
                        System.out.println("  " + hex);
                    }
                } catch (IllegalArgumentException | java.security.GeneralSecurityException e) {
                    System.out.println("rejected a packet: " + e);
                }
            }
        }
    }
}
