/*
 * Click listener that opens a cancelable "What is it?" dialog in the clicked view's context,
 * showing the HTML given at construction through Html.fromHtml. The dialog's button dismisses it.
 * HistoryFragment attaches these to its link-styled fields, each with its own help string.
 */
package net.quariza.android.ct_reader;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HypertextHelp implements View.OnClickListener {

    String html_text;

    public HypertextHelp(String html_text) {
        this.html_text = html_text;
    }

    public void onClick(View v) {
        // Show a hyperlink popup dialog
        final Dialog dialog = new Dialog(v.getContext());
        dialog.setContentView(R.layout.explanation);
        dialog.setTitle("What is it?");
        dialog.setCancelable(true);

        TextView text = (TextView) dialog.findViewById(R.id.explanation_text);
        text.setText(Html.fromHtml(html_text));

        Button bt = dialog.findViewById(R.id.explanation_button);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
