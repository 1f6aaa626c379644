/*
 * Runs the traffic service under Robolectric, with fake network state from the shadow
 * ConnectivityManager and byte counts from ShadowTrafficStats. Tests read the service's static
 * arrays, where index 0 holds received bytes and index 1 sent bytes, and its "DATA" preference
 * keys. The tests cover counting per tick, day and account-period rollover, float-window text and
 * dragging, the notification, automatic mobile-data cut-off, network classification, byte
 * formatting and typed preferences. Several fs fields are static and shared, so tests that change
 * them put them back.
 */
package ssd.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrarix.netraffic.R;
import com.telsavia.helper.FloatView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	Application app;
	ConnectivityManager cm;
	/**
	 * Computed when each test instance is created, so it matches the date the service sees unless
	 * the run crosses midnight.
	 */
	int today = fs.getDateInt();
	int month;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cm = app.getSystemService(ConnectivityManager.class);
		month = myservice.getAccountMonth(today);
		// The screen-off test raises this static delay to 5000 ms, so it is set back to a
		// one-second tick before every test.
		fs.timedelay = 1000;
	}

	/**
	 * Installs a connected active network of the given type and subtype, whose extra info carries
	 * the APN name. The wifi slot reports connected only for a wifi type, so lookups of the active
	 * network and of the wifi network agree.
	 */
	private void network(int type, int subtype, String extra) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(info).setExtraInfo(extra);
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, type == ConnectivityManager.TYPE_WIFI
						? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private myservice start() {
		return Robolectric.buildService(myservice.class).create().get();
	}

	/**
	 * Takes the most recently added window view, because a drag replaces the float window with a
	 * new view.
	 */
	private FloatView floatView() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
		return (FloatView) views.get(views.size() - 1);
	}

	private static void traffic(int rx, int tx) {
		ShadowTrafficStats.setTotalRxBytes(rx);
		ShadowTrafficStats.setTotalTxBytes(tx);
	}

	/**
	 * Counters set before start become the baseline, so the first tick adds nothing. The next tick
	 * counts 600 KiB received and 100 KiB sent, and a later tick writes them to WIFI0+today and
	 * WIFI2+month.
	 */
	@Test
	public void tickCountsTrafficSavesItAndSlowsWithScreenOff() {
		network(ConnectivityManager.TYPE_WIFI, 0, null);
		traffic(1000, 500);
		start();
		idle(1000);
		traffic(1000 + 600 * 1024, 500 + 100 * 1024);
		idle(3000); // counted on the next tick, saved on a later one
		assertEquals(600 * 1024, myservice.wifiToday[0]);
		assertEquals(100 * 1024, myservice.wifiTotal[1]);
		SharedPreferences data = app.getSharedPreferences("DATA", 0);
		assertEquals(600 * 1024, data.getLong("WIFI0" + today, 0));
		assertEquals(100 * 1024, data.getLong("WIFI2" + month, 0));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(10);
		assertEquals(5000, fs.timedelay);
	}

	/**
	 * Subtype 2 is EDGE in fs.NetWorkType, so the traffic counts as GSM. The first call only takes
	 * a baseline, and the second adds 400 - 100 = 300 received and 80 - 50 = 30 sent.
	 */
	@Test
	public void readdevCountsOnlySamplesOfTheSameNetworkAndSource() {
		network(ConnectivityManager.TYPE_MOBILE, 2, null);
		myservice s = start();
		ShadowTrafficStats.setMobileRxBytes(100);
		ShadowTrafficStats.setMobileTxBytes(50);
		s.readdev(); // baseline
		ShadowTrafficStats.setMobileRxBytes(400);
		ShadowTrafficStats.setMobileTxBytes(80);
		s.readdev();
		assertEquals(300, myservice.gsmToday[0]);
		assertEquals(30, myservice.gsmTotal[1]);
		// mobile counters gone: the total counters take over, which only rebases
		ShadowTrafficStats.setMobileRxBytes(0);
		traffic(9000, 9000);
		s.readdev();
		assertEquals(300, myservice.gsmToday[0]);
		traffic(9500, 9100);
		s.readdev();
		assertEquals(800, myservice.gsmToday[0]);
		// a counter that went backwards rebases too
		traffic(10, 9200);
		s.readdev();
		assertEquals(800, myservice.gsmToday[0]);
		assertEquals(130, myservice.gsmToday[1]);
	}

	/**
	 * sameMonth is day 1 of this month, or day 2 when today is day 1, so it is always a different
	 * day in the same account period while AccountDay is 1. Saving files the day's counters under
	 * WIFI0+day, clears the today array, keeps the period totals and moves todaydate to today.
	 */
	@Test
	public void saveFlowDataRollsOverDayAndAccountPeriod() {
		network(ConnectivityManager.TYPE_WIFI, 0, null);
		myservice s = start();
		int day = today % 100;
		int sameMonth = today - day + (day == 1 ? 2 : 1);
		myservice.todaydate = sameMonth;
		myservice.wifiToday = new long[] { 5, 6 };
		myservice.wifiTotal = new long[] { 7, 8 };
		s.saveFlowData();
		SharedPreferences data = app.getSharedPreferences("DATA", 0);
		assertEquals(5, data.getLong("WIFI0" + sameMonth, 0));
		assertEquals(0, myservice.wifiToday[0]);
		assertEquals(7, myservice.wifiTotal[0]);
		assertEquals(today, myservice.todaydate);

		// A day in an earlier account period also files the period totals under that period's
		// month (202001 here) and zeroes them. The current month's key reads 0 rather than the -1
		// default, so it was written.
		myservice.todaydate = 20200115;
		myservice.wifiToday = new long[] { 1, 2 };
		s.saveFlowData();
		assertEquals(1, data.getLong("WIFI0" + 20200115, 0));
		assertEquals(8, data.getLong("WIFI2" + 202001, 0));
		assertEquals(0, myservice.wifiTotal[0] + myservice.wifiTotal[1]);
		assertEquals(0, data.getLong("WIFI0" + month, -1));
	}

	/**
	 * With AccountDay 15, a date on or after the 15th belongs to its own month and an earlier date
	 * to the month before. 20240110 therefore maps to 202312. AccountDay is static, so it is set
	 * back to 1.
	 */
	@Test
	public void accountMonthFollowsAccountDayAcrossTheYear() {
		fs.AccountDay = 15;
		assertEquals(202403, myservice.getAccountMonth(20240315));
		assertEquals(202402, myservice.getAccountMonth(20240314));
		assertEquals(202312, myservice.getAccountMonth(20240110));
		fs.AccountDay = 1;
	}

	/**
	 * One 1000 ms tick that moves 2048 received plus 1024 sent, 3072 bytes in all, shows as
	 * "3.0K/S".
	 */
	@Test
	public void floatWindowShowsTrafficAndDragSavesPosition() {
		network(ConnectivityManager.TYPE_WIFI, 0, null);
		traffic(0, 0);
		start();
		idle(1000);
		traffic(2048, 1024);
		idle(1000);
		FloatView view = floatView();
		assertEquals("3.0K/S", view.getText().toString());
		assertEquals(View.VISIBLE, view.getVisibility());

		long now = SystemClock.uptimeMillis();
		// A drag from x 10 to x 100 saves windowsx as 90. After the drop the window is added again
		// as a new view at that x.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 200, 0));
		idle(10);
		assertEquals(90, (int) fs.GetPreferencesValue(app, "windowsx", 0));
		assertEquals(125, (int) fs.GetPreferencesValue(app, "windowsy", 0));
		FloatView moved = floatView();
		assertNotSame(view, moved);
		assertEquals(90, ((WindowManager.LayoutParams) moved.getLayoutParams()).x);
	}

	/**
	 * In style 0, 1536 received shows as "1.5K" and 200 + 100 shows as a 300B/S rate. Double-link
	 * style shows the fourth argument before the third.
	 */
	@Test
	public void updateinfoFollowsStyleAndHides() {
		network(ConnectivityManager.TYPE_WIFI, 0, null);
		myservice s = start();
		FloatView view = floatView();
		fs.is_showDoubleLink = false;
		fs.is_showRemainFlow = false;
		fs.is_hidenoflow = false;
		fs.FloatStyle = 0;
		s.updateinfo(3, 1536, 200, 100);
		assertEquals("★ 1.5K  300B/S", view.getText().toString());
		fs.FloatStyle = 1;
		fs.is_showDoubleLink = true;
		s.updateinfo(2, 1536, 200, 100);
		assertEquals("100B / 200B", view.getText().toString());
		// With remaining flow on and a wifivol of 1, using 2 MB leaves "-1.0M", drawn in light
		// gray.
		fs.is_showRemainFlow = true;
		fs.wifivol = 1;
		s.updateinfo(3, 2 * fs.MB, 0, 0);
		assertEquals("※-1.0M", view.getText().toString());
		assertEquals(Color.LTGRAY, view.getCurrentTextColor());
		fs.FloatStyle = 0;
		fs.gsmvol = 500;
		myservice.cdmaTotal = new long[] { 0, 0 };
		myservice.gsmTotal = new long[] { 10, 0 };
		s.updateinfo(0, 0, 0, 0);
		assertEquals("!G※ 500M", view.getText().toString());
		// Style 3 hides the window. In style 2 with is_hidenoflow on, the window stays visible
		// through two calls with no traffic and hides on the third. It stays hidden through the
		// next two calls.
		fs.FloatStyle = 3;
		s.updateinfo(3, 0, 1, 0);
		assertEquals(View.GONE, view.getVisibility());

		fs.FloatStyle = 2;
		fs.is_hidenoflow = true;
		s.updateinfo(3, 0, 0, 0);
		s.updateinfo(3, 0, 0, 0);
		assertEquals(View.VISIBLE, view.getVisibility());
		s.updateinfo(3, 0, 0, 0);
		assertEquals(View.GONE, view.getVisibility());
		s.updateinfo(3, 0, 1, 0);
		s.updateinfo(0, 0, 0, 0);
		assertEquals(View.GONE, view.getVisibility());
		fs.is_hidenoflow = false;
		fs.is_showRemainFlow = false;
		fs.is_showDoubleLink = false;
	}

	/**
	 * 512 MB used against the 2.0GB shown in the notification gives a progress of 25. Turning
	 * is_showNetInfo off and sending the update broadcast takes the service out of the foreground.
	 */
	@Test
	public void notificationShowsUseAgainstPlanAndGoesWhenNetInfoIsOff() {
		network(ConnectivityManager.TYPE_WIFI, 0, null);
		app.getSharedPreferences("DATA", 0).edit().putLong("WIFI0" + month, 512 * fs.MB).commit();
		myservice s = start();
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals(R.drawable.wifi, n.icon);
		View content = n.contentView.apply(app, null);
		assertEquals("WIFI", ((TextView) content.findViewById(R.id.nettype_notify)).getText().toString());
		assertEquals("Today 0B  This month 512.0MB / 2.0GB",
				((TextView) content.findViewById(R.id.flowinfo_notify)).getText().toString());
		assertEquals(25, ((ProgressBar) content.findViewById(R.id.progressBar1_notify)).getProgress());
		assertTrue(((TextView) content.findViewById(R.id.store_notify)).getText().toString().startsWith("Free  RAM="));

		fs.is_showNetInfo = false;
		app.sendBroadcast(new Intent(myservice.BroadCastToService_UpdateNotice));
		idle(10);
		assertTrue(shadowOf(s).isForegroundStopped());
		fs.is_showNetInfo = true;
	}

	/** The old host's hidden mobile-data switch, which Android no longer has. */
	public static class OldConnectivityService extends IConnectivityManager.Default {
		boolean enabled = true;

		public boolean getMobileDataEnabled() {
			return enabled;
		}

		public void setMobileDataEnabled(boolean on) {
			enabled = on;
		}
	}

	/**
	 * The GSM plan is stored as the String "1", and the 2 MB already used this month exceeds it.
	 * One readdev call is expected to switch mobile data off and show the over-plan toast.
	 */
	@Test
	public void autoCutTurnsMobileDataOffOverThePlan() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE, 2, null);
		OldConnectivityService old = new OldConnectivityService();
		Field service = ConnectivityManager.class.getDeclaredField("mService");
		service.setAccessible(true);
		service.set(cm, old);
		fs.SetPreferencesValue(app, "autocutkey", true);
		fs.SetPreferencesValue(app, "gsmvol", "1");
		app.getSharedPreferences("DATA", 0).edit().putLong("GSM0" + month, 2 * fs.MB).commit();
		start().readdev();
		assertFalse(old.enabled);
		assertEquals(app.getString(R.string.string_flowovernote), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Wifi gives 3 and no network gives 0. For mobile, an APN from fs's lists decides the type
	 * (CMCC and CUCC names give 2, CTCC names give 1) and records the carrier under cardgsm or
	 * cardcdma. Without a known APN, the subtype decides: 5 (EVDO_Rev.0) gives 1 and 13 (LTE)
	 * gives 2. A blank APN leaves the stored carrier as it was.
	 */
	@Test
	public void getNetTypeSortsNetworksAndRemembersCardSlots() {
		myservice s = start();
		network(ConnectivityManager.TYPE_WIFI, 0, null);
		assertEquals(3, s.getNetType());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, s.getNetType());
		network(ConnectivityManager.TYPE_MOBILE, 2, "cmnet");
		assertEquals(2, s.getNetType());
		assertEquals("cmcc", fs.GetPreferencesValue(app, "cardgsm", ""));
		network(ConnectivityManager.TYPE_MOBILE, 2, "ctnet");
		assertEquals(1, s.getNetType());
		assertEquals("ctcc", fs.GetPreferencesValue(app, "cardcdma", ""));
		network(ConnectivityManager.TYPE_MOBILE, 2, "3gnet");
		assertEquals(2, s.getNetType());
		assertEquals("cucc", fs.GetPreferencesValue(app, "cardgsm", ""));
		network(ConnectivityManager.TYPE_MOBILE, 2, "ctwap");
		assertEquals(1, s.getNetType());
		network(ConnectivityManager.TYPE_MOBILE, 5, null);
		assertEquals(1, s.getNetType());
		network(ConnectivityManager.TYPE_MOBILE, 13, "other");
		assertEquals(2, s.getNetType());
		network(ConnectivityManager.TYPE_MOBILE, 5, " ");
		assertEquals(1, s.getNetType());
		assertEquals("cucc", fs.GetPreferencesValue(app, "cardgsm", ""));
	}

	/**
	 * GetDataInfo puts a space before the unit and uses two decimals only at GB. ChangeFlowData
	 * switches to K at 1000 rather than 1024, drops the decimal at three digits and keeps the
	 * sign. LongToBForNotice appends B to every unit.
	 */
	@Test
	public void byteFormatsOfTableWindowAndNotification() {
		assertEquals("500 B", main.GetDataInfo(500));
		assertEquals("-2.0 KB", main.GetDataInfo(-2048));
		assertEquals("1.50 GB", main.GetDataInfo(fs.GB + fs.GB / 2));
		myservice s = start();
		assertEquals("999B", s.ChangeFlowData(999));
		assertEquals("1.0K", s.ChangeFlowData(1000));
		assertEquals("150K", s.ChangeFlowData(150 * fs.KB));
		assertEquals("150M", s.ChangeFlowData(150 * fs.MB));
		assertEquals("-0.98G", s.ChangeFlowData(-1000 * fs.MB));
		assertEquals("1023B", myservice.LongToBForNotice(1023));
		assertEquals("10KB", myservice.LongToBForNotice(10 * fs.KB));
		assertEquals("-1.5GB", myservice.LongToBForNotice(-(fs.GB + fs.GB / 2)));
	}

	@Test
	public void preferencesValuesKeepTheirType() {
		fs.SetPreferencesValue(app, "i", 3);
		fs.SetPreferencesValue(app, "l", 4L);
		fs.SetPreferencesValue(app, "b", true);
		fs.SetPreferencesValue(app, "s", "x");
		fs.SetPreferencesValue(app, "f", 1.5f);
		assertEquals(3, (int) fs.GetPreferencesValue(app, "i", 0));
		assertEquals(4L, (long) fs.GetPreferencesValue(app, "l", 0L));
		assertTrue(fs.GetPreferencesValue(app, "b", false));
		assertEquals("x", fs.GetPreferencesValue(app, "s", ""));
		assertEquals(1.5f, fs.GetPreferencesValue(app, "f", 0f), 0);
		// A Double default matches no branch, so the default comes back without reading the stored
		// Integer. Setting a Double commits an empty edit, so "d" never appears.
		assertEquals(2.0, fs.GetPreferencesValue(app, "i", 2.0), 0);
		fs.SetPreferencesValue(app, "d", 2.0);
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).contains("d"));
	}
}
