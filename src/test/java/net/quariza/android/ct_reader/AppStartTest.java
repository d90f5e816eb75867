/*
 * Robolectric tests that drive MainActivity through its start-up paths. They cover terms
 * acceptance, the changelog dialog, missing or disabled NFC, the help and privacy pages, and
 * keeping a read ticket across recreation. Each test first calls Host to reset the static compass,
 * set NFC and preferences, and then builds activities. The main looper is idled so that posted
 * work runs before the assertions.
 */
package net.quariza.android.ct_reader;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void first_start_shows_terms_and_accept_opens_the_main_screen() {
        // NFC hardware is present and switched on, but terms_accepted is never set, so
        // MainActivity opens on its terms layout.
        Host.nfc(true, true);
        MainActivity terms = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = terms.findViewById(R.id.terms_text);
        assertTrue(text.getText().toString().contains("Accept"));

        // Accepting does not switch layouts in place: it starts a fresh MainActivity and finishes
        // this one, so the test follows the next intent.
        terms.findViewById(R.id.accept_terms_button).performClick();
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(terms.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The main screen fills its pages and lookup tables through posted work, which only runs
        // once the looper is idled.
        ShadowLooper.idleMainLooper();
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        // Child 0 of the ticket animator is the empty state. Child 1 appears once a card has been
        // read.
        assertEquals(0, ((ViewAnimator) main.findViewById(R.id.ticket_view)).getDisplayedChild());
        assertNotNull(main.getSupportActionBar());

        // The lookup tables come from the bundled database.
        assertEquals("Central Station", MainActivity.locations.get(10).name);
        assertTrue(MainActivity.products.get(132).is_daypass);
        assertTrue(MainActivity.products.get(134).is_exit);
        assertEquals(90, MainActivity.operators.get(4).transfer_time);
        // A first launch shows no changelog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changelog_shows_only_entries_newer_than_the_stored_version() {
        // A stored previous_version makes the start a non-first launch. The dialog then lists only
        // the newer changelog text.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("previous_version", "1.1.0").commit();
        Host.main_screen();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.changelog_text)).getText().toString();
        assertTrue(text.contains("trip"));
        assertTrue(text.contains("zip file"));
        assertFalse(text.contains("date and time formats"));
        assertFalse(text.contains("1.2.0"));
        // Once the dialog has been shown, the stored version is set to the current 1.3.0, so the
        // next start shows nothing.
        assertEquals("1.3.0", PreferenceManager.getDefaultSharedPreferences(Host.app())
                .getString("previous_version", null));
    }

    @Test
    public void no_nfc_adapter_closes_the_app() {
        // Without NFC hardware the activity finishes itself and only a toast explains why.
        Host.nfc(false, false);
        Host.terms_accepted();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(Host.app().getString(R.string.no_nfc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nfc_off_opens_the_wireless_settings() {
        // The hardware exists but is off, so the activity stays open and sends the user to the
        // wireless settings screen.
        Host.nfc(true, false);
        Host.terms_accepted();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void help_opens_page_0_and_privacy_opens_page_3() {
        MainActivity main = Host.main_screen().get();
        // The help menu item starts HelpActivity without a page extra, so index 0 is shown. The
        // privacy item in SubmitActivity passes 3.
        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        HelpActivity page0 = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        String text0 = ((TextView) page0.findViewById(R.id.help_text)).getText().toString();
        assertTrue(text0.startsWith("Reading a ticket"));

        SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class).setup().get();
        shadowOf(submit).clickMenuItem(R.id.submit_privacy);
        Intent privacy = shadowOf(submit).getNextStartedActivity();
        HelpActivity page3 = Robolectric.buildActivity(HelpActivity.class, privacy).setup().get();
        String text3 = ((TextView) page3.findViewById(R.id.help_text)).getText().toString();
        assertTrue(text3.startsWith("Privacy"));
        assertEquals(View.VISIBLE, page3.findViewById(R.id.help_text).getVisibility());
    }

    @Test
    public void rotation_keeps_the_ticket_about_shows_and_clear_resets() throws Exception {
        // Storage permission is granted first, because without it a tap leaves compass null until
        // permission arrives.
        Host.grant_storage();
        ActivityController<MainActivity> controller = Host.main_screen();
        Host.tap(Host.image("ticket-ev1.txt"));
        // Recreating rebuilds the activity the way a rotation does. The static compass survives,
        // so the new instance must redraw the ticket from it.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        MainActivity main = controller.get();
        assertEquals("Adult 1 Zone", ((TextView) main.findViewById(R.id.ticket_type_field)).getText().toString());
        assertEquals(1, ((ViewAnimator) main.findViewById(R.id.ticket_view)).getDisplayedChild());

        shadowOf(main).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().toString().contains("NFC"));
        about.findViewById(R.id.about_button).performClick();
        assertFalse(about.isShowing());

        shadowOf(main).clickMenuItem(R.id.action_clear);
        // Clear drops the static reading and returns both the animator and the fields to their
        // empty state.
        assertNull(MainActivity.compass);
        assertEquals(0, ((ViewAnimator) main.findViewById(R.id.ticket_view)).getDisplayedChild());
        assertEquals("", ((TextView) main.findViewById(R.id.ticket_type_field)).getText().toString());
    }
}
