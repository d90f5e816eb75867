/*
 * Shows the rows of the ticket held by MainActivity.compass as hex lines in a monospace TextView.
 * onCreateView finds the view, onResume redraws it when a reader object exists, and reset_display
 * swaps the text back to the tap prompt with the normal style.
 */
package net.quariza.android.ct_reader;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.TextViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DataFragment extends Fragment {
    private TextView data_view;

    public DataFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate( R.layout.fragment_data, container, false);

        if (fragView != null) {
            data_view = (TextView) fragView.findViewById( R.id.ticket_data );
        } else {
            Log.i( "ERROR", "fragment_data view is null" );
        }

        return fragView;
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();

        // compass may still be null, for example before any card has been read, so the view is
        // left as it is.
        if ( MainActivity.compass!= null ) update( MainActivity.compass.ticket );
    }

    public void update( byte[][] ticket ) {
        data_view.setTypeface( Typeface.MONOSPACE );

        data_view.setText( "" );
        int i = 0;
        // Stops at the first null row, so the ticket array must hold a null after its last row;
        // without one, the index runs past the end and throws ArrayIndexOutOfBoundsException.
        while ( ticket[ i ] != null ) {
            data_view.append( TicketReader.ByteArrayToHexString( ticket[ i ]) + "\n" );
            i++;
        }

    }

    /**
     * data_view is only set once onCreateView has run, hence the check; re-applying TextViewStyle
     * replaces the look that update set.
     */
    public void reset_display() {
        if ( data_view != null ) {
            TextViewCompat.setTextAppearance( this.data_view, R.style.TextViewStyle );
            data_view.setText( getString(R.string.tap_mesg ) );
        }
    }
}
