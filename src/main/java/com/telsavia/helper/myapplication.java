/*
 * Holds a single window layout params object; every getMywmParams caller gets and edits that same
 * instance.
 */
package com.telsavia.helper;

import android.app.Application;
import android.view.WindowManager;

public class myapplication extends Application {
	
	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

	public WindowManager.LayoutParams getMywmParams(){
		return wmParams;
	}
}
