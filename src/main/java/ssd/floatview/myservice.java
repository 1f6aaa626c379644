/*
 * Counts bytes received and sent per connection type (Wi-Fi, and two mobile categories coded 1 and
 * 2) and shows them in a floating overlay window and in an ongoing foreground notification. A
 * Handler tick calls readdev, which reads TrafficStats counters, adds the change since the
 * previous tick to static today and account-month arrays, and redraws the overlay through
 * updateinfo. saveFlowData and spsave write those arrays to SharedPreferences under keys built
 * from the date and the account month, and reset them when the day or account month rolls over.
 * MyReceiver reacts to screen, connectivity and the two custom actions by changing the tick
 * interval, saving, or rebuilding the notification and overlay.
 */
package ssd.floatview;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.telsavia.helper.FloatView;
import com.telsavia.helper.myapplication;
import com.obrarix.netraffic.R;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class myservice extends Service {

	/**
	 * Action string that MyReceiver answers by rebuilding the notification; regrec adds it to the
	 * receiver's filter.
	 */
	public static String BroadCastToService_UpdateNotice = "BroadCast To Service Update Notice";
	
	/**
	 * Action string that MyReceiver answers by removing and recreating the overlay window, so it
	 * picks up the current style fields.
	 */
	public static String BroadCastToService_UpdateFloatWindow = "Broad Cast To Service  Update Float Window";
	
	/**
	 * Wi-Fi bytes for the current account month: index 0 received, index 1 sent. readdev adds to
	 * it when getNetType returns 3.
	 */
	public static long[] wifiTotal = { 0, 0 };

	/**
	 * Wi-Fi bytes for todaydate, same index layout; saveFlowData replaces it with zeros when the
	 * date changes.
	 */
	public static long[] wifiToday = { 0, 0 };

	/**
	 * Account-month bytes for net type 1, index 0 received, index 1 sent.
	 */
	public static long[] cdmaTotal = { 0, 0 };

	public static long[] cdmaToday = { 0, 0 };

	/**
	 * Account-month bytes for net type 2, index 0 received, index 1 sent.
	 */
	public static long[] gsmTotal = { 0, 0 };

	public static long[] gsmToday = { 0, 0 };
 	
	/**
	 * Previous sample: [0] received counter, [1] sent counter, [2] net type, [3] counter source
	 * (100, 101 or 102). A delta is counted only when [2] and [3] match the new sample, so setting
	 * [2] to a value getNetType never returns makes the next sample a fresh baseline.
	 */
	public static long[] beforeData = { 0, 0, 5, 99 };
	
	private MyReceiver myReceiver = new MyReceiver();

	private Handler mHandler = new Handler();

	private FloatView mFloatView = null;

	/**
	 * Date integer, read by getAccountMonth as year*10000 + month*100 + day, that the today arrays
	 * and their saved keys belong to; 0 after onDestroy.
	 */
	static int todaydate;

	/**
	 * Sum of all six month counters at the last size-triggered save; readdev saves again once the
	 * sum grows more than 512 * fs.KB past it.
	 */
	private long beforeTotalCNT = 0;

	/**
	 * Ticks since the last save; readdev forces a save once it exceeds 30 even without much
	 * traffic.
	 */
	long readcnt = 0;

	/**
	 * Consecutive ticks with zero traffic, used by updateinfo to hide the overlay after
	 * noflowhidenum of them.
	 */
	long noflowcnt=0;
	
	final int noflowhidenum=3;

	/**
	 * True while the loaded data belongs to the date fs.getDateInt returns; onDestroy sets
	 * todaydate to 0, so this reads false afterwards.
	 */
	public static boolean isstarted(){
	  return todaydate == fs.getDateInt();
	}
	/**
	 * The order matters: fsInit sets the style fields that createView and setViewBackground read,
	 * and dbInit loads the counters that Update_Notify displays. The first tick is posted only
	 * after that, and the receiver is registered last.
	 */
	@Override
	public void onCreate() {
		try {
			fsInit();
			dbInit();
			Update_Floatview();
			Update_Notify();
			mHandler.removeCallbacks(mTasks);
			mHandler.postDelayed(mTasks, 1000);
			regrec();
		} catch (Exception e) {
			fs.log(e);
		}
		super.onCreate();
	}
	
	/**
	 * Binding is not supported; clients reach the service through broadcasts and the public static
	 * fields.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Recreates the overlay so that changed style settings take effect. If the last sample was "no
	 * network", beforeData[2] becomes 99, so the next readdev only records a baseline.
	 */
	public void Update_Floatview(){
		try{
		removeView();
		createView(getString(R.string.app_name));
		if (beforeData[2] == 0) {
			beforeData[2] = 99;
		}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * One receiver handles screen on/off, connectivity changes and both custom actions; unregrec
	 * must be called before the service dies.
	 */
	public void regrec() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(BroadCastToService_UpdateNotice);
			filter.addAction(BroadCastToService_UpdateFloatWindow);
			registerReceiver(myReceiver, filter);
		} catch (Exception e) {
			fs.log(e);
		}
	}

	/**
	 * Called from onDestroy; an exception here, for example when the receiver was never
	 * registered, is only logged.
	 */
	public void unregrec() {
		try {
			unregisterReceiver(myReceiver);
		} catch (Exception e) {
			fs.log(e);
		}
	}

	/**
	 * Copies settings from preferences into fields on fs, with string defaults parsed as integers.
	 * FloatStyle above 3 is reset to 1 and written back. If any parse or the iconcolor index into
	 * fs.textcolor throws, the catch restores defaults for the display settings and writes them
	 * back. Settings read before the failure keep their values.
	 */
	public void fsInit() {
		try {
			beforeData[2] = 99;
			fs.wifivol = Integer.parseInt(fs.GetPreferencesValue(myservice.this, "wifivol", "2048"));
			fs.cdmavol = Integer.parseInt(fs.GetPreferencesValue(myservice.this, "cdmavol", "500"));
			fs.gsmvol = Integer.parseInt(fs.GetPreferencesValue(myservice.this, "gsmvol", "500"));

			fs.is_useAPI = fs.GetPreferencesValue(myservice.this, "issdk8", true);
			fs.is_showRemainFlow = fs.GetPreferencesValue(myservice.this, "showremain", false);
			fs.is_hidenoflow = fs.GetPreferencesValue(myservice.this, "noflowshow", false);
			fs.is_showNetInfo = fs.GetPreferencesValue(myservice.this, "shownetinfo", true);
			fs.is_autocutnet = fs.GetPreferencesValue(myservice.this, "autocutkey", false);
			
			fs.AccountDay=Integer.parseInt(fs.GetPreferencesValue(myservice.this, "monthday","1"));
			
			fs.is_canMoveWindow = fs.GetPreferencesValue(myservice.this, "ismove", true);
			fs.is_canMoveWindowFullScreen = fs.GetPreferencesValue(myservice.this, "ismovefullscreen", false);

			fs.is_showDoubleLink = fs.GetPreferencesValue(myservice.this, "showup", false);
			fs.FloatStyle = Integer.parseInt(fs.GetPreferencesValue(myservice.this, "icon", "1"));
			if (fs.FloatStyle > 3) {
				fs.FloatStyle = 1;
				fs.SetPreferencesValue(myservice.this, "icon","1");
			}
			fs.FloatBackground = Integer.parseInt(fs.GetPreferencesValue(myservice.this, "iconbackcolor", "7"));
			fs.FontSize = Integer.parseInt(fs.GetPreferencesValue(myservice.this, "fontsize", "10"));
			fs.FloatTextColor = fs.textcolor[Integer.parseInt(fs.GetPreferencesValue(myservice.this, "iconcolor", "0"))];
		} catch (Exception e) {
			// Only the display settings are reset here; the volume limits and AccountDay keep
			// whatever the try block managed to read.
			fs.is_showRemainFlow = false;
			fs.is_hidenoflow = false;
			fs.SetPreferencesValue(myservice.this, "showremain", false);
			fs.FloatStyle = 1;
			fs.SetPreferencesValue(myservice.this, "icon", "1");
			fs.FloatBackground = 7;
			fs.SetPreferencesValue(myservice.this, "iconbackcolor", "7");
			fs.FloatTextColor = fs.textcolor[0];
			fs.SetPreferencesValue(myservice.this, "iconcolor", "0");
			fs.is_canMoveWindow = true;
			fs.SetPreferencesValue(myservice.this, "ismove", true);
			fs.is_showDoubleLink = false;
			fs.SetPreferencesValue(myservice.this, "showup", false);
		}
	}

	/**
	 * Loads the six counter pairs for the current account month and for today. i * 2 yields the
	 * suffixes 0 and 2, matching the "WIFI0"/"WIFI2" keys spsave writes. Keys that are missing
	 * read as 0.
	 */
	public void dbInit() {
		try {
			todaydate = fs.getDateInt();
			int month = getAccountMonth(todaydate);
			SharedPreferences share = getSharedPreferences(fs.dbfile, Context.MODE_PRIVATE);
			for (int i = 0; i < 2; i++) {
				wifiTotal[i] = share.getLong("WIFI" + i * 2 + month, 0);
				wifiToday[i] = share.getLong("WIFI" + i * 2 + todaydate, 0);
				cdmaTotal[i] = share.getLong("CDMA" + i * 2 + month, 0);
				cdmaToday[i] = share.getLong("CDMA" + i * 2 + todaydate, 0);
				gsmTotal[i] = share.getLong("GSM" + i * 2 + month, 0);
				gsmToday[i] = share.getLong("GSM" + i * 2 + todaydate, 0);
			}

			// Baseline for the 512 KB save threshold, so a restart does not trigger an immediate
			// save.
			beforeTotalCNT = cdmaTotal[0] + cdmaTotal[1] + gsmTotal[0] + gsmTotal[1] + wifiTotal[0] + wifiTotal[1];
			fs.is_servicedataready = true;
		} catch (Exception e) {
			fs.log(e);
		}
	}

	/**
	 * Stops the tick before the final save so readdev cannot change the arrays afterwards. Then it
	 * removes the overlay, drops the receiver and the notification, and zeroes todaydate so
	 * isstarted reports false.
	 */
	@Override
	public void onDestroy() {
		try {
			mHandler.removeCallbacks(mTasks);
			saveFlowData();
			removeView();
			unregrec();
			stopForeground(true);
			todaydate = 0;
		} catch (Exception e) {
			fs.log(e);
		}
		super.onDestroy();
	}

	// 在桌面上显示view
	private void createView(String initstring) {
		// Builds the overlay text view from the style fields, then chooses window type and flags.
		// In full-screen mode it lays out over the whole screen. When moving is disabled it uses
		// an overlay type with FLAG_NOT_TOUCHABLE, so touches pass through to apps below. The
		// position comes from the saved "windowsx"/"windowsy" preferences, measured from the
		// top-left gravity.
		try {
			mFloatView = new FloatView(this);
			mFloatView.setIncludeFontPadding(false);
			mFloatView.setFocusable(false);
			mFloatView.setGravity(Gravity.CENTER);
			mFloatView.setTextColor(fs.FloatTextColor);
			mFloatView.setTextSize(fs.FontSize);
			mFloatView.setText(initstring);
			setViewBackground();

			// 设置LayoutParams(全局变量）相关参数
			WindowManager wm = (WindowManager) getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams wmParams = ((myapplication) getApplicationContext())
					.getMywmParams();
			if (fs.is_canMoveWindowFullScreen) {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				} else {
					wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
				}

				wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
			} else {
				wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			}

			wmParams.format = PixelFormat.RGBA_8888;

			// This block runs after the type was chosen above, so a non-movable window overrides
			// both full-screen choices while keeping their flags.
			if (!fs.is_canMoveWindow) {
				wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
				wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			}

			wmParams.gravity = Gravity.LEFT | Gravity.TOP;

			// 设置x、y初始值，相对于gravity
			wmParams.x = fs.GetPreferencesValue(myservice.this, "windowsx", 8029);
			wmParams.y = fs.GetPreferencesValue(myservice.this, "windowsy", 0);
			// 设置悬浮窗口长宽数据
			wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

			// 显示myFloatView图像
			wm.addView(mFloatView, wmParams);
		} catch (Exception e) {
			fs.log(e);
		}
	}

	// 关闭view
	private void removeView() {

		// mFloatView is set to null after removal, so a second call does nothing and createView
		// can safely follow.
		try {
			if (mFloatView != null) {
				WindowManager wm = (WindowManager) getApplicationContext()
						.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(mFloatView);
				mFloatView = null;
			}
		} catch (Exception e) {
			fs.log(e);
		}
	}

	/**
	 * Maps fs.FloatBackground to a colour or drawable. Colours use alpha 175 of 255, and case 6
	 * has alpha 0, so it is fully transparent. Any index outside 0 to 17 falls back to the same
	 * drawable as case 7. Errors, such as a null mFloatView, are ignored.
	 */
	public void setViewBackground() {
		int alp = 175;
		try {
			switch (fs.FloatBackground) {
			case 0:
				mFloatView.setBackgroundColor(Color.argb(alp, 255, 255, 255));
				break;
			case 1:
				mFloatView.setBackgroundColor(Color.argb(alp, 0, 0, 0));
				break;
			case 2:
				mFloatView.setBackgroundColor(Color.argb(alp, 200, 0, 0));
				break;
			case 3:
				mFloatView.setBackgroundColor(Color.argb(alp, 200, 200, 0));
				break;
			case 4:
				mFloatView.setBackgroundColor(Color.argb(alp, 65, 105, 225));
				break;
			case 5:
				mFloatView.setBackgroundColor(Color.argb(alp, 0, 200, 0));
				break;
			case 6:
				mFloatView.setBackgroundColor(Color.argb(0, 0, 255, 255));
				break;
			case 7:
				mFloatView.setBackgroundResource(R.drawable.k7);
				break;
			case 8:
				mFloatView.setBackgroundResource(R.drawable.k8);
				break;
			case 9:
				mFloatView.setBackgroundResource(R.drawable.katong9);
				break;
			case 10:
				mFloatView.setBackgroundResource(R.drawable.katong10);
				break;
			case 11:
				mFloatView.setBackgroundResource(R.drawable.katong11);
				break;
			case 12:
				mFloatView.setBackgroundResource(R.drawable.katong12);
				break;
			case 13:
				mFloatView.setBackgroundResource(R.drawable.katong13);
				break;
			case 14:
				mFloatView.setBackgroundResource(R.drawable.katong14);
				break;
			case 15:
				mFloatView.setBackgroundResource(R.drawable.katong15);
				break;
			case 16:
				mFloatView.setBackgroundResource(R.drawable.katong16);
				break;
			case 17:
				mFloatView.setBackgroundResource(R.drawable.katong17);
				break;
			default:
				mFloatView.setBackgroundResource(R.drawable.k7);
				break;
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Periodic tick. Removing pending copies first keeps only one chain running, even when the
	 * receiver has also posted one. Reposting after the catch keeps the loop alive when readdev
	 * throws. The interval is fs.timedelay, which MyReceiver sets to 1000 ms with the screen on
	 * and 5000 ms with it off.
	 */
	private Runnable mTasks = new Runnable() {
		public void run() {
			try {
				mHandler.removeCallbacks(mTasks);
				readdev();
			} catch (Exception e) {
				fs.log(e);
			}
			mHandler.postDelayed(mTasks, fs.timedelay);
		}
	};
	/**
	 * Returns true when a sample was fully processed. With no network it saves on the transition,
	 * shows the offline state and returns false. Otherwise it may switch mobile data off when a
	 * mobile month total exceeds its limit, saves on a date change or on the size/tick thresholds,
	 * samples the counters, and adds the delta to the arrays for the current type.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public boolean readdev() {
		boolean rs=false;
		try {
			long rxbytes = 0, txbytes = 0;
			int curCounterSource = 0;
			int curNetType = getNetType();
			if (curNetType == 0) {
				if (curNetType != beforeData[2]) {
					saveFlowData();
				}
				updateinfo(0, 0, 0, 0);
				beforeData[2] = curNetType;
				return false;
			}
			// Auto cut-off applies only to types 1 and 2: for example with fs.cdmavol 500, type 1
			// is cut once received plus sent exceeds 500 * fs.MB. The toast appears only if mobile
			// data was still reported on.
			if (!(curNetType == 3)) {
				if (fs.is_autocutnet
						&& ((curNetType == 1 && cdmaTotal[0] + cdmaTotal[1] > fs.cdmavol
								* fs.MB) || (curNetType == 2 && gsmTotal[0]
								+ gsmTotal[1] > fs.gsmvol * fs.MB))) {
					if (fs.getMobileDataStatus(myservice.this)) {
						fs.setMobileDataEnabled(myservice.this, false);

						fs.ToastMsg(myservice.this,getString(R.string.string_flowovernote));
						fs.log(getString(R.string.string_flowovernote));
					}
				}
			}
			// A date change saves first, so the delta from this tick is added to the new day's
			// arrays after saveFlowData has zeroed them.
			readcnt++;
			if (fs.getDateInt() != todaydate) {
				saveFlowData();
				readcnt = 0;
			} else {
				long newtotalcnt = cdmaTotal[0] + cdmaTotal[1]
						+ gsmTotal[0] + gsmTotal[1] + wifiTotal[0]
						+ wifiTotal[1];
				if (newtotalcnt - beforeTotalCNT > 512 * fs.KB
						|| readcnt > 30) {
					readcnt = 0;
					saveFlowData();
					beforeTotalCNT = newtotalcnt;
				}
			}

			// Counter sources: 102 is the total counter on Wi-Fi, 100 the mobile counters, and 101
			// the total counter used when the mobile counters report 0 or less. Switching source
			// changes beforeData[3], so no delta is taken across two different counters.
			if (curNetType == 3) {
				rxbytes = TrafficStats.getTotalRxBytes();
				txbytes = TrafficStats.getTotalTxBytes();
				curCounterSource = 102;
			} else {
				rxbytes = TrafficStats.getMobileRxBytes();
				txbytes = TrafficStats.getMobileTxBytes();
				curCounterSource = 100;

				if (rxbytes <= 0 || txbytes <= 0) {
					rxbytes = TrafficStats.getTotalRxBytes();
					txbytes = TrafficStats.getTotalTxBytes();
					curCounterSource = 101;
				}
			}

			// A delta is taken only when type and source are unchanged and neither counter went
			// backwards. Example: previous received 10000, now 10600 on the same type gives 600
			// added to both the today and month arrays. After a counter reset, or on the first
			// sample, the deltas are 0 and only the baseline moves.
			if ((curNetType == beforeData[2])
					&& (curCounterSource == beforeData[3])
					&& (beforeData[0] <= rxbytes && beforeData[1] <= txbytes)) {
				fs.RxBytes = rxbytes - beforeData[0];
				fs.TxBytes = txbytes - beforeData[1];
				if (curNetType == 3) {
					wifiToday[0] += fs.RxBytes;
					wifiTotal[0] += fs.RxBytes;
					wifiToday[1] += fs.TxBytes;
					wifiTotal[1] += fs.TxBytes;
					fs.TOTALCNT = wifiTotal[0] + wifiTotal[1];
				} else if (curNetType == 1) {
					cdmaToday[0] += fs.RxBytes;
					cdmaTotal[0] += fs.RxBytes;
					cdmaToday[1] += fs.TxBytes;
					cdmaTotal[1] += fs.TxBytes;
					fs.TOTALCNT = cdmaTotal[0] + cdmaTotal[1];
				} else if (curNetType == 2) {
					gsmToday[0] += fs.RxBytes;
					gsmTotal[0] += fs.RxBytes;
					gsmToday[1] += fs.TxBytes;
					gsmTotal[1] += fs.TxBytes;
					fs.TOTALCNT = gsmTotal[0] + gsmTotal[1];
				}
			} else {
				fs.RxBytes = 0;
				fs.TxBytes = 0;
			}

			beforeData[0] = rxbytes;
			beforeData[1] = txbytes;
			beforeData[2] = curNetType;
			beforeData[3] = curCounterSource;
			// The overlay is redrawn only at the 1000 ms screen-on interval; with the screen off,
			// counting continues without display updates.
			if (fs.timedelay == 1000) {
				updateinfo(curNetType, fs.TOTALCNT, fs.RxBytes, fs.TxBytes);
			}
			 rs=true;
		} catch (Exception e) {

		}
		return rs;
	}

	/**
	 * Prefixing "" also turns a null argument into the text "null". Errors, such as a null
	 * mFloatView, are ignored.
	 */
	public void SetFloatText(String s) {
		try {
			mFloatView.setText("" + s);
		} catch (Exception e) {

		}
	}

	/**
	 * total is the month total for the current type, and down and up are the per-tick deltas shown
	 * as a per-second rate. Style 3 always hides the view. Styles 0 to 2 pick different
	 * combinations of type letter, month total or remaining quota, and rate. In remaining mode,
	 * showtotal becomes the limit in bytes minus usage and can go negative. ChangeFlowData then
	 * prints it with a leading "-".
	 */
	public void updateinfo(int nettype, long total, long down, long up) {
		try {
			if (fs.FloatStyle == 3) {
				mFloatView.setVisibility(View.GONE);
			} else {
				mFloatView.setVisibility(View.VISIBLE);
				String netString = "";
				String flag = "";
				long showtotal = 0;
				// Hides after noflowhidenum (3) consecutive idle ticks, or at once with no
				// network. Any traffic resets the count. Once hidden, the view becomes visible
				// again on the next call that reaches the visible branch.
				if (fs.is_hidenoflow) {
					if (down + up == 0) {
						noflowcnt++;
						if (nettype == 0 || noflowcnt >= noflowhidenum) {
							mFloatView.setVisibility(View.GONE);
							return;
						}
					} else {
						noflowcnt = 0;
					}
				}

				if (nettype != 0) {
					if (nettype == 2) {
						netString = "G";
						showtotal = fs.gsmvol;
					} else if (nettype == 1) {
						netString = "C";
						showtotal = fs.cdmavol;
					} else {
						netString = "★";
						showtotal = fs.wifivol;
					}

					if (fs.is_showRemainFlow) {
						flag = "※";
						showtotal = showtotal * fs.MB - total;
					} else {
						showtotal = total;
					}
					mFloatView.setTextColor(fs.FloatTextColor);
					if (fs.FloatStyle == 0) {
						if (!fs.is_showDoubleLink) {
							SetFloatText(netString + flag + " "
									+ ChangeFlowData(showtotal) + "  "
									+ ChangeFlowData(down + up) + "/S");
						} else {
							SetFloatText(netString + flag + " "
									+ ChangeFlowData(showtotal) + "  " + ChangeFlowData(up)
									+ " / " + ChangeFlowData(down));
						}
					} else if (fs.FloatStyle == 1) {

						// In style 1 an idle tick shows the month figure instead of a rate,
						// coloured by type, so the overlay is never empty while connected.
						if (down + up != 0) {
							if (fs.is_showDoubleLink) {
								SetFloatText(ChangeFlowData(up) + " / "
										+ ChangeFlowData(down));

							} else {
								SetFloatText(ChangeFlowData(down + up) + "/S");

							}
						} else {
							if (nettype == 3) {
								mFloatView.setTextColor(Color.LTGRAY);
							} else if (nettype == 1) {
								mFloatView.setTextColor(this.getResources()
										.getColor(R.color.android40_green_C));
							}else{
								mFloatView
								.setTextColor(this.getResources()
										.getColor(R.color.android40_blue_G));
							}
							SetFloatText(flag + ChangeFlowData(showtotal));
						}
					} else if (fs.FloatStyle == 2) {
						if (!fs.is_showDoubleLink) {
							SetFloatText(ChangeFlowData(down + up) + "/S");
						} else {
							SetFloatText(ChangeFlowData(up) + " / " + ChangeFlowData(down));
						}
					}
				} else {
					// Offline display. Style 0 shows "!" and the month figure of whichever mobile
					// type has more received bytes, using the value from fs.getMobileType only on
					// a tie. If that value is neither 1 nor 2, operator stays empty and the figure
					// stays 0. Styles 1 and 2 hide the view.
					String operator = "";
					long showflow = 0;
					if (fs.FloatStyle == 0) {
						int typetemp = fs.getMobileType(myservice.this);
						if (cdmaTotal[0] > gsmTotal[0]) {
							typetemp = 1;
						} else if (cdmaTotal[0] < gsmTotal[0]) {
							typetemp = 2;
						}

						if (typetemp == 1) {
							// CDMA
							operator = "C";
							showflow = cdmaTotal[0] + cdmaTotal[1];
							if (fs.is_showRemainFlow) {
								operator = "C※";
								showflow = fs.cdmavol * fs.MB - showflow;
							}

						} else if (typetemp == 2) {
							// GSM
							operator = "G";
							showflow = gsmTotal[0] + gsmTotal[1];
							if (fs.is_showRemainFlow) {
								operator = "G※";
								showflow = fs.gsmvol * fs.MB - showflow;
							}

						}
						SetFloatText("!" + operator + " "
								+ ChangeFlowData(showflow));

					} else if (fs.FloatStyle == 1 || fs.FloatStyle == 2) {
						mFloatView.setVisibility(View.GONE);
					}
				}

			}
		} catch (Exception e) {
			fs.log(e);
		}
	}

	/**
	 * Compact size string for the overlay: the sign is split off, then the largest fitting unit is
	 * chosen with fewer decimals for larger values. Example: 500 gives "500B", 150 * fs.MB gives
	 * "150M", and -1500 gives a "-" followed by 1500 / fs.KB with one decimal and "K". The string
	 * is empty if formatting throws.
	 */
	public  String ChangeFlowData(long value) {
		String symbol = "";
		String B = "";
		String rs = "";
		try {
			if (value < 0) {
				value = 0 - value;
				symbol = "-";
			}
			if (value >= 1000 * fs.MB) {
				B = "G";
				rs = String.format("%1.2f", (float) value / fs.GB);
			} else if (value >= 100 * fs.MB) {
				B = "M";
				rs = String.format("%1.0f", (float) value / fs.MB);
			} else if (value >= 1000 * fs.KB) {
				B = "M";
				rs = String.format("%1.1f", (float) value / fs.MB);
			} else if (value >= 100 * fs.KB) {
				B = "K";
				rs = String.format("%1.0f", (float) value / fs.KB);
			} else if (value >= 1000) {
				B = "K";
				rs = String.format("%1.1f", (float) value / fs.KB);
			} else {
				B = "B";
				rs = value + "";
			}

			rs = symbol + rs + B;
		} catch (Exception e) {

		}
		return rs;
	}
	
	
	/**
	 * Saves the arrays under the current todaydate first, so the finished day is stored under its
	 * own keys. On a new day it zeroes the today arrays. If the account month also changed, it
	 * zeroes the month arrays and the save baseline. It then moves todaydate and saves again, so
	 * the new keys exist at once. The arrays are replaced with new objects, so references kept to
	 * the old ones no longer follow the counters.
	 */
	public void saveFlowData() {
		try {
			Update_Notify();
			int date = fs.getDateInt();
			spsave();
			if (date != todaydate) {
				wifiToday = new long[] { 0, 0 };
				cdmaToday = new long[] { 0, 0 };
				gsmToday = new long[] { 0, 0 };
				if (getAccountMonth(date) != getAccountMonth(todaydate)) {
					wifiTotal = new long[] { 0, 0 };
					cdmaTotal = new long[] { 0, 0 };
					gsmTotal = new long[] { 0, 0 };
					beforeTotalCNT = 0;
				}
				todaydate = date;
				spsave();
			}

		} catch (Exception e) {
			fs.log(e);
		}

	}

	/**
	 * Splits a year*10000 + month*100 + day integer and returns year*100 + month of the billing
	 * period. A day before fs.AccountDay belongs to the previous month. Example: with AccountDay
	 * 15, day 10 of month 5 maps to month 4, and day 10 of January maps to December of the
	 * previous year.
	 */
	public static int getAccountMonth(int date) {
		int day = date % 100;
		int month = (date / 100) % 100;
		int year = date / 10000;
		int rsdate = 0;
		if (day >= fs.AccountDay) {
			rsdate = year * 100 + month;
		} else {
			if (month > 1) {
				rsdate = year * 100 + (month - 1);
			} else {
				rsdate = (year - 1) * 100 + 12;
			}

		}
		return rsdate;
	}

	/**
	 * Writes all twelve values; the suffix 0 is received and 2 is sent, followed by either the
	 * account month or the day integer. commit writes synchronously, so this runs on the calling
	 * thread, here the main Handler thread.
	 */
	public void spsave() {
		try {
			SharedPreferences share = getSharedPreferences(fs.dbfile, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = share.edit();
			editor.putLong("WIFI0" + getAccountMonth(todaydate), wifiTotal[0]);
			editor.putLong("WIFI2" + getAccountMonth(todaydate), wifiTotal[1]);

			editor.putLong("WIFI0" + todaydate, wifiToday[0]);
			editor.putLong("WIFI2" + todaydate, wifiToday[1]);

			editor.putLong("CDMA0" + getAccountMonth(todaydate), cdmaTotal[0]);
			editor.putLong("CDMA2" + getAccountMonth(todaydate), cdmaTotal[1]);

			editor.putLong("CDMA0" + todaydate, cdmaToday[0]);
			editor.putLong("CDMA2" + todaydate, cdmaToday[1]);

			editor.putLong("GSM0" + getAccountMonth(todaydate), gsmTotal[0]);
			editor.putLong("GSM2" + getAccountMonth(todaydate), gsmTotal[1]);

			editor.putLong("GSM0" + todaydate, gsmToday[0]);
			editor.putLong("GSM2" + todaydate, gsmToday[1]);
			editor.commit();
		} catch (Exception e) {

		}
	}

	/**
	 * Returns 0 for no available network, 3 when Wi-Fi is connected, and otherwise 1 or 2 for
	 * mobile. The APN extra info is matched against operator lists, and the chosen operator is
	 * remembered in the "cardgsm"/"cardcdma" preferences, so the first sighting of an operator
	 * assigns it a slot. If no list matches, the radio subtype decides: CDMA-family subtypes give
	 * 1 and all others give 2. An exception gives 2.
	 */
	public int getNetType() {
		int rs = 1;
		String card_cdma_string = "cardcdma";
		String card_gsm_string = "cardgsm";
		try {
			ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnectivity.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				NetworkInfo wifi = mConnectivity
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifi.isConnected()) {
					return 3;
				}
				String ex = info.getExtraInfo();
				String card_gsm = fs.GetPreferencesValue(myservice.this, card_gsm_string, "");
				String card_cdma = fs.GetPreferencesValue(myservice.this, card_cdma_string, "");
				if (ex == null || ex.trim().length() == 0)
					ex = "---";
				ex = ex.trim().toLowerCase();
				int subtype = info.getSubtype();

				// ex is tested as a substring of the pipe-separated list. A null or blank extra
				// info becomes "---", which matches neither list and falls through to the subtype test.
				if ((fs.APN_CMCC.contains(ex))
						|| (fs.APN_CUCC.contains(ex))) {
					String op = "cmcc";
					if (fs.APN_CUCC.contains(ex)) {
						op = "cucc";
					}
					// When this operator is already stored in the cdma slot but not the gsm slot,
					// nothing returns here and the method falls through to return rs, which is 1.
					if (card_cdma.equals(op) || card_gsm.equals(op)) {
						if (card_gsm.equals(op))
							return 2;
					} else {
						if (card_gsm.equals("")) {
							fs.SetPreferencesValue(myservice.this, card_gsm_string, op);
							return 2;
						} else if (card_cdma.equals("")) {
							fs.SetPreferencesValue(myservice.this, card_cdma_string, op);
							return 1;
						} else {
							fs.SetPreferencesValue(myservice.this, card_gsm_string, op);
							return 2;
						}
					}
				} else if (fs.APN_CTCC.contains(ex)) {
					String op = "ctcc";
					// When card_cdma already equals "ctcc", the test fails and control falls
					// through to return rs, which is 1; only a gsm-slot match returns 2.
					if (card_cdma.equals(op) || card_gsm.equals(op)) {
						if (!card_cdma.equals(op))
							return 2;
					} else {
						if (card_cdma.equals("")) {
							fs.SetPreferencesValue(myservice.this, card_cdma_string, op);
							return 1;
						} else if (card_gsm.equals("")) {
							fs.SetPreferencesValue(myservice.this, card_gsm_string, op);
							return 2;
						} else {
							fs.SetPreferencesValue(myservice.this, card_cdma_string, op);
							return 1;
						}
					}
				} else if ((subtype >= TelephonyManager.NETWORK_TYPE_CDMA && subtype <= TelephonyManager.NETWORK_TYPE_1xRTT)
						|| subtype == TelephonyManager.NETWORK_TYPE_EVDO_B || subtype == TelephonyManager.NETWORK_TYPE_EHRPD)
					return 1;
				else{
					return 2;
				}
			} else {
				return 0;
			}

		} catch (Exception e) {
			fs.log("getNetType ERROR");
			rs = 2;
		}
		return rs;
	}

	/**
	 * Returns five strings: [0] net type code, [1] SSID or mobile subtype name, [2] IPv4 address,
	 * [3] link speed and signal or the upper-cased APN extra info, [4] BSSID or device id. With no
	 * available network it returns before [0] is filled, so the defaults, including "0", are kept.
	 */
	public String[] getNotifyInfo(Context mcontext) {
		String[] rs = { "0", "/", "0.0.0.0", "/", "/" };
		try {
			ConnectivityManager mConnectivity = (ConnectivityManager) mcontext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnectivity.getActiveNetworkInfo();
			if (info == null || !info.isAvailable()) {
				return rs;
			}
			if (mConnectivity.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).isConnected()) {
				WifiManager wifi = (WifiManager) mcontext
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo winfo = wifi.getConnectionInfo();
				rs[1] = winfo.getSSID();
				rs[2] = getLocalIpAddress();
				rs[3] = winfo.getLinkSpeed() + "MB/s   " + winfo.getRssi()
						+ "dBm";
				rs[4] = "BSSID  " + winfo.getBSSID();
			} else {
				int nettype = info.getSubtype();
				// Subtypes outside 0 to 15 use the name at index 0, so fs.NetWorkType is read only
				// for 0 to 15.
				if (nettype >= 0 && nettype <= 15) {
					rs[1] = fs.NetWorkType[nettype];
				} else {
					rs[1] = fs.NetWorkType[0];
				}

				rs[2] = getLocalIpAddress();
				if (info.getExtraInfo() != null)
					rs[3] = info.getExtraInfo().toUpperCase();
				TelephonyManager phoneManager = (TelephonyManager) mcontext
						.getSystemService(Context.TELEPHONY_SERVICE);
				rs[4] = "IMEI  " + phoneManager.getDeviceId();
			}
		} catch (Exception e) {
			fs.log(e);
		}
		rs[0] = getNetType() + "";
		return rs;
	}

	/**
	 * Builds cell identifiers for the notification: base station, network and system id for CDMA
	 * phones, cid and lac for GSM phones, and nothing for other phone types or a null location.
	 * The string resource prefix is always returned.
	 */
	public String getnetworkinfo(Context context) {
		String returnstr = "";
		try {
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int phonetype = tel.getPhoneType();
			if(phonetype==TelephonyManager.PHONE_TYPE_CDMA){
				CdmaCellLocation cl = (CdmaCellLocation)tel.getCellLocation();
				if(cl!=null){
					returnstr += cl.getBaseStationId();
					returnstr += "/" + cl.getNetworkId();
					returnstr += "/" + cl.getSystemId();
				}
			}else if(phonetype==TelephonyManager.PHONE_TYPE_GSM){

				GsmCellLocation gl = (GsmCellLocation)tel.getCellLocation();
				if (gl != null) {
					returnstr += "CI=" + gl.getCid();
					returnstr += ", LAC=" + gl.getLac();
				}
			}
			 
		} catch (Exception e) {
			fs.log(e);
		}
		return context.getString(R.string.string_cell)+" "+returnstr;
	}
	
	
	/**
	 * Available RAM from ActivityManager, formatted by LongToBForNotice; empty if the lookup
	 * throws.
	 */
	public String getram(Context context) {
		String str = "";
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(minfo);
			str = context.getString(R.string.string_remain)+"  RAM="+LongToBForNotice(minfo.availMem);
		} catch (Exception e) {

		}
		return str;
	}

	/**
	 * Free space on /data as available blocks times block size; empty on any error.
	 */
	public String getrom() {

		String str = "";
		try {
			File root = new File("/data");
			StatFs sf = new StatFs(root.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			str = "ROM=" + LongToBForNotice(availCount * blockSize);
		} catch (Exception e) {

		}
		return str;
	}

	/**
	 * Prefers /storage/sdcard1 when that path exists, otherwise the primary external storage. If
	 * the chosen path reports zero available blocks, it measures the primary external storage
	 * instead. It returns empty when storage is not mounted or on error.
	 */
	public String getsd() {

		String str = "";
		try {
			String state = Environment.getExternalStorageState();
			String path = "";
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				path = "/storage/sdcard1";
				File tempsd = new File(path);
				if (!tempsd.exists()) {
					path = Environment.getExternalStorageDirectory().getPath();
				}

				StatFs sf = new StatFs(path);
				long blockSize = sf.getBlockSize();
				long availCount = sf.getAvailableBlocks();
				if (availCount == 0) {
					path = Environment.getExternalStorageDirectory().getPath();

					sf = new StatFs(path);
					blockSize = sf.getBlockSize();
					availCount = sf.getAvailableBlocks();
				}
				str += "SD=" + LongToBForNotice(availCount * blockSize);
			}
		} catch (Exception e) {

		}
		return str;
	}

	/**
	 * Walks every interface and address and returns the first non-loopback address whose text form
	 * is IPv4. Order follows NetworkInterface enumeration; it returns an empty string when none is
	 * found or enumeration fails.
	 */
	public String getLocalIpAddress() {
		try {
			ArrayList<NetworkInterface> nilist = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : nilist) {
				List<InetAddress> ialist = Collections.list(ni
						.getInetAddresses());
				for (InetAddress address : ialist) {
					if (!address.isLoopbackAddress()) {
						String ipv4 = address.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ipv4))
							return ipv4;
					}
				}
			}
		} catch (SocketException ex) {
		}
		return "";
	}

	// 更新状态栏信息
	public void Update_Notify() {
		// Turns the service foreground with a custom notification when fs.is_showNetInfo is set,
		// and leaves foreground otherwise. For types 1 to 3 it shows today and month usage against
		// the limit and a progress percentage. Example: 250 MB used of a 500 MB limit gives 50.
		// The percentage is capped at 100 and left at 0 when the limit is 0, which avoids division
		// by zero. Codes outside 0 to 3 return before any notification is built.
		try {
			if (!fs.is_showNetInfo) {
				stopForeground(true);
			} else {
				String[] info = getNotifyInfo(this);
				int flag = getNetType();
				if (flag > 3 || flag < 0) {
					return;
				}
				Notification NC = new Notification();
				NC.icon = fs.neticon[flag];
				NC.tickerText = getString(R.string.welcom);
				NC.when = System.currentTimeMillis();
				NC.contentView = new RemoteViews(getApplicationContext()
						.getPackageName(), R.layout.notify);
				String flowinfo = getString(R.string.string_nonet);
				String nettype = getString(R.string.string_nonet);
				int percent = 0;
				switch (flag) {
				case 1:
					nettype = getString(R.string.string_card_cdma);
					flowinfo = getString(R.string.main_thisday)+" "
							+ LongToBForNotice(cdmaToday[0] + cdmaToday[1])
							+ "  "+getString(R.string.main_thismonth)+" "
							+ LongToBForNotice(cdmaTotal[0] + cdmaTotal[1])
							+ " / " + LongToBForNotice(fs.cdmavol * fs.MB);
					percent = fs.cdmavol == 0 ? 0 : (int) ((cdmaTotal[0] + cdmaTotal[1])
							* 100 / (fs.cdmavol * fs.MB));
					break;
				case 2:
					nettype = getString(R.string.string_card_gsm);
					flowinfo = getString(R.string.main_thisday)+" " + LongToBForNotice(gsmToday[0] + gsmToday[1])
							+ "  "+getString(R.string.main_thismonth)+" " + LongToBForNotice(gsmTotal[0] + gsmTotal[1])
							+ " / " + LongToBForNotice(fs.gsmvol * fs.MB);
					percent = fs.gsmvol == 0 ? 0 : (int) ((gsmTotal[0] + gsmTotal[1])
							* 100 / (fs.gsmvol * fs.MB));
					break;
				case 3:
					nettype = "WIFI";
					flowinfo = getString(R.string.main_thisday)+" " + LongToBForNotice(wifiToday[0] + wifiToday[1])
							+ "  "+getString(R.string.main_thismonth)+" " + LongToBForNotice(wifiTotal[0] + wifiTotal[1])
							+ " / " + LongToBForNotice(fs.wifivol * fs.MB);
					percent = fs.wifivol == 0 ? 0 : (int) ((wifiTotal[0] + wifiTotal[1])
							* 100 / (fs.wifivol * fs.MB));
					break;
				}
				percent = percent > 100 ? 100 : percent;
				int txcolor=Color.WHITE;
				NC.contentView.setTextViewText(R.id.nettype_notify, nettype);
				NC.contentView.setProgressBar(R.id.progressBar1_notify, 100,
						percent, false);
				NC.contentView.setTextViewText(R.id.flowinfo_notify, flowinfo);
				NC.contentView.setTextColor(R.id.flowinfo_notify,txcolor);
				NC.contentView.setTextViewText(R.id.datatype_notify, info[1]);
				NC.contentView.setTextViewText(R.id.ip_notify, info[2]);
				NC.contentView.setTextViewText(R.id.apn_notify, info[3]);
				NC.contentView.setTextViewText(R.id.mac_notify, info[4]);
				NC.contentView.setTextViewText(R.id.networkinfo_notify,getnetworkinfo(this));
				NC.contentView.setTextViewText(
						R.id.store_notify,
						getram(this)+", "+getrom()+", "+getsd());
				NC.flags |= Notification.FLAG_ONGOING_EVENT;
				NC.contentIntent = PendingIntent.getActivity(
						getApplicationContext(), 0,
						new Intent(this, main.class), 0);
				// Posting under the same fs.NOTIFY_ID replaces the previous notification instead
				// of adding another.
				startForeground(fs.NOTIFY_ID, NC);
			}
		} catch (Exception e) {
			fs.log(e);
		}

	}

	/**
	 * Size string for the notification with two-letter units. Example: 1536 * fs.KB gives "1.5MB",
	 * and 20 * fs.KB gives "20KB". The two MB branches format alike, as do the two KB branches.
	 * The string is empty if formatting throws.
	 */
	public static String LongToBForNotice(long value) {
		String symbol = "";
		String B = "";
		String rs = "";
		try {
			if (value < 0) {
				value = 0 - value;
				symbol = "-";
			}
			if (value >= fs.GB) {
				B = "GB";
				rs = String.format("%1.1f", (float) value / fs.GB);
			} else if (value >= 10 * fs.MB) {
				B = "MB";
				rs = String.format("%1.1f", (float) value / fs.MB);
			} else if (value >= fs.MB) {
				B = "MB";
				rs = String.format("%1.1f", (float) value / fs.MB);
			} else if (value >= fs.KB * 10) {
				B = "KB";
				rs = String.format("%1.0f", (float) value / fs.KB);
			} else if (value >= fs.KB) {
				B = "KB";
				rs = String.format("%1.0f", (float) value / fs.KB);
			} else {
				B = "B";
				rs = value + "";
			}

			rs = symbol + rs + B;
		} catch (Exception e) {

		}
		return rs;
	}

	/**
	 * Screen on: saves, restores the 1000 ms interval so readdev redraws the overlay again,
	 * restarts the tick after 1 s and refreshes the notification. Screen off: saves and switches
	 * to 5000 ms, so counting continues without redraws. Connectivity changes and the notice
	 * action only rebuild the notification; the float action recreates the overlay.
	 */
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			fs.log(action);
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mHandler.removeCallbacks(mTasks);
				saveFlowData();
				fs.timedelay = 1000;
				mHandler.postDelayed(mTasks, 1000);
				Update_Notify();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mHandler.removeCallbacks(mTasks);
				saveFlowData();
				fs.timedelay = 5000;
				mHandler.postDelayed(mTasks, 1000);
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Update_Notify();
			}else if(BroadCastToService_UpdateNotice.equals(action)){
				Update_Notify();
			}
			else if(BroadCastToService_UpdateFloatWindow.equals(action)){
				Update_Floatview();
			}

		}

	}

}
