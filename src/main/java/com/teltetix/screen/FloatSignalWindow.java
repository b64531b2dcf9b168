/*
 * Runs as a service that shows a small floating, non-focusable overlay with an animated signal
 * image. The view is built and added to the WindowManager in onCreate. The animation starts on
 * each start command, and it is stopped and the view removed in onDestroy.
 */
package com.teltetix.screen;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.teltetix.R;

public class FloatSignalWindow extends Service {

    private WindowManager windowManager;
    private View view;
    private AnimationDrawable signalDrawable;
    /**
     * Lets a bound client call getService() to reach this instance directly.
     */
    private IBinder binder=new FloatSignalWindowBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class FloatSignalWindowBinder extends Binder{
        public FloatSignalWindow getService(){
            return FloatSignalWindow.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LayoutInflater inflater= LayoutInflater.from(this);
        view=inflater.inflate(R.layout.floating_signal_dialog,null);
        // TYPE_PHONE is used below Android O and replaced from O onward by
        // TYPE_APPLICATION_OVERLAY, the overlay type apps may use there. FLAG_NOT_FOCUSABLE leaves
        // key input to the windows beneath.
        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        View imageView=view.findViewById(R.id.float_signal_animation);
        // The cast requires the image view's background to be an AnimationDrawable; any other
        // background throws ClassCastException.
        signalDrawable=(AnimationDrawable) imageView.getBackground();
        windowManager=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view,layoutParams);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        signalDrawable.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the animation before the view is detached from the window.
        signalDrawable.stop();
        if(view!=null){
            windowManager.removeView(view);
        }
    }
}
