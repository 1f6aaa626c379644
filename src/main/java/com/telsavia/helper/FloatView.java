/*
 * A draggable floating label. Touches move it by rewriting window layout params that are shared
 * through the application object. On release it stores the position and broadcasts to myservice.
 * ACTION_DOWN must come before ACTION_MOVE, because a move subtracts the finger offset recorded on
 * down. Screen size is read into fs.dm in the constructor, and the edge checks use it.
 */
package com.telsavia.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import ssd.floatview.fs;
import ssd.floatview.myservice;

public class FloatView extends TextView {
	
	int Automatic_attachment_x=20;
	int Automatic_attachment_y=20;
	
	private float mTouchStartX;
	private float mTouchStartY;

	/**
	 * The cast needs the app's Application class to be myapplication, or construction throws
	 * ClassCastException. The params object is shared, so position edits are seen by every holder
	 * of it.
	 */
	private WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	private WindowManager.LayoutParams wmParams = ((myapplication) getContext().getApplicationContext()).getMywmParams();

	public FloatView(Context context) {
		super(context);
        wm.getDefaultDisplay().getMetrics(fs.dm);
	}
	
    /**
     * -1 means no move since the last release, so ACTION_UP skips saving after a plain tap but
     * still sends the refresh broadcast.
     */
    int ix=-1;
    int iy=-1;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        try
        {
        	float x = event.getRawX();
        	float y;
            if(fs.is_canMoveWindowFullScreen){
    			y= event.getRawY();
    			Automatic_attachment_y=20;
    		}else{
    			y=event.getRawY() - 25; // 25是系统状态栏的高度
    			Automatic_attachment_y=45;
            }
            switch (event.getAction()) 
            {
            	case MotionEvent.ACTION_DOWN:
            		mTouchStartX = event.getX();
            		mTouchStartY = event.getY();
                    this.setBackgroundColor(Color.CYAN);
        	    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: raw x 300 with the finger 40 px into the view gives ix 260. On a
                    // 720 px screen with a 100 px view the limit is 720-(100+20)=600, so 260 is
                    // kept, while 610 would become 8192.
                    ix=(int) (x - mTouchStartX);
                    iy=(int) (y - mTouchStartY);
                    if(ix>=fs.dm.widthPixels-(getWidth()+Automatic_attachment_x))
                    {
                        ix=8192;
                    }
                   
                    if(iy>=fs.dm.heightPixels-(getHeight()+Automatic_attachment_y))
                    {
                        iy=8192;
                    }
                    
                    this.setBackgroundColor(Color.CYAN);
                    updateViewPosition(ix,iy);
                	break;
                case MotionEvent.ACTION_UP:
                    if(ix!=-1||iy!=-1)
                    {
                        saveposition(getContext(), ix, iy);
                	mTouchStartY = mTouchStartX = 0;
                    }
                	ix=iy=-1;
                    getContext().sendBroadcast(new Intent(myservice.BroadCastToService_UpdateFloatWindow));
                	break;
            }
        }
        catch(Exception e)
        {
            // Any failure reports the event as unhandled.
            return false;
        }
        return true;
    }

	private void updateViewPosition(int x,int y) {
		// 更新浮动窗口位置参数
		wmParams.x = x; // 相对于屏幕左上角的x坐标
		wmParams.y = y; // 相对于屏幕左上角的y坐标
		wm.updateViewLayout(this, wmParams); // 刷新显示
	}
	
	public void saveposition(Context context,int x,int y)
	{
		fs.SetPreferencesValue(context, "windowsx", x);
		fs.SetPreferencesValue(context, "windowsy", y);
	}
}
