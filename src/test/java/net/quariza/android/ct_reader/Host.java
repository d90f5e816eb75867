package net.quariza.android.ct_reader;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.preference.PreferenceManager;

import net.quariza.android.ct_reader.stubs.Card;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the phone the app runs on, and the app started as a user meets it. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps the app's classes between tests: each test starts as a new process. */
    static void nfc(boolean hardware, boolean enabled) {
        MainActivity.compass = null;
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, hardware);
        ShadowNfcAdapter.setNfcHardwareExists(hardware);
        if (hardware) shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(enabled);
    }

    static void grant_storage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    }

    static void terms_accepted() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("terms_accepted", true).commit();
    }

    /** The main screen after the terms were accepted, on a phone with NFC on. */
    static ActivityController<MainActivity> main_screen() {
        nfc(true, true);
        terms_accepted();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static byte[] image(String name) throws Exception {
        return Card.read_image(Paths.get("stubs/cards", name));
    }

    /** Holds a card to the phone: the reader-mode callback gets its tag. */
    static void tap(byte[] pages) {
        tap_tag(Card.tag(pages));
    }

    static void tap_tag(Tag tag) {
        shadowOf(NfcAdapter.getDefaultAdapter(app())).dispatchTagDiscovered(tag);
        ShadowLooper.idleMainLooper();
    }
}
