/*
 * Shared state and helpers for a floating network-traffic view: static flags, counters and display
 * settings read and written by other classes, typed access to the default SharedPreferences, a
 * parser that turns "netcfg" output into NETIP records, and reflective calls that read or switch
 * mobile data. Nothing here is per-instance, so every caller sees and changes the same static
 * fields.
 */
package ssd.floatview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import com.obrarix.netraffic.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

public class fs {
	/**
	 * Each carrier constant holds APN names joined by "|", a form that can be used directly as a
	 * regex alternation.
	 */
	public final static String APN_CMCC = "cmwap|cmnet|cmmm|cmmail";
	public final static String APN_CTCC = "ctwap|ctnet|#777|4gmptf";
	public final static String APN_CUCC = "3gwap|3gnet|uniwap|uninet|wonet";

	final static String dbfile = "DATA";
	public final static int NOTIFY_ID = 920111125;
	public static boolean suok = false;
	public static boolean is_showday = false;
	static final String DEV_FILE = "/proc/self/net/dev";
	static boolean is_servicedataready = false;
	static boolean is_useAPI = true;
	static boolean is_autocutnet = false;
	/**
	 * Byte counters kept as static longs so every component reading this class sees the same
	 * totals.
	 */
	static long wifivol = 0L, cdmavol = 0L, gsmvol = 0L, RxBytes = 0L,
			TxBytes = 0L, TOTALCNT = 0L;
	/**
	 * Binary units: 1024, 1024 squared and 1024 cubed bytes.
	 */
	public static long KB = 1024, MB = 1048576, GB = 1073741824;
	public static ProgressDialog mProgressDialog;
	static boolean is_canMoveWindow = true;
	public static boolean is_canMoveWindowFullScreen = false;
	static boolean is_showRemainFlow = false;
	static boolean is_hidenoflow = false;
	static boolean is_showDoubleLink = false;
	static boolean is_showNetInfo = true;
	static int FloatStyle = 1;
	static int FloatBackground = 7;
	static int FloatTextColor = -1;
	static int AccountDay = 1;
	static int FontSize = 10;
	static int timedelay = 1000;
	// 0-nonet 1-cdma 2-gsm 3-wifi
	static final int[] neticon = { R.drawable.nonet, R.drawable.cdma,
			R.drawable.gsm, R.drawable.wifi };

	/**
	 * ARGB colours picked by index; the last two have alpha 0x8F, so they draw partly transparent.
	 */
	final static int[] textcolor = { Color.WHITE, Color.BLACK, 0xFFEE3B3B,
			0xFFFFFF00, 0xFF4169E1, Color.GREEN, 0xFF808080, 0xFF33B5E5,
			0xFFAA66CC, 0xFF99CC00, 0xFFFFBB33, 0xFFFF4444, 0x8FFFFFFF,
			0x8F000000 };
	public static final int INPUTTYPE_INT = InputType.TYPE_CLASS_NUMBER;
	public static final int INPUTTYPE_FLOAT = InputType.TYPE_CLASS_NUMBER
			| InputType.TYPE_NUMBER_FLAG_DECIMAL;

	/**
	 * Starts empty; holds nothing useful until a caller fills it from a Display.
	 */
	public static DisplayMetrics dm = new DisplayMetrics();
	// names for the values of TelephonyManager.getNetworkType
	static final String[] NetWorkType = { "Unknow", "GPRS", "EDGE", "UMTS",
			"CDMA_1xRTT", "EVDO_Rev.0", "EVDO_Rev.A", "1xRTT", "HSDPA",
			"HSUPA", "HSPA", "IDEN", "EVDO_Rev.B", "LTE", "EHRPD", "HSPAP" };

	/**
	 * With no dialog open the field is null and the resulting exception is swallowed, so calling
	 * this twice is harmless.
	 */
	public static void closeProgressDialog() {
		try {
			fs.mProgressDialog.dismiss();
			fs.mProgressDialog = null;
		} catch (final Exception e) {
		}
	}

	/**
	 * Discards its argument, so every log call in this class has no effect.
	 */
	public static void log(final Object e) {
	}

	public static void ToastMsg(final Context context, final String txt) {
		try {
			final Toast toast = Toast.makeText(context, txt, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
		} catch (final Exception e) {
		}
	}

	// 返回整型的日期，如：2009年12月25日 返回20091225
	public static int getDateInt() {
		// MONTH is zero-based, hence the +1; the packed values compare numerically in date order.
		final Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) * 10000
				+ (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
	}

	@SuppressWarnings("unchecked")
	public static <T> T GetPreferencesValue(final Context context,
			final String key, final T defValue) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The getter is chosen by the runtime class of defValue, so defValue must not be null; an
		// unsupported type just returns defValue unread.
		if (defValue.getClass() == Integer.class) {
			return (T) Integer.valueOf(sp.getInt(key, (Integer) defValue));
		} else if (defValue.getClass() == Long.class) {
			return (T) Long.valueOf(sp.getLong(key, (Long) defValue));
		} else if (defValue.getClass() == Boolean.class) {
			return (T) Boolean.valueOf(sp.getBoolean(key, (Boolean) defValue));
		} else if (defValue.getClass().equals(String.class)) {
			return (T) sp.getString(key, (String) defValue);
		} else if (defValue.getClass().equals(Float.class)) {
			return (T) Float.valueOf(sp.getFloat(key, (Float) defValue));
		} else {
			log("GetPreferencesValue ERROR");
			return defValue;
		}

	}

	public static <T> boolean SetPreferencesValue(final Context context,
			final String key, final T value) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Each supported type goes to its matching put method; any other type writes nothing, yet
		// commit still runs and true is returned.
		final SharedPreferences.Editor ed = sp.edit();
		if (value.getClass().equals(Integer.class)) {
			ed.putInt(key, (Integer) value);
		} else if (value.getClass().equals(Long.class)) {
			ed.putLong(key, (Long) value);
		} else if (value.getClass().equals(Boolean.class)) {
			ed.putBoolean(key, (Boolean) value);
		} else if (value.getClass().equals(String.class)) {
			ed.putString(key, (String) value);
		} else if (value.getClass().equals(Float.class)) {
			ed.putFloat(key, (Float) value);
		} else {
			log("SetPreferencesValue ERROR");
		}
		// commit writes synchronously and its result is ignored, so the method reports true even
		// if the write failed.
		ed.commit();

		return true;
	}

	/**
	 * Returns up interfaces from "netcfg" as NETIP entries, or null if the command cannot run or
	 * reading fails, so callers must check for null as well as for an empty list.
	 */
	public static ArrayList<NETIP> Read_Current_Netdev(final int nettype) {
		ArrayList<NETIP> ret = new ArrayList<NETIP>();
		Process process = null;
		try {
			process = new ProcessBuilder("netcfg")
					.redirectErrorStream(false).start();
			final BufferedReader in = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			String line = "";
			int linecount = 0;
			while ((line = in.readLine()) != null) {
				// Only the first 20 lines are examined; later interfaces are ignored.
				if (linecount >= 20) {
					break;
				}
				linecount++;

				// Lower-casing lets a status of "UP" match "up"; columns are split on runs of
				// spaces and rows with fewer than three fields are skipped.
				final String[] fields = line.toLowerCase().split(" +");
				if (fields == null || fields.length < 3) {
					continue;
				}
				final String dev = fields[0];
				final String status = fields[1];
				final String ip = fields[2];
				if (!dev.equals("") && status.equals("up")
						&& !ip.startsWith("0.0.0.0") && !ip.startsWith("127.0.0.1")) {
					if (nettype == 3 || ip.startsWith("192.168")) {
						if (nettype == 3) {
							ret.add(new NETIP(dev, status, ip));
						}
					} else {
						ret.add(new NETIP(dev, status, ip));
					}
				}
			}
		} catch (final Exception e) {
			ret = null;
		} finally {
			if (process != null) {
				// Destroying the process in finally releases it whether parsing succeeds, stops at
				// the limit or throws.
				process.destroy();
			}
		}
		return ret;
	}

	// 判断手机类型
	public static int getMobileType(final Context context) {
		try {
			final TelephonyManager tell = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			final int phonetype = tell.getPhoneType();

			if (phonetype == TelephonyManager.PHONE_TYPE_CDMA) {
				return 1;
			}
		} catch (final Exception e) {

		}
		return 2;
	}

	public static void setMobileDataEnabled(final Context context,
			final boolean enabled) {
		try {
			// Reaches the mService field inside ConnectivityManager and calls its
			// setMobileDataEnabled(boolean) by reflection; any failure is passed to log, which
			// ignores it, so the caller gets no sign of success.
			final ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final Class<?> conmanClass = Class.forName(conman.getClass()
					.getName());
			final Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			final Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			final Class<?> iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			final Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (final Exception e) {
			log(e);
		}
	}

	/**
	 * 获取数据网络状态
	 */
	public static boolean getMobileDataStatus(final Context context) {
		// Stays false when any reflective step throws, so a false result cannot tell disabled data
		// from a failed lookup.
		boolean ret = false;
		try {
			final ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			final Class<?> conMgrClass = Class
					.forName(conMgr.getClass().getName());

			final Field iConMgrField = conMgrClass.getDeclaredField("mService");

			iConMgrField.setAccessible(true);

			final Object iConMgr = iConMgrField.get(conMgr);
			final Class<?> iConMgrClass = Class
					.forName(iConMgr.getClass().getName());
			final Method getMobileDataEnabledMethod = iConMgrClass
					.getDeclaredMethod("getMobileDataEnabled");
			getMobileDataEnabledMethod.setAccessible(true);

			ret = (Boolean) getMobileDataEnabledMethod.invoke(iConMgr);
		} catch (final Exception e) {
			log(e);
		}
		return ret;
	}

	/**
	 * One parsed netcfg row; the constructor overwrites all three defaults.
	 */
	public static class NETIP {
		public String DEV = null;
		public String STATUS = "down";
		public String IP = "0.0.0.0";

		public NETIP(final String dev, final String status, final String ip) {
			this.DEV = dev;
			this.STATUS = status;
			this.IP = ip;
		}
	}
}
