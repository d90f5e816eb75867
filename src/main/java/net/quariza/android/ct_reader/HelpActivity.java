/*
 * Reads an integer page index from the starting intent and renders the matching entry of a string
 * array as HTML in the screen's text view. The action bar's up arrow closes the screen.
 */
package net.quariza.android.ct_reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows one help page as HTML from the help_pages string array. The page comes from the
 * "help_page" extra, 0 when absent; page 3 is the privacy page.
 */
public class HelpActivity extends AppCompatActivity {
    static final String TAG = "HelpActivity";

    static final String HELP_PAGE = "help_page";

    int help_page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The value is used directly as an array index, so callers must pass a number below the
        // length of help_pages.
        help_page = intent.getIntExtra(HELP_PAGE, 0);

        setContentView(R.layout.activity_help);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        String[] pages = getResources().getStringArray(R.array.help_pages);
        TextView textView = (TextView)findViewById(R.id.help_text);
        // Html.fromHtml turns the markup into styled text. The tests then read it back without
        // tags, which is why they can match on plain leading words.
        textView.setText(Html.fromHtml(pages[help_page]));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing hands control back to whichever activity started this one, instead of
            // moving to a declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
