/*
 * Shows mobile and Wi-Fi traffic counters held in static arrays of myservice, and switches between
 * a per-day line chart and a six-month bar chart of the same data. onCreate fills the shared fs.dm
 * metrics, which every drawing and width calculation reads, starts myservice and loads the saved
 * fs.is_showday choice. onResume then posts mRunable_Task, which rebuilds the chart area and the
 * totals table. Touching a chart flips fs.is_showday and reposts the task, so the other chart
 * replaces it. Past days and months come from long values in the fs.dbfile preferences and the
 * current ones from myservice; APPExit and onDestroy store the view choice back.
 */
package ssd.floatview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrarix.netraffic.R;

import java.util.Calendar;

public class main extends Activity {
    /**
     * Runs mRunable_Task on the UI thread. Every post is preceded by removeCallbacks, so at most
     * one run stays queued.
     */
    private Handler mHandler = new Handler();
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        try{
        	// Filled before onResume posts the redraw, because the charts and the table column
        	// widths divide its width and height.
        	getWindowManager().getDefaultDisplay().getMetrics(fs.dm);
            Intent it=new Intent();
            it.setClass(this, myservice.class);
            startService(it);
            // Defaults to false, so a first start shows the monthly chart.
            fs.is_showday=fs.GetPreferencesValue(this, "isshowday", false);
        }catch (Exception e) {
		}
    }
    /**
     * Each run rebuilds the chart container from scratch, choosing the view by fs.is_showday, then
     * refreshes the table. Both read the myservice counters as they are at that moment.
     */
    private Runnable mRunable_Task = new Runnable() {
		public void run() {
			try {
				LinearLayout myviewlayout = (LinearLayout)findViewById(R.id.mainlayout);
				myviewlayout.removeAllViews();
				if (fs.is_showday) {
					MyViewPerDay myday=new MyViewPerDay(main.this);
					myviewlayout.addView(myday);
					main.this.setTitle(R.string.views_dayflow);
				} else {
					MyViewPerMonth myline=new MyViewPerMonth(main.this);
					myviewlayout.addView(myline);
					main.this.setTitle(R.string.views_monthflow);
				}
				ShowDataFlow();				
				// Drops any further copy that was posted while this run was executing, such as one
				// from a quick second touch.
				mHandler.removeCallbacks(mRunable_Task);
			} catch (Exception e) {
				fs.log(e);
			}
        }
    };
    /**
     * Sections come in a fixed order. CDMA and GSM appear only when their month total (download
     * plus upload) is nonzero, and WLAN always appears, so a device with no mobile traffic shows
     * just the WLAN block.
     */
    private void ShowDataFlow() {
		try {
			TableLayout mTable=(TableLayout)findViewById(R.id.tabledata);
			mTable.setBackgroundColor(Color.BLACK);
			mTable.removeAllViews();
			if ((myservice.cdmaTotal[0]+myservice.cdmaTotal[1])!=0)
				AddTableToMain(1);
			if ((myservice.gsmTotal[0]+myservice.gsmTotal[1])!=0)
				AddTableToMain(2);
			
			AddTableToMain(3);
		} catch (Exception e) {
			fs.log(e);
		}
	}
    /**
     * Appends four rows for one network: a header with the name and remaining quota, a 5-pixel
     * progress bar, a this-month row and a today row. Each text column is a quarter of the screen
     * width, and index 0 of each counter array is used as download and index 1 as upload. Any
     * nettype other than 1, 2 or 3 adds nothing.
     */
    private void AddTableToMain(int nettype) {
    	try {
    		int WC=LayoutParams.WRAP_CONTENT;
            int FP=LayoutParams.FILL_PARENT;
            
            TableLayout mTable=(TableLayout)findViewById(R.id.tabledata);

            TableRow tableRow=new TableRow(this);
    		String netstr="";
    		long downtotal=0;
    		long uptotal=0;
        	long downtoday=0;
    		long uptoday=0;
    		long limit;
        	
    		if (nettype==1) {
    			netstr=getString(R.string.main_cdma);
    			downtotal=myservice.cdmaTotal[0];
    			uptotal=myservice.cdmaTotal[1];
    			downtoday=myservice.cdmaToday[0];
    			uptoday=myservice.cdmaToday[1];
    			limit=fs.cdmavol;
    		} else if (nettype==2) {
    			netstr=getString(R.string.main_gsm);
    			downtotal=myservice.gsmTotal[0];
    			uptotal=myservice.gsmTotal[1];
    			downtoday=myservice.gsmToday[0];
    			uptoday=myservice.gsmToday[1];
    			limit=fs.gsmvol;
    		} else if (nettype==3) {
    			netstr=getString(R.string.main_wlan);
    			downtotal=myservice.wifiTotal[0];
    			uptotal=myservice.wifiTotal[1];
    			downtoday=myservice.wifiToday[0];
    			uptoday=myservice.wifiToday[1];
    			limit=fs.wifivol;
    		} else {
    			return;
    		}
    		
    		//color for background
    		int colornow=Color.WHITE;
    		// Limit is in units of fs.MB, and 0 means no quota, so the row stays white and the bar
    		// is hidden. With limit 100 and 85*fs.MB used, usage is at least 80 percent but below
    		// 90, so the row turns yellow.
    		if (limit==0) {
    			colornow = Color.WHITE;
    		} else if ((downtotal + uptotal) >= (1 * limit * fs.MB)) {
    			colornow = Color.RED;
    		} else if ((downtotal + uptotal) >= (0.9 * limit * fs.MB)) {
    			colornow = 0xFFEE3B3B;
    		} else if ((downtotal + uptotal) >= (0.8 * limit * fs.MB)) {
    			colornow = Color.YELLOW;
    		} else if ((downtotal + uptotal) >= (0.5 * limit * fs.MB)) {
    			colornow = Color.GREEN;
    		} else {
    			colornow = Color.GRAY;
    		}
    		tableRow.setBackgroundColor(colornow);
    		
			int screenwidth = fs.dm.widthPixels;
    		TextView t1=new TextView(this);
    		TextView t2=new TextView(this);
            TextView t3=new TextView(this);
            TextView t4=new TextView(this);
            t1.setWidth(screenwidth/4);
            t1.setText(netstr);
            t1.setTypeface(null, Typeface.BOLD);
            // Remaining quota in bytes. Once usage passes the limit the difference is negative,
            // and GetDataInfo prints it with a leading "-".
            t2.setText(GetDataInfo(fs.MB*limit-(uptotal+downtotal)));
            t2.setTypeface(null,Typeface.BOLD);
            t3.setText(R.string.string_uplink);
            t4.setText(R.string.string_downlink);
            t3.setTypeface(null,Typeface.BOLD );
            t4.setTypeface(null, Typeface.BOLD);
            t1.setTextColor(Color.BLACK);
            t2.setTextColor(Color.BLACK);
            t3.setTextColor(Color.BLACK);
            t4.setTextColor(Color.BLACK);
            tableRow.addView(t1);
            tableRow.addView(t2);
            tableRow.addView(t3);
            tableRow.addView(t4);
            mTable.addView(tableRow, new TableLayout.LayoutParams(FP, WC));

            //color for progress bar
            ProgressBar bar = getMyProgressBar(this);
            
            if (limit==0) {
            	bar.setVisibility(View.GONE);
            } else  {
            	bar.setVisibility(View.VISIBLE);
            	// Usage is cut to whole fs.MB units before scaling. For example, 85.7 MB used of a
            	// 100 limit gives 85*100/100 = 85 on the 0..100 bar.
            	bar.setProgress((int) ((uptotal + downtotal) / fs.MB * 100 / limit));
            }
            mTable.addView(bar, new TableLayout.LayoutParams(FP, 5));
            
            TextView tv1=new TextView(this);
            TextView tv2=new TextView(this);
            TextView tv3=new TextView(this);
            TextView tv4=new TextView(this);
            
            TextView tv11=new TextView(this);
            TextView tv21=new TextView(this);
            TextView tv31=new TextView(this);
            TextView tv41=new TextView(this);

            tv1.setTypeface(null, Typeface.BOLD_ITALIC);
            tv2.setTypeface(null, Typeface.BOLD_ITALIC);
            tv3.setTypeface(null, Typeface.BOLD_ITALIC);
            tv4.setTypeface(null, Typeface.BOLD_ITALIC);
            
            tv11.setTypeface(null, Typeface.BOLD_ITALIC);
            tv21.setTypeface(null, Typeface.BOLD_ITALIC);
            tv31.setTypeface(null, Typeface.BOLD_ITALIC);
            tv41.setTypeface(null, Typeface.BOLD_ITALIC);
            
            // The detail rows reuse the quota colour as their text colour, shown against the black
            // table background set in ShowDataFlow.
            tv1.setTextColor(colornow);
            tv2.setTextColor(colornow);
            tv3.setTextColor(colornow);
            tv4.setTextColor(colornow);
            
            tv11.setTextColor(colornow);
            tv21.setTextColor(colornow);
            tv31.setTextColor(colornow);
            tv41.setTextColor(colornow);
            
            tv1.setWidth(screenwidth/4);
            tv2.setWidth(screenwidth/4);
            tv3.setWidth(screenwidth/4);
            tv4.setWidth(screenwidth/4);
            
            tv11.setWidth(screenwidth/4);
            tv21.setWidth(screenwidth/4);
            tv31.setWidth(screenwidth/4);
            tv41.setWidth(screenwidth/4);
            
            tv1.setText(getString(R.string.main_thismonth));
            tv2.setText(GetDataInfo((uptotal+downtotal)));
            tv3.setText(GetDataInfo(uptotal));
            tv4.setText(GetDataInfo(downtotal));
            tv11.setText(R.string.main_thisday);
            tv21.setText(GetDataInfo((uptoday+downtoday)));
            tv31.setText(GetDataInfo(uptoday));
            tv41.setText(GetDataInfo(downtoday));

            TableRow tableRow1=new TableRow(this);
            tableRow1.addView(tv1);
            tableRow1.addView(tv2);
            tableRow1.addView(tv3);
            tableRow1.addView(tv4);
            mTable.addView(tableRow1, new TableLayout.LayoutParams(FP, WC));
            
            TableRow tableRow2=new TableRow(this);
            tableRow2.addView(tv11);
            tableRow2.addView(tv21);
            tableRow2.addView(tv31);
            tableRow2.addView(tv41);
            mTable.addView(tableRow2, new TableLayout.LayoutParams(FP, WC));
		} catch (Exception e) {
			fs.log(e);
		}
	}
    
    /**
     * Picks the largest unit the magnitude reaches. Below fs.KB it prints the raw count with " B";
     * otherwise it prints a float quotient with one decimal for KB and MB or two for GB. For
     * example, 2.5 times fs.MB gives "2.5 MB" and -3 gives "-3 B". String.format uses the default
     * locale, so the decimal separator can differ.
     */
    public static String GetDataInfo(long value){
    	String s = "";
        try{
        	String symbol = "";
        	if (value<0) {
    			symbol = "-";
    			// Formatting works on the magnitude, and the sign is put back as a prefix at the
    			// end.
    			value = 0 -value;
        	}
        	s = value+" B";
        	if (value>=fs.GB) {
				s = String.format("%1.2f", (float)value/(fs.GB)) +" GB";
			} else if (value>=10*fs.MB) {
				s = String.format("%1.1f", (float)value/(fs.MB)) +" MB";
			} else if (value>=fs.MB) {
				s = String.format("%1.1f", (float)value/(fs.MB)) +" MB";
			} else if (value>=10*fs.KB) {
				s = String.format("%1.1f", (float)value/(fs.KB)) +" KB";
			} else if (value>=fs.KB) {
				s = String.format("%1.1f", (float)value/(fs.KB)) +" KB";
			}
        	s = symbol+s;
        }catch (Exception e) {
		}
        return s;  
    }
    /**
     * Returns year*100 + month, adding 1 because Calendar.MONTH is zero-based. This matches the
     * YYYYMM prefix of the per-day keys read by MyViewPerDay.
     */
    public int GetMonth(){
    	// Fallback, returned only if the Calendar calls throw.
    	int month = 201212;
        try{
            Calendar calendar = Calendar.getInstance(); 
            month = (calendar.get(Calendar.YEAR)*100+calendar.get(Calendar.MONTH) + 1);
        }catch (Exception e) {
		}
        return month;  
    }
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	try {
    		menu.add(0, 1, 1, R.string.menu_setting)
            .setIcon(getResources().getDrawable(android.R.drawable.ic_menu_preferences));
    		menu.add(0, 2, 2, R.string.menu_about)
            .setIcon(getResources().getDrawable(android.R.drawable.ic_menu_info_details));
            menu.add(0, 3, 3, R.string.menu_exit)
            .setIcon(getResources().getDrawable(android.R.drawable.ic_lock_power_off));
		} catch (Exception e) {
			fs.log(e);
		}
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * A code wrapped in the four-character markers at both ends, and longer than eight characters
     * so the middle is not empty, is broadcast as a SECRET_CODE intent with the middle part as the
     * URI host. Any other non-empty code opens in the dialer through ACTION_DIAL, which only shows
     * the number. "#" is percent-encoded because in a tel: URI it would otherwise start the
     * fragment and cut the number short.
     */
    public static void send_SecretCode(Context context ,String phonecode){
        if(phonecode.length() > 8 && phonecode.startsWith("*#*#") && phonecode.endsWith("#*#*")) {      
            Intent secretIntent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + phonecode.substring(4,phonecode.length()-4)));
            context.sendBroadcast(secretIntent);   
        }else{   
            if(phonecode.equals("")){  
                return;   
            }   
            String USSD = phonecode.replace("#", Uri.encode("#"));   
            Uri uri = Uri.parse("tel:" + USSD);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);   
            context.startActivity(intent);   
        }   
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The ids match the items added in onCreateOptionsMenu, and the super call still runs
        // after each case.
        switch (item.getItemId()) {
        case 1:
            Intent it=new Intent();
            it.setClass(this, Setting.class);
            startActivity(it);
            break;
        case 2:
            HelpDialog(this);
            break;
        case 3:
        	APPExit();
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
    /**
     * Shows the About text in an EditText inflated from R.layout.help. The positive button has an
     * empty listener and only closes the dialog.
     */
    public static void HelpDialog(final Context context) {
    	try {
    		LayoutInflater factory = LayoutInflater.from(context);
    		final View dialogView= factory.inflate(R.layout.help, null);
    		EditText mText=(EditText)dialogView.findViewById(R.id.helptext);
    		mText.setText(context.getString(R.string.About));
    		new AlertDialog.Builder(context)
    		    .setView(dialogView).setTitle(context.getString(R.string.app_name))
    		    .setPositiveButton(R.string.string_getpoints, new DialogInterface.OnClickListener() {
    		    	public void onClick(DialogInterface dialog, int whichButton) {
    		        }})
    			.show();
    	} catch (Exception e) {
		}
    }
    /**
     * Shared by the Exit menu item, the back key and AlertExit. It saves the view choice, cancels
     * pending redraws and finishes the activity.
     */
    public void APPExit() {
    	try {
    		fs.SetPreferencesValue(this, "isshowday", fs.is_showday);
    		mHandler.removeCallbacks(mRunable_Task);
		} catch (Exception e) {
			fs.log(e);
		}
		finish();
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning true consumes the back key, so the default back handling does not also run.
    	if (keyCode==KeyEvent.KEYCODE_BACK) {
    		try {
    			APPExit();
    			return true;
			}catch (Exception e) {
    			fs.log(e);
			}
    	} 
    	return super.onKeyDown(keyCode, event);
    }
	/**
	 * Only the positive button leads to APPExit; the negative button and cancelling just close the
	 * dialog.
	 */
	public void AlertExit()
	{
		try {
			new AlertDialog.Builder(this)
	        .setTitle(R.string.menu_exit)
	        .setMessage(R.string.exit_note)
	        .setPositiveButton(R.string.menu_exit, new DialogInterface.OnClickListener()
	        {  
	            public void onClick(DialogInterface dialoginterface, int i)  
	            {  
	            	APPExit();
	            } 
	        }) 
	        .setNegativeButton(R.string.string_supportauthor, new DialogInterface.OnClickListener() {
	        	 
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
	        .setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
				}})
			.show(); 
		} catch (Exception e) {
			fs.log(e);
		}
	}
    /**
     * Removing the task first keeps a single queued run, and the short delay lets the redraw
     * happen after the activity has resumed.
     */
    protected void onResume() {
    	try {
    		mHandler.removeCallbacks(mRunable_Task);
            mHandler.postDelayed(mRunable_Task, 100);
		} catch (Exception e) {
		}
    	super.onResume(); 
    }
    @Override
    public void onPause() { 
    	try {
    		// Stops a queued redraw from touching views while the activity is not in front.
    		mHandler.removeCallbacks(mRunable_Task);
		} catch (Exception e) {
		}
        super.onPause();
    }
    @Override
    public void onDestroy() {
    	try{
    		// Saved here as well, since the activity can be destroyed without going through
    		// APPExit.
    		fs.SetPreferencesValue(this, "isshowday", fs.is_showday);
    		mHandler.removeCallbacks(mRunable_Task);
    	}catch (Exception e) {
    	}
    	super.onDestroy();
    }
    /**
     * Line chart of this month's daily totals for CDMA and GSM, with one x slot per day from 1 to
     * 31 and y in MB.
     */
    private class MyViewPerDay extends View {
         
        public MyViewPerDay(Context context) {
            super(context);
        }
        protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			try {
				// The plot area is five sixths of the screen width and a third of its height. Its
				// origin (orx, ory) is the lower-left corner, so larger values get smaller y.
				float wp = fs.dm.widthPixels -fs.dm.widthPixels / 6;
				float hp = fs.dm.heightPixels / 3;
				float winterval = wp / 31;
				float hinterval = hp / 10;
				float orx = fs.dm.widthPixels / 14;
				float ory = hp + fs.dm.heightPixels / 20;

				int mon = GetMonth();
				int tempmon = mon * 100;
				long[] cdma = new long[32];
				long[] gsm = new long[32];
				// Day of month, taken as the last two digits of fs.getDateInt(). Only days 1 to
				// day are filled and plotted.
				int day=fs.getDateInt()%100;
				
				for (int i = day; i >= 1; i--) {
					if (i==day) {
						cdma[i] = myservice.cdmaToday[0]+myservice.cdmaToday[1];
						gsm[i] = myservice.gsmToday[0]+myservice.gsmToday[1];
					} else {
						// Past days are read as two stored keys summed. For day 7 the keys are
						// "CDMA0" and "CDMA2" followed by the GetMonth value and "07". Today uses
						// the live myservice counters instead.
						cdma[i] = getdata("CDMA0" + (tempmon + i)) +getdata("CDMA2" + (tempmon + i));
						gsm[i] = getdata("GSM0" + (tempmon + i)) + getdata("GSM2" + (tempmon + i));
					}
				}

				// The y scale never drops below fs.MB bytes. This keeps max above zero for the
				// division that gives hx.
				long maxlong=fs.MB;
				// Remembers which series set the peak and stays true when neither exceeds fs.MB.
				// It picks the colour of the top line.
				boolean iscdmamax=true;
				for (int i = 1; i <= day; i++) {
					if (cdma[i] > maxlong) {
						maxlong = cdma[i];
						iscdmamax=true;
					}
					if (gsm[i] > maxlong) {
						maxlong = gsm[i];
						iscdmamax=false;
					}
				}
				
				float max = (float) ((double) maxlong / fs.MB);
				// Pixels per MB, so a value of max MB reaches the top edge at ory - hp.
				float hx = hp / max;
				canvas.drawColor(0xEF000000);
				Paint paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
				paint.setAntiAlias(true);
				paint.setStyle(Style.FILL);
				paint.setStrokeWidth(2);
				paint.setTextSize(16);
				paint.setColor(getResources().getColor(R.color.android40_green_C));
				canvas.drawLine(orx, 10, orx + fs.dm.widthPixels / 20, 10, paint);
				canvas.drawText(getString(R.string.string_card_cdma),orx + fs.dm.widthPixels / 20 + 2, (fs.dm.widthPixels / 80 + 10),paint);
				paint.setColor(getResources().getColor(R.color.android40_blue_G));
				canvas.drawLine(orx + fs.dm.widthPixels / 20 + 50, 10,orx + fs.dm.widthPixels / 10 + 50, 10, paint);
				canvas.drawText(getString(R.string.string_card_gsm),orx + fs.dm.widthPixels / 10 + 52, (fs.dm.widthPixels / 80 + 10),paint);

				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(1);
				paint.setTextSize(16);
				paint.setAntiAlias(true);

				paint.setColor(0xAFFFFFFF);
				// draw left vol line
				canvas.drawLine(orx, ory, orx, ory - hp, paint);
				// draw top vol line
				if (iscdmamax)
					paint.setColor(0x9FFFFF00);
				else
					paint.setColor(0x9F00FF00);
				canvas.drawLine(orx, ory - hp, orx + wp, ory - hp, paint);
				canvas.drawText(String.format("%1.1f", max), orx + wp, (ory - hp + 4),paint);
				// draw 0 line
				paint.setColor(0xAFFFFFFF);
				canvas.drawLine(orx, ory, orx + wp, ory, paint);
				if (iscdmamax)
					paint.setColor(0x9F00FF00);
				else
					paint.setColor(0x9FFFFF00);
				paint.setColor(0xefffffff);
				canvas.drawText(getString(R.string.views_dayflowmax),
						orx + wp - fs.dm.widthPixels / 80,
						(ory - 10 * hinterval - 15), paint);
				canvas.drawText("MB", 0, (fs.dm.widthPixels / 80 + 10),paint);
				canvas.drawText(getString(R.string.views_day), orx + wp,	(ory + 15), paint);
				canvas.drawText("0", 0, (ory + 4), paint);
				// Ten gridlines split the height, labelled max/10*(i+1) with fewer decimals for a
				// larger max. For example, max 25 gives 3, 5, 8 and so on after rounding to whole
				// numbers.
				for (int i = 0; i < 10; i++) {
					paint.setColor(0x30FFFFFF);
					paint.setAntiAlias(false);
					canvas.drawLine(orx, ory - hinterval * (i + 1), orx + wp,
							ory - hinterval * (i + 1), paint);
					paint.setColor(0xefffffff);
					paint.setAntiAlias(true);
					paint.setStyle(Style.FILL);
					if (max >= 10)
						canvas.drawText(String.format("%1.0f", max / 10	* (i + 1)), 0,
								(ory - hinterval * (i + 1) + 4), paint);
					else if (max >= 1)
						canvas.drawText(String.format("%1.1f", max / 10	* (i + 1)), 0,
								(ory - hinterval * (i + 1) + 4), paint);
					else
						canvas.drawText(String.format("%1.2f", max / 10	* (i + 1)), 0,
								(ory - hinterval * (i + 1) + 4), paint);
				}

				paint.setStrokeWidth(1);
				paint.setColor(0xefffffff);
				canvas.drawText("1", (orx), (ory + 15), paint);
				int daylabel=0;
				// Day i sits at orx + winterval*(i-1). Each segment joins day i to day i-1, so day
				// 1 gets no segment of its own and nothing is drawn past today.
				for (int i = 1; i < 32; i++) {
					paint.setColor(0x30FFFFFF);
					paint.setStrokeWidth(1);
					paint.setAntiAlias(false);
					// The gridline of fs.AccountDay is drawn thicker and in magenta.
					if (i==fs.AccountDay) {
						paint.setColor(0x4FFF00FF);
						paint.setStrokeWidth(3);
					}
					if (i != 1) {
						canvas.drawLine(orx + winterval * (i - 1), ory, orx + winterval * (i - 1), ory - hp, paint);
					}

					paint.setStrokeWidth(2);
					paint.setAntiAlias(true);
					// gsm here
					paint.setColor(getResources().getColor(R.color.android40_blue_G));
					float value = (float) gsm[i] / fs.MB;
					if (i != 1 && i <= day) {
						canvas.drawLine((orx + winterval * (i - 1)),(ory - hx * value),
								(orx + winterval * (i - 2)),ory - hx * ((float) gsm[i - 1] / fs.MB),paint);
					}
					// Only today's point gets a text value, and only when it is at least 0.01 MB.
					if (i == day && value >= 0.01) {
						canvas.drawText(String.format("%1.2f", value) + "MB",(orx + winterval * (i - 1)),(ory - hx * value), paint);
					}
					paint.setColor(0x7F00FF00);
					paint.setColor(getResources().getColor(R.color.android40_green_C));
					value = (float) cdma[i] / fs.MB;
					if (i != 1 && i <= day) {
						canvas.drawLine((orx + winterval * (i - 1)), (ory - hx * value),
										(orx + winterval * (i - 2)),ory - hx * ((float) cdma[i - 1] / fs.MB), paint);
					}
					daylabel+=1;
					if (i == day && value >= 0.01) {
						canvas.drawText(String.format("%1.2f", value) + "MB",
								(orx + winterval * (i - 1)),
								(ory - hx * value), paint);
					}
					// daylabel follows i, so odd days 1, 3, 5 … get an axis label.
					if (daylabel%2==1) {
						paint.setStrokeWidth(1);
						paint.setColor(0xefffffff);
						canvas.drawText("" + (daylabel),(orx + winterval * (i - 1)), (ory + 15), paint);
					}
				}
			} catch (Exception e) {
			}
        }
        /**
         * A tap switches fs.is_showday to the monthly chart and posts the rebuild after 500 ms.
         * Returning true keeps the later events of the gesture coming to this view.
         */
        public boolean onTouchEvent(MotionEvent event) {
        	try {
        		switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	fs.is_showday=false;
                	mHandler.removeCallbacks(mRunable_Task);
					mHandler.postDelayed(mRunable_Task, 500);
                    break;
                }
			} catch (Exception e) {
			}
            return true;
        }
         
    }
	/**
	 * Bar chart of six periods ending at the month from myservice.getAccountMonth. Each slot holds
	 * a GSM bar and a CDMA bar, with lines joining them across slots.
	 */
	private class MyViewPerMonth extends View {

		public MyViewPerMonth(Context context) {
			super(context);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			try {
				float wp = fs.dm.widthPixels-fs.dm.widthPixels / 6;
				float hp = fs.dm.heightPixels /3;
				float winterval = wp / 6;
				float hinterval = hp / 10;
				float orx = fs.dm.widthPixels / 14;
				float ory = hp+fs.dm.heightPixels / 20;
				
				// Slot 5 is this period, taken from the live myservice totals. Slots 4 down to 0
				// are earlier months, read from stored keys such as "CDMA0" plus a YYYYMM number.
				int mon =myservice.getAccountMonth(fs.getDateInt());
				int tempmon=mon;
				long[] cdma = new long[6];
				long[] gsm = new long[6];
				
				// The y scale starts at the larger quota so both quota lines fit, then grows to
				// the largest monthly total. It is in bytes here and is divided back to MB after
				// the loop.
				double maxvalue = fs.gsmvol>fs.cdmavol?fs.gsmvol:fs.cdmavol;
				maxvalue*=fs.MB;
				for (int i = 5; i >=0; i--) {
					// Month 00 wraps to December of the year before. For a mon of YYYY02, slot 4
					// reads YYYY01 and slot 3 reads the previous year's 12.
					if (tempmon%100==0)
						tempmon=((mon/100)-1)*100+12;
					if (i==5) {
						cdma[i] = (myservice.cdmaTotal[0]+myservice.cdmaTotal[1]);
						gsm[i] = (myservice.gsmTotal[0]+myservice.gsmTotal[1]);
					} else {
						cdma[i] = getdata("CDMA0" + (tempmon))+getdata("CDMA2" + (tempmon));
						gsm[i] = getdata("GSM0" + (tempmon))+getdata("GSM2" + (tempmon));
					}
					tempmon--;
					if (cdma[i]>maxvalue)
						maxvalue=cdma[i];
					if (gsm[i]>maxvalue)
						maxvalue=gsm[i];
				}
				maxvalue/=fs.MB;
				float hx=(float) (hp/maxvalue);
				
				canvas.drawColor(0xEF000000);
				Paint paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
				paint.setAntiAlias(true);
				paint.setStyle(Style.FILL);
				paint.setStrokeWidth(2);
				paint.setTextSize(16);
				paint.setColor(getResources().getColor(R.color.android40_green_C));
				canvas.drawLine(orx, 10,orx + fs.dm.widthPixels / 20, 10, paint);
				canvas.drawText(getString(R.string.string_card_cdma),orx + fs.dm.widthPixels / 20 + 2, (fs.dm.widthPixels / 80 + 10),paint);
				paint.setColor(getResources().getColor(R.color.android40_blue_G));
				canvas.drawLine(orx + fs.dm.widthPixels / 20 + 50, 10,orx + fs.dm.widthPixels / 10 + 50, 10, paint);
				canvas.drawText(getString(R.string.string_card_gsm),orx + fs.dm.widthPixels / 10 + 52, (fs.dm.widthPixels / 80 + 10),paint);
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(1);
				paint.setTextSize(16);
				paint.setAntiAlias(true);

				paint.setColor(0xAFFFFFFF);
				canvas.drawLine(orx, ory, orx, ory - hp, paint);
				//draw cdma vol
				paint.setColor(getResources().getColor(R.color.android40_green_C)& 0x9FFFFFFF);
				canvas.drawLine(orx, ory - fs.cdmavol * hx, orx + wp, ory - fs.cdmavol * hx,paint);
				canvas.drawText(""+fs.cdmavol,orx + wp, (ory - fs.cdmavol * hx+4),paint);
				
				paint.setColor(0xAFFFFFFF);
				canvas.drawLine(orx, ory, orx + wp, ory, paint);
				//draw gsm vol
				paint.setColor(getResources().getColor(R.color.android40_blue_G)& 0x9FFFFFFF);
				canvas.drawLine(orx, ory-fs.gsmvol*hx, orx + wp, ory-fs.gsmvol*hx,paint);
				canvas.drawText(""+fs.gsmvol,orx + wp, (ory-fs.gsmvol*hx+4),paint);
				
				paint.setColor(0xefffffff);
				canvas.drawText(getString(R.string.views_monthflowmax), orx + wp-fs.dm.widthPixels/80, (ory-10*hinterval-15), paint);
				canvas.drawText("MB", 0, (fs.dm.widthPixels / 80 + 10),paint);
				canvas.drawText(getString(R.string.views_month), orx + wp, (ory + 15),paint);
				canvas.drawText("0", 0, (ory+4), paint);

				for (int i = 0; i < 10; i++) {
					paint.setColor(0x30FFFFFF);
					paint.setAntiAlias(false);
					canvas.drawLine(orx, ory - hinterval * (i + 1), orx + wp, ory- hinterval * (i + 1), paint);
					paint.setColor(0xefffffff);
					paint.setAntiAlias(true);
					paint.setStyle(Style.FILL);
					if (maxvalue >= 10)
						canvas.drawText(String.format("%1.0f", maxvalue / 10
								* (i + 1)), 0, (ory - hinterval * (i + 1)+4), paint);
					else if (maxvalue >= 1)
						canvas.drawText(String.format("%1.1f", maxvalue / 10
								* (i + 1)), 0, (ory - hinterval * (i + 1)+4), paint);
					else
						canvas.drawText(String.format("%1.2f", maxvalue / 10
								* (i + 1)), 0, (ory - hinterval * (i + 1)+4), paint);
				}
				paint.setAntiAlias(true);
				// Slot 0 is labelled five months back. With month 3, (3+12-5)%12 = 10, and a
				// result of 0 maps to 12.
				int monthlabel=(((mon%100+12)-5)%12);
				if (monthlabel==0) {
					monthlabel=12;
				}
				paint.setStrokeWidth(1);
				paint.setColor(0xefffffff);
				canvas.drawText(""+monthlabel, orx, (ory + 15), paint);
				for (int i=0;i<6;i++) {
					paint.setColor(0x30FFFFFF);
					paint.setStrokeWidth(1);
					paint.setAntiAlias(false);
					if (i!=0) {
						canvas.drawLine(orx + winterval * i, ory, orx + winterval* i, ory - hp, paint);
					}
					
					paint.setStrokeWidth(2);
					paint.setAntiAlias(true);
					
					float value=(float) gsm[i]/fs.MB;
					//gsm here
					if (i!=0) {
						paint.setStrokeWidth(1);
						paint.setColor(getResources().getColor(R.color.android40_blue_G));
						float valuebefore=(float) gsm[i-1]/fs.MB;
						// Lines join the middles of the bars. GSM bars span 0 to 0.1 of a slot and
						// CDMA bars 0.1 to 0.2, so the lines run at 0.05 and 0.15.
						canvas.drawLine(
								orx + (float) (i+0.05) * winterval,(ory - hx * value),
								orx + (float) (i-1+0.05) * winterval,(float) (ory - hx * valuebefore), paint);
						paint.setStrokeWidth(2);
					}		
					paint.setColor(getResources().getColor(R.color.android40_blue_G));
					canvas.drawRect(orx + winterval * (i), ory - hx * value,(float) (orx + winterval * (i+0.1)), ory, paint);
					if (i==5&&value>=0.01) {
						canvas.drawText(String.format("%1.1f", value) + "MB",(float) (i+0.2) * winterval + orx,(ory - hx * value), paint);
					}
					
					value=(float) cdma[i]/fs.MB;
					if (i!=0) {
						paint.setStrokeWidth(1);
						paint.setColor(getResources().getColor(R.color.android40_green_C));
						float valuebefore=(float) cdma[i-1]/fs.MB;
						canvas.drawLine(
								orx + (float) (i+0.15) * winterval,(ory - hx * value),
								orx + (float) (i-1+0.15) * winterval,(float) (ory - hx * valuebefore), paint);
						paint.setStrokeWidth(2);
					}
					paint.setColor(getResources().getColor(R.color.android40_green_C));
					canvas.drawRect(orx + (float) (i+0.1) * winterval, ory - hx * value,orx + (float) (i+0.2) * winterval, ory, paint);
					// Slot i is labelled (month+7+i)%12. With month 3, slot 5 gives 15%12 = 3, the
					// current month.
					monthlabel=(((mon%100+12)-5+i)%12);
					if (i==5&&value>=0.01) {
						canvas.drawText(String.format("%1.1f", value) + "MB",(float) (i+0.2) * winterval + orx, (ory - hx * value), paint);
					}
						
					if (monthlabel==0) {
						monthlabel=12;
					}
					paint.setStrokeWidth(1);
					paint.setColor(0xefffffff);
					canvas.drawText("" + (monthlabel), (orx + winterval * (i)), (ory + 15), paint);
				}
			} catch (Exception e) {
				fs.log(e);
			}
		}
		/**
		 * A tap switches to the daily chart, in the same way the daily view switches back.
		 */
		public boolean onTouchEvent(MotionEvent event) {
        	try {
        		switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	fs.is_showday=true;
                	mHandler.removeCallbacks(mRunable_Task);
					mHandler.postDelayed(mRunable_Task, 500);
                    break;
                }
			} catch (Exception e) {
				fs.log(e);
			}
            return true;
        }
	}
    public long getdata(String key) {
    	long value=0;
    	try {
    		// Private preferences file fs.dbfile, and a missing key reads as 0. A failed read also
    		// returns 0.
    		SharedPreferences preferences=this.getSharedPreferences(fs.dbfile, Context.MODE_PRIVATE);
    		value=preferences.getLong(key,0);
		} catch (Exception e) {
		}
		return value;
    }
    /**
     * A rounded red shape is clipped from the left, so with max 100 the progress value is the
     * percent of the width shown in red over a translucent blue background.
     */
    private ProgressBar getMyProgressBar(final Context context) {
        ShapeDrawable sDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 
                2, 2, 2, 2, 2, 2, 2, 2 }, null, null));
        sDrawable.getPaint().setColor(Color.parseColor("#FFEE3B3B"));

        ClipDrawable pgDrawable = new ClipDrawable(sDrawable, 
                Gravity.LEFT,
                ClipDrawable.HORIZONTAL);

        ProgressBar myBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        myBar.setIndeterminate(false);
        myBar.setMax(100);

        myBar.setProgressDrawable(pgDrawable);

        myBar.setMinimumHeight(5);

        myBar.setBackgroundColor(0xBF4169E1);

        return myBar;
    }

}
