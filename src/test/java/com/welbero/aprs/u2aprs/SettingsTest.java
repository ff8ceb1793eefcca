/*
 * Opens the settings screen the way a user does, from Main's menu after launch, and checks the
 * summaries it shows, what it stores and how it corrects values. Preferences are changed by
 * tapping their rows and typing into their dialogs, so the screen's own listeners do the work.
 * Symbol and buddy list screens are built from the intents the settings screen started. Settings
 * is paused while one is open and resumed after it is destroyed, and only then are its summaries
 * read. Stored values come back from the default shared preferences and from the separate
 * "budlist" store.
 */
package com.welbero.aprs.u2aprs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J12 Settings: MyPreferenceActivity opened from Main's menu, SymbolActivity, BudListActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Kept so tests can pause and resume the screen around the child screens it starts.
	 */
	private ActivityController<MyPreferenceActivity> settings;
	private MyPreferenceActivity pref;
	/**
	 * The intent Main started; setupShowsEverySummaryAndAppliesChanges hands it back to Main as
	 * the finished request.
	 */
	private Intent opened;

	/** Stores the settings, launches the app and opens Setup from Main's menu. */
	private void openSettings(String... keyValues) {
		// a callsign, so no first-run screen; a server address where nothing listens
		TestApp.prefs("callsign", "n0call-7", "aprsserver", "127.0.0.1", "aprsport", "0");
		// The caller's pairs are stored after the defaults, so they can override them.
		TestApp.prefs(keyValues);
		TestApp.providers(true);
		TestApp.launch();
		shadowOf(RootActivity.activityMain).clickMenuItem(R.id.setup);
		// Robolectric only records the started intent, so the screen is built from it below.
		opened = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(MyPreferenceActivity.class.getName(), opened.getComponent().getClassName());
		// With a default of true, false here means Main put IsFirstCall in the intent and set it
		// false.
		assertFalse(opened.getBooleanExtra("IsFirstCall", true));
		settings = Robolectric.buildActivity(MyPreferenceActivity.class, opened).setup();
		pref = settings.get();
	}

	@After
	public void quit() throws Exception {
		TestApp.quit();
	}

	private String summary(String key) {
		// String.valueOf turns a missing summary into "null" instead of throwing, so a failed
		// check still shows what was found.
		return String.valueOf(pref.findPreference(key).getSummary());
	}

	private static SharedPreferences sp() {
		return PreferenceManager.getDefaultSharedPreferences(TestApp.app());
	}

	/** Taps the row of a preference in the settings list, as a user does. */
	private void tap(String key) {
		ListView list = pref.getListView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Rows are matched by identity with the preference object, so a key with no row in the
			// list taps nothing.
			if (a.getItem(i) == pref.findPreference(key)) list.performItemClick(null, i, a.getItemId(i));
		}
		// Runs queued work so listeners and started activities are done before the caller checks.
		TestApp.run(0);
	}

	/** Types a value into a text preference's dialog and presses OK, as a user does. */
	private void type(String key, String value) {
		tap(key);
		EditTextPreference p = (EditTextPreference) pref.findPreference(key);
		// The text is set in the dialog's field and accepted with OK, so it goes through the
		// preference's change handling as a typed value would.
		p.getEditText().setText(value);
		((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.run(0);
	}

	/** Opens the screen that a tapped preference started, for the user to work in. */
	private <T extends Activity> ActivityController<T> child(String key, Class<T> c) {
		tap(key);
		Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		// Paused as it would be behind the new screen; callers resume it once the child is
		// destroyed.
		settings.pause();
		return Robolectric.buildActivity(c, intent).setup();
	}

	private static void assertEverySummary(PreferenceGroup g) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			// Groups are walked into but not checked themselves; each leaf must have a summary.
			if (p instanceof PreferenceGroup) assertEverySummary((PreferenceGroup) p);
			else assertNotNull(p.getKey(), p.getSummary());
		}
	}

	@Test
	public void setupShowsEverySummaryAndAppliesChanges() {
		openSettings("passcode", "13023", "ambiguity", "1");
		assertEverySummary(pref.getPreferenceScreen());
		// openSettings stores the callsign lowercase, yet the summary shows it in capitals.
		assertEquals("N0CALL-7", summary("callsign"));
		// The passcode summary masks it with asterisks, before and after a change.
		assertTrue(summary("passcode").matches("\\*+"));
		assertEquals("1 digit", summary("ambiguity"));
		assertEquals("OFF", summary("use_aprs_symbol"));

		type("passcode", "12345");
		type("comment", "hello");
		assertTrue(summary("passcode").matches("\\*+"));
		assertEquals("hello", summary("comment"));
		tap("keepscreenon");
		assertEquals("ON", summary("keepscreenon"));
		// Turning keepscreenon on sets the flag on the settings window at once.
		assertTrue(shadowOf(pref.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		tap("iamservice");
		assertEquals("YES", summary("iamservice"));
		assertTrue(TestApp.toasts().contains(TestApp.app().getString(R.string.RestartGuide)));

		settings.pause();
		// back in Main: the root window keeps the screen on
		shadowOf(RootActivity.activityMain).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(RootActivity.activityRoot.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
	}

	@Test
	public void symbolAndBuddyListScreensStoreWhatTheSummariesShow() {
		openSettings();
		ActivityController<SymbolActivity> symbol = child("symbol", SymbolActivity.class);
		symbol.get().findViewById(R.id.radioBike).performClick(); // "/b Bicycle"
		// The symbol screen goes through pause, stop and destroy, and settings is resumed, before
		// the stored value and summary are read.
		symbol.pause().stop().destroy();
		settings.resume();
		assertEquals("/b", sp().getString("symbol", null));
		assertEquals("/b", summary("symbol"));

		ActivityController<BudListActivity> buddies = child("bud_list_pref", BudListActivity.class);
		// Only the first and last of the 20 slots are filled; the stored list joins them in slot
		// order with '/' before each.
		fill(buddies.get(), 1, "A");
		fill(buddies.get(), 20, "B");
		buddies.pause().stop().destroy();
		settings.resume();
		assertEquals("/A/B", summary("bud_list_pref"));
		assertEquals("/A/B", TestApp.app().getSharedPreferences("budlist", Context.MODE_PRIVATE).getString("strBud", null));
	}

	/** The check box (cbBud) or text field (etBud) of buddy slot n. */
	private static TextView slot(Activity bud, String name, int n) {
		// Ids are looked up by name, so slot 20 is "cbBud20" and "etBud20".
		return bud.findViewById(bud.getResources().getIdentifier(name + n, "id", bud.getPackageName()));
	}

	/** Types text into buddy slot n and taps its check box; returns whether it is checked. */
	private static boolean fill(Activity bud, int n, String text) {
		slot(bud, "etBud", n).setText(text);
		CheckBox cb = (CheckBox) slot(bud, "cbBud", n);
		// The text goes in before the click, so the check box sees it when tapped.
		cb.performClick();
		// A slot with empty or blank text must stay unchecked after the tap.
		return cb.isChecked();
	}

	@Test
	public void turnAngleAndMinimumIntervalAreCorrected() {
		String turnDefault = TestApp.app().getString(R.string.TURNANGLE);
		// stored out of range before the screen opens: corrected on resume
		openSettings("turnangle", "180", "minint", "24");
		// A bad turn angle falls back to the default, not to the nearest allowed value.
		assertEquals(turnDefault, summary("turnangle"));
		assertEquals(turnDefault, sp().getString("turnangle", null));
		// A too-short interval is raised to 25 instead.
		assertEquals("25", summary("minint"));
		assertEquals("25", sp().getString("minint", null));
		// changed while it is open
		String[][] turn = {{"0", "0"}, {"179", "179"}, {"180", turnDefault}, {"-1", turnDefault}};
		for (String[] c : turn) {
			type("turnangle", c[0]);
			assertEquals(c[0], c[1], summary("turnangle"));
			assertEquals(c[0], c[1], sp().getString("turnangle", null));
		}
		// 25 and 300 are kept; 24 and -5 become 25.
		String[][] min = {{"25", "25"}, {"300", "300"}, {"24", "25"}, {"-5", "25"}};
		for (String[] c : min) {
			type("minint", c[0]);
			assertEquals(c[0], c[1], summary("minint"));
			assertEquals(c[0], c[1], sp().getString("minint", null));
		}
		// Text that is not a number is refused with a toast for each of the two settings.
		type("turnangle", "x");
		type("minint", "y");
		assertTrue(TestApp.toasts().contains("Invalid turn angle"));
		assertTrue(TestApp.toasts().contains("Invalid minimum beacon interval"));
	}

	@Test
	public void buddyListKeepsTwentySlotsAndNoEmptySlotCanBeChecked() {
		openSettings();
		ActivityController<BudListActivity> buddies = child("bud_list_pref", BudListActivity.class);
		BudListActivity bud = buddies.get();
		StringBuilder odd = new StringBuilder();
		for (int n = 1; n <= 20; n++) {
			// Each slot is first tapped with empty text, or a single space in every fourth, and
			// must not become checked.
			assertFalse("slot " + n, fill(bud, n, n % 4 == 0 ? " " : ""));
			if (n % 2 == 1) {
				// Odd slots then get a name and a second tap checks them; this works only because
				// the first tap left them unchecked.
				assertTrue("slot " + n, fill(bud, n, "S" + n));
				odd.append("/S").append(n);
			} else {
				slot(bud, "etBud", n).setText("S" + n); // named but not checked
			}
		}
		buddies.pause().stop().destroy();
		settings.resume();
		// Only checked slots are listed: "/S1/S3" on to "/S19".
		assertEquals(odd.toString(), summary("bud_list_pref"));

		// reopened: every slot comes back; a checked slot whose text is wiped is left out
		buddies = child("bud_list_pref", BudListActivity.class);
		bud = buddies.get();
		for (int n = 1; n <= 20; n++) {
			// After reopening, the check state and text of all 20 slots come back, unchecked names
			// included.
			assertEquals("slot " + n, n % 2 == 1, ((CheckBox) slot(bud, "cbBud", n)).isChecked());
			assertEquals("S" + n, slot(bud, "etBud", n).getText().toString());
		}
		// Slot 1 stays checked, but its text is now only blanks.
		slot(bud, "etBud", 1).setText("  ");
		buddies.pause().stop().destroy();
		settings.resume();
		// substring(3) drops "/S1", so the list now starts at "/S3".
		assertEquals(odd.substring(3), summary("bud_list_pref"));
	}
}
