/*
 * Holds one stop point's numeric code and display name.
 */
package net.quariza.android.ct_reader;

public class CompassStopPoint {
    int code;
    String name;

    public CompassStopPoint( int code, String name ) {
        this.code = code;
        this.name = name;
    }
}
