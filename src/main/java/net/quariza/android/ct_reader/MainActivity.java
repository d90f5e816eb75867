package net.quariza.android.ct_reader;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.maven.artifact.versioning.ComparableVersion;

public class MainActivity extends AppCompatActivity implements TicketReader.TicketCallback, TicketFragment.TicketCallback {

    public static Context app_context;
    public static HashMap<Integer, CompassOperator> operators;
    public static HashMap<Integer, CompassFareProduct> products;
    public static HashMap<Integer, CompassStopPoint> locations;
    private NfcAdapter nfc;
    private byte[][] callback_ticket = null;

	/* Track the state of TECHNOLOGY and HISTORY views. */
	public static ViewAnimator tap;
	private static ImageView tap_image;
	public static FrameLayout tech;

	public static TicketReader ticket_reader;
	static Compass compass;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every
	 * loaded fragment in memory. If this becomes too memory intensive, it
	 * may be best to switch to a
	 * {@link FragmentStatePagerAdapter}.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private static ViewPager mViewPager;
	private Bundle file_selector_state;

	private Tag tag_from_intent;
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_2 = 3;

	// Fragments control UI loads for several activities.
	private static TicketFragment ticket_fragment;
	public static HistoryFragment history_fragment;
	private static DataFragment data_fragment;

	// Reference to facilitate overflow menu behavior
	private MenuItem menu_clear;
	private MenuItem menu_edit_note;
	public static TextView history_compass_num_view;
	public static TextView history_status;

	public static Activity ui_activity;

	// If this is a first launch, have the user accept terms before entering the app.
	private boolean terms_accepted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the default NFC adapter used for reader mode.
		nfc = NfcAdapter.getDefaultAdapter(this);

		app_context = getApplicationContext();

		// The lookup tables are static so fragments and other classes can reach them without this
		// activity. They are read once per onCreate, and the database is closed afterwards.
		CompassDB db = new CompassDB(app_context);
		locations = read_stop_points(db);
		products = read_fare_products(db);
		operators = read_operators(db);
		db.close();

		/* Load the preference defaults and read the terms accepted flag.
		 */
		PreferenceManager.setDefaultValues(MainActivity.app_context, R.xml.preference_settings, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app_context);
		terms_accepted = prefs.getBoolean("terms_accepted", false);

		// Set date and time formats from user preference settings.
		SettingsActivity.set_date_formats();

		// Keep a handle on this Activity for messaging purposes.
		ui_activity = this;

		/* After changing layout, or orientation, restore the ticket
		   saved by onSaveInstanceState.
		 */
		if (savedInstanceState != null)
		{
			String ticket_path = savedInstanceState.getString("ticket_path");
			byte[][] ticket_bytes = (byte[][]) savedInstanceState.getSerializable("ticket_data");

			try
			{
				// The file path takes precedence over raw bytes. If neither was saved, compass
				// keeps its current static value. An IOException leaves no ticket loaded.
				if (ticket_path != null)
				{
					compass = new Compass(ticket_path);
				}
				else if (ticket_bytes != null)
				{
					compass = new Compass(ticket_bytes);
				}
			}
			catch (IOException e)
			{
				compass = null;
			}

			// Retain state of fileSelector dialog highlighted Entry and sort method.
			if (file_selector_state == null)
			{
				file_selector_state = new Bundle();
			}
			// Update the current directory string with the string saved at onSaveInstanceState.
			if (savedInstanceState.containsKey("current_directory"))
			{
				file_selector_state.putString("current_directory", savedInstanceState.getString("current_directory"));
			}
			// Update the sort_by method as saved at onSaveInstanceState.
			if (savedInstanceState.containsKey("sort_by"))
			{
				file_selector_state.putInt("sort_by", savedInstanceState.getInt("sort_by"));
			}
			// Update the date format as saved at onSaveInstanceState;
			if (savedInstanceState.containsKey("date_format"))
			{
				file_selector_state.putString("date_format", savedInstanceState.getString("date_format"));
			}
		}

		if (!terms_accepted)
		{
			setContentView(R.layout.activity_terms);
			TextView terms_text = (TextView) findViewById(R.id.terms_text);
			terms_text.setText(Html.fromHtml(getString(R.string.terms_html)));
			add_listener((Button) findViewById(R.id.accept_terms_button));
		}
		else
		{
			setContentView(R.layout.activity_main);
			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			/* Create the adapter that will return a fragment for each of the
			 * primary sections of the activity.
			 */
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager) findViewById(R.id.container);
			mViewPager.setAdapter(mSectionsPagerAdapter);


			// The ticket reader handles tags discovered in reader mode.
			ticket_reader = new TicketReader(this);

			check_nfc();

			show_changelog(prefs);
		}
	}

	private void show_changelog(SharedPreferences prefs) {
		String pref_version = prefs.getString("previous_version", null);
		String this_version = "0.0.0";

		try {
			PackageInfo pkginfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			this_version = pkginfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (!this_version.equals(pref_version)) {
			// null version means no Preference is set.
			if (pref_version != null) {
				ComparableVersion this_ver = new ComparableVersion(this_version);
				ComparableVersion pref_ver = new ComparableVersion(pref_version);

				// On a downgrade the stored version is lowered at once, so the new, older value
				// becomes the baseline even if the changelog asset fails to open below.
				if (this_ver.compareTo(pref_ver) < 0) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("previous_version", this_version);
					editor.commit();
				}

				final Dialog changelog_dialog = new Dialog(this);
				changelog_dialog.setContentView(R.layout.changelog);
				changelog_dialog.setTitle(R.string.changelog_title);
				changelog_dialog.setCancelable(true);

				Button dismiss_button = (Button) changelog_dialog.findViewById(R.id.dismiss_history_button);
				dismiss_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changelog_dialog.dismiss();
					}
				});

				TextView changelog_text = (TextView) changelog_dialog.findViewById(R.id.changelog_text);
				changelog_text.setText(R.string.changelog_mesg);

				try {
					InputStreamReader isr = new InputStreamReader(getAssets().open("changelog.txt"));

					BufferedReader changelog = new BufferedReader(isr);

					display_app_changelog(changelog, changelog_text, pref_version);

					changelog.close();

					// Modify the SharedPreferences to reflect the current version dismisses the display.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("previous_version", this_version);
					editor.commit();

				} catch (IOException e) {
					Log.e("changelog", "Error opening changelog file.");
				}

				changelog_dialog.show();
			} else {
				// If this was a first launch, don't bother the user with a dialog.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("previous_version", this_version);
				editor.commit();
			}
		}
	}

	private void display_app_changelog(BufferedReader changelog, TextView text_view, String pref_version) {
		text_view.setText("");
		try {
			String line = changelog.readLine();

			while (line != null) {
				// Stops at the first line longer than pref_version that starts with it, so only
				// entries newer than the last seen version are shown. With pref_version "1.2.0",
				// the header "1.2.0:" (6 characters) ends the display, while "1.3.0:" is dropped
				// by the regex below. Lines no longer than pref_version are always appended.
				if (line.length() > pref_version.length()) {
					if (line.substring(0, pref_version.length()).equals(pref_version)) {
						// No more lines to report, other than what user has already seen.
						break;
					}

					// Bare version headers such as "1.3.0:" are skipped rather than shown.
					// pref_version is non-null here because show_changelog only calls this when a
					// previous version is stored.
					if (line.matches("^\\d+\\.\\d+\\.\\d+:$")) {
						line = changelog.readLine();
						continue;
					}
				}

				text_view.append(Html.fromHtml(line));

				line = changelog.readLine();
			}
		} catch (IOException e) {
			Log.e("changelog", "Error reading changelog.");
		}
	}

	// Listen for a terms acceptance event, and start MainActivity when accepted.
	private void add_listener(Button button) {
		final MainActivity activity = this;

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Store the approval state to disable the terms dialog upstart.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
				editor.putBoolean("terms_accepted", true);
				editor.commit();

				// Restarting the activity runs onCreate again with terms_accepted now true, so the
				// main layout, pager and NFC reader get built.
				MainActivity.this.startActivity(new Intent(activity, MainActivity.class));
				MainActivity.this.finish();
			}
		});
	}

	public HashMap read_stop_points(CompassDB compass_db) {
		HashMap stop_points = new HashMap();
		Cursor cursor = compass_db.rawQuery("SELECT location_code, display_name, comment FROM stop_points", null);
		if (cursor.moveToFirst()) {
			do {
				int stop_point_id = cursor.getInt(0);
				CompassStopPoint stop_point = new CompassStopPoint(stop_point_id, cursor.getString(1));
				// Keys are boxed Integer values, so lookups must also use Integer keys. A repeated
				// location_code keeps the last row, and an empty table gives an empty map.
				stop_points.put(stop_point_id, stop_point);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return stop_points;
	}

	private HashMap read_fare_products(CompassDB compass_db) {
		HashMap fare_products = new HashMap();
		Cursor cursor = compass_db.rawQuery("SELECT product_id, display_name, is_daypass, is_exit " +
				"FROM fare_products", null);
		if (cursor.moveToFirst()) {
			do {
				int product_id = cursor.getInt(0);
				// The two flags are true only when the stored value is exactly 1.
				CompassFareProduct fare_product = new CompassFareProduct(product_id, cursor.getString(1), cursor.getInt(2) == 1, cursor.getInt(3) == 1);
				fare_products.put(product_id,fare_product);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return fare_products;
	}

	private HashMap read_operators(CompassDB compass_db) {
		HashMap operators = new HashMap();
		Cursor cursor = compass_db.rawQuery("SELECT operator_id, transfer_time, in_system_time, display_name FROM operators", null);
		if (cursor.moveToFirst()) {
			do {
				int operator_id = cursor.getInt(0);
				CompassOperator operator = new CompassOperator(operator_id, cursor.getInt(1), cursor.getInt(2), cursor.getString(3));
				operators.put(operator_id, operator);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return operators;
	}

	@Override
	public void onPause() {
		super.onPause();
		// ticket_reader only exists once the main layout was built, which happens only after the
		// terms were accepted. Reader mode therefore stays off on the terms screen.
		if (terms_accepted) {
			disable_nfc_reader(nfc);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reader mode is enabled only while this activity is in the foreground and turned off
		// again in onPause.
		if (terms_accepted) {
			enable_nfc_reader(nfc);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Reset the loaded ticket.
		compass = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the current activity's data.
		// This method gets called before an activity may be destroyed.
		if (compass != null)
		{
			// Both the path and the raw blocks are saved. onCreate prefers the path when one
			// exists.
			outState.putString("ticket_path", compass.ticket_path);
			outState.putSerializable("ticket_data", compass.ticket);
		}

		if (file_selector_state != null)
		{
			outState.putString("current_directory", file_selector_state.getString("current_directory"));
			// getInt gives 0 when sort_by is absent, which is also the default sort used by
			// load_ticket_history.
			outState.putInt("sort_by", file_selector_state.getInt("sort_by"));
			outState.putString("date_format", file_selector_state.getString("date_format"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// Turn the Clear icon alpha level according to whether a ticket is loaded.
		menu_clear = menu.getItem(0);
		if (compass == null)
		{
			menu_clear.getIcon().setAlpha(77);
			menu_clear.setEnabled(false);
		}

		// Turn the Note icon alpha level according to whether a ticket is loaded.
		menu_edit_note = menu.getItem(1);
		if (compass == null)
		{
			menu_edit_note.getIcon().setAlpha(77);
			menu_edit_note.setEnabled(false);
		}

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handle_intent(intent);
	}

	private void handle_intent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String[] techList = tag.getTechList();
			String searchedTech = NfcA.class.getName();

			for (String tech : techList) {
				if (tech.equals(searchedTech)) {
					tag_from_intent = tag;
					break;
				}
			}

			// The display is reset before the tag is read, so old ticket data is not mixed with
			// the new read.
			clear_view();
			ticket_reader.onTagDiscovered(tag_from_intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_clear:
				compass = null;
				clear_view();
				menu_clear.getIcon().setAlpha(77);  // Turn the icon alpha 30%.
				menu_clear.setEnabled(false);
				menu_edit_note.getIcon().setAlpha(77);
				menu_edit_note.setEnabled(false);
				return true;
			case R.id.action_load:
				// If permission is not granted for loading files, request it from the user.
				if (ContextCompat.checkSelfPermission(ui_activity,
						Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
				{
					ActivityCompat.requestPermissions(ui_activity,
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
					return true;
				}
				else
				{
					load_ticket_history();
					return true;
				}
			case R.id.action_about:
				// Open the about information dialog box defined in layout file: about.xml.
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.about);
				dialog.setTitle(R.string.app_name);
				dialog.setCancelable(true);
				TextView about_text = (TextView) dialog.findViewById(R.id.about_text);
				about_text.setText(Html.fromHtml(getString(R.string.about_html)));
				Button dimiss_about_button = dialog.findViewById(R.id.about_button);
				dimiss_about_button.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Close the about dialog.
						dialog.dismiss();
					}
				});
				dialog.show();
				return true;
			case R.id.action_help:
				startActivity(new Intent(this, HelpActivity.class));
				return true;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.action_text_export:
				startActivity(new Intent(this, TextExport.class));
				return true;
			case R.id.action_clear_submit_db:
				SubmitDatabase submit_db = new SubmitDatabase(this);
				submit_db.reset();
				Toast.makeText(getBaseContext(), R.string.submit_db_reset, Toast.LENGTH_SHORT).show();
				submit_db.close();
				// Refreshes the ticket view so it reflects the reset database.
				if (compass != null) {
					ticket_fragment.update(compass);
				}
				return true;
			case R.id.action_edit_note:
				// This item is enabled only while a ticket is loaded, so compass is non-null here.
				// Request code 0 sends the result to ticket_fragment in onActivityResult.
				Intent note_editor = new Intent(ui_activity, NoteActivity.class);
				note_editor.putExtra("NOTE_ACTION", NoteActivity.GET_TICKET_NOTE);
				note_editor.putExtra("NOTE_TEXT", compass.note);
				ui_activity.startActivityForResult(note_editor, NoteActivity.GET_TICKET_NOTE);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Open a file explorer to select a previously saved ticket history.
	private void load_ticket_history() {
		File root = Environment.getExternalStorageDirectory();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app_context);
		String app_directory = prefs.getString("pref_app_directory", "/");
		// With root "/sdcard" and pref_app_directory "Compass", this gives "/sdcard/Compass". The
		// default "/" gives "/sdcard//".
		String app_path = String.format("%s/%s", root.getAbsolutePath(), app_directory);

		File directory = new File(app_path);
		if (!directory.exists()){
			directory.mkdirs();
		}

		// Allows the browser to show previous state of listing of selected file and sort method.
		if (file_selector_state == null)
		{
			// If there is no state, initialize to default root and sort method.
			file_selector_state = new Bundle();
			file_selector_state.putString("current_directory", directory.getAbsolutePath());
			file_selector_state.putInt("sort_by", 0);
			file_selector_state.putString("date_format", SettingsActivity.date_format_hms.toPattern());
		}
		else
		{
			// Bundle was used to save changes to the file selector from previous use.
			// Verify that our bundle has these key fields properly.
			if (!file_selector_state.containsKey("current_directory"))
			{
				file_selector_state.putString("current_directory", directory.getAbsolutePath());
			}
			if (!file_selector_state.containsKey("sort_by"))
			{
				file_selector_state.putInt("sort_by", 0);
			}
			if (!file_selector_state.containsKey("date_format"))
			{
				file_selector_state.putString("date_format", SettingsActivity.date_format_hms.toPattern());
			}
			// Also check that the saved current_directory still exists.
			String displayed_directory_path = file_selector_state.getString("current_directory");
			File displayed_directory = new File(displayed_directory_path);
			// A remembered directory that no longer exists falls back to the app directory.
			if (!displayed_directory.exists())
			{
				file_selector_state.putString("current_directory", directory.getAbsolutePath());
			}
		}

		FileSelector fSelector = new FileSelector(ui_activity, file_selector_state);
		fSelector.setFileListener(new FileSelector.FileSelectedListener() {
			@Override
			public void fileSelected(File file) {
				open_history_file(file.getAbsolutePath());
			}
		}).showDialog();
	}

	private void open_history_file(String filePath) {
		// clear_view sets compass to null. On the UI thread, runOnUiThread runs it immediately, so
		// compass must be assigned after this call and not before.
		clear_view();
		try {
			compass = new Compass(filePath);
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			Toast.makeText(ui_activity, R.string.not_ticket_file, Toast.LENGTH_SHORT).show();
			return;
		}

		if (compass != null) {
			request_updates(compass);
			// A ticket opened from a file is already stored, so its save button is hidden.
			ticket_fragment.save_button.setVisibility(View.GONE);
			menu_clear.getIcon().setAlpha(255);
			menu_clear.setEnabled(true);
			menu_edit_note.getIcon().setAlpha(255);
			menu_edit_note.setEnabled(true);
		} else {
			Log.e("open_history_file", "compass is null opening " + filePath);
			Toast.makeText(ui_activity, R.string.history_error, Toast.LENGTH_SHORT).show();
		}
	}

	// If there is no NFC adapter installed on the device or, the adapter is disabled, alert the user.
	private void check_nfc() {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			Toast.makeText(this, R.string.no_nfc, Toast.LENGTH_SHORT).show();
			// Without an NFC adapter the activity closes, because reading tickets is its purpose.
			finish();
			return;
		}
		if (!nfcAdapter.isEnabled()) {
			Toast.makeText(this, R.string.nfc_disabled, Toast.LENGTH_LONG).show();
			// The app keeps running while the user is sent to the wireless settings to switch NFC
			// on.
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		}
	}

	private void enable_nfc_reader(NfcAdapter nfcAdapter)
	{
		if (nfcAdapter != null) {
			nfcAdapter.enableReaderMode(this, ticket_reader, READER_FLAGS, null);
		}
	}

	private void disable_nfc_reader(NfcAdapter nfcAdapter)
	{
		if (nfcAdapter != null)
		{
            nfcAdapter.disableReaderMode(this);
		}
	}

	// Gives access to the static mViewPager for clear_view().
	public void set_page(int page_number)
	{
		mViewPager.setCurrentItem(page_number);
	}

	// Need to delegate this to UI thread.
	public void clear_view() {
		ui_activity.runOnUiThread(new Runnable() {
			public void run() {
				Animation in = AnimationUtils.loadAnimation(app_context, R.anim.tap_image_fade_in);
				tap_image.startAnimation(in);
				tap.setDisplayedChild(0);
				set_page(0);
				if (ticket_fragment != null) {
					ticket_fragment.reset_display();
				}
				if (history_fragment != null) {
					history_fragment.reset_display();
				}
				if (data_fragment != null) {
					data_fragment.reset_display();
				}
				callback_ticket = null;
				compass = null;
				menu_clear.getIcon().setAlpha(77); // Turn the icon alpha 30%.
				menu_clear.setEnabled(false);
				menu_edit_note.getIcon().setAlpha(77);
				menu_edit_note.setEnabled(false);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	                                       int[] grantResults) {
		switch (requestCode) {
			// Retries the file browser once the permission the Load action requested is granted.
			case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					load_ticket_history();
				}
				return;
			// Finishes the NFC ticket held in callback_ticket. When denied, the ticket stays
			// pending and no Compass is built.
			case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					finish_nfc_ticket();
				}
				return;
		}
	}

	public void onTicketReceived(byte[][] ticket) {
		// A null array or a null first block is reported as an unknown tag and nothing is kept.
		if (ticket == null || ticket[0] == null) {
			Toast.makeText(ui_activity, R.string.unknown_tag, Toast.LENGTH_LONG).show();
			return;
		}

		// Held here so finish_nfc_ticket can still build the ticket after an asynchronous
		// permission grant. clear_view discards it.
		callback_ticket = ticket;

		// If permission is not granted for accessing files, request it from the user.
		if (ContextCompat.checkSelfPermission(ui_activity,
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			// The ticket is finished once the user grants the permission.
			View view = findViewById(android.R.id.content);
			Snackbar permission_snackbar = Snackbar.make(view,
					"Permission to access files is needed for extended history.", Snackbar.LENGTH_INDEFINITE)
					.setAction("OK", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivityCompat.requestPermissions(MainActivity.this,
									new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
									MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_2);
						}
					});
			TextView snackbar_text = permission_snackbar.getView().findViewById(R.id.snackbar_text);
			snackbar_text.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_snackbar));
			permission_snackbar.show();
		} else {
			finish_nfc_ticket();
		}
	}

	private void finish_nfc_ticket() {
		// Reached only through onTicketReceived or a later permission grant. It throws if
		// clear_view discarded the pending ticket in between.
		if (callback_ticket == null)
			throw new IllegalArgumentException("callback_ticket is null");

		try {
			compass = new Compass(callback_ticket);
		} catch (FileNotFoundException e) {
			// This should never happen since permission is checked (or asked for) before this is called.
		} catch (IllegalArgumentException e) {
			Log.i("NFC", "Not a Compass Ticket?");
			compass = null;
			Toast.makeText(ui_activity, R.string.not_ticket, Toast.LENGTH_SHORT).show();
		}

		if (compass != null) {
			request_updates(compass);
			menu_clear.getIcon().setAlpha(255);
			menu_clear.setEnabled(true);
			menu_edit_note.getIcon().setAlpha(255);
			menu_edit_note.setEnabled(true);
		}
	}

	/**
	 * Needs all three fragments to exist. Both pager pages are built up front because the adapter
	 * has two pages and the pager keeps one neighbour alive. Child 1 of tap is the ticket view,
	 * child 0 the tap prompt.
	 */
	public void request_updates(final Compass c) {
		ui_activity.runOnUiThread(new Runnable() {
			public void run() {
				tap.setDisplayedChild(1);
				ticket_fragment.update(c);
				history_fragment.update(c);
				data_fragment.update(c.ticket);
			}
		});
	}

	/**
	 * Reader mode reports only NFC-A tags and hands them over without the platform first probing
	 * for NDEF content.
	 */
	public static int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0 is the note editor started from the menu. 1 is routed to the history list adapter.
		if (requestCode == NoteActivity.GET_TICKET_NOTE) {
			ticket_fragment.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == NoteActivity.GET_TRANSACTION_NOTE) {
			history_fragment.history_adapter.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a
		 * fragment.
		 */

		private static final String ARG_SECTION_NUMBER = "section_number";
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}
		public PlaceholderFragment() {
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			View rootView = null;
			int section = getArguments().getInt(ARG_SECTION_NUMBER);

			PreferenceManager.setDefaultValues(MainActivity.app_context, R.xml.preference_settings, false);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.app_context);
			Boolean techmode = prefs.getBoolean("pref_techmode", false);
			// Inflate a TECHNOLOGY View to encapsulates the 'Ticket View'.
			if (section == 1) {
				rootView = inflater.inflate(R.layout.fragment_main, container, false);
				tech = rootView.findViewById(R.id.tech_data);
				tap = rootView.findViewById(R.id.ticket_view);
				tap_image = rootView.findViewById(R.id.tap_image);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				ticket_fragment = new TicketFragment();
				transaction.replace(R.id.ticket_data, ticket_fragment);
				data_fragment = new DataFragment();
				transaction.replace(R.id.tech_data, data_fragment);
				transaction.commit();
				// The tech data panel is made visible only when the techmode preference is set.
				// Otherwise it keeps the visibility given in the layout.
				if (techmode) {
					tech.setVisibility(View.VISIBLE);
				}
			} else if (section == 2) {
				rootView = inflater.inflate(R.layout.fragment_history, container, false);
				history_compass_num_view = (TextView) rootView.findViewById(R.id.history_compass_num);
				history_status = (TextView) rootView.findViewById(R.id.history_status);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				history_fragment = new HistoryFragment();
				transaction.replace(R.id.history, history_fragment);
				transaction.commit();
			}
			return rootView;
		}
	}

	// Two tabs for this activity's ViewPager to populate.
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment for the section.
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return "SECTION 1";

				case 1:
					return "SECTION 2";

				case 2:
					return "SECTION 3";
			}
			return null;
		}
	}
}
