/*
 * Robolectric tests that drive the Setting preference screen the way a user would and check where
 * each choice lands: in the default shared preferences, in static fields of fs and myservice, and
 * in the floating view the service adds to the window manager. setUp creates the service as well
 * as the activity, so there is a floating view for the redraw checks to read. Each helper clicks a
 * preference or dialog button and then idles the main looper, so queued dialog and listener work
 * has run before any assertion. The fs and myservice fields are static and outlive each test, so
 * tests set the values they rely on first.
 */
package ssd.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obrarix.netraffic.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	Application app;
	SharedPreferences prefs;
	myservice service;
	Setting setting;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		service = Robolectric.buildService(myservice.class).create().get();
		setting = Robolectric.buildActivity(Setting.class).setup().get();
	}

	/**
	 * Clicking through the preference screen runs the same listeners a user tap would, including
	 * any dialog the preference opens.
	 */
	private void click(String key) {
		setting.findPreference(key).performClick(setting.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void press(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The service's floating view is taken as the last view added to the shadow window manager and
	 * cast to TextView, so this fails with an index error if nothing was added.
	 */
	private TextView floatView() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
		return (TextView) views.get(views.size() - 1);
	}

	@Test
	public void eachPreferenceIsStoredAndTheServiceRedraws() {
		// Each CheckBoxPreference should flip and be written through; getBoolean's default is the
		// old state, so a missing key also fails the check.
		for (String key : new String[] { "isauto", "shownetinfo", "ismove", "ismovefullscreen", "showup", "showremain",
				"noflowshow", "autocutkey" }) {
			boolean was = ((CheckBoxPreference) setting.findPreference(key)).isChecked();
			click(key);
			assertEquals(key, !was, prefs.getBoolean(key, was));
		}
		// List preferences are set by item index, not value: index 14 of monthday stores "15" and
		// index 3 of fontsize stores "14", so stored strings come from the entry values rather
		// than the positions.
		String[][] picks = { { "icon", "0" }, { "iconcolor", "2" }, { "iconbackcolor", "0" }, { "fontsize", "3" },
				{ "monthday", "14" } };
		for (String[] pick : picks) {
			click(pick[0]);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(pick[1]));
			ShadowLooper.idleMainLooper();
		}
		assertEquals("2", prefs.getString("iconcolor", null));
		assertEquals("14", prefs.getString("fontsize", null));
		assertEquals("15", prefs.getString("monthday", null));
		assertEquals("Red", setting.findPreference("iconcolor").getSummary());
		assertTrue(fs.is_showRemainFlow && fs.is_autocutnet && !fs.is_canMoveWindow);
		assertEquals(15, fs.AccountDay);
		assertEquals(0, fs.FloatStyle);

		// Text colour, a 14sp text size converted with the display metrics, and a white background
		// at alpha 175 show that the service rebuilt its view from the new choices.
		TextView window = floatView();
		assertEquals(0xFFEE3B3B, window.getCurrentTextColor());
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, app.getResources().getDisplayMetrics()),
				window.getTextSize(), 0.01);
		assertEquals(Color.argb(175, 255, 255, 255), ((ColorDrawable) window.getBackground()).getColor());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Puts back the static fs fields this test changed, since setUp does not reset them.
		fs.is_autocutnet = false;
		fs.is_showNetInfo = true;
		fs.AccountDay = 1;
	}

	@Test
	public void planDialogSetsPlanOrUsedTrafficAndRejectsBadInput() {
		// Used traffic starts at 200MB plus 100MB, so ticking the dialog checkbox switches the
		// field to the used total, 300.0.
		myservice.wifiTotal = new long[] { 200 * fs.MB, 100 * fs.MB };
		click("wifivol");
		EditText flow = dialog().findViewById(R.id.dialogedit);
		assertEquals("" + fs.wifivol, flow.getText().toString());
		((CheckBox) dialog().findViewById(R.id.dialogcheck)).setChecked(true);
		assertEquals("300.0", flow.getText().toString());
		flow.setText("123.4");
		press(DialogInterface.BUTTON_POSITIVE);
		// Saving a used amount rewrites the two counters so that their sum is the typed MB value;
		// how it is split between them is not checked.
		assertEquals((long) (123.4f * fs.MB), myservice.wifiTotal[0] + myservice.wifiTotal[1]);
		// a comma locale: the shown value is taken back as it stands
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		myservice.wifiTotal = new long[] { fs.MB, fs.MB / 2 };
		click("wifivol");
		((CheckBox) dialog().findViewById(R.id.dialogcheck)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		// The locale is restored before asserting, so a failure cannot leave the German locale in
		// place for later tests.
		Locale.setDefault(locale);
		assertEquals(fs.MB * 3 / 2, myservice.wifiTotal[0]);

		// Without the checkbox the field is the monthly plan: the number goes to fs.gsmvol, to
		// preferences as a string and into the summary.
		click("gsmvol");
		((EditText) dialog().findViewById(R.id.dialogedit)).setText("1024");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1024, fs.gsmvol);
		assertEquals("1024", prefs.getString("gsmvol", null));
		assertEquals("Monthly plan: 1024MB", setting.findPreference("gsmvol").getSummary());

		// A fraction is refused for the plan: an error dialog shows and no cdmavol key is written.
		click("cdmavol");
		((EditText) dialog().findViewById(R.id.dialogedit)).setText("12.5");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please enter a valid number.", shadowOf(dialog()).getMessage());
		assertFalse(prefs.contains("cdmavol"));
	}

	@Test
	public void clearDataErasesCountersHistoryAndCardsOnlyAfterOk() {
		SharedPreferences data = app.getSharedPreferences("DATA", 0);
		// Seeds a stored counter, a card value and in-memory counters, so each can be seen to
		// survive Cancel and then be cleared by OK.
		data.edit().putLong("WIFI0201901", 5).commit();
		fs.SetPreferencesValue(app, "cardgsm", "cmcc");
		myservice.wifiTotal = new long[] { 5, 5 };
		click("cleandata");
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, myservice.wifiTotal[0]);
		assertEquals(5, data.getLong("WIFI0201901", 0));

		click("cleandata");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, myservice.wifiTotal[0]);
		assertTrue(data.getAll().isEmpty());
		// The card value is reset to an empty string rather than removed, since the default "x" is
		// not returned.
		assertEquals("", fs.GetPreferencesValue(app, "cardgsm", "x"));
	}

	@Test
	public void delFileDeletesOnePreferencesFile() {
		app.getSharedPreferences("old", 0).edit().putInt("a", 1).commit();
		// Shared preference files live in shared_prefs beside the files directory; delFile takes
		// only the file name.
		File file = new File(app.getFilesDir().getParent(), "shared_prefs/old.xml");
		assertTrue(file.exists());
		assertTrue(setting.delFile("old.xml"));
		assertFalse(file.exists());
		assertFalse(setting.delFile("old.xml"));
		// Other preference files must still be there, so only the named file is removed.
		assertNotEquals(0, new File(app.getFilesDir().getParent(), "shared_prefs").list().length);
	}
}
