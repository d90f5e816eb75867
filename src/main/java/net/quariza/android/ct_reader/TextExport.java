/*
 * Activity that writes the ticket held in MainActivity.compass to a plain text file in a directory
 * under external storage. onCreate builds the export directory from the pref_app_directory
 * setting, suggests a file name from the ticket number and wires three buttons. The export button
 * reads the name from the text field and asks before overwriting an existing file. It then calls
 * write_export_file, which writes a header, a ticket summary, an expiry estimate, the raw records
 * and the transaction history, using the newline style chosen in settings. The activity closes
 * itself once a file is written, or at once when no ticket is loaded.
 */
package net.quariza.android.ct_reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TextExport extends AppCompatActivity {
    /**
     * Kept so the anonymous listeners can reach the activity for findViewById and can pass it as
     * the file selector's parent.
     */
    Activity export_activity = this;
    /**
     * Directory that every export is written into; it is set once in onCreate and also shown in
     * the success toast.
     */
    String export_path;
    /**
     * Starts as the suggested name and is replaced by the text field's contents when the export
     * button is pressed.
     */
    String file_name;
    /**
     * Cleared once a file is written, so the export handler knows to finish; the overwrite dialog
     * sets it back to true when the user declines.
     */
    boolean ask_for_filename = true;
    /**
     * Settings passed to FileSelector; created on the first browse click and reused on later
     * clicks, so the selector reopens in the directory kept under current_directory.
     */
    private Bundle file_selector_state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File default_path = Environment.getExternalStorageDirectory();
        // Preferences are read through MainActivity.app_context, so MainActivity must have set it
        // before this activity starts.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.app_context);
        String app_path = settings.getString("pref_app_directory", "/");
        // With the default value "/" the joined path ends in a doubled slash, which java.io.File
        // collapses, so exports then land in the storage root itself.
        export_path = String.format("%s/%s", default_path.getAbsolutePath(), app_path);
        File export_dir = new File(export_path);
        if(!export_dir.exists()) export_dir.mkdirs(); // create it if it doesn't already exist

        setContentView(R.layout.activity_text_export);

        // format HTML for help text
        TextView help_text = (TextView) findViewById(R.id.text_export_html);
        help_text.setText(Html.fromHtml(getString(R.string.text_export_html)));

        // finish() only marks the activity to close; the rest of onCreate still runs, leaving
        // file_name null while the buttons are still wired.
        if(MainActivity.compass == null) {
            Toast.makeText(getBaseContext(), "No Compass Ticket has been loaded.", Toast.LENGTH_SHORT).show();
            this.finish();
         }
        else {
            EditText file_name_edittext = (EditText) findViewById(R.id.text_export_input);
            // The suggested name is the ticket number followed by -export.txt.
            file_name = String.format("%s-export.txt", MainActivity.compass.get_compass_number(false));
            file_name_edittext.setText(file_name);
            // Puts the cursor at the end so the user can edit the suggested name directly.
            file_name_edittext.setSelection(file_name.length());
        }

        // add button actions
        ImageButton browse_button = (ImageButton) findViewById(R.id.text_export_browse_button);
        // The browse listener is attached, but the button is hidden straight after, so the name is
        // normally typed into the field instead.
        add_browse_listener(browse_button, export_dir);
        browse_button.setVisibility(View.GONE);
        Button do_button = (Button) findViewById(R.id.text_export_do_button);
        add_export_listener(do_button);
        Button cancel_button = (Button) findViewById(R.id.text_export_cancel_button);
        add_cancel_listener(cancel_button);
    }

    /**
     * Closes the activity without writing anything.
     */
    private void add_cancel_listener(final Button cancel_button) {
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Opens a FileSelector dialog and copies the picked file's absolute path into the name field.
     * Before each opening it fills in any missing current_directory, sort_by and date_format keys
     * and falls back to default_path when the saved directory no longer exists, so the selector
     * gets all three keys on every click.
     */
    private void add_browse_listener(final ImageButton browse_button, final File default_path) {
        browse_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(file_selector_state == null) {
                    file_selector_state = new Bundle();
                    file_selector_state.putString("current_directory", default_path.getAbsolutePath());
                    file_selector_state.putInt("sort_by", 0);
                    file_selector_state.putString("date_format", SettingsActivity.date_format_hms.toPattern());
                } else {
                    if(!file_selector_state.containsKey("current_directory")) {
                        file_selector_state.putString("current_directory", default_path.getAbsolutePath());
                    }
                    if(!file_selector_state.containsKey("sort_by")) {
                        file_selector_state.putInt("sort_by", 0);
                    }
                    if(!file_selector_state.containsKey("date_format")) {
                        file_selector_state.putString("date_format", SettingsActivity.date_format_hms.toPattern());
                    }
                    // verify saved directory exists
                    String path_test = file_selector_state.getString("current_directory");
                    File path_obj = new File(path_test);
                    if(!path_obj.exists()) {
                        // reset to default path directory
                        file_selector_state.putString("current_directory", default_path.getAbsolutePath());
                    }
                }

                // The callback puts a full path in the field, not just a name; the export handler
                // later joins whatever the field holds onto export_path.
                FileSelector select_picker = new FileSelector(export_activity, file_selector_state);
                select_picker.setFileListener(new FileSelector.FileSelectedListener() {
                    @Override
                    public void fileSelected(File file) {
                        EditText file_name_edittext = (EditText) export_activity.findViewById(R.id.text_export_input);
                        String absolute_path = file.getAbsolutePath();
                        file_name_edittext.setText(absolute_path);
                        file_name_edittext.setSelection(absolute_path.length());
                    }
                });
                select_picker.showDialog(); /* display the dialog */
            }
        });
    }

    /**
     * Writes the full report for MainActivity.compass into exported_file. The sections go in this
     * order: header with export time, ticket summary, expiry estimate, technology and hex records,
     * ticket note, transaction history and, when machine codes are shown, footnotes. An
     * IOException anywhere stops writing and shows a failure toast instead of the success toast.
     */
    private void write_export_file(File exported_file) {
        // The XX pattern prints the zone offset without a colon, for example +0100, or Z for UTC.
        SimpleDateFormat sdf_log = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss XX");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.app_context);
        // Machine codes are shown only when both pref_techmode and pref_machinecode are on; if
        // either is off, they are hidden.
        boolean hide_machine_code = !settings.getBoolean("pref_techmode", false) || !settings.getBoolean("pref_machinecode", false);
        // The preference holds escaped text such as backslash-r-backslash-n, which the checks
        // below turn into real control characters; any other stored value is written unchanged as
        // the line ending.
        String newlines = settings.getString("pref_newline", getString(R.string.newline_crlf));
        if(newlines.equals("\\r\\n")) newlines = "\r\n";
        else if(newlines.equals("\\n")) newlines = "\n";

        BufferedWriter buf = null;
        try {
            // createNewFile leaves an existing file alone, and FileWriter then truncates it, so an
            // overwrite replaces the old contents.
            exported_file.createNewFile();
            buf = new BufferedWriter(new FileWriter(exported_file));

            buf.write(String.format("Compass Ticket exported at %s%s%s",
                    sdf_log.format(new Date()), newlines, newlines));
            buf.write("Ticket data:" + newlines + newlines);
            buf.write(String.format("  Compass No: %s%s", MainActivity.compass.get_compass_number(true), newlines));
            buf.write(String.format("  Product: %s %s%s", MainActivity.compass.get_ticket_type(), MainActivity.compass.product.name, newlines));
            // The Loaded at block is written only when the machine code is nonzero.
            if(MainActivity.compass.machine_code.get_value() != 0) {
                buf.write(String.format("    Loaded at %s%s", MainActivity.compass.machine_code.get_location(1).name, newlines));
                if (!hide_machine_code) {
                    buf.write("    ");
                    // Here type 1 is labelled TVM and every other type Device; the history section
                    // below labels only type 0 as Device.
                    switch (MainActivity.compass.machine_code.get_machine_type()) {
                        case 1:
                            buf.write("TVM ");
                            break;
                        default:
                            buf.write("Device ");
                            break;
                    }
                    // The mangle type chooses both the number printed and its marker. GOOD prints
                    // get_mangled with [2] and KNOWN prints it with [1]. FAILED prints the raw
                    // value inside brackets with [3], and any other type prints the raw value with
                    // [2]. %05d pads to five digits, so 42 prints as 00042.
                    switch (MainActivity.compass.machine_code.get_mangle_type()) {
                        case Compass.Device.MANGLE_GOOD:
                            buf.write(String.format("%05d [2]%s", MainActivity.compass.machine_code.get_mangled(), newlines));
                            break;
                        case Compass.Device.MANGLE_FAILED:
                            buf.write(String.format("[%05d] [3]%s", MainActivity.compass.machine_code.get_value(), newlines));
                            break;
                        case Compass.Device.MANGLE_KNOWN:
                            buf.write(String.format("%05d [1]%s", MainActivity.compass.machine_code.get_mangled(), newlines));
                            break;
                        default:
                            buf.write(String.format("%05d [2]%s", MainActivity.compass.machine_code.get_value(), newlines));
                            break;
                    }
                }
            }
            buf.write("  Stored value: ");
            try {
                // The stored value is in cents on the newest history entry, so 250 prints as
                // $2.50. A null or empty history falls into the catch and prints $0.00.
                buf.write(String.format("$%01.2f%s", (float) MainActivity.compass.history.get(0).stored_value / 100, newlines));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                buf.write("$0.00" + newlines);
            }
            buf.write("  Estimated expiry times:" + newlines);

            // The two newest transactions are fetched, and any missing one stays null; a one-entry
            // history gives transaction1 set and transaction2 null.
            Compass.CompassTransaction transaction1 = null;
            Compass.CompassTransaction transaction2 = null;
            try {
                transaction1 = MainActivity.compass.history.get(0);
            } catch (IndexOutOfBoundsException e) {
            }
            try {
                transaction2 = MainActivity.compass.history.get(1);
            } catch (IndexOutOfBoundsException e) {
            }
            GregorianCalendar expires;

            // Without a transfer expiry, the text depends on three things in turn: whether there
            // are any transactions, whether the newest one is a deactivation, and whether any
            // timestamp exists. Otherwise an expiry date and Not Tapped are printed.
            if (MainActivity.compass.transfer_expiry == null) {
                if (transaction1 == null && transaction2 == null) {
                    buf.write("    No transactions" + newlines);
                } else if (transaction1.transaction_type == Compass.TRAN_DEACTIVATION) {
                    buf.write("    Ticket deactivated" + newlines);
                } else if (transaction1.gc_timestamp == null && (transaction2 == null || transaction2.gc_timestamp == null)) {
                    buf.write(getString(R.string.invalid_date) + newlines);
                } else {
                    buf.write("    Expires: ");
                    try {
                        // An offset of 0xFF is replaced by 0 before the date is computed.
                        if (transaction1.expires_offset == 0xFF)
                            expires = Compass.date(MainActivity.compass.date_code, 0, 0x1e00);
                        else
                            expires = Compass.date(MainActivity.compass.date_code, transaction1.expires_offset, 0x1e00);
                        expires = (GregorianCalendar) expires.clone(); // clone instance to avoid pollution
                        // Going back 24 hours and printing end of day shows the last valid date as
                        // the day before the computed one; a calendar computed on day D prints as
                        // day D minus one, end of day.
                        expires.add(Calendar.HOUR, -24);
                        buf.write(String.format("%s end of day%s", SettingsActivity.date_format_date.format(expires.getTime()), newlines));
                    } catch (IllegalArgumentException | NullPointerException e) {
                        buf.write(getString(R.string.invalid_date) + newlines);
                    }
                    buf.write("    Status: Not Tapped" + newlines);
                }
            } else if (MainActivity.compass.product.is_daypass) {
                buf.write("    Expires: ");
                try {
                    expires = Compass.date(MainActivity.compass.date_code, transaction1.expires_offset, 0x1e00);
                    expires = (GregorianCalendar) expires.clone(); // clone instance to avoid pollution
                    expires.add(Calendar.HOUR, -24);
                    buf.write(String.format("%s end of day%s", SettingsActivity.date_format_date.format(expires.getTime()), newlines));
                } catch (IllegalArgumentException | NullPointerException e) {
                    buf.write(getString(R.string.invalid_date) + newlines);
                }
            } else {
                // Other products print the transfer and in-system expiry times in hour-minute
                // form; a null in_system_expiry prints Not in system.
                buf.write("    Transfer: ");
                try {
                    if (MainActivity.compass.transfer_expiry == null) {
                        buf.write("Not in system" + newlines);
                    } else {
                        buf.write(String.format("%s%s", SettingsActivity.date_format_hm.format(MainActivity.compass.transfer_expiry.getTime()), newlines));
                    }
                    buf.write("    In-System: ");
                    if (MainActivity.compass.in_system_expiry == null) {
                        buf.write("Not in system" + newlines);
                    } else {
                        buf.write(String.format("%s%s", SettingsActivity.date_format_hm.format(MainActivity.compass.in_system_expiry.getTime()), newlines));
                    }
                } catch (IllegalArgumentException | NullPointerException e) {
                    buf.write(getString(R.string.invalid_date) + newlines);
                }
            }

            buf.write(String.format("  Technology: %s%s", MainActivity.compass.get_ticket_tech(), newlines));
            // Rows 0 and 1 of the raw ticket are written as hex, two characters per byte; a blank
            // line follows the second row.
            buf.write(String.format("  Manufacturer data: %s%s", TicketReader.ByteArrayToHexString(MainActivity.compass.ticket[0]), newlines));
            buf.write(String.format("  Product Record: %s%s%s", TicketReader.ByteArrayToHexString(MainActivity.compass.ticket[1]), newlines, newlines));
            if (MainActivity.compass.note != null) {
                buf.write("  Ticket note:" + newlines);
                buf.write(MainActivity.compass.note);
                // The note is written as stored, and a newline is added only when it doesn't
                // already end in \n, so that ending is kept even when CRLF is chosen.
                if (!MainActivity.compass.note.endsWith("\n")) buf.write(newlines);
            }
            buf.write("Transaction history (newest to oldest):" + newlines + newlines);

            // use extended history if it is available, otherwise use the shorter history
            ArrayList<Compass.CompassTransaction> history = null;
            if (!MainActivity.compass.extended_history.isEmpty()) {
                history = MainActivity.compass.extended_history;
            } else if (!MainActivity.compass.history.isEmpty()) {
                history = MainActivity.compass.history;
            }
            // When both lists are empty, history stays null, which prints the same No transactions
            // text as an empty list.
            if (history == null || history.isEmpty()) {
                buf.write("  No transactions" + newlines);
                buf.write(newlines);
            } else {
                for (int i = 0; i < history.size(); i++) {
                    // for each transaction, display transaction date and notable fields
                    Compass.CompassTransaction transaction = history.get(i);
                    String[] transaction_printables = transaction.get_printables(MainActivity.compass, SettingsActivity.date_format_hm);
                    // Each entry starts with its serial number, so serial 7 gives a line beginning
                    // "  7: ".
                    buf.write(String.format("  %d: %s%s", transaction.serial_number, transaction_printables[1], newlines)); // name
                    buf.write(String.format("    %s%s", transaction_printables[2], newlines)); // time
                    // With no braces, the else pairs with the inner if: bus transactions get a
                    // line showing location_code when codes are shown, or a plain Bus tap line
                    // when they are not; other transactions get neither.
                    if (transaction.isBus())
                        if (!hide_machine_code) buf.write(String.format("    Bus tap at [%05d] [4]%s", transaction.location_code, newlines));
                        else buf.write("    Bus tap" + newlines);

                    if (!hide_machine_code) {
                        // Only load, add-fare and tap-like types get a machine line; any other
                        // type writes just an empty line.
                        switch (transaction.transaction_type) {
                            case Compass.TRAN_LOADED:
                                buf.write("    ");
                                // Here type 0 is Device and every other type TVM, the reverse of
                                // the check in the ticket summary.
                                switch (transaction.machine_code.get_machine_type()) {
                                    case 0:
                                        buf.write("Device ");
                                        break;
                                    default:
                                        buf.write("TVM ");
                                        break;
                                }
                                switch (transaction.machine_code.get_mangle_type()) {
                                    case Compass.Device.MANGLE_GOOD:
                                        buf.write(String.format("%05d [2]%s", transaction.machine_code.get_mangled(), newlines));
                                        break;
                                    case Compass.Device.MANGLE_FAILED:
                                        buf.write(String.format("[%05d] [3]%s", transaction.machine_code.get_value(), newlines));
                                        break;
                                    case Compass.Device.MANGLE_KNOWN:
                                        buf.write(String.format("%05d [1]%s", transaction.machine_code.get_mangled(), newlines));
                                        break;
                                    default:
                                        buf.write(String.format("%05d [2]%s", transaction.machine_code.get_value(), newlines));
                                        break;
                                }
                                break;
                            case Compass.TRAN_ADDFARE:
                            case Compass.TRAN_ADDFARE_EXIT:
                                // Add-fare records are always labelled TVM, whatever their machine
                                // type.
                                buf.write("    TVM ");
                                switch (transaction.machine_code.get_mangle_type()) {
                                    case Compass.Device.MANGLE_GOOD:
                                        buf.write(String.format("%05d [2]%s", transaction.machine_code.get_mangled(), newlines));
                                        break;
                                    case Compass.Device.MANGLE_FAILED:
                                        buf.write(String.format("[%05d] [3]%s", transaction.machine_code.get_value(), newlines));
                                        break;
                                    case Compass.Device.MANGLE_KNOWN:
                                        buf.write(String.format("%05d [1]%s", transaction.machine_code.get_mangled(), newlines));
                                        break;
                                    default:
                                        buf.write(String.format("%05d [2]%s", transaction.machine_code.get_value(), newlines));
                                        break;
                                }
                                break;
                            case Compass.TRAN_TAP_IN_0x02:
                            case Compass.TRAN_TAP_OUT:
                            case Compass.TRAN_DEACTIVATION:
                            case Compass.TRAN_TAP_IN_0x12:
                            case Compass.TRAN_TAP_IN:
                                // Bus taps show the raw machine value with [4]. Other taps are
                                // labelled Device when demangling failed, Validator for machine
                                // type 5 and Gate otherwise, then use the same mangle switch as
                                // above.
                                if (transaction.isBus()) {
                                    buf.write("    Bus Reader ");
                                    buf.write(String.format("[%05d] [4]%s", transaction.machine_code.get_value(), newlines));
                                } else {
                                    if (transaction.machine_code.is_mangled(Compass.Device.MANGLE_FAILED)) {
                                        buf.write("    Device ");
                                    } else if (transaction.machine_code.get_machine_type() == 5) {
                                        buf.write("    Validator ");
                                    } else {
                                        buf.write("    Gate ");
                                    }
                                    switch (transaction.machine_code.get_mangle_type()) {
                                        case Compass.Device.MANGLE_GOOD:
                                            buf.write(String.format("%05d [2]%s", transaction.machine_code.get_mangled(), newlines));
                                            break;
                                        case Compass.Device.MANGLE_FAILED:
                                            buf.write(String.format("[%05d] [3]%s", transaction.machine_code.get_value(), newlines));
                                            break;
                                        case Compass.Device.MANGLE_KNOWN:
                                            buf.write(String.format("%05d [1]%s", transaction.machine_code.get_mangled(), newlines));
                                            break;
                                        default:
                                            buf.write(String.format("%05d [2]%s", transaction.machine_code.get_value(), newlines));
                                            break;
                                    }
                                }
                                break;
                            default:
                                buf.write(newlines);
                                break;
                        }
                    }
                    if (transaction.note != null) {
                        buf.write("Note:" + newlines);
                        buf.write(transaction.note);
                        if (!transaction.note.endsWith("\n")) {
                            buf.write(newlines);
                        }
                    }
                    // The value block is shown when this transaction holds or used stored value,
                    // when pref_show_zeroes is on, or when a neighbour in the list has a nonzero
                    // stored value. With stored values [0, 500] and nothing used, entry 0 is still
                    // shown because entry 1 holds 500; a single all-zero entry prints no value
                    // block.
                    boolean show = (transaction.stored_value != 0 || transaction.stored_value_used != 0 || settings.getBoolean("pref_show_zeroes", false));
                    if (!show) {
                        if (i == 0) {
                            // newest transaction
                            if (history.size() > 1) {
                                show = (history.get(i + 1).stored_value != 0);
                            }
                        } else if (i < history.size() - 1) {
                            // not oldest or newest
                            show = (history.get(i + 1).stored_value != 0) || (history.get(i - 1).stored_value != 0);
                        } else {
                            // oldest transaction
                            show = (history.get(i - 1).stored_value != 0);
                        }
                    }
                    if (show) {
                        buf.write("    Stored value used: ");
                        String sign = "";
                        // Positive amounts get an explicit plus sign and negatives carry their own
                        // minus: 150 prints +1.50, -300 prints -3.00 and 0 prints 0.00.
                        if (transaction.stored_value_used > 0)
                            sign = "+";
                        // The value -100000 is printed as ?.?? instead of an amount.
                        if (transaction.stored_value_used == -100000)
                            buf.write("?.??" + newlines);
                        else
                            buf.write(String.format("%s%01.2f%s", sign, (float) transaction.stored_value_used / 100, newlines));
                        buf.write("    Stored value: ");
                        buf.write(String.format("$%01.2f%s", (float) transaction.stored_value / 100, newlines));
                    }
                    // The raw record follows in hex, and then a blank line separates this
                    // transaction from the next.
                    buf.write(String.format("    Transaction Record: %s%s", TicketReader.ByteArrayToHexString(transaction.record), newlines));
                    buf.write(newlines);
                }
            }
            // The footnotes are written under the same condition as the bracketed markers, so a
            // report without machine codes has neither.
            if(!hide_machine_code) {
                String[] footnotes = getResources().getStringArray(R.array.text_footnotes);
                for(String footnote : footnotes) buf.write(footnote + newlines);
            }
            buf.close();
            // The toast shows the directory and the text field value side by side, not the joined
            // file path.
            Toast.makeText(getBaseContext(), String.format("Exported to [%s][%s]", export_path, file_name), Toast.LENGTH_SHORT).show();
        } catch (IOException io_e) { Toast.makeText(getBaseContext(), "could not export ticket", Toast.LENGTH_SHORT).show(); }
        finally {
            // A write that failed skipped the close above; a second close does nothing.
            try { if (buf != null) buf.close(); } catch (IOException e) { }
        }
    }

    /**
     * For a name that doesn't exist yet, it writes the file and finishes. For an existing file, it
     * shows a yes/no dialog whose handler writes and finishes on yes, and on no leaves the
     * activity open so another name can be typed.
     */
    private void add_export_listener(Button do_button) {

        do_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText file_name_edittext = (EditText) export_activity.findViewById(R.id.text_export_input);
                file_name = file_name_edittext.getText().toString();
                // The field text is resolved under export_path; a name containing slashes points
                // into subdirectories, which must already exist, or the write ends in the failure
                // toast.
                final File exported_file = new File(export_path, file_name);
                if(exported_file.exists()) {
                    DialogInterface.OnClickListener dialog_button_handler = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE: // user confirmed overwrite, so write the file
                                    write_export_file(exported_file);
                                    ask_for_filename = false;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    ask_for_filename = true;
                                    break;
                            }
                            // The answer arrives here, after onClick below has returned, so the
                            // activity closes here once the file is written.
                            if(!ask_for_filename) finish();
                        }
                    };
                    // TextExport.this is needed here because a plain this would be the anonymous
                    // listener.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(TextExport.this);
                    dialog.setMessage(getString(R.string.file_exists));
                    dialog.setPositiveButton(getString(R.string.yes), dialog_button_handler);
                    dialog.setNegativeButton(getString(R.string.no), dialog_button_handler);
                    dialog.show();
                } else {
                    write_export_file(exported_file);
                    ask_for_filename  = false;
                }
                if(!ask_for_filename) finish(); // if not asking for a new file name, finish the activity
            }
        });
    }
}
