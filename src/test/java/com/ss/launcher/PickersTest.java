/*
 * Robolectric tests that walk from the launcher's theme menu into settings screens, fill in their
 * dialogs and pickers, and check what ends up in the default shared preferences or in the app-icon
 * data. openFromTheme starts the home screen, opens the theme screen and taps one entry; open
 * builds whichever activity a recorded intent names; click taps a preference and idles. The icon
 * test hands each sub-screen's result back by hand, innermost first, because built activities do
 * not deliver results to each other on their own.
 */
package com.ss.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ss.iconpack.PickIconActivity;
import com.ss.stubs.iconpack.SampleIconPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preference, dialog and picker classes that the settings screens of the first commit open.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	/** Opens the theme screen from the main menu, then the screen that its entry `key` starts. */
	private static Activity openFromTheme(String key) throws Exception {
		SsLauncherActivity a = Launch.home();
		// onMenuTheme is static, yet its intent is read from the shadow of a, so the home activity
		// has to be running before the call.
		SsLauncherActivity.onMenuTheme();
		PreferenceActivity theme = (PreferenceActivity) open(shadowOf(a).getNextStartedActivity());
		theme.findPreference(key).performClick(theme.getPreferenceScreen());
		return open(shadowOf(theme).getNextStartedActivity());
	}

	/**
	 * The cast of the Class<?> from Class.forName is unchecked, hence the suppression.
	 */
	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		assertNotNull(intent);
		// Resolving the component's class name lets one helper build any screen an intent names;
		// the intent is passed so its extras reach the new screen, and setup takes it through
		// create, start and resume.
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		Launch.idle();
		return screen;
	}

	private static void click(PreferenceActivity screen, String key) {
		Preference p = screen.findPreference(key);
		p.performClick(screen.getPreferenceScreen());
		Launch.idle();
	}

	@Test
	public void intPreferenceStoresTheTypedValue() throws Exception {
		PreferenceActivity anim = (PreferenceActivity) openFromTheme("animation");
		click(anim, "animationDuration");
		// The latest dialog is the one the click just opened: the preference's AlertDialog with an
		// integer field.
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.editInt)).setText("250");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.idle();
		// The default of -1 can't be mistaken for a stored value, so reading 250 shows the typed
		// text was parsed and saved as an int.
		assertEquals(250, PreferenceManager.getDefaultSharedPreferences(anim).getInt("animationDuration", -1));
		assertTrue(anim.findPreference("animationDuration").getSummary().toString().contains("250"));

		// text that is no number keeps the value, as Cancel does
		click(anim, "animationDuration");
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.editInt)).setText("abc");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.idle();
		assertEquals(250, PreferenceManager.getDefaultSharedPreferences(anim).getInt("animationDuration", -1));
	}

	@Test
	public void colorPickerHandsTheChosenColourToItsPreference() throws Exception {
		PreferenceActivity label = (PreferenceActivity) openFromTheme("label");
		click(label, "labelColor");
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(com.ss.colorpicker.R.id.editARGB)).setText("ff112233");
		dlg.findViewById(com.ss.colorpicker.R.id.btnOk).performClick();
		// Typed as ff112233, the colour is stored as the int 0xff112233; with alpha ff the sign
		// bit is set, so the stored value is negative, -15654349. No idle runs between the OK
		// click and this read.
		assertEquals(0xff112233, PreferenceManager.getDefaultSharedPreferences(label).getInt("labelColor", 0));
	}

	@Test
	public void anIconPackIconChosenInTheLibraryBecomesTheAppsIcon() throws Exception {
		Stubs.iconPack();
		Activity icons = openFromTheme("appIcons");
		ListView apps = (ListView) icons.findViewById(R.id.listView);
		apps.performItemClick(null, 0, 0);
		// getNextStartedActivity takes the intent off the queue; it is kept because receiveResult
		// at the end must name this same request.
		Intent library = shadowOf(icons).getNextStartedActivity();
		assertEquals(ImageChoiceActivity.class.getName(), library.getComponent().getClassName());

		// The library's last cell opens the icon-pack picker.
		Activity choice = open(library);
		GridView grid = (GridView) choice.findViewById(R.id.gridImages);
		// With, for example, 5 cells the last position is 4; it is passed as both position and id.
		int last = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, last, last);
		Intent pick = shadowOf(choice).getNextStartedActivity();
		assertEquals(PickIconActivity.class.getName(), pick.getComponent().getClassName());

		Activity picker = open(pick);
		((ListView) picker.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		// Idling after the tap on the first pack lets the picker fill its icon grid before the
		// grid is read.
		Launch.idle();
		GridView packIcons = (GridView) picker.findViewById(R.id.gridView);
		// The grid's listener is called directly for position 0 rather than through
		// performItemClick.
		packIcons.getOnItemClickListener().onItemClick(packIcons, null, 0, 0);
		String chosen = shadowOf(picker).getResultIntent().getStringExtra("choice");
		assertTrue(chosen, chosen.startsWith("pkg://" + SampleIconPack.PACKAGE + "/"));

		// Results travel back innermost first: picker to library, then library to the app-icons
		// screen, each paired with the intent that started the sub-screen.
		shadowOf(choice).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(chosen, shadowOf(choice).getResultIntent().getStringExtra("choice"));
		shadowOf(icons).receiveResult(library, Activity.RESULT_OK, shadowOf(choice).getResultIntent());
		icons.findViewById(R.id.btnOk).performClick();
		assertTrue(T.appIcons.toString(), T.appIcons.toString().contains(chosen.replace("/", "\\/")));
	}
}
