/*
 * Holds one operator's code, name and two time values; the constructor takes transfer_time before
 * in_system_time, and the name last.
 */
package net.quariza.android.ct_reader;

public class CompassOperator {
    int code;
    String name;
    int in_system_time;
    int transfer_time;

    public CompassOperator( int code, int transfer_time, int in_system_time, String name ) {
        this.code = code;
        this.in_system_time = in_system_time;
        this.transfer_time = transfer_time;
        this.name = name;
    }
}
