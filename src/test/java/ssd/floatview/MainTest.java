/*
 * Starts the main activity under Robolectric and checks its chart, traffic table, menu, exit
 * dialog and secret-code dialer. Each test launches the activity together with the service it asks
 * for. Tests seed traffic through the "DATA" preferences, whose keys join a network prefix and a 0
 * (received) or 2 (sent) suffix with an account month or a date int. myservice.todaydate and
 * fs.is_showday are static, so their values carry over between activities and must be reset.
 */
package ssd.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrarix.netraffic.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both fields are static and some tests change them, so each test starts with no
		// remembered day and with is_showday false, which gives the monthly chart.
		myservice.todaydate = 0;
		fs.is_showday = false;
	}

	/**
	 * setup() takes the activity through create, start and resume. Robolectric only records a
	 * startService call, so the recorded service is built and created by hand. The 200 ms idle
	 * lets posted work run before the views are read. If nothing was started, no service is built.
	 */
	private main launch() {
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			Robolectric.buildService(myservice.class, started).create();
		}
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return controller.get();
	}

	/**
	 * Works only for rows that are TableRows. Row 1 of a section is a ProgressBar, and passing it
	 * throws ClassCastException.
	 */
	private static String text(TableLayout table, int row, int cell) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(cell)).getText().toString();
	}

	@Test
	public void mainScreenStartsServiceAndShowsChartAndTable() {
		// Uses the same account-month function as the app, so the seeded keys fall in the current
		// period.
		int month = myservice.getAccountMonth(fs.getDateInt());
		// The month's received 300 MB and sent 100 MB add up to the 400.0 MB expected in row 2.
		// The 2048 bytes stored under today's date show as 2.0 KB in row 3.
		app.getSharedPreferences("DATA", 0).edit().putLong("CDMA0" + month, 300 * fs.MB)
				.putLong("CDMA2" + month, 100 * fs.MB).putLong("CDMA0" + fs.getDateInt(), 2048).commit();
		main activity = launch();

		assertTrue(myservice.isstarted());
		LinearLayout chart = activity.findViewById(R.id.mainlayout);
		// Compared by simple name, because the chart classes are only checked by their names here.
		assertEquals("MyViewPerMonth", chart.getChildAt(0).getClass().getSimpleName());
		assertEquals("Monthly traffic", activity.getTitle());
		TableLayout table = activity.findViewById(R.id.tabledata);
		// CDMA section (4 children) and WLAN section; GSM carries no traffic
		assertEquals(8, table.getChildCount());
		assertEquals("CDMA", text(table, 0, 0));
		assertEquals("100.0 MB", text(table, 0, 1));
		assertEquals(Color.YELLOW, ((ColorDrawable) table.getChildAt(0).getBackground()).getColor());
		assertEquals(80, ((ProgressBar) table.getChildAt(1)).getProgress());
		assertEquals("400.0 MB", text(table, 2, 1));
		assertEquals("2.0 KB", text(table, 3, 1));
		assertEquals("WLAN", text(table, 4, 0));
		assertEquals("2.00 GB", text(table, 4, 1));
	}

	/**
	 * A tap on the chart, followed by 600 ms of idling, swaps in the daily chart. Back then
	 * finishes the activity. The static flag is cleared before the relaunch, so the daily chart on
	 * the new activity proves the choice was read back from preferences.
	 */
	@Test
	public void chartTouchSwitchesChartAndChoiceIsRestored() {
		main activity = launch();
		LinearLayout chart = activity.findViewById(R.id.mainlayout);
		long now = SystemClock.uptimeMillis();
		chart.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("MyViewPerDay", chart.getChildAt(0).getClass().getSimpleName());
		assertEquals("Daily traffic", activity.getTitle());

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
		fs.is_showday = false;
		main next = launch();
		assertEquals("MyViewPerDay",
				((LinearLayout) next.findViewById(R.id.mainlayout)).getChildAt(0).getClass().getSimpleName());
	}

	@Test
	public void menuOpensSettingsAboutAndExits() {
		main activity = launch();
		// Menu ids 1, 2 and 3 open Settings, show About and exit. getNextStartedActivity consumes
		// the intent it returns.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(2);
		AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.About), ((EditText) help.findViewById(R.id.helptext)).getText().toString());

		// Setting the flag before Exit lets the test check that exiting writes it to the
		// "isshowday" preference.
		fs.is_showday = true;
		shadowOf(activity).clickMenuItem(3);
		assertTrue(activity.isFinishing());
		assertTrue(fs.GetPreferencesValue(app, "isshowday", false));
	}

	/**
	 * The negative button leaves the activity running and the positive one finishes it. The looper
	 * is idled after each click so the handler has run before the check.
	 */
	@Test
	public void exitConfirmationExits() {
		main activity = launch();
		activity.AlertExit();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!activity.isFinishing());
		activity.AlertExit();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void secretCodesBroadcastOthersDialEmptyDoesNothing() {
		main activity = launch();
		main.send_SecretCode(activity, "*#*#4636#*#*");
		Intent secret = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("android.provider.Telephony.SECRET_CODE", secret.getAction());
		assertEquals("android_secret_code://4636", secret.getDataString());

		main.send_SecretCode(activity, "*#06#");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:*%2306%23", dial.getDataString());

		main.send_SecretCode(activity, "");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
