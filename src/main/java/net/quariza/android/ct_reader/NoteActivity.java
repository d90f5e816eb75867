/*
 * Lets the user write a free-text note for a ticket or a transaction and hands it back to the
 * launching activity as a result. The launching intent supplies the kind of note (NOTE_ACTION), a
 * position and optional existing text. onCreate uses the kind to choose the explanatory HTML and
 * fills the editor with any existing text. Save returns the edited text with the unchanged
 * position under RESULT_OK, while cancel and the Up arrow finish without setting a result. The
 * options menu offers the same about, settings, help, privacy and clear-database actions as
 * SubmitActivity.
 */
package net.quariza.android.ct_reader;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class NoteActivity extends AppCompatActivity {
    static final String TAG = "NoteActivity";

    /**
     * Extra keys shared with the caller; NOTE_TEXT and GET_NOTE_POSITION are also the keys used
     * for the values sent back in the result intent.
     */
    static final String NOTE_ACTION = "NOTE_ACTION";
    static final String GET_NOTE_POSITION = "GET_NOTE_POSITION";
    static final String NOTE_TEXT = "NOTE_TEXT";

    /**
     * Values for the NOTE_ACTION extra; only GET_TRANSACTION_NOTE changes what is shown, and any
     * other value, including the -1 used when the extra is missing, gets the ticket-note text.
     */
    static final int GET_TICKET_NOTE = 0;
    static final int GET_TRANSACTION_NOTE = 1;

    int note_action;
    /**
     * Not used here except to be echoed back in the result, so the caller can match the note to
     * its entry.
     */
    int position;
    private String note_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        note_action = intent.getIntExtra(NOTE_ACTION, -1);
        position = intent.getIntExtra(GET_NOTE_POSITION, -1);
        note_text = intent.getStringExtra(NOTE_TEXT);

        setContentView(R.layout.activity_note);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView textView = (TextView)findViewById(R.id.note_copy);
        if (note_action == GET_TRANSACTION_NOTE) {
            textView.setText(Html.fromHtml(getString(R.string.transaction_note_html)));
        } else {
            textView.setText(Html.fromHtml(getString(R.string.ticket_note_html)));
        }

        // A missing NOTE_TEXT extra gives null, and the editor then keeps whatever its layout
        // sets.
        if (note_text != null) {
            EditText editText = (EditText)findViewById(R.id.note_text);
            editText.setText(note_text);
        }

        Button button;
        button = (Button)findViewById(R.id.save_button);
        add_save_listener(button);
        button = (Button)findViewById(R.id.cancel_button);
        add_cancel_listener(button);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_note_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow closes the screen like cancel, so no result is set.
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
            // The privacy item reuses HelpActivity and selects its page 3 through the help_page
            // extra.
            newIntent.putExtra("help_page", 3);
            startActivity(newIntent);
            return true;
        }

        else if (id == R.id.submit_clear_db) {
            // SubmitDatabase.reset deletes every recorded uid, so check() afterwards reports every
            // ticket as not yet submitted.
            SubmitDatabase db = new SubmitDatabase(this);
            db.reset();
            db.close();
            Toast.makeText(getBaseContext(), R.string.submit_db_reset,
                    Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    private void add_save_listener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the INTERNET permission is denied, save shows a toast and returns, so the
                // activity stays open and nothing is returned.
                if (ContextCompat.checkSelfPermission(getBaseContext(),
                        Manifest.permission.INTERNET)
                        == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getBaseContext(), "Need storage permission.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                EditText editText = (EditText)findViewById(R.id.note_text);
                note_text = editText.getText().toString();
                // Adds a trailing newline to non-empty text that lacks one, so "late bus" becomes
                // "late bus\n"; empty text stays empty.
                if (note_text != null && note_text.endsWith("\n") == false && note_text.length() > 0) {
                    note_text = note_text.concat("\n");
                }
                Intent resultIntent = new Intent();
                // The result carries the edited text and the position received at start, under the
                // same extra keys.
                resultIntent.putExtra(NOTE_TEXT, note_text);
                resultIntent.putExtra(GET_NOTE_POSITION, position);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    private void add_cancel_listener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult means the caller receives RESULT_CANCELED and no
                // note text.
                finish();
            }
        });
    }
}
