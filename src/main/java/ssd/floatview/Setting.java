/*
 * Settings screen that loads the preference layout, shows each option's current value as its
 * summary, and handles every change and click itself. A change is copied into static fields of fs,
 * then a broadcast to myservice asks for the floating window (up_fv) or the notification (up_nc)
 * to be redrawn. Returning true lets the framework store the new value; false rejects it. Monthly
 * plan sizes and used traffic are edited in a custom dialog, and a confirmation dialog wipes the
 * counters and the fs.dbfile preferences.
 */
package ssd.floatview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrarix.netraffic.R;

import java.io.File;
import java.util.Locale;

public class Setting extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	//activity传递CheckBox
	  CheckBoxPreference cisauto; 
	  CheckBoxPreference cshownetinfo;
	  CheckBoxPreference cautocut,cshowup,cismove,cismovefullscreen;
	  ListPreference cicon, cmonthday, ciconcolor,ciconbackcolor, cfontsizeListPreference;
	  Preference pcleandata, ewifi, ecdma, egsm;
	  CheckBoxPreference cshowremain;
	  CheckBoxPreference cnoflowshow;
	  
	  
	  //设置项在SharedPreferences中的键
	  String isauto="isauto";
	  String fontsize="fontsize";
	  String autocutkey="autocutkey";
	  String icon="icon";
	  String iconcolor="iconcolor";
	  String iconbackcolor="iconbackcolor";
	  String ismove="ismove";
	  String ismovefullscreen="ismovefullscreen";
	  String showup="showup";
	  String monthday="monthday";
	  //activity传递Edit
	  String wifi="wifivol";
	  String cdma = "cdmavol";
	  String gsm = "gsmvol";
	 
	  
	  String showremain="showremain";
	  String noflowshow="noflowshow";
	  
	  String shownetinfo="shownetinfo";
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // This must run before the findPreference calls, which need these keys to exist in the
	        // XML. A null result would throw at its first use, go to the catch, and leave the
	        // remaining listeners unregistered.
	        addPreferencesFromResource(R.xml.preference);
	        try {
	        	
	        	cisauto = (CheckBoxPreference) findPreference(isauto);
	        	cshownetinfo = (CheckBoxPreference) findPreference(shownetinfo);  
	            cismove = (CheckBoxPreference) findPreference(ismove);
	            cismovefullscreen = (CheckBoxPreference) findPreference(ismovefullscreen);
	            cshowup = (CheckBoxPreference) findPreference(showup);
	            
	            cicon = (ListPreference) findPreference(icon);
	            ciconcolor = (ListPreference) findPreference(iconcolor);
	            ciconbackcolor = (ListPreference) findPreference(iconbackcolor);
	            cmonthday = (ListPreference) findPreference(monthday);
	            
	            cshowremain = (CheckBoxPreference) findPreference(showremain);
	            cnoflowshow = (CheckBoxPreference) findPreference(noflowshow);
	            
	            cautocut= (CheckBoxPreference) findPreference(autocutkey);   	
	            pcleandata = findPreference("cleandata");    
	            
	            cfontsizeListPreference = (ListPreference) findPreference(fontsize);
	            // getEntry gives the display label that matches the stored value, so the summary
	            // shows the chosen label rather than the raw value.
	            cfontsizeListPreference.setSummary(cfontsizeListPreference.getEntry());
	           
	            ewifi = findPreference(wifi);
	            ecdma = findPreference(cdma);
	            egsm = findPreference(gsm);
	            cicon.setSummary(cicon.getEntry());
	            ciconcolor.setSummary(ciconcolor.getEntry());
	            ciconbackcolor.setSummary(ciconbackcolor.getEntry());
	            cmonthday.setSummary(getString(R.string.cursetting)+" "+cmonthday.getEntry());
	            // Plan-size summaries are built from the fs fields rather than from the stored
	            // preferences, so they show whatever fs holds when the screen is created.
	            ewifi.setSummary(getString(R.string.setting_taocan)+" "+ fs.wifivol +"MB");
	            ecdma.setSummary(getString(R.string.setting_taocan)+" "+ fs.cdmavol +"MB");
	            egsm.setSummary(getString(R.string.setting_taocan)+" "+ fs.gsmvol +"MB");
	            cfontsizeListPreference.setSummary(cfontsizeListPreference.getEntry());
	          
	            //listen onPreferenceChange and onPreferenceClick  
	            cisauto.setOnPreferenceChangeListener(this);
	            cshownetinfo.setOnPreferenceChangeListener(this);
	            cicon.setOnPreferenceChangeListener(this);
	            ciconcolor.setOnPreferenceChangeListener(this);
	            ciconbackcolor.setOnPreferenceChangeListener(this);
	            cmonthday.setOnPreferenceChangeListener(this);
	            cismove.setOnPreferenceChangeListener(this);
	            cismovefullscreen.setOnPreferenceChangeListener(this);
	            cshowup.setOnPreferenceChangeListener(this);
	            cautocut.setOnPreferenceChangeListener(this);
	            ewifi.setOnPreferenceChangeListener(this);
				ecdma.setOnPreferenceChangeListener(this);
				egsm.setOnPreferenceChangeListener(this);
				cshowremain.setOnPreferenceChangeListener(this);
	            cnoflowshow.setOnPreferenceChangeListener(this);
	            
	            pcleandata.setOnPreferenceClickListener(this);  
	            ewifi.setOnPreferenceClickListener(this);
	            ecdma.setOnPreferenceClickListener(this);
	            egsm.setOnPreferenceClickListener(this);
	            
	            cfontsizeListPreference.setOnPreferenceChangeListener(this);
	            
	            setTitle(R.string.setting);
		        } 
		        catch (Exception e) {
		        	fs.log(e);
		        }
	    }
	  @Override
	    protected void onResume() {
	        super.onResume();
	    }
	    
	    @Override
	    public void onPause() {
	        super.onPause();
	    }
	    
	    public void onDestroy(){
	    	super.onDestroy();
	    }
	 	public boolean onCreateOptionsMenu(Menu menu) 
	 	{	
	 		// This is the only item, with id 0, which onOptionsItemSelected treats as back.
	 		menu.add(0,0,0,R.string.back); 
	 		return super.onCreateOptionsMenu(menu);
	    }
	    public boolean onOptionsItemSelected(MenuItem item){
	    	super.onOptionsItemSelected(item);
	        switch(item.getItemId())
	        {    
	        // Id 0 closes the screen; the method returns false for every item.
	        case 0: 
	        	finish();
	            break;
	        } 
	        return false;
	    }
	    
	    /**
	     * Informational dialog whose OK button only closes it; any failure while building or
	     * showing it is swallowed.
	     */
	    public void AlertError(String Title,String msg) {
			try {
				new AlertDialog.Builder(this)
					.setTitle(Title)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
						}
					}).show();
			} catch (Exception e) {
			}
		}
	    
	    
	    /**
	     * Confirmation dialog for wiping usage data. The editor is taken before the dialog is
	     * shown but is cleared only on OK, so Cancel leaves everything unchanged.
	     */
	    public void AlertWindow(String Title,String msg) {
			try {
				SharedPreferences share= getSharedPreferences(fs.dbfile, Context.MODE_PRIVATE);
				final SharedPreferences.Editor ed=share.edit();
				new AlertDialog.Builder(this)
					.setTitle(Title)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialoginterface, int i) {
							try {
								// New zeroed two-slot arrays replace both the total and the today
								// counters of all three networks.
								myservice.wifiTotal = new long[2];
								myservice.wifiToday = new long[2];
								myservice.cdmaTotal= new long[2];
								myservice.cdmaToday= new long[2];
								myservice.gsmTotal= new long[2];
								myservice.gsmToday= new long[2];
								
								// This clears every entry in the fs.dbfile preferences, not only
								// the counters.
								ed.clear();
								ed.commit();
								
								fs.SetPreferencesValue(Setting.this,"cardcdma", "");
								fs.SetPreferencesValue(Setting.this,"cardgsm", "");
								
							    // Both views are refreshed so the zeroed values appear at once. A
							    // failure anywhere in this block is swallowed, possibly after only
							    // part of the reset has happened.
							    up_fv();
					        	up_nc();
							}
							catch (Exception e1) {
							}
						}
					})
					.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
	                      public void onClick(DialogInterface dialog, int which) {
	                      }
	                  })
					.show();
			} catch (Exception e) {
			}
		}
	    public void ToastMsg(String s) {
			try {		
				// Short toast centred on screen; errors are ignored.
				Toast toast=Toast.makeText(this, s, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} catch (Exception e) {
			}
		}
		
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	
	        return super.onKeyDown(keyCode, event);
	    }  
		@Override
		public boolean onPreferenceClick(Preference preference) {
			try {
			// Maps the clicked key to an action: the clear-data confirmation, or the plan dialog
			// with 3 for WLAN, 1 for cdma and 2 for gsm, as showdialog expects. Every path returns
			// false, so the click is never reported as consumed.
			if (preference.getKey().equals("cleandata")) {
				    AlertWindow(
							getString(R.string.warning),getString(R.string.setting_cleardata_note));
					
			}else if (preference.getKey().equals(wifi)){
					showdialog(3);
			}else if (preference.getKey().equals(cdma)){
					showdialog(1);
			}else if (preference.getKey().equals(gsm)){
					showdialog(2);
			}
			}
			catch (Exception e) {		
				return false;
			}
			return false;
			
		}
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The first chain runs inside this try, so a parse or cast error there rejects the
			// change with false. Keys it does not match fall through to the second chain below. A
			// key that neither chain matches reaches the final false.
			try {
				  
				  if(preference.getKey().equals(isauto))
				  {
					 
					  // Nothing needs updating here; accepting is enough, because myReceiver reads
					  // isauto from the default preferences this screen writes to.
					  return true;
				  }
				  
				  else if(preference.getKey().equals(icon)){
					  // List values arrive as strings. The parsed number is both the style index
					  // and the index into the iconstyle labels, so "1" gives fs.FloatStyle 1 and
					  // the label entries[1].
					  fs.FloatStyle=Integer.parseInt( (String)newValue);
					  String[] entries=getResources().getStringArray(R.array.iconstyle);
					  preference.setSummary(entries[fs.FloatStyle]);
					  up_fv();
					  return true;
				  }
				  else if  (preference.getKey().equals(ismove))
				  {
					  // Checkbox changes arrive as Boolean, and equals(true) holds only for
					  // Boolean.TRUE, so any other value counts as off.
					  if(newValue.equals(true))
				      {
						  fs.is_canMoveWindow=true;
				      }
				      else
				      {
				    	  fs.is_canMoveWindow=false;
				      }
					  up_fv();
					  return true;
				  }
				  else if  (preference.getKey().equals(ismovefullscreen))
				  {
					  if(newValue.equals(true))
				      {
						  fs.is_canMoveWindowFullScreen=true;
				      }
				      else
				      {
				    	  fs.is_canMoveWindowFullScreen=false;
				      }
					  up_fv();
					  return true;
				  }
				  else if  (preference.getKey().equals(showup))
				  {
					  if(newValue.equals(true))
				    {
				    	fs.is_showDoubleLink=true;
				    }
				    else
				    {
				    	fs.is_showDoubleLink=false;
				    }
					  up_fv();
					  return true;
				  }
				  else if  (preference.getKey().equals(showremain))
				  {
					  fs.is_showRemainFlow=newValue.equals(true) ;
					  up_fv();
					  return true;
				  }
				  else if  (preference.getKey().equals(noflowshow))
				  {
					  fs.is_hidenoflow=newValue.equals(true) ;
					  up_fv();
					  return true;
				  }
				  else if(preference.getKey().equals(fontsize))
				   {
					  try{
						  fs.FontSize=Integer.parseInt( (String)newValue);
						  up_fv();
						  // This summary shows the raw value string, whereas the other lists show
						  // their labels.
						  cfontsizeListPreference.setSummary((String)newValue);
						  return true;
					}catch(Exception e){
						return false;
					}
				  }
			} 
			catch (Exception e) {
				return false;
			}
				  
				  if(preference.getKey().equals(iconcolor))
				   {
					  // The value indexes two arrays: fs.textcolor for the colour itself and the
					  // iconcolor labels for the summary, so "2" gives fs.textcolor[2] and
					  // entries[2].
					  fs.FloatTextColor=fs.textcolor[Integer.parseInt( (String)newValue)];
					  String[] entries=getResources().getStringArray(R.array.iconcolor);
					  preference.setSummary(entries[Integer.parseInt( (String)newValue)]);
					  up_fv();
					  return true;
				  }
				  else if(preference.getKey().equals(iconbackcolor))
				   {
					  // Here the index itself is stored, not a colour; it also picks the summary
					  // label.
					  fs.FloatBackground=Integer.parseInt( (String)newValue);
					  String[] entries=getResources().getStringArray(R.array.iconbackcolor);
					  preference.setSummary(entries[fs.FloatBackground]);
					  up_fv();
					  return true;
				  }
				  
					  
				  else if(preference.getKey().equals(monthday))
				  {
					  fs.AccountDay=Integer.parseInt( (String)newValue);
					  // The summary is the cursetting text followed by a space and the number, so
					  // "5" shows that text then " 5".
					  preference.setSummary(getString(R.string.cursetting)+" "+fs.AccountDay);
					  up_fv();
					  return true;
				  }
				  else if  (preference.getKey().equals(autocutkey))
				  {
					  // Only fs changes here; no refresh broadcast is sent for this option.
					  fs.is_autocutnet=newValue.equals(true);
					  return true;
				  }
				  else if  (preference.getKey().equals(shownetinfo))
				  {
					  if(newValue.equals(true)) 
				    {
						fs.is_showNetInfo=true;
				    } 
				    else 
				    {
				    	fs.is_showNetInfo=false;
				    }
					// This option affects the notification, so it sends up_nc instead of up_fv.
					up_nc();
					return true;
				  }

			return false;
		}

		/**
		 * Builds the path of a preference file from the parent of the files directory plus
		 * shared_prefs/fileName, and deletes it. Returns false for a directory, a failed delete,
		 * or an exception.
		 */
		public boolean delFile(String fileName) {
			try{
				File file = new File(getFilesDir().getParent() + File.separator
						+ "shared_prefs" + File.separator + fileName);
				if (!file.isDirectory())
					return file.delete();
			}catch(Exception e){
				return false;
			}
			return false;
		}
		
		 /**
		  * Edit dialog for one network, chosen by net: 3 is WLAN, 1 is cdma, 2 is gsm. Any other
		  * value leaves the label and the field at their layout defaults. Unchecked, the field
		  * edits the monthly plan in whole megabytes; checked, it edits the traffic already used.
		  */
		 private void showdialog(final int net) {
				try {
					LayoutInflater factory = LayoutInflater.from(this);
					final View dialogView = factory.inflate(R.layout.change, null);
					final TextView label=(TextView)dialogView.findViewById(R.id.dialoglaber);
					final EditText flow=(EditText)dialogView.findViewById(R.id.dialogedit);
					// The dialog starts in plan mode, so only digits are accepted until the
					// checkbox switches the field to decimal input.
					flow.setInputType(InputType.TYPE_CLASS_NUMBER);
					final CheckBox isalready=(CheckBox)dialogView.findViewById(R.id.dialogcheck);
					
					if(net==3)
					{
						label.setText("WLAN "+getString(R.string.monthflowsetting));
						flow.setText(""+fs.wifivol);
					}
					else if(net==1)
					{
						label.setText(getString(R.string.string_card_cdma)+getString(R.string.monthflowsetting));
						flow.setText(""+fs.cdmavol);
					}
					else if(net==2)
					{
						label.setText(getString(R.string.string_card_gsm)+getString(R.string.monthflowsetting));
						flow.setText(""+fs.gsmvol);
					}
					

					flow.setHint(getString(R.string.setting_changemonth));
					
					
					isalready.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								try {
										// Checked, the field edits traffic already used: both
										// counter slots summed, divided by fs.MB, shown with one
										// decimal and a point, which Float.parseFloat reads back.
										if(isChecked){
											  flow.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
											  flow.setHint(getString(R.string.setting_changeflow));
											  if(net==3)
											  {
												  flow.setText(String.format(Locale.US, "%1.1f", (float)(myservice.wifiTotal[0]+myservice.wifiTotal[1])/fs.MB));
											  }
											  else if(net==1)
											  {
												  flow.setText(String.format(Locale.US, "%1.1f", (float)(myservice.cdmaTotal[0]+myservice.cdmaTotal[1])/fs.MB));
											  }
											  else if(net==2)
											  {
												  flow.setText(String.format(Locale.US, "%1.1f", (float)(myservice.gsmTotal[0]+myservice.gsmTotal[1])/fs.MB));
											  }
										 }
											  
										else{
												  // Back in plan mode, the field is refilled from fs,
												  // which discards whatever was typed.
												  flow.setInputType(InputType.TYPE_CLASS_NUMBER);
												  flow.setHint(getString(R.string.setting_changemonth));
												 if(net==3){flow.setText(""+fs.wifivol);}
												  else if(net==1){flow.setText(""+fs.cdmavol);}
												  else if(net==2){flow.setText(""+fs.gsmvol);}
												}
										   }
										
							    catch (Exception e1) {
								}
							}
						}
					);
					
					
					// These are the default preferences, the same store the preference screen
					// uses, so a saved plan size lands under that preference's key.
					final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				    final SharedPreferences.Editor ed = sp.edit();
					  new AlertDialog.Builder(this)
							 
				             .setView(dialogView)
				             .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                        
				                           /*User click OK，从flow获取用户输入*/
				                            try{
				                            	    
					                            int vol;float used;
					                            // The checkbox state when OK is pressed decides how
					                            // the text is read, not its state when the dialog
					                            // opened.
					                            if(isalready.isChecked())
					                            {
					                            	// Used traffic is turned back into bytes in the
					                            	// first slot, and the second slot is zeroed. For
					                            	// example, 1.5 becomes (long)(1.5*fs.MB), truncated
					                            	// toward zero. Only the in-memory arrays change
					                            	// here.
					                            	used=Float.parseFloat(flow.getText().toString());
					                            	if(net==3){myservice.wifiTotal=new long[]{(long) (used*fs.MB), 0};}
					                            	else if(net==1){myservice.cdmaTotal=new long[]{(long) (used*fs.MB), 0};}
					                            	else if(net==2){myservice.gsmTotal=new long[]{(long) (used*fs.MB), 0};}
					                            }
					                            else
					                            {
					                            	// Empty or non-integer text throws here. That skips
					                            	// the fs and preference updates and shows the error
					                            	// dialog instead.
					                            	vol=Integer.parseInt(flow.getText().toString());
					                            	if(net==3){
						                            	fs.wifivol=vol;
						                            	ed.putString(wifi, ""+fs.wifivol);
						                            	ewifi.setSummary(getString(R.string.setting_taocan)+" "+fs.wifivol+"MB");
						                            }
						                            else if(net==1){
						                            	fs.cdmavol=vol;
						                            	ed.putString(cdma, ""+fs.cdmavol);
						                            	ecdma.setSummary(getString(R.string.setting_taocan)+" "+fs.cdmavol+"MB");
						                            }
						                            else if(net==2){
						                            	fs.gsmvol=vol;
						                            	ed.putString(gsm, ""+fs.gsmvol);
						                            	egsm.setSummary(getString(R.string.setting_taocan)+" "+fs.gsmvol+"MB");
						                            }
					                            	
					                            	// One commit covers whichever key was set; nothing
					                            	// is committed in used-traffic mode.
					                            	ed.commit();
					                            }
									   }
				                      catch(Exception e1){
				                    	  AlertError(getString(R.string.warning),getString(R.string.setting_error));
									}  
				                            // Sent even after an input error, so both views redraw
				                            // with their current values.
				                            up_fv();
				      					 	up_nc();
				                       }
				             })
				             .setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
				                      public void onClick(DialogInterface dialog, int which) {
				                      }
				              })
				             .show();
				} 
				catch (Exception e) {
				}
			}
		 public void up_fv() {	    
		    	// Sends myservice's float-window action; up_nc below does the same with its notice
		    	// action.
		    	sendBroadcast(new Intent(myservice.BroadCastToService_UpdateFloatWindow));
		    }
		    public void up_nc()
		    {
		    	sendBroadcast(new Intent(myservice.BroadCastToService_UpdateNotice));
		    }
}
