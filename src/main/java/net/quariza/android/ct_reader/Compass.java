/*
 * Decodes a fare card read, held as a two-dimensional byte array of pages, and keeps saved reads
 * of the same card on external storage. Page 1 holds the ticket fields and pages 2 and 3 each hold
 * one transaction record. A saved card is either a plain hex text file or a zip of numbered
 * snapshots plus note entries and a metadata entry. Both constructors end in finish_init, which
 * decodes the current read into history, merges the saved transactions into extended_history
 * (sorted newest first and deduped), then derives stored value used per transaction and the expiry
 * times. Device resolves machine codes through the shared dbh, and the save methods rewrite the
 * files and update ticket_path, whose extension later saves use to pick the format.
 */
package net.quariza.android.ct_reader;

import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldavex.Luhn;

/**
 * The object is filled entirely during construction; MainActivity's app_context, products,
 * operators and locations must be ready before either constructor runs.
 */
public class Compass {

	private static final String TAG = "Compass";

	/**
	 * Name of the zip entry holding the JSON metadata: read_history_zip_file reads its version and
	 * add_version_file writes it.
	 */
	private static final String metadata_file = "metadata";

	/**
	 * Values of the low five bits of byte 0 of a transaction record. transaction_mesg labels all
	 * three tap-in codes "Tap in", but calc_expiry_times counts only TRAN_TAP_IN.
	 */
	public static final int TRAN_LOADED = 0;
	public static final int TRAN_TAP_IN_0x02 = 2;
	public static final int TRAN_TAP_IN_0x12 = 18;
	public static final int TRAN_TAP_IN = 22;
	public static final int TRAN_TAP_OUT = 6;
	public static final int TRAN_DEACTIVATION = 7;
	public static final int TRAN_ADDFARE = 4;
	public static final int TRAN_ADDFARE_EXIT = 20;

	/**
	 * Values of record byte 11 (line_code) that isBus treats as a bus.
	 */
	public static final int LINE_BUS2 = 7;
	public static final int LINE_BUS3 = 11;
	public static final int LINE_BUS4 = 4;
	public static final int LINE_BUS1 = 5;

	/**
	 * Card pages indexed from 0. The first null slot ends the list, which dump_ticket,
	 * write_ticket_file and get_ticket_tech rely on.
	 */
	byte [][] ticket;
	/**
	 * Transactions of the current read only, at most two (one per record slot), newest first after
	 * finish_init.
	 */
	ArrayList<CompassTransaction> history = new ArrayList<CompassTransaction>();
	/**
	 * Non-empty transactions from every saved snapshot, added at most once per transaction_key. It
	 * is re-sorted newest first and deduped after each merge.
	 */
	ArrayList<CompassTransaction> extended_history = new ArrayList<CompassTransaction>();
	/**
	 * Null when the zip has no metadata entry or it fails to parse; check_metadata_version creates
	 * it when needed.
	 */
	JSONObject ticket_metadata;
	/**
	 * Opened by each constructor before finish_init, because every Device built while decoding
	 * queries it.
	 */
	CompassDB dbh;

	int product_code;
	int product_minor;
	int date_code;
	byte[] uid;
	CompassFareProduct product;
	boolean adult_ticket;
	/**
	 * Absolute path of the saved .txt or .zip, or null while none is known; the save methods
	 * branch on its extension.
	 */
	String ticket_path;
	Device machine_code;
	String note;

	/**
	 * Set only by calc_expiry_times during construction. Null when the newest transactions give no
	 * basis for that expiry.
	 */
	public GregorianCalendar transfer_expiry = null;
	public GregorianCalendar in_system_expiry = null;

	/**
	 * Compass class constructor initialises the object from a ticket file
	 * 
	 * @param ticket_file Path to a ticket file.
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws NullPointerException
	 */
	public Compass(String ticket_file) throws IllegalArgumentException, IllegalStateException, IOException, NullPointerException {

		if (ticket_file == null) {
			throw new NullPointerException("ticket_file is null");
		}

		if (dbh == null) {
			dbh = new CompassDB(MainActivity.app_context);
		}

		File fh = new File(ticket_file);
		if (!fh.exists()) {
			throw new IOException("ticket_file does not exist");
		}

		// This call is what fills ticket. A name ending in neither .zip nor .txt leaves ticket
		// null, so the check below rejects it.
		populate_from_file(fh);

		try {
			// For a zip, ticket is null when the metadata version is unsupported, no snapshot
			// exists or a snapshot is malformed. Each of these ends as IllegalArgumentException
			// here.
			if (!looks_like_ticket(ticket)) {
				throw new IllegalArgumentException("not Compass Ticket?");
			}
		} catch (IllegalArgumentException | IllegalStateException e) {
			throw e;
		}

		ticket_path = fh.getAbsolutePath();

		finish_init();
	}

	/**
	 * Compass class constructor that initialises the object from a ticket array
	 * 
	 * @param ticket 2-D byte array containing the ticket data
	 * @throws FileNotFoundException
	 * @throws IllegalArgumentException
	 * @throws NullPointerException
	 */
	public Compass(byte [][] ticket)
			throws FileNotFoundException, IllegalArgumentException, NullPointerException {
		if (ticket == null) {
			throw new NullPointerException("ticket is null");
		}

		if (!looks_like_ticket(ticket)) {
			throw new IllegalArgumentException("not Compass Ticket?");
		}

		if (dbh == null) {
			dbh = new CompassDB(MainActivity.app_context);
		}

		try {
			// A saved file for the same card (.txt preferred) supplies extended_history and notes.
			// Its stored page set is then replaced by the passed read, so finish_init decodes the
			// fresh data against the saved history. With no saved file, extended_history stays
			// empty and ticket_path null.
			String ticket_path = find_ticket_file(get_UID(ticket[0]));
			if (ticket_path != null) {
				File fh = new File(ticket_path);
				if (fh.exists()) {
					populate_from_file(fh);
					this.ticket_path = fh.getAbsolutePath();
				}
			}
			this.ticket = ticket;
		} catch (FileNotFoundException | NullPointerException | IllegalStateException e) {
			throw e;
		}

		finish_init();
	}

	private void finish_init() {
		// get_UID returns null when either check byte in page 0 fails.
		this.uid = get_UID(ticket[0]);

		// Only the value 4 counts as adult. looks_like_ticket also accepts 8, which
		// get_ticket_type reports as Concession.
		adult_ticket = (ticket[1][1] == 4);
		// Little-endian, with byte 4 as the high byte. The masks stop sign extension of the Java
		// bytes: e.g. bytes 0x6F and 0x2E give 0x2E6F.
		date_code = ((ticket[1][4] << 8) & 0xff00) + (ticket[1][3] & 0xff);

		product_minor = ticket[1][5] & 0xff;
		product_code  = ticket[1][6] & 0xff;

		machine_code = new Device(((ticket[1][13] << 8) & 0xff00) + (ticket[1][12] & 0xff), 0, 0);
		// An unknown product code gets a placeholder product, so calc_expiry_times and
		// get_printables can still read its flags.
		product = MainActivity.products.get(product_code);

		if (product == null) {
			product = new CompassFareProduct(0, "Unknown 0x" + Integer.toHexString(product_code), false, false);
		}

		// Slot 0 is page 2 and slot 1 is page 3. An empty slot is skipped, so history ends with
		// zero to two transactions.
		CompassTransaction tx_data = new CompassTransaction(ticket, 0);
		if (!tx_data.isEmpty()) {
			history.add(tx_data);
		}

		tx_data = new CompassTransaction(ticket, 1);
		if (!tx_data.isEmpty()) {
			history.add(tx_data);
		}

		// compareTo orders oldest first, so sorting then reversing leaves the newest at index 0.
		// calculate, is_extended_history_current and calc_expiry_times all assume this.
		Collections.sort(history);
		Collections.reverse(history);

		Collections.sort(extended_history);
		Collections.reverse(extended_history);
		dedupe_extended_history(extended_history);

		// calculate_history borrows an extended_history entry as a predecessor and so also writes
		// that entry's stored_value_used. calculate(extended_history) runs afterwards so each
		// extended entry ends with the value from its own neighbour. Expiry comes last because it
		// reads the finished history and product.
		calculate_history();
		calculate(extended_history);
		calc_expiry_times();
	}

	/**
	 * Converts the binary UID to the Compass card number displayed on the card itself.
	 * 
	 * @param with_spaces If true, inserts spaces between groups.
	 * @return Compass card number as a String
	 */
	public String get_compass_number(boolean with_spaces) {
		// Uses the same 0001 prefix that the save methods put in file names.
		return UID_to_number("0001", uid, with_spaces);
	}

	/**
	 * Reads the ticket from a raw text file, or zip file (reading the most recent
	 * version of the ticket.) Gets the full transaction history, and any note
	 * files if present.
	 * 
	 * @param file The ticket file to read
	 * @throws FileNotFoundException
	 */
	private void populate_from_file(File file) throws FileNotFoundException {
		if (file == null) {
			throw new NullPointerException("ticket_path is null");
		}

		try {
			if (file.getName().endsWith(".zip")) {
				read_history_zip_file(file);
			} else if (file.getName().endsWith(".txt")) {
				read_history_text_file(file);
			} else {
				return;
			}
		} catch (FileNotFoundException e) {
			throw e;
		}
	}

	/**
	 * Reads a raw, plain text file of ticket data.
	 * 
	 * @param file The file to read
	 * @throws FileNotFoundException
	 * @throws IllegalStateException
	 */
	private void read_history_text_file(File file) throws FileNotFoundException, IllegalStateException {

		// The read goes into a fresh array, so a stream that throws part way leaves ticket as it
		// was.
		byte[][] new_ticket = null_ticket();

		try {
			read_ticket_stream(new FileInputStream(file), new_ticket);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IllegalStateException e) {
			throw e;
		}

		ticket = new_ticket;

		// The text file's own transactions seed extended_history, giving the array constructor a
		// saved history to compare the new read against.
		add_to_extended_history(new_ticket);
		Collections.sort(extended_history);
		Collections.reverse(extended_history);
	}

	/**
	 * A key already present is skipped, so merging the same snapshot twice adds nothing. Different
	 * records that share a key (same minute and serial) keep only the first one merged.
	 */
	private void add_to_extended_history(byte [][] new_ticket) {
		if (extended_history == null) {
			return;
		}
		CompassTransaction tx_data = new CompassTransaction(new_ticket, 0);
		if (!tx_data.isEmpty()) {
			if (!find_key(tx_data.transaction_key)) {
				extended_history.add(tx_data);
			}
		}

		tx_data = new CompassTransaction(new_ticket, 1);
		if (!tx_data.isEmpty()) {
			if (!find_key(tx_data.transaction_key)) {
				extended_history.add(tx_data);
			}
		}
	}

	/**
	 * Entries without a key are ignored. Empty transactions never get one, because their
	 * constructor returns before setting it.
	 */
	private boolean find_key(String transaction_key) {
		for (CompassTransaction tx_data:extended_history) {
			if (tx_data.transaction_key == null) continue;
			if (tx_data.transaction_key.equals(transaction_key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads data from an open plain text file into the passed Compass Ticket
	 * array. This is called internally and ticket data is only added to the
	 * ticket array upon successful read. The ticket array can be clobbered.
	 * 
	 * @param ticket_stream stream of hex lines, 8 characters each
	 * @param ticket the ticket array to fill
	 * @throws IllegalStateException
	 */
	private void read_ticket_stream(InputStream ticket_stream,
			byte [][] ticket) throws IllegalStateException {

		// Expected input is lines of exactly 8 hex digits, four lines per page, so each page is
		// built from 32 hex characters. This is the layout write_ticket_file produces.
		BufferedReader in = new BufferedReader(new InputStreamReader(ticket_stream));

		try {
			int line_num;
			String mifare_data;
			String line;
			boolean read = true;

			mifare_data = "";
			int page_num;
			page_num = 0;
			while (read) {
				line_num = 0;
				// End of input is accepted only at a page boundary. Running out after one to three
				// lines of a page rejects the stream.
				while (line_num < 4) {
					line = in.readLine();
					if (line == null) {
						if (line_num != 0) {
							throw new IllegalStateException("file is not ticket data");
						} else {
							read = false;
							break;
						}
					} else {
						// A line of the wrong length or with a non-hex character rejects the whole
						// stream, including a blank trailing line.
						if (line.length() != 8 || !line.matches("^[0-9a-fA-F]+$")) {
							throw new IllegalStateException("file is not ticket data");
						} else {
							mifare_data += line;
						}
					}

					line_num++;
				}

				if (read) {
					ticket[page_num] = TicketReader.HexStringToByteArray(mifare_data);
					mifare_data = "";
					page_num++;
				}
			}

			// Marks the end of the pages. null_ticket makes 12 slots, which leaves room for 11
			// pages plus this marker.
			ticket[page_num] = null;
			in.close();

			// An empty stream is rejected only after the loop, so a zero-page read never reaches a
			// caller.
			if (page_num == 0) {
				throw new IllegalStateException("file had no data");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("could not read ticket data");
		} finally {
			try { in.close(); } catch (IOException e) { }
		}

	}

	/**
	 * Reads the contents of a zip file (only file by now with .zip might not be safe)
	 * 
	 * @param fh The Compass Zip file
	 */
	private void read_history_zip_file(File fh) {
		// Version 0 covers both a zip with no metadata entry and one whose entry fails to parse;
		// both are read the same way as version 1.
		int compass_metadata_version = 0;
		ZipFile zip_fh = null;

		try {
			zip_fh = new ZipFile(fh);
			FileHeader zip_entry = zip_fh.getFileHeader(metadata_file);
			if (zip_entry != null) {
				InputStream s = zip_fh.getInputStream(zip_entry);
				String metadata = stream_to_string(s);
				// A metadata entry without a version key throws JSONException and is treated as no
				// metadata.
				ticket_metadata = new JSONObject(metadata);
				compass_metadata_version = ticket_metadata.getInt("version");
			}
		} catch (ZipException | JSONException e) {
			ticket_metadata = null;
			compass_metadata_version = 0;
		}

		// we can handle no metadata file (version 0) or the current version (by now 1)
		if ((compass_metadata_version != 0) && (compass_metadata_version != 1)) {
			return;
		}

		HashMap<String, String> tr_note = new HashMap<String,String>();

		try {
			byte [][] new_ticket = null;
			int max_index = -1;

			// One pass over all entries. Every snapshot feeds extended_history, the
			// highest-numbered snapshot becomes ticket, and notes are collected and attached after
			// the loop, since a note entry may come before the snapshot holding its transaction.
			List <?> ziplist = zip_fh.getFileHeaders();
			for (int i = 0; i < ziplist.size(); i++) {
				FileHeader zip_entry = (FileHeader) ziplist.get(i);
				if (zip_entry == null) continue;
				String filename = zip_entry.getFileName();
				if (filename.startsWith("0001")) {
					byte [][] tmp_ticket = null_ticket();
					read_ticket_stream(zip_fh.getInputStream(zip_entry), tmp_ticket);
					add_to_extended_history(tmp_ticket);
					// Assumes the name layout save_ticket writes: a 20-character card number, a
					// hyphen, then the three-digit index at characters 21 to 23. E.g. a name
					// ending -002.txt gives 2.
					int this_index = Integer.parseInt(filename.substring(21,24));
					if (this_index > max_index) {
						max_index = this_index;
						new_ticket = tmp_ticket;
					}
				} else if (filename.startsWith("tr-note")) {
					try {
						// "tr-note." is 8 characters and make_transaction_key yields 17
						// (yyyyMMdd-HHmm-NNN), so this cuts out exactly the key. An unreadable
						// note entry is skipped.
						String transaction_key = filename.substring(8,8+17);
						String note = stream_to_string(zip_fh.getInputStream(zip_entry));
						tr_note.put(transaction_key, note);
					} catch (ZipException e) {
					}
				} else if (filename.equals("ticket-note.txt")) {
					try {
						// Sets the ticket-level note; an unreadable entry leaves it unchanged.
						note = stream_to_string(zip_fh.getInputStream(zip_entry));
					} catch (ZipException e) {
					}
				}
			}
			// Notes match by key, so a transaction whose timestamp or serial now decodes
			// differently no longer gets its note.
			for (CompassTransaction entry: extended_history) {
				String extra_note = tr_note.get(entry.transaction_key);
				if (extra_note != null) {
					entry.note = extra_note;
				}
			}
			// Stays null when the zip holds no snapshot entry.
			ticket = new_ticket;
		} catch (ZipException | NullPointerException | IllegalStateException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Builds the directory path that tickets are saved to.
	 * @return A string that is the directory path to save to.
	 */
	private String get_save_path() {
		// External storage root joined with the pref_app_directory preference, which defaults to
		// "/". save_ticket builds the same path inline, so both places must change together.
		File base_dir = Environment.getExternalStorageDirectory();

		String app_dir = PreferenceManager.getDefaultSharedPreferences(MainActivity.app_context).getString("pref_app_directory", "/");

		String save_path = String.format("%s/%s", base_dir.getAbsolutePath(), app_dir);

		return save_path;
	}

	/**
	 * Finds an existing ticket file (plain text or zip) with the same UID as
	 * the passed UID value.
	 * 
	 * @param uid 7 byte array representing the UID.
	 * @return Returns a String with the path of the raw text or zip file or null
	 * if no matching file is found.
	 */
	private String find_ticket_file(byte [] uid) {
		// When both names exist, the .txt wins over the .zip.
		String myki_number = UID_to_number("0001", uid, false);

		String save_path = get_save_path();
		String ticket_filename = myki_number + ".txt";
		String ticket_zipfile = myki_number + ".zip";

		File zip_file;
		File file = new File(save_path, ticket_filename);

		if (file.exists()) {
			return file.getAbsolutePath();
		} else {
			zip_file = new File(save_path, ticket_zipfile);
			if (zip_file.exists()) {
				return zip_file.getAbsolutePath();
			}
		}

		return null;
	}

	/**
	 * Reads only its argument. Page 1 must exist and its bytes 0, 1, 2 and 7 must hold fixed
	 * values; byte 1 may take either of two values.
	 */
	public boolean looks_like_ticket(byte [][] ticket) {
		if (ticket == null || ticket[1] == null)  return false;
		if (ticket[1][0] != (byte)0x0a)  return false;
		if ( (ticket[1][1] !=(byte)0x04) && (ticket[1][1] != (byte)0x08) ) return false;
		if (ticket[1][2] != (byte)0x00)  return false;
		if (ticket[1][7] != (byte)0x00)  return false;

		return true;
	}

	/**
	 * Month lengths for a non-leap year, indexed 0 to 11. date adds one day to February when its
	 * leap test passes.
	 */
	private static final int days_in_month[] =
		{ 31,28,31, 30,31,30, 31,31,30, 31,30,31 };

	/**
	 * Derives a GregorianCalendar Date from Compass date_code, date_offset and time_code.
	 * 
	 * 
	 * @param date_code       
	 * @param date_offset     
	 * @param time_code       
	 * @return GregorianCalendar date (or DateTime)
	 * @throws IllegalArgumentException
	 */
	public static GregorianCalendar date(int date_code, int date_offset, long time_code)
			throws IllegalArgumentException {
		int year;
		int month;
		int day;
		int hour;
		int min;
		int sec;
		int total_sec;
		boolean is_leapyr;
		int days_in_feb;

		// date_code packs three parts. The bits above the low nine count years after 2000. The low
		// nine, less 33, hold the month index in bits 5 and up and the day index in the low five
		// bits.
		year  = 2000 + (date_code >> 9);

		date_code &= 0x1FF;

		// Low values 33 to 415 pass. E.g. 111 is 33 + 2*32 + 14, giving month index 2 and day
		// index 14, returned as month 3, day 15.
		if ((date_code <= 32) || (date_code >= 416)) {
			throw new IllegalArgumentException("date_code is out of range");
		}

		date_code -= 33;

		month = date_code >> 5;
		is_leapyr = ( month == 1 && year % 4 == 0 && year % 400 != 0 );
		days_in_feb = is_leapyr ? 1 : 0;

		day = date_code & 0x1F;

		// Rejects a day index past the month's end, such as day index 30 in month index 3.
		if (day+1 > days_in_month[month] + days_in_feb) {
			throw new IllegalArgumentException("date_code is out of range");
		}

		if ((date_offset < 0) || (date_offset > 255)) {
			throw new IllegalArgumentException("date_offset is out of range");
		}

		// date_offset counts whole days back from the decoded date. While the result stays inside
		// the month, this subtraction alone is enough.
		day = day - date_offset;

		// Crossing into earlier months: the days used up in the current month are removed from the
		// offset, then each earlier month either absorbs the rest or is skipped whole. E.g. day
		// index 2 of month index 2 with offset 5: the offset drops to 3, the 28-day month index 1
		// gives day 25, reported as day 26 of month 2.
		if (day < 0) {
			date_offset = date_offset - (date_code & 0x1F);

			month--;

			if (month == -1) {
				year--;
				month = 11;
			}

			is_leapyr = (month == 1 && year%4 == 0 && year%400 != 0);
			days_in_feb = (is_leapyr) ? 1 : 0;
			day = 0;
			int ndays = days_in_month[month];
			while (date_offset > 0) {
				if (date_offset <= ndays+days_in_feb) {
					day = ndays+days_in_feb - date_offset;
					date_offset = 0;
					break;
				} else {
					date_offset = date_offset - (ndays+days_in_feb);

					month--;
					if (month == -1) {
						year--;
						month = 11;
					}
					is_leapyr = (month == 1 && year%4==0 && year%400!=0);
					days_in_feb = is_leapyr ? 1 : 0;
					ndays = days_in_month[month];
				}
			}
		}

		month += 1;
		day += 1;

		// The bound 0xB400 scaled by 60/32 is 86400 seconds, one full day. CompassTransaction
		// passes multiples of 32, so seconds are always zero: e.g. 0x4000 gives 30720 seconds,
		// which is 08:32:00.
		if (time_code < 0L || time_code >= 0xb400L) {
			throw new IllegalArgumentException("time_code is out of range");
		}

		total_sec = (int) (time_code*60/32L);
		hour = total_sec/3600;
		total_sec -= hour*3600;
		min = total_sec/60;
		sec = total_sec - min*60;

		// GregorianCalendar takes a 0-based month, undoing the 1-based step above. The default
		// time zone applies.
		return new GregorianCalendar(year, month-1, day, hour, min, sec);
	}

	/**
	 * Extracts the 7 byte Unique Identifier from the first page of the
	 * Compass ticket then validates it using the embedded verification hashes
	 * (there are two).
	 * 
	 * @param uid_page A byte array representing the first page of the ticket
	 * @return byte array of the 7 byte Compass UID or null if the hashes don't validate
	 */
	public static byte [] get_UID(byte [] uid_page) {
	
		// Page 0 interleaves the seven UID bytes with two check bytes. Byte 3 must equal 0x88 XOR
		// bytes 0 to 2, and byte 8 must equal the XOR of bytes 4 to 7. A failed check returns null
		// instead of throwing. The page needs at least 9 bytes.
		byte [] uid = { uid_page[0], uid_page[1], uid_page[2],
				uid_page[4], uid_page[5], uid_page[6], uid_page[7] };
	
		int computed_hash0 = 0x88 ^ uid_page[0] ^ uid_page[1] ^ uid_page[2];
	
		if ( (computed_hash0 & 0xFF) != (0xFF & uid_page[3]) )
			return null;
	
		int computed_hash1 = uid_page[4] ^ uid_page[5] ^ uid_page[6] ^ uid_page[7];
	
		if ( (computed_hash1 & 0xFF) != (0xFF & uid_page[8]) )
			return null;
	
		return uid;
	}

	/**
	 * UID bytes 1 to 6 form a big-endian 48-bit value of at most 15 digits, zero-padded after the
	 * prefix to 15 digits, so a 4-character prefix always gives a 19-character body. E.g. 12345
	 * gives 0001, ten zeros, then 12345. The Luhn.checkSum digit follows. With spaces the body is
	 * grouped 4-4-4-4-3 and the digit joins the last group.
	 */
	public String UID_to_number(String prefix, byte [] uid, boolean with_spaces) {
		long myki_no13 = 0;
		String myki_num;
		int checksum;

		// skip the first byte
		for (int i = 1; i < 7; i++) {
			myki_no13 = (myki_no13 * 256) + (0xff & uid[i]);
		}

		myki_num = Long.toString(myki_no13);

		// add the preceding zeros
		for (int i = 15 - myki_num.length(); i > 0; i--) {
			prefix = prefix + "0";
		}

		myki_num = prefix + myki_num;

		// calculate the luhn checksum
		checksum = Luhn.checkSum(myki_num,  true);

		// add to final string
		String ret;

		if (!with_spaces) {
			ret = myki_num + Integer.toString(checksum);
		} else {
			ret = myki_num.substring(0,4) + " "
					+ myki_num.substring(4,8) + " "
					+ myki_num.substring(8,12) + " "
					+ myki_num.substring(12,16) + " "
					+ myki_num.substring(16,19) + Integer.toString(checksum);
		}

		return ret;
	}

	/**
	 * Removes adjacent transactions whose raw records are identical.
	 *
	 * @param extended_history list of the ticket's transactions, newest first
	 */
	private void dedupe_extended_history(ArrayList<CompassTransaction> extended_history) {
		// Walks from the oldest entry towards the newest. When an entry's raw record equals the
		// next older one, the older copy is removed; removal above the current index leaves the
		// lower indexes still to visit unchanged. E.g. [A, A, B] becomes [A, B]. Only adjacent
		// copies go, so the list must be sorted first.
		if (extended_history == null) return;
		int n_txs = extended_history.size();
		if (n_txs < 2) return;
		CompassTransaction source_tx_data = extended_history.get(n_txs-1);
		for (int i=n_txs-2; i>-1; i--) {
			CompassTransaction old_tx_data = extended_history.get(i);
			if (Arrays.equals(source_tx_data.record, old_tx_data.record)) {
				extended_history.remove(i+1);
			}
			source_tx_data = old_tx_data;
		}
	}

	/**
	 * Calculates the stored value used by each transaction in the list.
	 * 
	 * @param extended_history list of the ticket's transactions, newest first
	 */
	private void calculate(ArrayList<CompassTransaction> extended_history) {
		// Works from the oldest entry, at the last index, towards the newest. The oldest has no
		// known predecessor, so it gets 0 for serial 1, its whole stored_value for serial 2, and
		// otherwise -100000, the marker for an unknown amount. A lone transaction with serial 2
		// also gets the marker.
		if (extended_history == null) return;
		int n_txs = extended_history.size();
		if(n_txs < 2) {
			if (n_txs == 1) {
				CompassTransaction tx_data = extended_history.get(0);
				if (tx_data.serial_number == 1) {
					tx_data.stored_value_used = 0;
				} else {
					tx_data.stored_value_used = -100000;
				}
			}
			return;
		}
		CompassTransaction old_tx_data = extended_history.get(n_txs-1);
		if (old_tx_data.serial_number == 1) {
			old_tx_data.stored_value_used = 0;
		} else if (old_tx_data.serial_number == 2) {
			old_tx_data.stored_value_used = old_tx_data.stored_value;
		} else {
			old_tx_data.stored_value_used = -100000;
		}
		// When a transaction's serial is the previous one plus one (wrapping 127 to 0 through the
		// 7-bit mask), the amount is the change in stored value; otherwise it is the marker. E.g.
		// serial 5 at 300 followed by serial 6 at 250 gives -50.
		for (int i=n_txs-2; i>-1; i--) {
			CompassTransaction tx_data = extended_history.get(i);
			if (tx_data.serial_number == ((old_tx_data.serial_number + 1) & 0x0000007f)) {
				tx_data.stored_value_used = tx_data.stored_value - old_tx_data.stored_value;
			} else {
				tx_data.stored_value_used = -100000;
			}
			old_tx_data = tx_data;
		}
	}

	/**
	 * history alone cannot show what its oldest transaction used, so a predecessor from
	 * extended_history is appended for one calculate pass and then removed. If the saved lists
	 * start with the same records, the predecessor is at index history.size(), e.g.
	 * extended_history[2] for two matches. Otherwise the newest saved entry is used. With no such
	 * entry, get throws and history is calculated alone.
	 */
	private void calculate_history() {
		if (is_extended_history_current()) {
			try {
				int xlen = history.size();
				CompassTransaction tx_data = extended_history.get(xlen);
				history.add(tx_data);
				calculate(history);
				history.remove(xlen);
			} catch (IndexOutOfBoundsException e) {
				calculate(history);
			}
		} else {
			try {
				CompassTransaction tx_data = extended_history.get(0);
				history.add(tx_data);
				calculate(history);
				history.remove(history.size()-1);
			} catch (IndexOutOfBoundsException e) {
				calculate(history);
			}
		}
	}

	/**
	 * True when the newest one or two saved records equal history's byte for byte. Two empty or
	 * two null lists count as equal; one empty and one not count as differing. With sizes 2 and 1,
	 * only the first pair is compared.
	 */
	public boolean is_extended_history_current() {
		if (history == null && extended_history == null) return true;
		if (history == null || extended_history == null) return false;
		if (history.isEmpty() && extended_history.isEmpty()) return true;
		if (history.isEmpty() || extended_history.isEmpty()) return false;

		boolean tx1 = true;
		boolean tx2 = true;
		if (history.size() >= 1 && extended_history.size() >= 1) {
			CompassTransaction tx0_our = history.get(0);
			CompassTransaction tx0_new = extended_history.get(0);
			if (tx0_our != null || tx0_new != null) {
				if (tx0_our == null || tx0_new == null) return false;
				tx1 = Arrays.equals(tx0_our.record, tx0_new.record);
			}
		}
		if (tx1) {
			if (history.size() >= 2 && extended_history.size() >= 2) {
				CompassTransaction tx1_our = history.get(1);
				CompassTransaction tx1_new = extended_history.get(1);
				if (tx1_our != null || tx1_new != null) {
					if (tx1_our == null || tx1_new == null) return false;
					tx2 = Arrays.equals(tx1_our.record, tx1_new.record);
				}
			} else if (history.size() == 1 && extended_history.size() == 1) {
				tx2 = true;
			}
		}
		return (tx1 && tx2);
	}

	/**
	 * Looks only at the two newest transactions of history. An unknown line code falls back to a
	 * default operator, and an exit product replaces both operators, so an operator is never null
	 * while its transaction exists.
	 */
	private void calc_expiry_times() {
		CompassTransaction t0;
		CompassTransaction t1;
		CompassOperator t0_line_type;
		CompassOperator t1_line_type;

		transfer_expiry = null;
		in_system_expiry = null;

		try {
			t0 = history.get(0);
		} catch (IndexOutOfBoundsException e) {
			t0 = null;
		}
		try {
			t1 = history.get(1);
		} catch (IndexOutOfBoundsException e) {
			t1 = null;
		}
		if (t0 != null) {
			t0_line_type = MainActivity.operators.get(t0.line_code);
			if (t0_line_type == null) {
				Log.i(TAG, "Unknown line type 0x" + Integer.toHexString(t0.line_code));
				t0_line_type = new CompassOperator(0, 90, 120, "Default");
			}
		} else {
			t0_line_type = null;
		}
		if (t1 != null) {
			t1_line_type = MainActivity.operators.get(t1.line_code);
			if (t1_line_type == null) {
				Log.i(TAG, "Unknown line type 0x" + Integer.toHexString(t1.line_code));
				t1_line_type = new CompassOperator(0, 90, 120, "Default");
			}
		} else {
			t1_line_type = null;
		}

		if (this.product.is_exit) {
			if (t0_line_type != null) {
				t0_line_type = new CompassOperator(0x0100, 45, 120, "Exit");
			}
			if (t1_line_type != null) {
				t1_line_type = new CompassOperator(0x0100, 45, 120, "Exit");
			}
		}

		// The first matching case wins. A TRAN_TAP_IN or bus transaction at t0, then at t1, sets
		// both expiries; failing that, a TRAN_TAP_OUT at t0, then at t1, sets only the transfer
		// expiry. Transfer expiry is the timestamp plus transfer_time minus minutes_active: e.g.
		// 10:00 with 90 and 15 gives 11:15. Cloning leaves the transaction's calendar untouched.
		if ((t0 != null) && ((t0.transaction_type == TRAN_TAP_IN) || t0.isBus())) {
			if (t0.gc_timestamp != null) {
				transfer_expiry = (GregorianCalendar) t0.gc_timestamp.clone();
				transfer_expiry.add(Calendar.MINUTE, t0_line_type.transfer_time -
						t0.minutes_active);
				in_system_expiry = (GregorianCalendar) t0.gc_timestamp.clone();
				in_system_expiry.add(Calendar.MINUTE, t0_line_type.in_system_time);
			}
		} else if ((t1 != null) && ((t1.transaction_type == TRAN_TAP_IN) || t1.isBus())) {
			if (t1.gc_timestamp != null) {
				transfer_expiry = (GregorianCalendar) t1.gc_timestamp.clone();
				transfer_expiry.add(Calendar.MINUTE, t1_line_type.transfer_time -
						t1.minutes_active);
				in_system_expiry = (GregorianCalendar) t1.gc_timestamp.clone();
				in_system_expiry.add(Calendar.MINUTE, t1_line_type.in_system_time);
			}
		} else if ((t0 != null) && (t0.transaction_type == TRAN_TAP_OUT)) {
			if (t0.gc_timestamp != null) {
				transfer_expiry = (GregorianCalendar) t0.gc_timestamp.clone();
				transfer_expiry.add(Calendar.MINUTE, t0_line_type.transfer_time -
						t0.minutes_active);
			}
		} else if ((t1 != null) && (t1.transaction_type == TRAN_TAP_OUT)) {
			if (t1.gc_timestamp != null) {
				transfer_expiry = (GregorianCalendar) t1.gc_timestamp.clone();
				transfer_expiry.add(Calendar.MINUTE, t1_line_type.transfer_time -
						t1.minutes_active);
			}
		}

		// In-system expiry is cleared again when there is no transaction or the newest is a
		// non-bus tap out, even if t1 set it above.
		if ((t0 == null) || ((t0.transaction_type == TRAN_TAP_OUT) && !t0.isBus())) {
			in_system_expiry = null;
		}
	}

	/**
	 * Creates an empty ticket array with every page set to null.
	 * 
	 * @return 2-D byte array of ticket readings
	 */
	private byte [][] null_ticket() {
		// Every slot starts null so unread pages count as absent. The array length caps how many
		// pages one read can hold.
		byte [][] ticket = new byte[12][16];
	
		for (int i = ticket.length; i > 0; i--) {
			ticket[i-1] = null;
		}

		return ticket;
	}

	/**
	 * Works from the in-memory ticket_metadata, not from the zip. A nonzero version means nothing
	 * is written. Otherwise, including when ticket_metadata is null and replaced by an empty
	 * object, a version-1 metadata entry is added and required is recorded, so later saves through
	 * this object skip the write.
	 */
	private void check_metadata_version(ZipFile zip_fh, int required) {
		int version = 0;
		try {
			version = ticket_metadata.getInt("version");
		} catch (JSONException e) {
			version = 0;
		} catch (NullPointerException e) {
			version = 0;
			ticket_metadata = new JSONObject();
		}

		if (version != 0)  return;

		try {
			add_version_file(zip_fh, 1);

			ticket_metadata.put("version", required);
		} catch (JSONException e) {
		}
	}

	/**
	 * Logs each row of a ticket array as hex
	 * 
	 * @param ticket_obj the ticket object to dump
	 */
	public void dump_ticket(byte [][] ticket_obj) {
		// Stops at the first null page, so the array must contain the end marker.
		for (int x = 0; ticket_obj[x] != null; x++) {
			Log.i("dump_ticket", TicketReader.ByteArrayToHexString(ticket_obj[x]));
		}
	}

	/**
	 * Reads 1024-byte chunks decoded with the platform default charset. A read error ends quietly
	 * and returns what was read so far, and the stream is closed either way.
	 */
	private String stream_to_string(InputStream s) {
		byte b[] = new byte[1024];
		StringBuilder sb = new StringBuilder();

		try {
			while (true) {
				int len = s.read(b);
				if (len < 0) break;

				sb.append(new String(b, 0, len));
			}
		} catch (IOException e) {
		} finally {
			try { s.close(); } catch (IOException e) { }
		}

		return sb.toString();
	}

	/**
	 * Returns the written file's name, or null when nothing was saved. If a zip exists or replace
	 * is set, the read becomes the next numbered snapshot in the zip. If neither file exists, a
	 * plain .txt is written. If only a .txt exists, it becomes snapshot 000 and this read snapshot
	 * 001 of a new zip.
	 */
	public String save_ticket(boolean replace) {
		String ticket_filename;
		String ticket_zipname;
		boolean write_success = false;

		String myki_number = UID_to_number("0001", uid, false);

		File base_dir = Environment.getExternalStorageDirectory();
		String app_dir = PreferenceManager.getDefaultSharedPreferences(MainActivity.app_context).getString("pref_app_directory", "/");  
		String save_path = String.format("%s/%s", base_dir.getAbsolutePath(), app_dir);
		File sdcard = new File(save_path);

		// Creates the directory on first save; nothing changes when it already exists.
		sdcard.mkdirs();

		ticket_filename = myki_number + ".txt";
		ticket_zipname  = myki_number + ".zip";

		File ziplocation = null;
		ZipFile zip_fh = null;
		File location = null;

		try {
			ziplocation = new File(sdcard, ticket_zipname);

			if (ziplocation.exists() || replace) { // if has zip or replace...

				try {
					zip_fh = new ZipFile(ziplocation);
					int max_index = -1;
					if (ziplocation.exists()) {
						// Numbering continues after the highest existing snapshot: entries -000
						// and -001 give -002. A new zip keeps max_index at -1 and so starts at
						// -000.
						max_index = get_max_index(zip_fh);
					}
					location = new File(sdcard, String.format("%s-%03d.txt", myki_number, (max_index+1)));

					// The snapshot is written as a temporary .txt beside the zip, added to the zip
					// under that file's name and then deleted.
					write_ticket_file(location, ticket);

					write_zip_file(zip_fh, location);

					// clean up
					location.delete();

					check_metadata_version(zip_fh, 1);

					write_success = true;
					ticket_filename = ziplocation.getName();
					ticket_path = ziplocation.getAbsolutePath();
				} catch (ZipException e) {
					Log.i("save_ticket", e.getMessage());
				}
			} else {
				location = new File(sdcard, ticket_filename);

				if (!location.exists()) { // the simple/normal case
					write_ticket_file(location, ticket);
					write_success = true;
					ticket_filename = location.getName();
					ticket_path = location.getAbsolutePath();
				} else { // .txt exists and not replacing, so need to zip both tickets into a .zip file
					try {
						File loc0 = new File(sdcard, myki_number + "-000.txt");
						// The rename gives the old read the -000 snapshot name that
						// read_history_zip_file parses. After the clean-up below, only the zip
						// remains, so find_ticket_file finds it.
						location.renameTo(loc0);

						zip_fh = new ZipFile(ziplocation);

						write_zip_file(zip_fh, loc0);

						// clean up
						loc0.delete();

						File loc1 = new File(sdcard, myki_number + "-001.txt");
						write_ticket_file(loc1, ticket);

						write_zip_file(zip_fh, loc1);

						// clean up
						loc1.delete();
							
						check_metadata_version(zip_fh, 1);

						write_success = true;
						ticket_filename = ziplocation.getName();
						ticket_path = ziplocation.getAbsolutePath();
					} catch (ZipException e) {
					}
				}
			}
		} catch (IOException e) {
		}

		// Merging the saved read keeps the in-memory lists in step with the file. Expiry times are
		// not recomputed here.
		if (write_success) {
			add_to_extended_history(ticket);

			Collections.sort(extended_history);
			Collections.reverse(extended_history);
			dedupe_extended_history(extended_history);

			calculate_history();
			calculate(extended_history);

			return ticket_filename;
		}

		return null;
	}

	/**
	 * Takes entries whose names start with 0001 and parses the digits between the first hyphen and
	 * the first dot, so each name needs both. Returns -1 for a zip without snapshots.
	 */
	private int get_max_index(ZipFile zip_fh) throws ZipException {
		int max_index = -1;

		try {
			List <?> ziplist = zip_fh.getFileHeaders();

			// cycle through all zip entries...
			for (int count = 0; count < ziplist.size(); count++) {
				FileHeader ze = (FileHeader) ziplist.get(count);
				String filename = ze.getFileName();

				if (filename.startsWith("0001")) {
					int cur_version = Integer.parseInt(filename.substring(filename.indexOf("-") + 1,
							filename.indexOf(".")));
					if (cur_version > max_index) {
						max_index = cur_version;
					}
				}
			}
		} catch (ZipException e) {
			Log.e("get_max_index", e.getMessage());
			throw e;
		}
		return max_index;
	}

	/**
	 * Writes each page up to the null marker as four lines of 8 hex characters, the layout
	 * read_ticket_stream accepts. FileWriter truncates an existing file.
	 */
	private void write_ticket_file(File ticket_file, byte [][] ticket) throws IOException {
		String row;

		BufferedWriter out = null;
		try {
			ticket_file.createNewFile();

			out = new BufferedWriter(new FileWriter(ticket_file));
			for (int i = 0; ticket[i] != null; i++) {
				row = TicketReader.ByteArrayToHexString(ticket[i]);
				out.write(row.substring( 0, 8 ));
				out.write("\n");
				out.write(row.substring( 8,16 ));
				out.write("\n");
				out.write(row.substring(16,24 ));
				out.write("\n");
				out.write(row.substring(24,32 ));
				out.write("\n");
			}

			out.close();
		} catch (IOException e) {
			throw e;
		} finally {
			// A failed write skipped the close above; a second close does nothing.
			if (out != null) out.close();
		}
	}

	/**
	 * The zip entry comes from the file on disk, so callers create the temporary file under the
	 * name the reader expects.
	 */
	private void write_zip_file(ZipFile zip_fh, File ticket_file) throws ZipException {
		try {
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

			zip_fh.addFile(ticket_file, parameters);
		} catch (final ZipException e) {
			throw e;
		}
	}

	/**
	 * Writes a temporary file named metadata next to the zip, adds it and deletes it. Failures are
	 * ignored and leave the zip without metadata.
	 */
	private void add_version_file(ZipFile zip_fh, int version) {
		try {
			String path = zip_fh.getFile().getParent();
			File version_file = new File(path, metadata_file);
			write_note_file(version_file, String.format("{ version: %d }\n", version));
			write_zip_file(zip_fh, version_file);
			version_file.delete();
		} catch (ZipException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Returns 0 on success and -1 on failure. With no saved file, a zip is created first. A plain
	 * .txt becomes a zip holding it as snapshot 000 plus the note. Each path except the empty-note
	 * .txt case reaches the shared block with ticket_path naming a zip.
	 */
	public int save_note(String text) {
		String myki_number = UID_to_number("0001", uid, false);

		if (ticket_path == null) {
			// With no file yet, the ticket is saved as a zip first so the note can be stored in
			// it. A failed save leaves no file to store it in.
			save_ticket(true);
			if (ticket_path == null) return -1;
		} else if (ticket_path.endsWith(".txt")) { // only note so converting to zip file
			File ticket_fh = new File(ticket_path);
			String base_dir = ticket_fh.getParent();
			File zip_fh = new File(base_dir, myki_number + ".zip");

			// An empty note on a .txt ticket has no entry to remove, so only the in-memory note is
			// cleared and the file stays a .txt.
			if (text.length() == 0) {
				note = null;
				return 0;
			}

			try {
				File old_ticket = new File(base_dir, myki_number+"-000.txt");
				ticket_fh.renameTo(old_ticket);
				ZipFile zip_obj = new ZipFile(zip_fh);
				write_zip_file(zip_obj, old_ticket);
				old_ticket.delete();

				File note_file = new File(base_dir, "ticket-note.txt");
				write_note_file(note_file, text);
				write_zip_file(zip_obj, note_file);
				note_file.delete();

				check_metadata_version(zip_obj, 1);

				ticket_path = zip_fh.getAbsolutePath();
			} catch (ZipException | IOException e) {
				return -1;
			}
		}

		// up to here ticket_path is the zip file
		try {
			File zip_fh = new File(ticket_path);
			String base_dir = zip_fh.getParent();
			ZipFile zip_obj = new ZipFile(zip_fh);
			File note_file;
			if (text.length() == 0) {
				zip_obj.removeFile("ticket-note.txt");
				text = null;
			} else {
				// The temporary file is named ticket-note.txt, the entry name
				// read_history_zip_file looks for.
				note_file = new File(base_dir, "ticket-note.txt");
				write_note_file(note_file, text);
				write_zip_file(zip_obj, note_file);
				note_file.delete();
			}
			check_metadata_version(zip_obj, 1);
		} catch (ZipException | IOException e) {
			// A note that is not in the zip can't be removed; only a failed write is reported.
			if (text.length() != 0) return -1;
		}

		// After a removal, note is null rather than an empty string.
		this.note = text;

		return 0;
	}

	private void write_note_file(File tmp, String text) throws IOException {
		BufferedWriter out = null;
		try {
			tmp.createNewFile();

			out = new BufferedWriter(new FileWriter(tmp));
			out.write(text);
			out.close();
		} catch (IOException e) {
			throw e;
		} finally {
			if (out != null) out.close();
		}
	}

	/**
	 * Judged only by how many pages the read holds: a page at index 5 outranks one at index 4.
	 * Throws when no ticket was loaded.
	 */
	public String get_ticket_tech() {
		if (ticket == null) throw new IllegalStateException("ticket has null data");
		if (ticket[5] != null) return "Ultralight C";
		if (ticket[4] != null) return "Ultralight EV1";
		return "Ultralight";
	}

	public String get_ticket_type() {
		return (adult_ticket ? "Adult" : "Concession");
	}

	/**
	 * transaction_type is not read. An unknown code yields the same "code - RESERVED" text that
	 * CompassTransaction uses.
	 */
	public String get_location_name(int location_code, int transaction_type) {
		CompassStopPoint location = MainActivity.locations.get(location_code);
		if (location == null) {
			return String.format("%d - %s", location_code, "RESERVED");
		}
		return location.name;
	}

	/**
	 * An inner class because its lookup uses the outer dbh. A code is resolved in two steps. A
	 * database match by location and machine code gives MANGLE_KNOWN with stored names. Otherwise
	 * mangle_machine_code decides whether the code plus 1<<16 fits the transaction better than the
	 * code as read.
	 */
	public class Device {

		public static final int MANGLE_NONE   = 0;
		public static final int MANGLE_GOOD   = 1;
		public static final int MANGLE_FAILED = 2;
		public static final int MANGLE_KNOWN  = 3;

		public int location_code;
		public int machine_type;
		public String display_name;
		public String address;

		private int machine_code;
		/**
		 * Holds one of the MANGLE_ constants. machine_code_mangled is the code plus 1<<16, or the
		 * database machine number for a known device.
		 */
		private int machine_code_mangle;
		private int machine_code_mangled;

		public Device(int machine_code, int location_code, int transaction_type) {
			this.machine_code = machine_code;
			// For TRAN_ADDFARE_EXIT the lookup searches location 0, while the fallback still sees
			// the real location.
			int check_location_code = (transaction_type == TRAN_ADDFARE_EXIT) ? 0 : location_code;
			if (!find_in_db(check_location_code, machine_code)) {
				mangle_machine_code(location_code, transaction_type);
			}
		}

		/**
		 * Try to tell the difference between an device that has a byte of metadata embedded
		 * within it's 2 byte machine ID, and one that is entirely consistent.
		 * 
		 * @param location_code the location byte from the transaction
		 * @param transaction_type the type of the transaction
		 */
		private void mangle_machine_code(int location_code, int transaction_type) {

			// A code splits into a type (the hundreds digit) and a location (the part above a
			// thousand): 12345 has type 3 and location 12, its mangled 77881 has type 8 and
			// location 77. Branches run in order, so 99 and 115 never reach the above-65 rule. A
			// fit of the mangled form gives MANGLE_GOOD; most misfits give MANGLE_FAILED, but
			// location 0 never does.
			machine_code_mangle = MANGLE_NONE;
			machine_code_mangled = machine_code + (1<<16);

			// Location codes above 255 and machine codes below 100 keep MANGLE_NONE, so readers
			// use the code as read.
			if (location_code > 255) {
				// invalid location
				return;
			}

			if (machine_code < 100) {
				// invalid machine code
				return;
			}

			if (location_code == 0) {

				if (get_machine_type(machine_code) > 2) {
					if (get_machine_type(machine_code_mangled) <= 2) {
						machine_code_mangle = MANGLE_GOOD;
					}
				}

			} else if (location_code == 99) {

				if (get_machine_type(machine_code) > 3) {
					if (get_machine_type(machine_code_mangled) <= 3) {
						if (get_location_code(machine_code_mangled) == 97) {
							machine_code_mangle = MANGLE_GOOD;
						} else {
							machine_code_mangle = MANGLE_FAILED;
						}
					} else {
						machine_code_mangle = MANGLE_FAILED;
					}
				}

			} else if (location_code == 115) {

				if (get_machine_type(machine_code) != 3) {
					if (get_machine_type(machine_code_mangled) == 3) {
						machine_code_mangle = MANGLE_GOOD;
					} else {
						machine_code_mangle = MANGLE_FAILED;
					}
				}

			} else if (transaction_type == TRAN_ADDFARE_EXIT) {

				if (get_machine_type(machine_code) > 2) {
					if (get_machine_type(machine_code_mangled) <= 2) {
						machine_code_mangle = MANGLE_GOOD;
					} else {
						machine_code_mangle = MANGLE_FAILED;
					}
				}

			} else if (location_code > 65) {

				if (get_location_code(machine_code_mangled) == location_code) {
					machine_code_mangle = MANGLE_GOOD;
				} else {
					machine_code_mangle = MANGLE_FAILED;
				}

			} else {

				if (get_location_code(machine_code) != location_code) {
					if (get_location_code(machine_code_mangled) == location_code) {
						machine_code_mangle = MANGLE_GOOD;
					} else {
						machine_code_mangle = MANGLE_FAILED;
					}
				}

			}

		}
		/**
		 * Try to find the name of the ticket machine based on it's 2 byte code.
		 * 
		 * @param serial A byte representing the transaction number
		 * @return A string representing the name of the ticket machine
		 */
		public CompassStopPoint get_location(int serial) {
			// A known device returns its database name. For a code missing from the map, serial 1
			// shows the five-digit machine code (e.g. 123 becomes 00123), using the mangled form
			// when it was judged good. Any other serial shows the location code with RESERVED.
			if (machine_code_mangle == MANGLE_KNOWN) {
				return new CompassStopPoint(location_code, display_name);
			}

			int code;
			if (machine_code_mangle == MANGLE_GOOD) {
				code = get_location_code(machine_code_mangled);
			} else {
				code = get_location_code(machine_code);
			}

			CompassStopPoint ret = MainActivity.locations.get(code);
			if (ret == null) {
				if (serial == 1) {
					if (machine_code_mangle == MANGLE_GOOD) {
						return new CompassStopPoint(0, String.format("%05d", machine_code_mangled));
					} else {
						return new CompassStopPoint(0, String.format("%05d", machine_code));
					}
				} else {
					return new CompassStopPoint(0, String.format("%d - %s", code, "RESERVED"));
				}
			}
			return ret;
		}

		/**
		 * Returns the machine type: the hundreds digit of the machine code, or the
		 * type from the database for a known device.
		 * 
		 * @return the machine type
		 */
		public int get_machine_type() {
			// Without a database match, the type comes from the unmangled code even when the
			// mangled form was judged good; get_location_code does the same.
			if (machine_code_mangle == MANGLE_KNOWN) {
				return machine_type;
			}

			return (machine_code / 100) % 10;
		}

		private int get_machine_type(int mac) {
			return (mac / 100) % 10;
		}

		int get_location_code() {
			if (machine_code_mangle == MANGLE_KNOWN) {
				return location_code;
			}

			return machine_code / 1000;
		}

		private int get_location_code(int mac) {
			return mac / 1000;
		}

		boolean is_mangled(int test) {
			return machine_code_mangle == test;
		}

		int get_mangle_type() {
			return machine_code_mangle;
		}

		int get_value() {
			return machine_code;
		}

		int get_mangled() {
			return machine_code_mangled;
		}

		/**
		 * Uses the first matching row only. A match sets MANGLE_KNOWN and replaces
		 * machine_code_mangled with the stored machine number. The cursor is closed on both paths.
		 */
		private boolean find_in_db(int loc_code, int mac_code) {
			String args[] = {Integer.toString(loc_code), Integer.toString(mac_code)};
			Cursor c = dbh.rawQuery
					("SELECT d.machine_number, d.machine_type, d.compass_location, d.location_code, p.display_name, p.address"
							+ " FROM devices as d"
							+ " JOIN places as p USING (place_id)"
							+ " WHERE location_code = ? and machine_code = ?", args);
			if (c.moveToFirst()) {
				machine_code_mangle = MANGLE_KNOWN;
				machine_code_mangled = c.getInt(0);
				machine_type = c.getInt(1);
				location_code = c.getInt(2);
				display_name = c.getString(4);
				address = c.getString(5);
				c.close();
				return true;
			}

			c.close();

			return false;
		}

	}

	/**
	 * Decodes one transaction record, with its date base taken from page 1. It is an inner class
	 * so its save_note can use the outer uid, ticket_path and save methods.
	 */
	public class CompassTransaction implements Comparable<CompassTransaction> {

		private boolean is_empty = false;
		boolean show_record;

		public byte[] record;
		int date_code;
		int product_code;
		int transaction_type;
		long timestamp; // byte 1 and the upper 3 bits of byte 0
		int date_offset; // number of days before date_code
		int serial_number; // 7 bits of serial number and 1 bit of stored value
		int stored_value; // remaining stored value at the time after the transaction
		int stored_value_used; // stored value used during the transaction... calculated
		int minutes_active;
		int expires_offset;
		int location_code;
		int line_code;
		Device machine_code;
		int mac;

		GregorianCalendar gc_timestamp;
		CompassStopPoint location;

		String note;
		/**
		 * Timestamp to the minute plus serial, as yyyyMMdd-HHmm-NNN. Used to merge snapshots
		 * without duplicates and to name and match tr-note entries.
		 */
		String transaction_key;

		public CompassTransaction(byte [][] ticket, int transaction_num) {

			if (ticket == null) {
				throw new NullPointerException("ticket is null");
			}

			if (transaction_num < 0 || transaction_num > 1) {
				throw new IllegalArgumentException("transaction_num is out of range");
			}

			// A read lacking page 2 or 3 throws rather than giving an empty transaction.
			record = ticket[transaction_num+2];

			if (record == null) {
				throw new NullPointerException("ticket has null transaction");
			}

			// When empty, no other field is decoded, so there is no timestamp and no key.
			is_empty = ((record[0]&0xFF)|(record[8]&0xFF)) == 0;

			if (is_empty) {
				return;
			}

			date_code = ((ticket[1][4] << 8) & 0xff00) + (ticket[1][3] & 0xff);
			product_code = ticket[1][6] & 0xff;
			// Byte 0 is shared: the upper three bits are the low bits of timestamp, so timestamps
			// step by 32, which date turns into one minute.
			transaction_type = (record[0] & 0xff) & 0x1f; // upper 3 bits of byte 0 is actually part of timestamp
			timestamp = ((record[1] << 8) & 0xff00) + (record[0] & 0xe0);
			date_offset = record[2] & 0xff;
			serial_number = (record[4] & 0xff) & 0x7f;
			// An 11-bit value, 0 to 2047. Bit 7 of byte 4 becomes bit 0, byte 5 fills bits 1 to 8,
			// and the low two bits of byte 6 become bits 9 and 10. E.g. bytes 0x80, 0x02, 0x01
			// give 1 + 4 + 512 = 517.
			stored_value = ((record[6] << 9) & 0x0600) + ((record[5] << 1) & 0x01fe) + ((record[4] >> 7) & 1);
			minutes_active = record[7] & 0xff;
			expires_offset = record[8] & 0xff;
			location_code = ((record[10] << 8) & 0xff00) + (record[9] & 0xff);
			line_code = record[11] & 0xff;
			// Built only after location_code and transaction_type are set, since its lookup and
			// mangling rules read them.
			machine_code = new Device(((record[13] << 8) & 0xff00) + (record[12] & 0xff),
					location_code, transaction_type);
			mac = ((record[15] << 8) & 0xff00) + (record[14] & 0xff);

			try {
				// An undecodable date leaves gc_timestamp null; compareTo, get_printables,
				// calc_expiry_times and the key each handle that.
				gc_timestamp = date(date_code, date_offset, timestamp);
			} catch (IllegalArgumentException e) {
				gc_timestamp = null;
			}

			location = MainActivity.locations.get(location_code);
			if (location == null) {
				location = new CompassStopPoint(0, String.format("%d - %s", location_code, "RESERVED"));
			}
			show_record = false;

			// Computed last, because it needs gc_timestamp and serial_number.
			transaction_key = make_transaction_key();
		}

		/**
		 * Ascending, oldest first. A timestamped transaction sorts before one without a timestamp,
		 * and two without compare by serial. If either side is a load with serial other than 1, or
		 * an add-fare, serials decide. Otherwise timestamps decide, and the serial breaks ties
		 * within the same minute.
		 */
		@Override
		public int compareTo(CompassTransaction other) {
			if (other == null || (this.gc_timestamp == null) | (other.gc_timestamp == null)) {
				// if other is empty tx, then this is definitely "bigger"; of two without a
				// timestamp, the serial decides
				if (other != null && this.gc_timestamp != null) return -1;
				if (other != null && other.gc_timestamp == null) return serial_number - other.serial_number;
				return 1;
			}

			if (((transaction_type == TRAN_LOADED) && (serial_number != 1))
					|| ((other.transaction_type == TRAN_LOADED) && (other.serial_number != 1))) {
				// txs with unknown timestamps
				return serial_number - other.serial_number;
			}

			if ((transaction_type == TRAN_ADDFARE) || (other.transaction_type == TRAN_ADDFARE)) {
				// we have no time filled-in for the currently adding transaction
				return serial_number - other.serial_number;
			}

			int result = this.gc_timestamp.compareTo(other.gc_timestamp);

			if (result == 0) {
				result = serial_number - other.serial_number;
			}

			return result;
		}

		public boolean isEmpty() {
			return is_empty;
		}

		/**
		 * Loads and add-fares are never bus taps, whatever their line code.
		 */
		public boolean isBus() {
			if ((transaction_type == TRAN_LOADED) || (transaction_type == TRAN_ADDFARE) || (transaction_type == TRAN_ADDFARE_EXIT)) {
				return false;
			}

			return ((line_code == LINE_BUS2) || (line_code == LINE_BUS3) || (line_code == LINE_BUS4) || (line_code == LINE_BUS1));
		}

		/**
		 * Labels tx, not this. A TRAN_LOADED record from a nonzero machine with serial other than
		 * 1 is labelled AddFare.
		 */
		public String transaction_mesg(CompassTransaction tx) {
			String mesg;

			switch (tx.transaction_type) {
			case TRAN_LOADED:
				mesg = ((tx.machine_code.machine_code != 0) && (tx.serial_number != 1)) ? "AddFare" : "Loaded";
				break;
			case TRAN_TAP_IN:
			case TRAN_TAP_IN_0x12:
			case TRAN_TAP_IN_0x02:
				mesg = "Tap in";
				break;
			case TRAN_ADDFARE:
				mesg = "AddFare";
				break;
			case TRAN_DEACTIVATION:
				mesg = "Deactivated";
				break;
			case TRAN_TAP_OUT:
				mesg = "Tap out";
				break;
			case TRAN_ADDFARE_EXIT:
				mesg = "AddFare";
				break;
			default:
				mesg = "Unknown";
				break;
			}
			return mesg;
		}

		/**
		 * Simply turn the transaction object and return an array of printable strings.
		 * 
		 * @param ticket the Compass ticket this transaction belongs to.
		 * @param cal SimpleDateFormat object based on timezone.
		 * @return An array of String correct for the transaction type.
		 */
		public String[] get_printables(Compass ticket, SimpleDateFormat cal) {
			// Loads with serial other than 1, and add-fares, show no time: no_time when timestamp
			// and date_offset are both zero, else incorrect_time. A null gc_timestamp throws
			// inside the try and becomes invalid_date. Day passes omit the T+ minutes suffix.
			String [] stringlets = new String[3];
			stringlets[0] = String.format("%2d:", serial_number);

			try {
				if (((transaction_type == TRAN_LOADED) && (serial_number != 1))
						|| (transaction_type == TRAN_ADDFARE)) {
					if ((timestamp == 0L) && (date_offset == 0)) {
						stringlets[1] = MainActivity.app_context.getResources().getString(R.string.no_time);
					} else {
						stringlets[1] = MainActivity.app_context.getResources().getString(R.string.incorrect_time);
					}
				} else if (transaction_type == TRAN_ADDFARE_EXIT) {
					stringlets[1] = MainActivity.app_context.getResources().getString(R.string.incorrect_time);
				} else if ((minutes_active != 0) && !ticket.product.is_daypass) {
					stringlets[1] = String.format("%s, T+%d", cal.format(gc_timestamp.getTime()), minutes_active);
				} else {
					stringlets[1] = cal.format(gc_timestamp.getTime());
				}
			} catch (IllegalArgumentException e) {
				stringlets[1] = MainActivity.app_context.getResources().getString(R.string.invalid_date);
			} catch (NullPointerException e) {
				stringlets[1] = MainActivity.app_context.getResources().getString(R.string.invalid_date);
			}

			// loc comes from the machine code and is used for loads, add-fares and forced taps.
			// Other rows name the stop from the record's own location_code.
			CompassStopPoint loc = machine_code.get_location(serial_number);
			if ((transaction_type == TRAN_LOADED)
					|| (transaction_type == TRAN_ADDFARE)
					|| (transaction_type == TRAN_ADDFARE_EXIT)) {
				stringlets[2] = String.format("%s at %s",
						transaction_mesg(this), loc.name);
			} else if (isBus()) {
				stringlets[2] = "Bus tap";
			} else {
				// At location code 115, tap ins and outs are labelled Forced and name the
				// machine's place unless its mangling failed.
				if (location_code == 115) {
					if ((transaction_type == TRAN_TAP_IN) || (transaction_type == TRAN_TAP_OUT)) {
						String message = "tap out";
						if (transaction_type == TRAN_TAP_IN) {
							message = "tap in";
						}
						if (machine_code.machine_code_mangle == Device.MANGLE_FAILED) {
							stringlets[2] = "Forced " + message;
						} else {
							stringlets[2] = "Forced " + message + " at " + loc.name;
						}
					} else {
						stringlets[2] = transaction_mesg(this) + " at " + this.location.name;
					}
				} else {
					stringlets[2] = transaction_mesg(this) + " at " + this.location.name;
				}
			}

			return stringlets;
		}

		/**
		 * Returns 0 or -1 like the ticket-level save_note. The entry is named tr-note.<key>.txt,
		 * with the key recomputed now, which read_history_zip_file parses back out. note here is
		 * this transaction's field, which hides the outer ticket note.
		 */
		public int save_note(String new_note) {
			String myki_number = UID_to_number("0001", uid, false);
			String filename = String.format("tr-note.%s.txt", make_transaction_key());

			if (ticket_path == null) {
				save_ticket(true);
				if (ticket_path == null) return -1;
			}

			if (ticket_path.endsWith(".zip")) {
				try {
					File zip_fh = new File(ticket_path);
					String base_dir = zip_fh.getParent();
					ZipFile zip_obj = new ZipFile(zip_fh);
					File note_file;
					if (new_note.length() == 0) {
						zip_obj.removeFile(filename);
						new_note = null;
					} else {
						note_file = new File(base_dir, filename);
						write_note_file(note_file, new_note);
						write_zip_file(zip_obj, note_file);
						note_file.delete();
					}
					check_metadata_version(zip_obj, 1);
				} catch (ZipException e) {
					return -1;
				} catch (IOException e) {
					return -1;
				}
			} else if (ticket_path.endsWith(".txt")) {
				// A non-empty note turns the .txt into a zip holding it as snapshot 000 before the
				// note is added.
				if (new_note.length() == 0) {
					note = null;
					return 0;
				} else {
					try {
						File base_dir;
						File ticket_fh = new File(ticket_path);
						base_dir = ticket_fh.getParentFile();
						File zip_fh = new File(base_dir, myki_number + ".zip");
						ZipFile zip_obj = new ZipFile(zip_fh);
						File old_ticket = new File(base_dir, myki_number+"-000.txt");
						ticket_fh.renameTo(old_ticket);
						write_zip_file(zip_obj, old_ticket);
						old_ticket.delete();

						File note_file = new File(base_dir, filename);
						write_note_file(note_file, new_note);
						write_zip_file(zip_obj, note_file);
						note_file.delete();
						check_metadata_version(zip_obj, 1);

						ticket_path = zip_fh.getAbsolutePath();
					} catch (ZipException e) {
						return -1;
					} catch (IOException e) {
						return -1;
					}
				}
			} else {
				return -1;
			}
			note = new_note;
			return 0;
		}

		/**
		 * The key is 17 characters: the timestamp to the minute, then the serial padded to three
		 * digits. E.g. serial 7 without a timestamp gives 00000000-0000-007.
		 */
		private String make_transaction_key()
		{
			SimpleDateFormat filename_format = new SimpleDateFormat("yyyyMMdd-HHmm"); 
			String key;
			if (gc_timestamp == null) {
				key = String.format("00000000-0000-%03d", serial_number);
			} else {
				key = String.format("%s-%03d", filename_format.format(gc_timestamp.getTime()), serial_number);
			}
			return key;
		}

	}

}
