/*
 * Shows one read transit card held in MainActivity.compass: an expiry or transfer estimate, the
 * ticket and product type, where it was loaded, the stored balance, and the first two history
 * entries, with tap-to-explain help links on many fields. onCreateView binds the widgets into
 * static fields and applies the tech-mode and machine-code preferences. onResume re-reads tech
 * mode and calls update whenever MainActivity.compass is set. update rewrites text, colour,
 * underline and click listeners from the Compass object and the preferences, while reset_display
 * blanks them. The save and contribute buttons check storage or internet permission, then save
 * through Compass.save_ticket or open SubmitActivity; onActivityResult stores a note returned by
 * NoteActivity.
 */
package net.quariza.android.ct_reader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.GregorianCalendar;

public class TicketFragment extends Fragment {
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult matches the storage
     * code so that a save can resume after the user grants access.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int MY_PERMISSIONS_REQUEST_INTERNET = 2;
    private static final String TAG = "CardReaderFragment";

    /**
     * The widget references are static, so they belong to the class rather than to one fragment
     * instance. Each onCreateView call overwrites them with the widgets of the view it just
     * inflated, and update and reset_display write into whatever view was bound last. They stay
     * null until the first onCreateView.
     */
    private static TextView mCompassNumberField = null;
    private static TextView mExpiryEstimateRow1Type = null;
    private static TextView mExpiryEstimateRow1Mesg = null;
    private static TextView mExpiryEstimateRow2Type = null;
    private static TextView mExpiryEstimateRow2Mesg = null;
    private static TextView mTicketTypeField = null;
    private static TextView mLoadedAtField = null;
    private static TextView mLoadedTVMType = null;
    private static TextView mLoadedTVMField = null;
    private static TextView mStoredValueField = null;
    private static TextView mNewestLogRow1Field1 = null;
    private static TextView mNewestLogRow1Field2 = null;
    private static TextView mNewestLogRow2Field1 = null;
    private static TextView mNewestLogRow2Field2a = null;
    private static TextView mNewestLogRow2Field2b = null;
    private static TextView mNewestLogGateType = null;
    private static TextView mNewestLogGateValue1 = null;
    private static TextView mNewestStoredValue = null;
    private static TextView mNewestStoredValueUsed = null;

    private static TextView mOldestLogRow1Field1 = null;
    private static TextView mOldestLogRow1Field2 = null;
    private static TextView mOldestLogRow2Field1 = null;
    private static TextView mOldestLogRow2Field2a = null;
    private static TextView mOldestLogRow2Field2b = null;
    private static TextView mOldestLogGateType = null;
    private static TextView mOldestLogGateValue1 = null;
    private static TextView mOldestStoredValue = null;
    private static TextView mOldestStoredValueUsed = null;

    private static TextView mTechField = null;
    private static TextView mNoteField = null;

    private static RelativeLayout mNewestLogRow1 = null;
    private static RelativeLayout mOldestLogRow1 = null;
    /**
     * Unlike the text views, these layouts are instance fields; update toggles the note layout,
     * and onCreateView and onResume toggle the tech layout from pref_techmode.
     */
    private LinearLayout mNoteLayout = null;
    private LinearLayout mTechLayout = null;

    /**
     * Public, so they can be reached from outside the fragment; update decides their visibility,
     * and save_ticket hides save_button after a successful save.
     */
    public FloatingActionButton save_button = null;
    public FloatingActionButton contrib_button = null;

    /**
     * Host activity cast to TicketCallback in onAttach; it is set again on every attach.
     */
    private TicketCallback mTicketCallback = null;

    @Override
    public void onAttach(Context context) {
        // The cast fails at attach time if the hosting activity does not implement TicketCallback,
        // and the rethrown ClassCastException carries the context's toString() for the log.
        super.onAttach(context);
        try {
            mTicketCallback = (TicketCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTicketReceived");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. A null view is only logged and then returned, so no widget fields are
        // bound by this call.
        View v = inflater.inflate(R.layout.fragment_ticket, container, false);
        if (v != null) {
            mCompassNumberField = (TextView) v.findViewById(R.id.compass_number_field);
            mExpiryEstimateRow1Type = (TextView) v.findViewById(R.id.estimated_expiry_row1_type);
            mExpiryEstimateRow1Mesg = (TextView) v.findViewById(R.id.estimated_expiry_row1_mesg);
            mExpiryEstimateRow2Type = (TextView) v.findViewById(R.id.estimated_expiry_row2_type);
            mExpiryEstimateRow2Mesg = (TextView) v.findViewById(R.id.estimated_expiry_row2_mesg);
            mTicketTypeField = (TextView) v.findViewById(R.id.ticket_type_field);
            mLoadedAtField = (TextView) v.findViewById(R.id.loaded_at_field);
            mLoadedTVMType = (TextView) v.findViewById(R.id.loaded_tvm_type);
            mLoadedTVMField = (TextView) v.findViewById(R.id.loaded_tvm_field);
            mStoredValueField = (TextView) v.findViewById(R.id.stored_value);
            mNewestLogRow1 = (RelativeLayout) v.findViewById(R.id.newestLogRow1);
            mNewestLogRow1Field1 = (TextView) v.findViewById(R.id.newest_log_row1_field1);
            mNewestLogRow1Field2 = (TextView) v.findViewById(R.id.newest_log_row1_field2);
            mNewestLogRow2Field1 = (TextView) v.findViewById(R.id.newest_log_row2_field1);
            mNewestLogRow2Field2a = (TextView) v.findViewById(R.id.newest_log_row2_field2a);
            mNewestLogRow2Field2b = (TextView) v.findViewById(R.id.newest_log_row2_field2b);
            mNewestStoredValue = (TextView) v.findViewById(R.id.newest_storedvalue);
            mNewestStoredValueUsed = (TextView) v.findViewById(R.id.newest_storedvalue_used);
            mNewestLogGateType = (TextView) v.findViewById(R.id.newest_gate_number_type);
            mNewestLogGateValue1 = (TextView) v.findViewById(R.id.newest_gate_number_field1);
            mOldestLogRow1 = (RelativeLayout) v.findViewById(R.id.oldestLogRow1);
            mOldestLogRow1Field1 = (TextView) v.findViewById(R.id.oldest_log_row1_field1);
            mOldestLogRow1Field2 = (TextView) v.findViewById(R.id.oldest_log_row1_field2);
            mOldestLogRow2Field1 = (TextView) v.findViewById(R.id.oldest_log_row2_field1);
            mOldestLogRow2Field2a = (TextView) v.findViewById(R.id.oldest_log_row2_field2a);
            mOldestLogRow2Field2b = (TextView) v.findViewById(R.id.oldest_log_row2_field2b);
            mOldestStoredValue = (TextView) v.findViewById(R.id.oldest_storedvalue);
            mOldestStoredValueUsed = (TextView) v.findViewById(R.id.oldest_storedvalue_used);
            mOldestLogGateType = (TextView) v.findViewById(R.id.oldest_gate_number_type);
            mOldestLogGateValue1 = (TextView) v.findViewById(R.id.oldest_gate_number_field1);
            mTechField = (TextView) v.findViewById(R.id.tech_field);
            mNoteLayout = (LinearLayout) v.findViewById(R.id.ticket_note_layout);
            mNoteField = (TextView) v.findViewById(R.id.ticket_note);
            mTechLayout = (LinearLayout) v.findViewById(R.id.tech_layout);

            // Listeners are attached right after binding, so the buttons respond as soon as update
            // makes them visible.
            save_button = (FloatingActionButton) v.findViewById(R.id.save_button);
            add_save_listener(save_button);
            contrib_button = (FloatingActionButton) v.findViewById(R.id.contrib_button);
            add_contrib_listener(contrib_button);

            // With readAgain false, setDefaultValues writes the XML defaults only if they were
            // never applied, so user choices are kept. It runs before the reads below so that they
            // see the XML defaults rather than only the false fallback passed to getBoolean.
            PreferenceManager.setDefaultValues(MainActivity.app_context, R.xml.preference_settings, false);
            SharedPreferences sp1 = PreferenceManager.getDefaultSharedPreferences(MainActivity.app_context);
            // pref_techmode shows the tech section, and pref_machinecode shows the loader machine
            // number; update later re-applies the machine number's visibility, and it also
            // requires tech mode.
            if (sp1.getBoolean("pref_techmode", false)) {
                mTechLayout.setVisibility(View.VISIBLE);
            } else {
                mTechLayout.setVisibility(View.GONE);
            }
            if (sp1.getBoolean("pref_machinecode", false)) {
                mLoadedTVMField.setVisibility(View.VISIBLE);
            } else {
                mLoadedTVMField.setVisibility(View.GONE);
            }
        } else {
            Log.i("ERROR", "fragment_ticket view is null");
        }
        return v;
    }

    /**
     * Every click checks the storage permission again, because it can be revoked at any time. When
     * it is denied, requestPermissions shows the system prompt, and the save resumes only in
     * onRequestPermissionsResult after a grant.
     */
    private void add_save_listener(FloatingActionButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(TicketFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                } else {
                    save_ticket();
                }
            }
        });
    }

    /**
     * INTERNET is checked on each click. When it is denied, a request is made, but the result
     * handler acts only on the storage code, so the submit screen opens on a later click once the
     * check passes.
     */
    private void add_contrib_listener(FloatingActionButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(TicketFragment.this.getActivity(), Manifest.permission.INTERNET)
                        == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.INTERNET}, MY_PERMISSIONS_REQUEST_INTERNET);
                } else {
                    Intent intent = new Intent(MainActivity.app_context, SubmitActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int request_code, String[] perms, int[] grantResults) {
        // Only the storage request code is acted on, and only when the first result is a grant. An
        // empty grantResults array, which the system delivers when the prompt is interrupted, or a
        // denial does nothing, so the user must tap save again.
        switch (request_code) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    save_ticket();
                }
            }
        }
    }

    /**
     * Saving goes through MainActivity.compass, which returns the written path or null. On null
     * nothing is shown and the button stays visible for another try. On success the path is
     * toasted, the button is hidden, and the history fragment is given the same Compass object.
     */
    private void save_ticket() {
        String ticket_path;
        ticket_path = MainActivity.compass.save_ticket(false);
        if (ticket_path != null) {
            Toast.makeText(getActivity(), "Saved to " + ticket_path, Toast.LENGTH_SHORT).show();
            save_button.setVisibility(View.GONE);
            MainActivity.history_fragment.update(MainActivity.compass);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();


        // Tech mode is read on every resume so that a change made while paused takes effect. The
        // save listener is reattached only in tech mode, and it replaces the one set in
        // onCreateView.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.app_context);
        if (sp.getBoolean("pref_techmode", false)) {
            add_save_listener(save_button);
            mTechLayout.setVisibility(View.VISIBLE);
        }
        else {
            mTechLayout.setVisibility(View.GONE);
        }

        // With a ticket already read, the display is refilled and child 1 of MainActivity.tap is
        // shown; with none, the views keep what they last held.
        if (MainActivity.compass != null) {
            update(MainActivity.compass);
            MainActivity.tap.setDisplayedChild(1);
        }
    }

    /**
     * Contract the host activity must implement, receiving an array of byte arrays.
     */
    public interface TicketCallback {
        void onTicketReceived(byte[][] my_tech_bytes);
    }

    /**
     * Blanks every field that update writes, restores black text on both expiry messages, and
     * hides the loaded-at and machine rows, the note section and both buttons. update turns expiry
     * text red but never back to black, and it only changes the contribute button inside its
     * qualifying branch, so this reset is what clears those states between tickets.
     */
    public void reset_display() {
        mExpiryEstimateRow1Type.setText("");
        mExpiryEstimateRow1Mesg.setText("");
        mExpiryEstimateRow2Type.setText("");
        mExpiryEstimateRow2Mesg.setText("");
        mExpiryEstimateRow1Mesg.setTextColor(Color.BLACK);
        mExpiryEstimateRow2Mesg.setTextColor(Color.BLACK);
        mTicketTypeField.setText("");
        mLoadedAtField.setText("");
        mLoadedAtField.setVisibility(View.GONE);
        mLoadedTVMType.setText("");
        mLoadedTVMType.setVisibility(View.GONE);
        mLoadedTVMField.setText("");
        mLoadedTVMField.setVisibility(View.GONE);
        mStoredValueField.setText("");

        mNewestLogRow1Field1.setText("");
        mNewestLogRow1Field2.setText("");
        mNewestLogRow2Field1.setText("");
        mNewestLogRow2Field2a.setText("");
        mNewestLogRow2Field2b.setText("");
        mNewestStoredValue.setText("");
        mNewestStoredValueUsed.setText("");
        mNewestLogGateType.setText("");
        mNewestLogGateValue1.setText("");

        mOldestLogRow1Field1.setText("");
        mOldestLogRow1Field2.setText("");
        mOldestLogRow2Field1.setText("");
        mOldestLogRow2Field2a.setText("");
        mOldestLogRow2Field2b.setText("");
        mOldestStoredValue.setText("");
        mOldestStoredValueUsed.setText("");
        mOldestLogGateType.setText("");
        mOldestLogGateValue1.setText("");

        mCompassNumberField.setText("");
        mTechField.setText("");
        mNoteLayout.setVisibility(View.GONE);
        mNoteField.setText("");
        save_button.setVisibility(View.GONE);
        contrib_button.setVisibility(View.GONE);
    }

    /**
     * Fills the display in a fixed order: expiry estimate, ticket type, loading machine, stored
     * balance, the two history rows, card number and note, then the save and contribute buttons.
     * It throws on a null compass. Fields that a given case does not reach keep their previous
     * text, colour and listeners, so reset_display is how they are cleared.
     */
    public void update(Compass compass) {
        if (compass == null) throw new NullPointerException("compass is null");

        // Both flags are read on every call; machine numbers below are shown only when tech mode
        // and machine codes are both on.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.app_context);
        boolean techmode = sp.getBoolean("pref_techmode", false);
        boolean machinecodes = sp.getBoolean("pref_machinecode", false);

        // History index 0 fills the newest rows and index 1 fills the oldest rows. A history
        // shorter than two entries leaves the matching variable null, and later branches test for
        // that before use.
        Compass.CompassTransaction trans0 = null;
        Compass.CompassTransaction trans1 = null;
        try {
            trans0 = compass.history.get(0);
        } catch (IndexOutOfBoundsException e) {
            // pass
        }
        try {
            trans1 = compass.history.get(1);
        } catch (IndexOutOfBoundsException e) {
            // pass
        }

        // A single "now" is taken for all expiry comparisons, so every red or black decision uses
        // the same instant.
        GregorianCalendar now = new GregorianCalendar();

        // With no transfer window, the message comes from the history. An empty history reads "No
        // transactions", and a newest deactivation shows red text. When neither of the first two
        // entries has a timestamp, the invalid-date string is shown; otherwise an expiry is
        // computed from the card's date code.
        if (compass.transfer_expiry == null) {
            if ( (trans0 == null) && (trans1 == null) ) {
                mExpiryEstimateRow1Mesg.setText("No transactions");
            }
            else {
                if (trans0.transaction_type == Compass.TRAN_DEACTIVATION) {
                    mExpiryEstimateRow1Mesg.setText("Ticket deactivated");
                    mExpiryEstimateRow1Mesg.setTextColor(Color.RED);
                }
                else {
                    if ((trans0.gc_timestamp == null) && (trans1 == null || trans1.gc_timestamp == null)) {
                        mExpiryEstimateRow1Mesg.setText(R.string.invalid_date);
                    }
                    else {
                        mExpiryEstimateRow1Type.setText("Expires");
                        try {
                            GregorianCalendar expiry;
                            // An expires_offset of 255 is treated as offset 0 here, while the
                            // day-pass branch below passes the offset through unchanged.
                            // Compass.date receives the card's date_code, the offset and the
                            // constant 7680L. An IllegalArgumentException or NullPointerException
                            // from it falls to the invalid-date text.
                            if (trans0.expires_offset == 255) {
                                expiry = Compass.date(compass.date_code, 0, 7680L);
                            }
                            else {
                                expiry = Compass.date(compass.date_code, trans0.expires_offset, 7680L);
                            }
                            // The clone keeps expiry untouched for the past-date check, while
                            // endDateTime is moved back 24 hours. The message therefore names the
                            // day before the computed expiry; for example, an expiry on the 15th
                            // at 03:00 is shown as the 14th "end of day".
                            GregorianCalendar endDateTime = (GregorianCalendar) expiry.clone();
                            endDateTime.add(GregorianCalendar.HOUR, -24);
                            mExpiryEstimateRow1Mesg.setText(String.format("%s end of day",
                                    SettingsActivity.date_format_date.format(endDateTime.getTime())));
                            // A negative compareTo means expiry is before now, so an expired
                            // ticket shows red.
                            if (expiry.compareTo(now) < 0 ) mExpiryEstimateRow1Mesg.setTextColor(Color.RED);
                        }
                        catch (IllegalArgumentException|NullPointerException e) {
                            mExpiryEstimateRow1Mesg.setText(R.string.invalid_date);
                        }
                        // Row 2 reads "Not Tapped" whenever an expiry was attempted, even if the
                        // date then failed to parse.
                        mExpiryEstimateRow2Mesg.setText("Not Tapped");
                    }
                }
            }
        }
        else {
            // A transfer window exists. Day passes show the same end-of-day expiry as above but
            // use trans0.expires_offset directly. With no history, trans0 is null, and the
            // NullPointerException lands in the catch, giving the invalid-date text.
            if (compass.product != null && compass.product.is_daypass) {
                mExpiryEstimateRow1Type.setText("Expires");
                try {
                    GregorianCalendar expiry = Compass.date(compass.date_code, trans0.expires_offset, 7680L);
                    GregorianCalendar endDateTime = (GregorianCalendar) expiry.clone();
                    endDateTime.add(GregorianCalendar.HOUR, -24);
                    mExpiryEstimateRow1Mesg.setText(String.format("%s end of day",
                            SettingsActivity.date_format_date.format(endDateTime.getTime())));
                    if (expiry.compareTo(now) < 0 ) mExpiryEstimateRow1Mesg.setTextColor(Color.RED);
                }
                catch (IllegalArgumentException|NullPointerException e) {
                    mExpiryEstimateRow1Mesg.setText(R.string.invalid_date);
                }
            }
            else {
                // Other products show both the transfer and in-system times in
                // SettingsActivity.date_format_hm, each turning red once it has passed; a missing
                // in-system expiry reads "Not in system".
                mExpiryEstimateRow1Type.setText("Transfer");
                mExpiryEstimateRow2Type.setText("In-System");
                try {
                    if (compass.transfer_expiry == null) {
                        mExpiryEstimateRow1Mesg.setText("Not in system");
                    }
                    else {
                        mExpiryEstimateRow1Mesg.setText(SettingsActivity.date_format_hm.format(compass.transfer_expiry.getTime()));
                        if (compass.transfer_expiry.compareTo(now) < 0 ) mExpiryEstimateRow1Mesg.setTextColor(Color.RED);
                    }
                    if (compass.in_system_expiry == null) {
                        mExpiryEstimateRow2Mesg.setText("Not in system");
                    }
                    else {
                        mExpiryEstimateRow2Mesg.setText(SettingsActivity.date_format_hm.format(compass.in_system_expiry.getTime()));
                        if (compass.in_system_expiry.compareTo(now) < 0 ) mExpiryEstimateRow2Mesg.setTextColor(Color.RED);
                    }
                }
                catch (IllegalArgumentException|NullPointerException e) {
                    mExpiryEstimateRow1Mesg.setText(R.string.invalid_date);
                }
            }
        }

        // The product suffix is appended to the text from get_ticket_type(). An unknown product
        // shows its code in lowercase hex; for example, product_code 0x9A with a null product
        // gives " unknown product 0x9a".
        mTicketTypeField.setText(compass.get_ticket_type());
        if (compass.product == null) {
            mTicketTypeField.append(" unknown product 0x" + Integer.toHexString(compass.product_code));
        }
        else {
            mTicketTypeField.append(" " + compass.product.name);
        }


        // MACHINE CODES
        if (compass.machine_code.get_value() != 0x0000) {
            // A non-zero machine code means the load location can be looked up, and "Loaded at"
            // uses the name that get_location(1) returns. The machine number itself appears only
            // in tech mode with machine codes on.
            CompassStopPoint sp2 = compass.machine_code.get_location(1);
            mLoadedAtField.setText(String.format("Loaded at %s", sp2.name));
            mLoadedAtField.setVisibility(View.VISIBLE);
            if (techmode && (machinecodes)) {
                // A get_machine_type() of 0 is labelled Device, and every other type is labelled
                // TVM.
                if (compass.machine_code.get_machine_type() == 0) {
                    mLoadedTVMType.setText("Device ");
                } else {
                    mLoadedTVMType.setText("TVM ");
                }
                // Numbers are zero-padded to five digits, so 123 prints as 00123. A MANGLE_FAILED
                // value is bracketed, as [00123]. The default label falls into MANGLE_NONE, so an
                // unrecognised mangle type prints the raw value.
                switch (compass.machine_code.get_mangle_type()) {
                    default:
                    case Compass.Device.MANGLE_NONE: // Original
                        mLoadedTVMField.setText(String.format("%05d", compass.machine_code.get_value()));
                        break;
                    case Compass.Device.MANGLE_GOOD: // GOOD
                        mLoadedTVMField.setText(String.format("%05d", compass.machine_code.get_mangled()));
                        break;
                    case Compass.Device.MANGLE_FAILED: // BAD
                        mLoadedTVMField.setText(String.format("[%05d]", compass.machine_code.get_value()));
                        break;
                    case Compass.Device.MANGLE_KNOWN: // Swapped
                        mLoadedTVMField.setText(String.format("%05d", compass.machine_code.get_mangled()));
                        break;
                }
                mLoadedTVMType.setVisibility(View.VISIBLE);
                mLoadedTVMField.setVisibility(View.VISIBLE);
            }
            else {
                mLoadedTVMType.setVisibility(View.GONE);
                mLoadedTVMField.setVisibility(View.GONE);
            }
        }
        else {
            // A zero machine code hides both the loaded-at line and the machine number.
            mLoadedAtField.setVisibility(View.GONE);
            mLoadedTVMField.setVisibility(View.GONE);
        }
        // The number is styled as a link whether or not it is visible, and its help text follows
        // the mangle type of the card's load machine.
        mLoadedTVMField.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
        mLoadedTVMField.setPaintFlags(mLoadedTVMField.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        switch (compass.machine_code.get_mangle_type()) {
            case Compass.Device.MANGLE_NONE:
                mLoadedTVMField.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_none)));
                break;

            case Compass.Device.MANGLE_GOOD:
                mLoadedTVMField.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_good)));
                break;

            case Compass.Device.MANGLE_FAILED:
                mLoadedTVMField.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_failed)));
                break;

            case Compass.Device.MANGLE_KNOWN:
                // This test uses the raw machine_type field, not get_machine_type(): 0 selects the
                // loader help, 1 the TVM help, and anything else the unknown help.
                if (compass.machine_code.machine_type == 0) { // load device
                    mLoadedTVMField.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_is_loader)));
                }
                else if (compass.machine_code.machine_type == 1) {
                    mLoadedTVMField.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_is_tvm)));
                }
                else {
                    mLoadedTVMField.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_is_unknown)));
                }
                break;
        }

        // Stored Value
        try {
            // The balance comes from the newest history entry in cents and is divided by 100 for
            // display, so a stored_value of 1250 prints $12.50. An empty history falls back to
            // $0.00.
            Compass.CompassTransaction trans = compass.history.get(0);
            mStoredValueField.setText(String.format("$%01.2f", trans.stored_value / 100f));
        }
        catch (NullPointerException|IndexOutOfBoundsException e) {
            mStoredValueField.setText("$0.00");
        }

        // FILL IN TICKET TRANSACTIONS
        boolean show_all_stored_values = sp.getBoolean("pref_show_zeroes", false);
        // Newest row. With no history, only row 1's second field is written, and the other newest
        // fields keep their earlier text. The stored-value columns are hidden when both shown
        // entries hold a zero balance, unless pref_show_zeroes is on; balances of 0 and 0 hide
        // them, while 0 and 500 show them.
        if (trans0 == null) {
            mNewestLogRow1Field2.setText("No transactions");
        }
        else {
            boolean show_this_store = true;
            if (!show_all_stored_values) {
                if ( (trans0.stored_value == 0) && ((trans1 == null) || (trans1.stored_value == 0)) ) {
                    show_this_store = false;
                }
            }
            String[] sa;

            // get_printables must return at least three strings: row 1's two fields and the first
            // text of row 2's second field. Row 2's first field is not written by update.
            sa = trans0.get_printables(compass, SettingsActivity.date_format_hm);
            mNewestLogRow1Field1.setText(sa[0]);
            mNewestLogRow1Field2.setText(sa[1]);
            mNewestLogRow2Field2a.setText(sa[2]);
            mNewestLogRow2Field2b.setText("");
            // Bus taps replace the printable text. In tech mode with machine codes, the location
            // code is shown in brackets after "Bus tap at "; otherwise the row reads plain "Bus
            // tap" and the code is hidden. Non-bus entries leave field 2b blank without changing
            // its visibility.
            if (trans0.isBus()) {
                if (techmode && (machinecodes)) {
                    mNewestLogRow2Field2a.setText("Bus tap at ");
                    mNewestLogRow2Field2b.setText(String.format("[%05d]", trans0.location_code));
                    mNewestLogRow2Field2b.setVisibility(View.VISIBLE);
                } else {
                    mNewestLogRow2Field2a.setText("Bus tap");
                    mNewestLogRow2Field2b.setText("");
                    mNewestLogRow2Field2b.setVisibility(View.GONE);
                }
            }
            // The leading "[" set just above marks a bracketed bus location, so only that case
            // gets link styling and the unknown-bus help. Any other text is reset to black,
            // un-underlined and unclickable, because the same view is reused across tickets.
            if (mNewestLogRow2Field2b.getText().toString().startsWith("[")) {
                mNewestLogRow2Field2b.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                mNewestLogRow2Field2b.setPaintFlags(mNewestLogRow2Field2b.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mNewestLogRow2Field2b.setOnClickListener(new HypertextHelp(getString(R.string.explain_unknown_bus)));
            }
            else {
                mNewestLogRow2Field2b.setTextColor(Color.BLACK);
                mNewestLogRow2Field2b.setPaintFlags(mNewestLogRow2Field2b.getPaintFlags() & ~ Paint.UNDERLINE_TEXT_FLAG);
                mNewestLogRow2Field2b.setOnClickListener(null);
            }

            if ( techmode && (machinecodes)) {
                // Type 0 is labelled TVM when get_machine_type() is 1 and Device otherwise. Types 2,
                // 6, 7, 18 and 22 are bus reader, validator (get_machine_type() is 5) or gate. Types
                // 4 and 20 are always TVM. Any other type blanks both fields.
                switch (trans0.transaction_type) {
                    case Compass.TRAN_LOADED:
                        if (trans0.machine_code.get_machine_type() == 1) {
                            mNewestLogGateType.setText("TVM ");
                        }
                        else {
                            mNewestLogGateType.setText("Device ");
                        }

                        // GOOD and KNOWN print get_mangled(), FAILED prints get_value() in
                        // brackets, and any other state prints get_value(); all are zero-padded to
                        // five digits.
                        switch (trans0.machine_code.get_mangle_type()) {
                            case Compass.Device.MANGLE_GOOD: // full intact
                            case Compass.Device.MANGLE_KNOWN: // swapped, true value is in mangled
                                mNewestLogGateValue1.setText(String.format("%05d", trans0.machine_code.get_mangled()));
                                break;
                            case Compass.Device.MANGLE_FAILED: // readable but one or more bytes malformed
                                mNewestLogGateValue1.setText(String.format("[%05d]", trans0.machine_code.get_value()));
                                break;
                            default:
                            case Compass.Device.MANGLE_NONE:
                                mNewestLogGateValue1.setText(String.format("%05d", trans0.machine_code.get_value()));
                                break;
                        }
                        break;
                    // gate and validator taps
                    case Compass.TRAN_TAP_IN_0x02:
                    case Compass.TRAN_TAP_OUT:
                    case Compass.TRAN_DEACTIVATION:
                    case Compass.TRAN_TAP_IN_0x12:
                    case Compass.TRAN_TAP_IN:
                        // A bus tap shows the raw value in brackets whatever its mangle state,
                        // which matches the look of malformed codes.
                        if (trans0.isBus()) {
                            mNewestLogGateType.setText("Bus Reader ");
                            mNewestLogGateValue1.setText(String.format("[%05d]", trans0.machine_code.get_value()));
                        }
                        else {
                            if (trans0.machine_code.get_machine_type() == 5) {
                                mNewestLogGateType.setText("Validator ");
                            }
                            else {
                                mNewestLogGateType.setText("Gate ");
                            }

                            switch (trans0.machine_code.get_mangle_type()) {
                                case Compass.Device.MANGLE_GOOD: // full intact
                                case Compass.Device.MANGLE_KNOWN: // swapped, true value is in mangled
                                    mNewestLogGateValue1.setText(String.format("%05d", trans0.machine_code.get_mangled()));
                                    break;
                                case Compass.Device.MANGLE_FAILED: // readable but one or more bytes malformed
                                    // A malformed code replaces the Gate or Validator label, so
                                    // such a tap is shown as "Device".
                                    mNewestLogGateType.setText("Device ");
                                    mNewestLogGateValue1.setText(String.format("[%05d]", trans0.machine_code.get_value()));
                                    break;
                                default:
                                case Compass.Device.MANGLE_NONE:
                                    mNewestLogGateValue1.setText(String.format("%05d", trans0.machine_code.get_value()));
                                    break;
                            }
                        }
                        break;
                    // TVM transactions
                    case Compass.TRAN_ADDFARE:
                    case Compass.TRAN_ADDFARE_EXIT:
                        mNewestLogGateType.setText("TVM ");
                        switch (trans0.machine_code.get_mangle_type()) {
                            case Compass.Device.MANGLE_GOOD: // full intact
                            case Compass.Device.MANGLE_KNOWN: // swapped, true value is in mangled
                                mNewestLogGateValue1.setText(String.format("%05d", trans0.machine_code.get_mangled()));
                                break;
                            case Compass.Device.MANGLE_FAILED: // readable but one or more bytes malformed
                                mNewestLogGateValue1.setText(String.format("[%05d]", trans0.machine_code.get_value()));
                                break;
                            default:
                            case Compass.Device.MANGLE_NONE:
                                mNewestLogGateValue1.setText(String.format("%05d", trans0.machine_code.get_value()));
                                break;
                        }
                        break;
                    default:
                        mNewestLogGateType.setText("");
                        mNewestLogGateValue1.setText("");
                        break;
                }
                // The pair is made visible even when the default case blanked it, so an
                // unrecognised transaction type shows empty fields rather than hidden ones.
                mNewestLogGateType.setVisibility(View.VISIBLE);
                mNewestLogGateValue1.setVisibility(View.VISIBLE);
            }
            else {
                mNewestLogGateType.setVisibility(View.GONE);
                mNewestLogGateValue1.setVisibility(View.GONE);
            }
            // Link styling is applied whether or not the number is visible. Bus entries get the
            // bus-reader help. Load and add-fare transactions choose TVM help by mangle type, and
            // all other types choose gate help. For MANGLE_KNOWN the raw machine_type decides: 0
            // means loader, 1 or 2 means TVM, 3 means gate, and 5 or 6 means validator. Any other
            // value gets the unknown text of its group.
            if (trans0.isBus()) {
                mNewestLogGateValue1.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                mNewestLogGateValue1.setPaintFlags(mNewestLogGateValue1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_bus_reader)));
            }
            else {
                mNewestLogGateValue1.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                mNewestLogGateValue1.setPaintFlags(mNewestLogGateValue1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                switch (trans0.transaction_type) {
                    case Compass.TRAN_LOADED:
                    case Compass.TRAN_ADDFARE:
                    case Compass.TRAN_ADDFARE_EXIT:
                        switch (trans0.machine_code.get_mangle_type()) {
                            case Compass.Device.MANGLE_NONE:
                                mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_none)));
                                break;

                            case Compass.Device.MANGLE_GOOD:
                                mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_good)));
                                break;

                            case Compass.Device.MANGLE_FAILED:
                                mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_failed)));
                                break;

                            case Compass.Device.MANGLE_KNOWN:
                                if (trans0.machine_code.machine_type == 0) { // load device
                                    mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_is_loader)));
                                }
                                else if ((trans0.machine_code.machine_type == 1) || (trans0.machine_code.machine_type == 2)) {
                                    mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_is_tvm)));
                                }
                                else {
                                    mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_is_unknown)));
                                }
                                break;
                        }
                        break;

                    default:
                        switch (trans0.machine_code.get_mangle_type()) {
                            case Compass.Device.MANGLE_NONE:
                                mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_none)));
                                break;

                            case Compass.Device.MANGLE_GOOD:
                                mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_good)));
                                break;

                            case Compass.Device.MANGLE_FAILED:
                                mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_failed)));
                                break;

                            case Compass.Device.MANGLE_KNOWN:
                                if (trans0.machine_code.machine_type == 3) { // gate
                                    mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_is_gate)));
                                }
                                else if ((trans0.machine_code.machine_type == 5) || (trans0.machine_code.machine_type == 6)) {
                                    mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_is_validator)));
                                }
                                else {
                                    mNewestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_is_unknown)));
                                }
                                break;
                        }
                        break;
                }
            }

            // Row 1's time becomes a help link in three cases: a load whose serial_number is not
            // 1, an add-fare, or an add-fare exit. The exit uses the incorrect-time text, and the
            // other two use the no-time text. For example, a TRAN_LOADED entry with serial_number
            // 1 keeps plain black text.
            if (((trans0.transaction_type == Compass.TRAN_LOADED) && (trans0.serial_number != 1)) || (trans0.transaction_type == Compass.TRAN_ADDFARE)) {
                mNewestLogRow1Field2.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                mNewestLogRow1Field2.setPaintFlags(mNewestLogRow1Field2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mNewestLogRow1Field2.setOnClickListener(new HypertextHelp(getString(R.string.explain_no_time)));
            }
            else if (trans0.transaction_type == Compass.TRAN_ADDFARE_EXIT) {
                mNewestLogRow1Field2.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                mNewestLogRow1Field2.setPaintFlags(mNewestLogRow1Field2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mNewestLogRow1Field2.setOnClickListener(new HypertextHelp(getString(R.string.explain_incorrect_time)));
            }
            else {
                mNewestLogRow1Field2.setTextColor(Color.BLACK);
                mNewestLogRow1Field2.setPaintFlags(mNewestLogRow1Field2.getPaintFlags() & ~ Paint.UNDERLINE_TEXT_FLAG);
                mNewestLogRow1Field2.setOnClickListener(null);
            }
            // Amounts are cents shown as dollars with at least one integer digit and two decimals.
            // The change column gets "+" only for positive amounts: 275 prints +2.75, -150 prints
            // -1.50 with the sign from the format, and 0 prints 0.00.
            if (show_this_store) {
                mNewestStoredValue.setVisibility(View.VISIBLE);
                mNewestStoredValue.setText(String.format("$%01.2f", trans0.stored_value / 100f));
                String plus = "";
                if (trans0.stored_value_used > 0)
                    plus = "+";
                mNewestStoredValueUsed.setVisibility(View.VISIBLE);
                // -100000 marks an unknown amount used
                if (trans0.stored_value_used == -100000) {
                    // "?.??" is styled as a link to the unknown_sv_used help, and the else branch
                    // strips that styling so a reused view does not keep it.
                    mNewestStoredValueUsed.setText("?.??");
                    mNewestStoredValueUsed.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                    mNewestStoredValueUsed.setPaintFlags(mNewestStoredValueUsed.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    mNewestStoredValueUsed.setOnClickListener(new HypertextHelp(getString(R.string.unknown_sv_used)));
                }
                else {
                    mNewestStoredValueUsed.setText(String.format("%s%01.2f", plus, trans0.stored_value_used / 100f));
                    mNewestStoredValueUsed.setTextColor(Color.BLACK);
                    mNewestStoredValueUsed.setPaintFlags(mNewestStoredValueUsed.getPaintFlags() & ~ Paint.UNDERLINE_TEXT_FLAG);
                    mNewestStoredValueUsed.setOnClickListener(null);
                }
            }
            else {
                // Hidden columns also lose their click listener, so a "?.??" help link does not
                // carry over to the next ticket.
                mNewestStoredValue.setVisibility(View.GONE);
                mNewestStoredValueUsed.setVisibility(View.GONE);
                mNewestStoredValueUsed.setOnClickListener(null);
            }
        }

        // The oldest row mirrors the newest row, with trans0 and trans1 swapped in the
        // zero-balance test. With no second entry only row 1's second field is blanked, so the
        // other oldest fields keep text from an earlier ticket unless reset_display ran first.
        if (trans1 == null) {
            mOldestLogRow1Field2.setText("");
        }
        else {
            boolean show_this_store = true;
            if (!show_all_stored_values) {
                if (( trans1.stored_value == 0) && ((trans0 == null) || (trans0.stored_value == 0)) ) {
                    show_this_store = false;
                }
            }

            // This uses the same printable layout as the newest row, and get_printables must again
            // return at least three strings.
            String[] sa;
            sa = trans1.get_printables(compass, SettingsActivity.date_format_hm);
            mOldestLogRow1Field1.setText(sa[0]);
            mOldestLogRow1Field2.setText(sa[1]);
            mOldestLogRow2Field2a.setText(sa[2]);
            mOldestLogRow2Field2b.setText("");
            // Bus text and the "[" link test below behave exactly as they do for the newest row.
            if (trans1.isBus()) {
                if (techmode && (machinecodes)) {
                    mOldestLogRow2Field2a.setText("Bus tap at ");
                    mOldestLogRow2Field2b.setText(String.format("[%05d]", trans1.location_code));
                    mOldestLogRow2Field2b.setVisibility(View.VISIBLE);
                } else {
                    mOldestLogRow2Field2a.setText("Bus tap");
                    mOldestLogRow2Field2b.setText("");
                    mOldestLogRow2Field2b.setVisibility(View.GONE);
                }
            }

            if (mOldestLogRow2Field2b.getText().toString().startsWith("[")) {
                mOldestLogRow2Field2b.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                mOldestLogRow2Field2b.setPaintFlags(mOldestLogRow2Field2b.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mOldestLogRow2Field2b.setOnClickListener(new HypertextHelp(getString(R.string.explain_unknown_bus)));
            } else {
                mOldestLogRow2Field2b.setTextColor(Color.BLACK);
                mOldestLogRow2Field2b.setPaintFlags(mOldestLogRow2Field2b.getPaintFlags() & ~ Paint.UNDERLINE_TEXT_FLAG);
                mOldestLogRow2Field2b.setOnClickListener(null);
            }

            // Labels and numbers follow the same type and mangle rules as the newest row,
            // including the mapping described there; the default case blanks both, and they are
            // still made visible.
            if ((techmode) && (machinecodes)) {
                switch (trans1.transaction_type) {
                    case Compass.TRAN_LOADED:
                        if (trans1.machine_code.get_machine_type() == 1) {
                            mOldestLogGateType.setText("TVM ");
                        }
                        else {
                            mOldestLogGateType.setText("Device ");
                        }

                        switch (trans1.machine_code.get_mangle_type()) {
                            case Compass.Device.MANGLE_GOOD: // full intact
                            case Compass.Device.MANGLE_KNOWN: // swapped, true value is in mangled
                                mOldestLogGateValue1.setText(String.format("%05d", trans1.machine_code.get_mangled()));
                                break;
                            case Compass.Device.MANGLE_FAILED: // readable but one or more bytes malformed
                                mOldestLogGateValue1.setText(String.format("[%05d]", trans1.machine_code.get_value()));
                                break;
                            default:
                            case Compass.Device.MANGLE_NONE:
                                mOldestLogGateValue1.setText(String.format("%05d", trans1.machine_code.get_value()));
                                break;
                        }
                        break;
                    // gate and validator taps
                    case Compass.TRAN_TAP_IN_0x02:
                    case Compass.TRAN_TAP_OUT:
                    case Compass.TRAN_DEACTIVATION:
                    case Compass.TRAN_TAP_IN_0x12:
                    case Compass.TRAN_TAP_IN:
                        // For a bus tap, the bracketed raw value is shown whatever the mangle
                        // state.
                        if (trans1.isBus()) {
                            mOldestLogGateType.setText("Bus Reader ");
                            mOldestLogGateValue1.setText(String.format("[%05d]", trans1.machine_code.get_value()));
                        }
                        else {
                            if (trans1.machine_code.get_machine_type() == 5) {
                                mOldestLogGateType.setText("Validator ");
                            }
                            else {
                                mOldestLogGateType.setText("Gate ");
                            }
                            switch (trans1.machine_code.get_mangle_type()) {
                                case Compass.Device.MANGLE_GOOD: // full intact
                                case Compass.Device.MANGLE_KNOWN: // swapped, true value is in mangled
                                    mOldestLogGateValue1.setText(String.format("%05d", trans1.machine_code.get_mangled()));
                                    break;
                                case Compass.Device.MANGLE_FAILED: // readable but one or more bytes malformed
                                    // A malformed gate or validator code is relabelled "Device ",
                                    // as in the newest row.
                                    mOldestLogGateType.setText("Device ");
                                    mOldestLogGateValue1.setText(String.format("[%05d]", trans1.machine_code.get_value()));
                                    break;
                                default:
                                case Compass.Device.MANGLE_NONE:
                                    mOldestLogGateValue1.setText(String.format("%05d", trans1.machine_code.get_value()));
                                    break;
                            }
                        }
                        break;
                    // TVM transactions
                    case Compass.TRAN_ADDFARE:
                    case Compass.TRAN_ADDFARE_EXIT:
                        mOldestLogGateType.setText("TVM ");
                        switch (trans1.machine_code.get_mangle_type()) {
                            case Compass.Device.MANGLE_GOOD: // full intact
                            case Compass.Device.MANGLE_KNOWN: // swapped, true value is in mangled
                                mOldestLogGateValue1.setText(String.format("%05d", trans1.machine_code.get_mangled()));
                                break;
                            case Compass.Device.MANGLE_FAILED: // readable but one or more bytes malformed
                                mOldestLogGateValue1.setText(String.format("[%05d]", trans1.machine_code.get_value()));
                                break;
                            default:
                            case Compass.Device.MANGLE_NONE:
                                mOldestLogGateValue1.setText(String.format("%05d", trans1.machine_code.get_value()));
                                break;
                        }
                        break;
                    default:
                        mOldestLogGateType.setText("");
                        mOldestLogGateValue1.setText("");
                        break;
                }
                mOldestLogGateType.setVisibility(View.VISIBLE);
                mOldestLogGateValue1.setVisibility(View.VISIBLE);
            }
            else {
                mOldestLogGateType.setVisibility(View.GONE);
                mOldestLogGateValue1.setVisibility(View.GONE);
            }

            // Link styling and help selection repeat the newest-row rules for trans1, including
            // the raw machine_type choices under MANGLE_KNOWN.
            if (trans1.isBus()) {
                mOldestLogGateValue1.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                mOldestLogGateValue1.setPaintFlags(mOldestLogGateValue1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_bus_reader)));
            }
            else {
                mOldestLogGateValue1.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                mOldestLogGateValue1.setPaintFlags(mOldestLogGateValue1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                switch (trans1.transaction_type) {
                    case Compass.TRAN_LOADED:
                    case Compass.TRAN_ADDFARE:
                    case Compass.TRAN_ADDFARE_EXIT:
                        switch (trans1.machine_code.get_mangle_type()) {
                            case Compass.Device.MANGLE_NONE:
                                mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_none)));
                                break;

                            case Compass.Device.MANGLE_GOOD:
                                mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_good)));
                                break;

                            case Compass.Device.MANGLE_FAILED:
                                mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_failed)));
                                break;

                            case Compass.Device.MANGLE_KNOWN:
                                if (trans1.machine_code.machine_type == 0) { // load device
                                    mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_is_loader)));
                                } else if ((trans1.machine_code.machine_type == 1) || (trans1.machine_code.machine_type == 2)) {
                                    mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_is_tvm)));
                                } else {
                                    mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_tvm_mangle_is_unknown)));
                                }
                                break;
                        }
                        break;

                    default:
                        switch (trans1.machine_code.get_mangle_type()) {
                            case Compass.Device.MANGLE_NONE:
                                mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_none)));
                                break;

                            case Compass.Device.MANGLE_GOOD:
                                mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_good)));
                                break;

                            case Compass.Device.MANGLE_FAILED:
                                mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_failed)));
                                break;

                            case Compass.Device.MANGLE_KNOWN:
                                if (trans1.machine_code.machine_type == 3) { // gate
                                    mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_is_gate)));
                                } else if ((trans1.machine_code.machine_type == 5) || (trans1.machine_code.machine_type == 6)) {
                                    mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_is_validator)));
                                } else {
                                    mOldestLogGateValue1.setOnClickListener(new HypertextHelp(getString(R.string.explain_gate_mangle_is_unknown)));
                                }
                                break;
                        }
                }
            }

            // The time-field help follows the newest row's rules. Loads other than serial 1 and
            // add-fares get the no-time help, add-fare exits get the incorrect-time help, and
            // anything else stays plain.
            if (((trans1.transaction_type == Compass.TRAN_LOADED) && (trans1.serial_number != 1)) || (trans1.transaction_type == Compass.TRAN_ADDFARE)) {
                mOldestLogRow1Field2.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                mOldestLogRow1Field2.setPaintFlags(mOldestLogRow1Field2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mOldestLogRow1Field2.setOnClickListener(new HypertextHelp(getString(R.string.explain_no_time)));
            }
            else if (trans1.transaction_type == Compass.TRAN_ADDFARE_EXIT) {
                mOldestLogRow1Field2.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                mOldestLogRow1Field2.setPaintFlags(mOldestLogRow1Field2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mOldestLogRow1Field2.setOnClickListener(new HypertextHelp(getString(R.string.explain_incorrect_time)));
            }
            else {
                mOldestLogRow1Field2.setTextColor(Color.BLACK);
                mOldestLogRow1Field2.setPaintFlags(mOldestLogRow1Field2.getPaintFlags() & ~ Paint.UNDERLINE_TEXT_FLAG);
                mOldestLogRow1Field2.setOnClickListener(null);
            }

            // Dollar formatting and "?.??" handling match the newest row; for example, a
            // stored_value of 80 prints $0.80.
            if (show_this_store) {
                mOldestStoredValue.setVisibility(View.VISIBLE);
                mOldestStoredValue.setText(String.format("$%01.2f", trans1.stored_value / 100f));
                String plus = "";
                if (trans1.stored_value_used > 0)
                    plus = "+";
                mOldestStoredValueUsed.setVisibility(View.VISIBLE);
                // -100000 marks an unknown amount used
                if (trans1.stored_value_used == -100000) {
                    mOldestStoredValueUsed.setText("?.??");
                    mOldestStoredValueUsed.setTextColor(ContextCompat.getColor(getContext(), R.color.text_linkblue));
                    mOldestStoredValueUsed.setPaintFlags(mOldestStoredValueUsed.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    mOldestStoredValueUsed.setOnClickListener(new HypertextHelp(getString(R.string.unknown_sv_used)));
                }
                else {
                    mOldestStoredValueUsed.setText(String.format("%s%01.2f", plus, trans1.stored_value_used / 100f));
                    mOldestStoredValueUsed.setTextColor(Color.BLACK);
                    mOldestStoredValueUsed.setPaintFlags(mOldestStoredValueUsed.getPaintFlags() & ~ Paint.UNDERLINE_TEXT_FLAG);
                    mOldestStoredValueUsed.setOnClickListener(null);
                }
            }
            else {
                mOldestStoredValue.setVisibility(View.GONE);
                mOldestStoredValueUsed.setVisibility(View.GONE);
                mOldestStoredValueUsed.setOnClickListener(null);
            }
        }
        // The number is built from the uid with the "0001" prefix, and true groups its digits with
        // spaces.
        String compass_number = compass.UID_to_number("0001", compass.uid, true);
        // The tech text always comes from get_ticket_tech(); whether its section is shown is set
        // from pref_techmode in onCreateView and onResume.
        mCompassNumberField.setText(compass_number);
        mTechField.setText(compass.get_ticket_tech());
        // A null note hides the note section, while any non-null note, even an empty string, shows
        // it.
        if (compass.note != null) {
            mNoteField.setText(compass.note);
            mNoteLayout.setVisibility(View.VISIBLE);
        }
        else {
            mNoteField.setText("");
            mNoteLayout.setVisibility(View.GONE);
        }

        // The save button stays hidden only when is_extended_history_current() is true and the
        // ticket has a saved path. Any ticket with a null ticket_path shows it.
        if (compass.is_extended_history_current() && (compass.ticket_path != null)) {
            save_button.setVisibility(View.GONE);
        }
        else {
            save_button.setVisibility(View.VISIBLE);
        }

        // This 32-entry table is indexed by transaction_type, and an entry of 0 makes that type
        // qualify. The contribute button is considered for the listed product codes, or when
        // either shown entry has a qualifying type. For example, type 1 maps to 0 and qualifies,
        // while type 0 maps to 1 and does not. Transaction types must stay below 32 to index the
        // table.
        short submittable_transactions[] = {1,0,1,0,1,0,1,1,0,0,0,0,0,0,0,0,0,0,1,0,1,0,1,0,0,0,0,0,0,0,0,0};
        // We allow contribution for these tickets
        if ((compass.product_code == 0x85) ||
                ((compass.product_code >= 0x97) && (compass.product_code <= 0x9B)) ||
                (compass.product_code == 0x9D) ||
                (compass.product_code == 0xAA) ||
                (compass.product_code == 0xFF) ||
                ((trans0 != null) && (submittable_transactions[trans0.transaction_type] == 0)) ||
                ((trans1 != null) && (submittable_transactions[trans1.transaction_type] == 0))
        ) {
            // The button is shown when SubmitDatabase.check(uid) returns false and hidden when it
            // returns true, and the database is closed straight after that single lookup. When
            // nothing qualifies, the button keeps its previous visibility.
            SubmitDatabase db = new SubmitDatabase(getContext());
            if (!db.check(compass.uid)) {
                contrib_button.setVisibility(View.VISIBLE);
            } else {
                contrib_button.setVisibility(View.GONE);
            }
            db.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == NoteActivity.GET_TICKET_NOTE) {
            // Only the GET_TICKET_NOTE request is handled, and a null Intent changes nothing.
            if (data == null) return;

            String note_text = data.getStringExtra("NOTE_TEXT");
            // save_note returns 0 on success, and any other value is reported as a failure. A
            // successful save of empty text is reported as "Note deleted.", and non-empty text as
            // saved.
            int result = MainActivity.compass.save_note(note_text);
            Toast toast;
            if (result != 0) {
                toast = Toast.makeText(getActivity(), "Could not save note.", Toast.LENGTH_SHORT);
            }
            else {
                if (note_text.length() == 0) {
                    toast = Toast.makeText(getActivity(), "Note deleted.", Toast.LENGTH_SHORT);
                }
                else {
                    toast = Toast.makeText(getActivity(), "Note has been saved.", Toast.LENGTH_SHORT);
                }
            }
            toast.show();
        }
    }
}
