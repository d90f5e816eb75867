/*
 * Shows the transaction history of the card held in MainActivity.compass as a list, one row per
 * transaction, with pop-up help and optional technical detail. On each resume, update clears the
 * display through reset_display and writes the formatted card number into a view that MainActivity
 * holds statically. It then either shows MainActivity's status view, when the history is empty, or
 * binds a new HistoryAdapter over the card's extended_history. HistoryAdapter.getView reads the
 * app preferences on every bind to decide which fields, machine codes and click handlers a row
 * gets. Note edits go to NoteActivity with the row position and come back through the adapter's
 * onActivityResult, which saves the note on the matching transaction.
 */
package net.quariza.android.ct_reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {

    /**
     * The Activity captured in onCreate. update passes it to the adapter, and the note button
     * casts the adapter's context to Activity, so this must stay an Activity.
     */
    private Context history_context;
    /**
     * Set only by update when the history is non-empty; reset_display binds a local adapter of the
     * same name and leaves this field unchanged.
     */
    public HistoryAdapter history_adapter;
    /**
     * Stays null until onCreateView finds it; update and reset_display skip all list work while it
     * is null.
     */
    private ListView history_list;

    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
        history_context = getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle SavedInstanceState) {

        // The last two arguments ensure LayoutParams are inflated properly.
        View rootView = inflater.inflate(R.layout.fragment_history_list, container, false);
        // If inflation yields null, history_list stays null. update then still sets the card
        // number, but it never fills the list.
        if (rootView != null) {
            // Set up the history list container within this fragment
            history_list = rootView.findViewById(R.id.history_list);
        } else { Log.i("ERROR", "fragment_data view is null"); }
        return rootView;
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume from whatever card MainActivity currently holds.
        // Nothing is shown if no card has been stored there yet.
        if (MainActivity.compass != null) { update(MainActivity.compass); }
    }

    public void update(Compass compass) {
        // Format the compass UID for display on History screen
        String compass_num = compass.UID_to_number("0001", compass.uid, true);
        // compass_num is computed before reset_display blanks the number view and is written right
        // after it. The reset also clears the rows and status view left by the previous card.
        reset_display();
        MainActivity.history_compass_num_view.setText(compass_num);
        // fill the History list if it exists
        if (history_list != null) {
            // For an empty history, the list keeps the blank adapter from reset_display and only
            // the status view is made visible.
            if (compass.extended_history.isEmpty()) {
                MainActivity.history_status.setVisibility(View.VISIBLE);
            } else {
                // Display the passenger's compass Transaction history
                history_adapter = new HistoryAdapter(history_context, compass.extended_history, compass);
                // A new adapter is bound on every update, so rows are rebuilt from the current
                // card rather than from the previous adapter.
                history_list.setAdapter(history_adapter);
            }
        }
    }

    public void reset_display() {

        // Binds an empty adapter, blanks the card number and hides the status view. Nothing is
        // cleared, not even the number, while the list has not been inflated.
        if (history_list != null) {
            // fill View with blank data
            ArrayList<Compass.CompassTransaction> transactions = new ArrayList<>();
            // A null card is passed because an empty adapter has no rows, so getView and
            // get_printables are never reached.
            HistoryAdapter history_adapter = new HistoryAdapter(getContext(), transactions, null);
            history_list.setAdapter(history_adapter);
            // remove the compass number
            MainActivity.history_compass_num_view.setText("");
            // hide the status line
            MainActivity.history_status.setVisibility(View.GONE);
        }
    }

    /**
     * Raw ArrayAdapter over Compass.CompassTransaction items. The layout id 0 given to super is
     * never used, because getView inflates fragment_history_item itself.
     */
    public class HistoryAdapter extends ArrayAdapter {

        /**
         * Passed to each item's get_printables; it is null only in the blank adapter from
         * reset_display.
         */
        Compass compass;
        /**
         * Kept so the note button can cast it to Activity and call startActivityForResult.
         */
        Context context;

        public HistoryAdapter(Context context, ArrayList<Compass.CompassTransaction> transactions, Compass compass) {
            super(context, 0, transactions);
            this.compass = compass;
            this.context = context;
        }

        /**
         * Row views are recycled. Every colour, underline flag, click listener and visibility
         * touched here is therefore set on each path, so that styling from a previous item does
         * not carry over into the reused row.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Formatting info
            View row = convertView;

            // Get the data item for this position
            final Compass.CompassTransaction item = (Compass.CompassTransaction) getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (row == null) { row = LayoutInflater.from(getContext()).inflate(R.layout.fragment_history_item, parent, false);
            }

            // Read the app's settings
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.app_context);
            // The preferences are read on every bind, so a changed setting takes effect as rows
            // are redrawn, without building a new adapter.
            boolean show_zeroes = sharedPref.getBoolean("pref_show_zeroes", false);
            boolean tech_mode = sharedPref.getBoolean("pref_techmode", false);
            // machine_code_display has an effect only together with tech_mode; both must be true
            // before machine codes are shown.
            boolean machine_code_display = sharedPref.getBoolean("pref_machinecode", false);

            // Refresh the toString() report based on Setting options selected
            String[] report = item.get_printables(compass, SettingsActivity.date_format_hm);
            // Get the Views to fill in with data
            TextView text_transaction_serial = row.findViewById(R.id.transaction_serial);
            TextView text_transaction_date = row.findViewById(R.id.transaction_date);
            TextView text_transaction_detail = row.findViewById(R.id.transaction_detail);
            TextView text_transaction_detail2 = row.findViewById(R.id.transaction_detail2);
            TextView text_transaction_record = row.findViewById(R.id.transaction_record);
            TextView text_transaction_storedvalue = row.findViewById(R.id.transaction_storedvalue);
            TextView text_transaction_storedvalue_used = row.findViewById(R.id.transaction_storedvalue_used);
            // Fill the views (Compact Header) with toString() report results
            text_transaction_serial.setText(report[0]);
            // get_printables returns at least three strings: index 0 is the serial, 1 the date and
            // 2 the detail line.
            text_transaction_date.setText(report[1]);
            text_transaction_detail.setText(report[2]);
            // detail2 is blanked here, and only the bus branch below refills it.
            text_transaction_detail2.setText("");
            text_transaction_record.setText(TicketReader.ByteArrayToHexString(item.record));

            // Bus rows replace the detail text with a fixed label. With tech_mode and machine
            // codes on, the location code is zero-padded in brackets, so 42 shows as "[00042]".
            if (item.isBus()) {
                if (tech_mode && machine_code_display) {
                    text_transaction_detail.setText("Bus tap at ");
                    text_transaction_detail2.setText(String.format("[%05d]", item.location_code));
                    text_transaction_detail2.setVisibility(View.VISIBLE);
                } else {
                    text_transaction_detail.setText("Bus tap");
                    text_transaction_detail2.setText("");
                    text_transaction_detail2.setVisibility(View.GONE);
                }
            }

            // Add hypertext help on date errors
            if ((item.transaction_type == Compass.TRAN_LOADED && item.serial_number != 1) || item.transaction_type == Compass.TRAN_ADDFARE) {
                text_transaction_date.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                text_transaction_date.setPaintFlags(text_transaction_date.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                if (item.timestamp == 0 && item.date_offset == 0)
                    text_transaction_date.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_no_time)));
                else text_transaction_date.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_incorrect_time)));
            } else if (item.transaction_type == Compass.TRAN_ADDFARE_EXIT) {
                text_transaction_date.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                text_transaction_date.setPaintFlags(text_transaction_date.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                text_transaction_date.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_incorrect_time)));
            } else {
                // All other types get a plain black date. In tech mode, tapping the date toggles
                // the row's technical section; otherwise any old listener is removed.
                text_transaction_date.setTextColor(Color.BLACK);
                text_transaction_date.setPaintFlags(text_transaction_date.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                if (tech_mode) {
                    text_transaction_date.setOnClickListener(new DynamicOnClickListener(row, item));
                } else {
                    text_transaction_date.setOnClickListener(null);
                }
            }

            // Add hypertext help on location errors

            if (text_transaction_detail2.getText().toString().startsWith("[")) {
                // Unknown bus code
                text_transaction_detail2.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                text_transaction_detail2.setPaintFlags(text_transaction_detail2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                text_transaction_detail2.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_unknown_bus)));
            } else {
                // Without a bracketed code, detail2 is styled plainly and, in tech mode, toggles
                // the technical section like the date.
                text_transaction_detail2.setTextColor(Color.BLACK);
                text_transaction_detail2.setPaintFlags(text_transaction_detail2.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                if (tech_mode) {
                    text_transaction_detail2.setOnClickListener(new DynamicOnClickListener(row, item));
                } else {
                    text_transaction_detail2.setOnClickListener(null);
                }
            }

            // Handle the machine_code info
            LinearLayout machine_code = row.findViewById(R.id.machine_code);
            TextView text_machine_code_type = row.findViewById(R.id.machine_code_type);
            TextView text_machine_code_value = row.findViewById(R.id.machine_code_value1);
            // The value shown depends on the mangle type: the mangled number for GOOD and KNOWN,
            // the raw value in brackets for FAILED, and the raw value unbracketed otherwise. For
            // example, a raw value of 123 with FAILED shows "[00123]".
            if (tech_mode && machine_code_display) {
                switch (item.transaction_type) {
                    case Compass.TRAN_LOADED:
                        // TVM transaction
                        if (item.machine_code.get_machine_type() == 1)
                            text_machine_code_type.setText("TVM ");
                        else text_machine_code_type.setText("Device ");
                        switch (item.machine_code.get_mangle_type()) {
                            case Compass.Device.MANGLE_GOOD:
                            case Compass.Device.MANGLE_KNOWN:
                                text_machine_code_value.setText(String.format("%05d", item.machine_code.get_mangled()));
                                break;
                            case Compass.Device.MANGLE_FAILED:
                                text_machine_code_value.setText(String.format("[%05d]", item.machine_code.get_value()));
                                break;
                            default:
                                text_machine_code_value.setText(String.format("%05d", item.machine_code.get_value()));
                                break;
                        }
                        break;
                    case Compass.TRAN_TAP_IN_0x02:
                        // Barrier_Entry, Barrier_Exit
                    case Compass.TRAN_TAP_OUT:
                    case Compass.TRAN_DEACTIVATION:
                    case Compass.TRAN_TAP_IN_0x12:
                    case Compass.TRAN_TAP_IN:
                        if (item.isBus()) {
                            text_machine_code_type.setText("Bus Reader ");
                            text_machine_code_value.setText(String.format("[%05d]", item.machine_code.get_value()));
                        } else {
                            // Machine type 5 is labelled Validator and any other type Gate. A
                            // FAILED mangle then overrides the label to Device.
                            if (item.machine_code.get_machine_type() == 5) {
                                text_machine_code_type.setText("Validator ");
                            } else {
                                text_machine_code_type.setText("Gate ");
                            }
                            switch (item.machine_code.get_mangle_type()) {
                                case Compass.Device.MANGLE_GOOD:
                                case Compass.Device.MANGLE_KNOWN:
                                    text_machine_code_value.setText(String.format("%05d", item.machine_code.get_mangled()));
                                    break;
                                case Compass.Device.MANGLE_FAILED:
                                    text_machine_code_type.setText("Device ");
                                    text_machine_code_value.setText(String.format("[%05d]", item.machine_code.get_value()));
                                    break;
                                default:
                                    text_machine_code_value.setText(String.format("%05d", item.machine_code.get_value()));
                                    break;
                            }
                        }
                        break;
                    case Compass.TRAN_ADDFARE:
                    case Compass.TRAN_ADDFARE_EXIT:
                        text_machine_code_type.setText("TVM ");
                        switch (item.machine_code.get_mangle_type()) {
                            case Compass.Device.MANGLE_GOOD:
                            case Compass.Device.MANGLE_KNOWN:
                                text_machine_code_value.setText(String.format("%05d", item.machine_code.get_mangled()));
                                break;
                            case Compass.Device.MANGLE_FAILED:
                                text_machine_code_value.setText(String.format("[%05d]", item.machine_code.get_value()));
                                break;
                            default:
                                text_machine_code_value.setText(String.format("%05d", item.machine_code.get_value()));
                                break;
                        }
                        break;
                    // Any other transaction type leaves both machine-code cells blank.
                    default:
                        text_machine_code_type.setText("");
                        text_machine_code_value.setText("");
                        break;
                }
                machine_code.setVisibility(View.VISIBLE);
            } else {
                machine_code.setVisibility(View.GONE);
            }
            // Set the machine code info hypertext help here
            if (item.isBus()) {
                // Show who the reader belongs to
                text_machine_code_value.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                text_machine_code_value.setPaintFlags(text_machine_code_value.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_bus_reader)));
            } else {
                text_machine_code_value.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                text_machine_code_value.setPaintFlags(text_machine_code_value.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // Load and add-fare rows use the TVM help texts. For KNOWN, machine type 0 selects
                // the loader text, 1 or 2 the TVM text, and anything else the unknown text.
                if (item.transaction_type == Compass.TRAN_LOADED || item.transaction_type == Compass.TRAN_ADDFARE || item.transaction_type == Compass.TRAN_ADDFARE_EXIT) {
                    switch (item.machine_code.get_mangle_type()) {
                        case Compass.Device.MANGLE_NONE:
                            text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_tvm_mangle_none)));
                            break;
                        case Compass.Device.MANGLE_GOOD:
                            text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_tvm_mangle_good)));
                            break;
                        case Compass.Device.MANGLE_FAILED:
                            text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_tvm_mangle_failed)));
                            break;
                        case Compass.Device.MANGLE_KNOWN:
                            if (item.machine_code.machine_type == 0x00)
                                text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_tvm_mangle_is_loader)));
                            else if (item.machine_code.machine_type == 0x01 || item.machine_code.machine_type == 0x02)
                                text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_tvm_mangle_is_tvm)));
                            else
                                text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_tvm_mangle_is_unknown)));
                            break;
                    }
                } else {
                    // Machine_Type: Gate = 3
                    switch (item.machine_code.get_mangle_type()) {
                        case Compass.Device.MANGLE_NONE:
                            text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_gate_mangle_none)));
                            break;
                        case Compass.Device.MANGLE_GOOD:
                            text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_gate_mangle_good)));
                            break;
                        case Compass.Device.MANGLE_FAILED:
                            text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_gate_mangle_failed)));
                            break;
                        case Compass.Device.MANGLE_KNOWN:
                            if (item.machine_code.machine_type == 0x03)
                                text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_gate_mangle_is_gate)));
                            else if (item.machine_code.machine_type == 0x05 || item.machine_code.machine_type == 0x06)
                                text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_gate_mangle_is_validator)));
                            else
                                text_machine_code_value.setOnClickListener(new HypertextHelp(HistoryFragment.this.getString(R.string.explain_gate_mangle_is_unknown)));
                            break;
                    }
                }
            }

            // Detect if we have a note
            LinearLayout text_note_row = row.findViewById(R.id.transaction_note_row);
            TextView text_note = row.findViewById(R.id.transaction_note);
            // The note row appears whenever note is non-null, even if the note is an empty string.
            if (item.note != null) {
                // Attach the note
                text_note.setText(item.note);
                text_note_row.setVisibility(View.VISIBLE);
            } else {
                text_note_row.setVisibility(View.GONE);
            }

            // Add explicit onClick listener to button
            Button note_button = row.findViewById(R.id.transaction_note_edit);
            // The edit button is optional in the row layout, so the listener is attached only if
            // the button exists.
            if (note_button != null) {
                note_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HistoryAdapter.this.context, NoteActivity.class);
                        intent.putExtra("NOTE_ACTION", NoteActivity.GET_TRANSACTION_NOTE);
                        // Send the note's ListView position
                        intent.putExtra("GET_NOTE_POSITION", position);
                        // Send the current note (if any) for editing
                        intent.putExtra("NOTE_TEXT", item.note);
                        ((Activity)HistoryAdapter.this.context).startActivityForResult(intent, NoteActivity.GET_TRANSACTION_NOTE);
                    }
                });
            }

            // Show/hide the Stored Value column based on the stored values of adjacent rows
            boolean show_value = show_zeroes || item.stored_value != 0 || item.stored_value_used != 0;
            if (!show_zeroes && item.stored_value == 0 && item.stored_value_used == 0) {
                // Show the stored value cell (for zero) only if either the preceding or following value cells have non-zero contents
                if (position == 0) {
                    // This is the top row of the history list, check the following row for a non-zero stored value
                    if (this.getCount() > 1 && ((Compass.CompassTransaction) getItem(position + 1)).stored_value != 0)
                        show_value = true;
                } else if (position >= this.getCount() - 1) {
                    // This is the last row of the history list, check the preceding row for a non-zero stored value
                    if (((Compass.CompassTransaction) getItem(position - 1)).stored_value != 0)
                        show_value = true;
                } else {
                    // This item is somewhere in the middle, check for a non-zero value in adjacent rows
                    if (((Compass.CompassTransaction) getItem(position + 1)).stored_value != 0 || ((Compass.CompassTransaction) getItem(position - 1)).stored_value != 0)
                        show_value = true;
                }
            }

            // Display the Stored Value column?
            if (show_value) {
                text_transaction_storedvalue.setVisibility(View.VISIBLE);
                // Values are in cents: 1234 is shown as "$12.34".
                text_transaction_storedvalue.setText(String.format("$%01.2f", item.stored_value / 100.0F));

                // Calculate the stored value used
                String parse_value = "";
                // Positive values get a + sign
                if (item.stored_value_used > 0) parse_value = "+";

                text_transaction_storedvalue_used.setVisibility(View.VISIBLE);

                // Only this exact value is treated as unknown; it shows "?.??" as a link to the
                // used_value_click dialog. Any other negative value is formatted as a number.
                if (item.stored_value_used == -100000) {
                    // Unknown used value was returned
                    text_transaction_storedvalue_used.setText("?.??");
                    text_transaction_storedvalue_used.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_linkblue));
                    text_transaction_storedvalue_used.setPaintFlags(text_transaction_storedvalue_used.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    text_transaction_storedvalue_used.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            used_value_click(v);
                        }
                    });
                } else {
                    text_transaction_storedvalue_used.setText(String.format("%s%01.2f", parse_value, item.stored_value_used / 100.0F));
                    text_transaction_storedvalue_used.setTextColor(Color.BLACK);
                    text_transaction_storedvalue_used.setPaintFlags(text_transaction_storedvalue_used.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    // In tech mode, a known used value toggles the technical section like the date
                    // and detail fields.
                    if (tech_mode) {
                        text_transaction_storedvalue_used.setOnClickListener(new DynamicOnClickListener(row, item));
                    } else {
                        text_transaction_storedvalue_used.setOnClickListener(null);
                    }
                }
            } else {
                // When the column is hidden its listener is also dropped, so a recycled row cannot
                // open a stale dialog.
                text_transaction_storedvalue.setVisibility(View.GONE);
                text_transaction_storedvalue_used.setVisibility(View.GONE);
                text_transaction_storedvalue_used.setOnClickListener(null);
            }

            // Minimize technical info by default
            LinearLayout row_visibility = row.findViewById(R.id.transaction_row);
            // show_record is kept on the transaction itself, so an expanded or collapsed row keeps
            // that state when it is recycled and bound again.
            row_visibility.setVisibility(item.show_record ? View.VISIBLE : View.GONE);

            // Cleared first so a row reused from tech mode stops being clickable once tech mode is
            // turned off.
            row.setOnClickListener(null);
            row.setClickable(false);
            if (tech_mode) {
                row.setOnClickListener(new DynamicOnClickListener(row, item));
                row.setClickable(true);
            }

            return row;
        }

        /**
         * Toggles the technical section of the row it was bound to and flips the item's
         * show_record, the same flag getView reads, so the state survives rebinding. getView
         * creates a new listener on every bind, so a recycled row's listeners always refer to its
         * current item.
         */
        public class DynamicOnClickListener implements View.OnClickListener {

            View row;
            Compass.CompassTransaction item;

            public DynamicOnClickListener(View row, Compass.CompassTransaction item) {
                this.row = row;
                this.item = item;
            }

            public void onClick(View v) {
                // Toggle the technical data's visibility
                // Do this for all 4 spots: date, location, stored_value_used, and record/databyte
                LinearLayout ll = row.findViewById(R.id.transaction_row);
                if (item.show_record) {
                    // Hide
                    ll.setVisibility(View.GONE);
                    item.show_record = false;
                } else {
                    // Show
                    ll.setVisibility(View.VISIBLE);
                    item.show_record = true;
                }
            }
        }

        /**
         * Takes the NoteActivity result, finds the transaction at the returned position in
         * history_list and saves the note on it. Only the request code and a null data Intent are
         * checked; resultCode is not.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == NoteActivity.GET_TRANSACTION_NOTE) {
                if (data == null) { return; }
                // Get the updated note
                int position = data.getIntExtra("GET_NOTE_POSITION", -1);
                String note = data.getStringExtra("NOTE_TEXT");

                // Save the updated note
                Compass.CompassTransaction item = (Compass.CompassTransaction) HistoryFragment.this.history_list.getItemAtPosition(position);
                // A non-zero status means the save failed. Otherwise an empty note is reported as
                // deleted and any other note as saved.
                int status = item.save_note(note);

                // Notify user of the result
                Toast toast;
                if (status != 0) {
                    toast = Toast.makeText(HistoryFragment.this.getActivity(), "Could not save note.", Toast.LENGTH_SHORT);
                } else if (note.length() == 0) {
                    toast = Toast.makeText(HistoryFragment.this.getActivity(),"Note deleted.", Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(HistoryFragment.this.getActivity(), "Note has been saved.", Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        }

        /**
         * Opens a cancelable dialog explaining the "?.??" value with HTML from the unknown_sv_used
         * resource. It closes through its button or by being cancelled.
         */
        private void used_value_click(View v) {
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.explanation);
            dialog.setTitle("What is ?.??");
            dialog.setCancelable(true);

            TextView text = dialog.findViewById(R.id.explanation_text);
            text.setText(Html.fromHtml(HistoryFragment.this.getString(R.string.unknown_sv_used)));

            Button bt = (Button) dialog.findViewById(R.id.explanation_button);
            bt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }
}
