/*
 * Sends a short comment and the current ticket's raw data to a fixed server over UDP, then records
 * the ticket's uid as submitted. When send is pressed, the comment and the blocks in
 * MainActivity.compass.ticket are joined into a colon-separated Base64 string and encrypted with a
 * fresh AES key. That AES key is itself encrypted with an RSA public key read from the app's
 * assets, and the two ciphertexts together form the packet. The datagram goes out on a background
 * thread, and SubmitDatabase then stores the uid if it is not already present. The options menu
 * offers about, settings, help, privacy and clearing the submission record.
 */
package net.quariza.android.ct_reader;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SubmitActivity extends AppCompatActivity {
    static final String TAG = "SubmitActivity";
    private String ticket_comment;
    /**
     * Request code attached to the INTERNET permission request made by the send button.
     */
    private static final int MY_PERMISSIONS_REQUEST_INTERNET = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView textView = (TextView)findViewById(R.id.submit_text);
        textView.setText(Html.fromHtml(getString(R.string.submit_html)));

        Button button;
        button = (Button) findViewById(R.id.send_button);
        add_send_listener(button);
        button = (Button) findViewById(R.id.abort_button);
        add_abort_listener(button);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_submit_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        if (id == R.id.action_about) {
            final Dialog about = new Dialog(this);
            about.setContentView(R.layout.about);
            about.setTitle(R.string.app_name);
            about.setCancelable(true);
            TextView textview = (TextView)about.findViewById(R.id.about_text);
            textview.setText(Html.fromHtml(getString(R.string.about_html)));
            Button button = (Button)about.findViewById(R.id.about_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    about.dismiss();
                }
            });
            about.show();
            return true;
        }

        if (id == R.id.submit_settings) {
            Intent newIntent = new Intent(this, SettingsActivity.class);
            startActivity(newIntent);
            return true;
        }

        else if (id == R.id.submit_help) {
            Intent newIntent = new Intent(this, HelpActivity.class);
            startActivity(newIntent);
            return true;
        }

        else if (id == R.id.submit_privacy) {
            Intent newIntent = new Intent(this, HelpActivity.class);
            newIntent.putExtra("help_page", 3);
            startActivity(newIntent);
            return true;
        }

        else if (id == R.id.submit_clear_db) {
            SubmitDatabase db = new SubmitDatabase(this);
            db.reset();
            db.close();
            Toast.makeText(getBaseContext(), R.string.submit_db_reset,
                    Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    private void add_send_listener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(getBaseContext(),
                        Manifest.permission.INTERNET)
                        == PackageManager.PERMISSION_DENIED) {
                    // The request goes through MainActivity.ui_activity rather than this activity,
                    // so that activity receives any permission callback; the user has to press
                    // send again after granting.
                    ActivityCompat.requestPermissions(MainActivity.ui_activity,
                            new String[]{Manifest.permission.INTERNET},
                            MY_PERMISSIONS_REQUEST_INTERNET);
                    return;
                }
                EditText editText = (EditText)findViewById(R.id.ticket_comment);
                ticket_comment = editText.getText().toString();
                // An empty comment is rejected with a toast, and the activity stays open.
                if (ticket_comment != null && ticket_comment.length() != 0) {
                    // The activity finishes as soon as the packet has been built; the actual send
                    // runs later on another thread, so network failures do not keep the screen
                    // open.
                    Boolean success = send_ticket();
                    if (success == true) {
                        finish();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Comment is empty.  Not sent.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void add_abort_listener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private boolean send_ticket() {
        byte[][] ticket;

        // The ticket is an array of byte blocks; encrypt_data includes blocks only up to the first
        // null entry.
        ticket = MainActivity.compass.ticket;
        final byte[] packet = encrypt_data(ticket_comment, ticket);
        if (packet == null) {
            Toast.makeText(getBaseContext(), "Can't make data packet.",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // Network I/O runs off the UI thread because Android throws NetworkOnMainThreadException
        // for sockets on the main thread; packet is final so that the thread can capture it.
        Thread thread = new Thread() {
            public void run() {
                udp_send("submit.example", 11437, packet, packet.length);
            }
        };
        thread.start();

        // The uid is recorded even though the datagram is unconfirmed; calling check before insert
        // avoids a second row for the same uid, because the table has no uniqueness constraint.
        SubmitDatabase db = new SubmitDatabase(this);
        Boolean already_submitted = db.check(MainActivity.compass.uid);
        if (already_submitted == false) {
            db.insert(MainActivity.compass.uid);
        }
        db.close();
        return true;
    }

    /**
     * Reads the whole asset in 1024-byte chunks and parses it as a DER X.509 RSA public key; a
     * missing asset or a malformed key throws, and encrypt_data catches that.
     */
    public PublicKey get_key(String path) throws Exception {
        byte[] keyBytes = new byte[1024];
        InputStream is = getAssets().open(path);
        // The spec takes exactly the key's bytes, however long the key is.
        ByteArrayOutputStream key_stream = new ByteArrayOutputStream();
        int len;
        while ((len = is.read(keyBytes)) > 0) key_stream.write(keyBytes, 0, len);
        is.close();
        X509EncodedKeySpec spec = new X509EncodedKeySpec(key_stream.toByteArray());
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }

    /**
     * Builds the packet base64(RSA(aesKey)) + ":" + base64(AES(plaintext)), where plaintext is
     * "1:" + base64(comment) followed by ":" + base64(block) for each ticket block. Returns null
     * if either input is null or if any step fails.
     */
    private byte[] encrypt_data(String ticket_comment, byte[][] ticket) {
        if (ticket_comment == null || ticket == null) {
            return null;
        }
        String encrypt_this = "";
        String ticket_item;
        // Keeps only the first 70 characters, so a 100-character comment loses its last 30; the
        // limit counts characters, and multi-byte characters can make the encoded form longer than
        // 70 bytes.
        if (ticket_comment.length() > 70) {
            ticket_comment = ticket_comment.substring(0,70);
        }
        // NO_WRAP keeps line breaks out, and the Base64 alphabet has no ':', so the colons are the
        // only field separators and the fields split without ambiguity.
        encrypt_this += "1:" + Base64.encodeToString(ticket_comment.getBytes(),
                Base64.NO_WRAP);
        for (int i = 0; i < ticket.length; ++i) {
            // Stops at the first null block, so any non-null blocks after it are left out.
            if (ticket[i] == null) {
                break;
            }
            ticket_item = Base64.encodeToString(ticket[i], Base64.NO_WRAP);
            encrypt_this += ":";
            encrypt_this += ticket_item;
        }

        // First generate a random AES key
        SecretKeySpec secretKeySpec;
        try {
            SecureRandom rnd = new SecureRandom();
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            // A new 128-bit AES key is generated from SecureRandom for every packet.
            keygen.init(128, rnd);
            secretKeySpec = new SecretKeySpec(keygen.generateKey().getEncoded(),
                    "AES");
        } catch (Exception e) {
            Log.e(TAG, "AES secret key spec error");
            return null;
        }

        // Encrypt the original data with AES
        byte[] ivBytes = new byte[16];
        Cipher aesCiph;
        byte[] encrypto;
        try {
            // With PKCS5 padding, CBC output is the plaintext rounded up to the next full 16-byte
            // block, so 100 bytes of plaintext give 112 bytes of ciphertext.
            aesCiph = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            aesCiph.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            encrypto = aesCiph.doFinal(encrypt_this.getBytes());
        } catch (Exception e) {
            Log.e(TAG, "AES encryption error");
            return null;
        }

        PublicKey public_key;
        try {
            // The key is read again from the assets on every send.
            public_key = get_key("public_key.der");
        } catch (Exception e) {
            Log.e(TAG, "Could not read public key");
            return null;
        }

        byte[] rsaCiphKey;
        try {
            // PKCS#1 v1.5 encrypts the 16 raw AES key bytes; the output is as long as the RSA
            // modulus.
            Cipher cipherRSA = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipherRSA.init(Cipher.ENCRYPT_MODE, public_key);
            rsaCiphKey = cipherRSA.doFinal(secretKeySpec.getEncoded());
        } catch (Exception e) {
            Log.e(TAG, "RSA encryption error");
            return null;
        }

        String k = Base64.encodeToString(rsaCiphKey, Base64.NO_WRAP);
        String r = Base64.encodeToString(encrypto, Base64.NO_WRAP);
        // Both parts are Base64, so the packet is plain ASCII with exactly one colon.
        String dpkt = k + ":" + r;
        return dpkt.getBytes();
    }

    // Prefers an IPv6 address, falling back to the first IPv4 address
    private void udp_send(String destination_str, int destination_port,
                          byte[] data, int data_len) {
        // A host that cannot be resolved throws; that exception, like any failure here, is only
        // printed to stderr and never reaches the user.
        try {
            InetAddress[] destination = InetAddress.getAllByName(destination_str);
            InetAddress destination_address = null;
            int i;
            for (i = 0; i < destination.length; ++i) {
                if (destination[i] instanceof Inet6Address) {
                    destination_address = destination[i];
                    break;
                } else if (destination[i] instanceof Inet4Address &&
                        destination_address == null) {
                    destination_address = destination[i];
                }
            }
            // With no IPv4 or IPv6 address, nothing is sent.
            if (destination_address == null) {
                return;
            }
            DatagramPacket dp = new DatagramPacket(data, data_len,
                    destination_address, destination_port);
            // The socket binds to any free local port and is closed in the finally block, even
            // when send throws.
            DatagramSocket sock = new DatagramSocket();
            try {
                sock.send(dp);
            } finally {
                sock.close();
            }
        } catch(Exception e) {
            System.err.println(e);
        }
    }
}
