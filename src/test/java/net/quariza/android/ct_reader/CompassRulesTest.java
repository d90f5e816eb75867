/*
 * Unit tests of Compass's decoding rules on tickets built from the sample card image. Rows are
 * edited byte by byte to create specific cases. The tests check the card number and its check
 * digit, the UID check bytes, date arithmetic and its rejected ranges, and the stored value used
 * between records in serial order. They also cover expiry windows per transaction and product, and
 * how device codes map to locations. Each test first starts the main screen so the static lookup
 * tables Compass reads are loaded.
 */
package net.quariza.android.ct_reader;

import org.beldavex.Luhn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The rules that a reading rests on, on tickets made from the stand-in's card image. */
@RunWith(RobolectricTestRunner.class)
public class CompassRulesTest {

    @Before
    public void lookup_tables() {
        // Compass reads MainActivity's static location, product and operator maps, which are only
        // filled once the main screen has started.
        Host.main_screen();
    }

    /**
     * Splits the image into 16-byte rows in a 12-slot array. A shorter image leaves the trailing
     * slots null, and one longer than 192 bytes would overrun the array.
     */
    static byte[][] rows() throws Exception {
        byte[] pages = Host.image("ticket-ev1.txt");
        byte[][] ticket = new byte[12][];
        for (int i = 0; i < pages.length / 16; i++) ticket[i] = Arrays.copyOfRange(pages, i * 16, i * 16 + 16);
        return ticket;
    }

    /** Sets a record's serial number and stored value (cents), as the card packs them. */
    static void serial(byte[] record, int serial, int stored_value) {
        // The stored value is spread over three bytes: its bit 0 goes in the top bit of byte 4
        // beside a 7-bit serial, bits 1–8 fill byte 5, and higher bits fill the low two bits of
        // byte 6. For serial 127 and 625 cents, byte 4 becomes 0xFF, byte 5 becomes 56 (312
        // truncated), and byte 6's low bits become 1.
        record[4] = (byte) (serial | ((stored_value & 1) << 7));
        record[5] = (byte) (stored_value >> 1);
        // The mask keeps the top six bits of byte 6 so that only the two stored-value bits change.
        record[6] = (byte) ((record[6] & 0xfc) | (stored_value >> 9));
    }

    static String at(GregorianCalendar c) {
        // A null calendar passes through as null, so assertions can compare expiry fields that may
        // be unset.
        return c == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
    }

    static int date_code(int year, int month, int day) {
        // The year offset from 2000 sits above bit 9, with month and day below it, 32 codes per
        // month, starting at 33 for January 1. For example, 2026-03-15 gives 13312 + 33 + 64 + 14
        // = 13423.
        return ((year - 2000) << 9) + 33 + (month - 1) * 32 + (day - 1);
    }

    @Test
    public void card_number_carries_its_check_digit_and_the_uid_its_check_bytes() throws Exception {
        Compass compass = new Compass(rows());
        String number = compass.get_compass_number(false);
        assertEquals("00011002557135453441", number);
        // The digit computed over the first 19 digits must equal the number's final digit, 1.
        assertEquals(1, Luhn.checkSum(number.substring(0, 19), true));
        assertEquals("0001 1002 5571 3545 3441", compass.get_compass_number(true));

        byte[] page0 = rows()[0];
        // Flipping one bit in byte 3, and separately in byte 8, of row 0 makes get_UID reject the
        // row and return null.
        page0[3] ^= 1;
        assertNull(Compass.get_UID(page0));
        page0 = rows()[0];
        page0[8] ^= 1;
        assertNull(Compass.get_UID(page0));
    }

    @Test
    public void dates_count_back_across_months_years_and_leap_days() {
        // The second argument counts days back and the third counts 32 steps per minute. For
        // example, 0x4B00 = 19200 = 600 × 32 gives 10:00.
        assertEquals("2026-03-15 10:00", at(Compass.date(date_code(2026, 3, 15), 0, 0x4B00)));
        // In 2026, ten days before March 5 crosses into a 28-day February and lands on the 23rd.
        // In leap year 2024, the next line lands on the 24th.
        assertEquals("2026-02-23 00:00", at(Compass.date(date_code(2026, 3, 5), 10, 0)));
        assertEquals("2024-02-24 00:00", at(Compass.date(date_code(2024, 3, 5), 10, 0)));
        assertEquals("2026-02-28 00:00", at(Compass.date(date_code(2026, 3, 5), 5, 0)));
        // 0xb400 = 1440 × 32 is a full day, so 32 steps less is 23:59.
        assertEquals("2025-12-29 23:59", at(Compass.date(date_code(2026, 1, 3), 5, 0xb400 - 32)));
        // Thirty-four days back from January 3 passes through all 31 days of December and into the
        // previous year, ending on November 30.
        assertEquals("2025-11-30 00:00", at(Compass.date(date_code(2026, 1, 3), 34, 0)));
        assertEquals("2024-02-29 00:00", at(Compass.date(date_code(2024, 2, 29), 0, 0)));

        // Each case is rejected with IllegalArgumentException: February 29 in a non-leap year, a
        // code one below the year's first day, 256 days back, and a time of a full day.
        int[][] out_of_range = {{date_code(2026, 2, 29), 0, 0}, {date_code(2026, 1, 1) - 1, 0, 0},
                {date_code(2026, 1, 1), 256, 0}, {date_code(2026, 1, 1), 0, 0xb400}};
        for (int[] args : out_of_range) {
            try {
                Compass.date(args[0], args[1], args[2]);
                fail("accepted " + Arrays.toString(args));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void stored_value_used_follows_serials_across_the_wrap_and_not_across_a_gap() throws Exception {
        byte[][] ticket = rows();
        // Serials 127 then 0 are consecutive across the 7-bit wrap. The newer record therefore
        // gets 375 − 625 = −250, while the older one, with nothing before it, gets −100000.
        serial(ticket[2], 0, 375);
        serial(ticket[3], 127, 625);
        Compass wrapped = new Compass(ticket);
        assertEquals(-250, wrapped.history.get(0).stored_value_used);
        assertEquals(-100000, wrapped.history.get(1).stored_value_used);

        ticket = rows();
        // Serials 5 and 3 skip a number, so no difference is taken and the newer record gets
        // −100000.
        serial(ticket[2], 5, 375);
        serial(ticket[3], 3, 625);
        assertEquals(-100000, new Compass(ticket).history.get(0).stored_value_used);

        ticket = rows();
        // With serial 1 as the oldest record, the newer one gets 1000 − 0, and the serial-1 record
        // itself gets 0 rather than −100000.
        serial(ticket[2], 2, 1000);
        serial(ticket[3], 1, 0);
        Compass first = new Compass(ticket);
        assertEquals(1000, first.history.get(0).stored_value_used);
        assertEquals(0, first.history.get(1).stored_value_used);
    }

    @Test
    public void expiry_windows_follow_the_newest_tap_and_the_product() throws Exception {
        Compass tap_in = new Compass(rows());
        assertEquals("2026-12-10 09:45", at(tap_in.transfer_expiry));
        assertEquals("2026-12-10 10:15", at(tap_in.in_system_expiry));

        byte[][] ticket = rows();
        // The top three bits of byte 0 are kept and the low five are replaced with the transaction
        // type.
        ticket[2][0] = (byte) ((ticket[2][0] & 0xe0) | Compass.TRAN_TAP_OUT);
        ticket[2][7] = 20; // minutes active
        Compass tap_out = new Compass(ticket);
        // The tap-in before it started the trip, so its windows hold; a rail tap-out ends the
        // in-system one.
        assertEquals("2026-12-10 09:10", at(tap_out.transfer_expiry));
        assertNull(tap_out.in_system_expiry);

        ticket = rows();
        // A bus line on the newest tap makes the in-system window end together with the transfer
        // window, at 09:45.
        ticket[2][11] = Compass.LINE_BUS4;
        Compass bus = new Compass(ticket);
        assertEquals("2026-12-10 09:45", at(bus.in_system_expiry));

        ticket = rows();
        // Transfer expiry drops to 09:00, earlier than the 09:45 of the same tap with an ordinary
        // product.
        ticket[1][6] = (byte) 134; // the exit product
        Compass exit = new Compass(ticket);
        assertEquals("2026-12-10 09:00", at(exit.transfer_expiry));
    }

    @Test
    public void device_codes_are_looked_up_or_unmangled_by_location() throws Exception {
        Compass compass = new Compass(rows());
        // A device code and location pair in the lookup resolves directly: argument 2 gives the
        // station name and the machine type comes out as 2.
        Compass.Device known = compass.new Device(10234, 10, Compass.TRAN_TAP_IN);
        assertEquals(Compass.Device.MANGLE_KNOWN, known.get_mangle_type());
        assertEquals("Central Station", known.get_location(2).name);
        assertEquals(2, known.get_machine_type());

        // For an unknown pair at location 77, the code is transformed to 77881. Argument 1 returns
        // that number as the name, and argument 2 returns the location's table entry.
        Compass.Device high = compass.new Device(12345, 77, Compass.TRAN_TAP_IN);
        assertEquals(Compass.Device.MANGLE_GOOD, high.get_mangle_type());
        assertEquals(77881, high.get_mangled());
        assertEquals("77881", high.get_location(1).name);
        assertEquals("77 - RESERVED", high.get_location(2).name);

        // The same code 12345 gives a different outcome at locations 12, 13 and 300. A small code,
        // the loaded type and the tap-out type change the result as well.
        assertEquals(Compass.Device.MANGLE_NONE, compass.new Device(12345, 12, Compass.TRAN_TAP_IN).get_mangle_type());
        assertEquals("University", compass.new Device(12345, 12, Compass.TRAN_TAP_IN).get_location(2).name);
        assertEquals(Compass.Device.MANGLE_FAILED, compass.new Device(12345, 13, Compass.TRAN_TAP_IN).get_mangle_type());
        assertEquals(Compass.Device.MANGLE_NONE, compass.new Device(12345, 300, Compass.TRAN_TAP_IN).get_mangle_type());
        assertEquals(Compass.Device.MANGLE_NONE, compass.new Device(99, 13, Compass.TRAN_TAP_IN).get_mangle_type());
        assertEquals(Compass.Device.MANGLE_GOOD, compass.new Device(12545, 0, Compass.TRAN_LOADED).get_mangle_type());
        assertEquals(Compass.Device.MANGLE_FAILED, compass.new Device(43100, 115, Compass.TRAN_TAP_OUT).get_mangle_type());
    }
}
