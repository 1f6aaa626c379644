/*
 * Starts myservice on any broadcast it receives, unless myservice reports it is already started;
 * any failure is ignored. ToastMsg shows a long, centred toast.
 */
package ssd.floatview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

public class SpecialReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			// Checking first avoids sending another start request to a running service.
			if (!myservice.isstarted()) {
				Intent sintent = new Intent(context, myservice.class);
				context.startService(sintent);
			}
		}
		catch(Exception e)
		{
			
		}
	}
	public static void ToastMsg(Context context,String s) {
		Toast toast=Toast.makeText(context, s, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
