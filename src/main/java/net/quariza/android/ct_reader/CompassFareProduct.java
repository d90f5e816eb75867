/*
 * Holds one fare product's code, name and day-pass and exit flags; note the constructor takes
 * is_daypass before is_exit.
 */
package net.quariza.android.ct_reader;

public class CompassFareProduct {
    int code;
    String name;
    boolean is_exit;
    boolean is_daypass;

    public CompassFareProduct( int code, String name, boolean is_daypass, boolean is_exit ) {
        this.code = code;
        this.name = name;
        this.is_daypass = is_daypass;
        this.is_exit = is_exit;
    }
}
