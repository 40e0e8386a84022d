/*
 * Runs in the background, watching GPIO pin 177 through the native reader. After the stored delays
 * it sends screen-off or wake key events and powers the device down. onStartCommand finds the
 * backlight brightness node, configures the pin through shell commands and starts one listener
 * thread. Each callback rereads the pin, and AccLow cancels or posts the sleep, wake and shutdown
 * runnables on a Handler. mSharedPreferences and mEditor are shared with MainActivity, and the
 * constructor stores the instance in myServiceSelf so the static removeAccTimer can reach its
 * handler and runnables.
 */
package com.brabevel.accgpiodemo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.brabevel.accgpiodemo.ShellUtils.CommandResult;

import java.io.File;
import java.util.Arrays;

public class MyService extends Service {
	/**
	 * Stores the newest instance for removeAccTimer; until a service is constructed, that method
	 * does nothing.
	 */
	public MyService() {
		myServiceSelf = this;
	}
	public static final int ACC_DELAY_MAXLENGTH = 9;
	public static final String ACC_ENABLE_STATE_KEY = "acc_enable_state";
	private static MyService myServiceSelf = null;
	static final public boolean ACC_ENABLE_STATE_VAL_DEF = true; 
	static final public boolean ACC_ENABLE_STATE_VIWES_VISABLE = false; 

	public final static String ACC_SCREEN_OFF_STATE_KEY = "acc_screen_off_state";
	static final public boolean ACC_SCREEN_OFF_STATE_VAL_DEF = true; 

	public final static String ACC_SCREEN_ON_STATE_KEY = "acc_screen_off_state";
	static final public boolean ACC_SCREEN_ON_STATE_VAL_DEF = true; 
	
	public final static String ACC_SHUTDOWN_STATE_KEY = "acc_shutdown_state";
	static final public boolean ACC_SHUTDOWN_STATE_VAL_DEF = true; 
	
	/**
	 * Delays are stored in seconds; startAccTimer converts them to milliseconds.
	 */
	public final static String ACC_SCREEN_OFF_DELAY_KEY = "sleep_delay";
	static final public int ACC_SCREEN_OFF_DELAY_VAL_DEF = 0; 
	
	public final static String ACC_SCREEN_ON_DELAY_KEY = "wake_delay";
	static final public int ACC_SCREEN_ON_DELAY_VAL_DEF = 0;
	
	public final static String ACC_SHUTDOWN_DELAY_KEY = "shutdown_delay";
	static final public int ACC_SHUTDOWN_DELAY_VAL_DEF = 45;

	/**
	 * Path of the backlight brightness node, set in onStartCommand and read by ScreenOff through a
	 * cat command.
	 */
	public static String mBrightPWM = null;
	public static final int ACC_EVENT_TYPE_SLEEP = 0;
	public static final int ACC_EVENT_TYPE_AWAKE = 1;
	public static final int ACC_EVENT_TYPE_SHUTDOWN = 2;
	
	/**
	 * Created in onStartCommand on the service's main thread, so every timer runnable runs on that
	 * thread.
	 */
	Handler handler;
	
	public static Thread sGpioThread = null;
	public static Thread sRunThread = null;
	public static Thread sRunThreadWake = null;
	/**
	 * Loop flag for the listener thread, set true just before the thread starts.
	 */
	public static Boolean gpiolisten;
	public static int sInterruptCount = -1;
	public static ShellUtils mShellUtils;
	public static SharedPreferences mSharedPreferences = null;
	public static SharedPreferences.Editor mEditor = null;
	
	private static String[] powers = { "sendevent /dev/input/event1 1 116 1","sendevent /dev/input/event1 0 0 0","sendevent /dev/input/event1 1 116 0","sendevent /dev/input/event1 0 0 0"};
	private static String powersUp = "input keyevent 224";
	private static String powersDown = "input keyevent 223";
	
	/**
	 * Set true by onStartCommand; MainActivity reads it so it starts the service only when it has
	 * not yet run in this process.
	 */
	public static boolean execFlag = false;

	/**
	 * Each readGpio call hands the callback to native code. The callback ignores its value
	 * argument and reads the pin again through getvalue(): 0 calls AccLow(true), 1 calls
	 * AccLow(false), and -1 from a failed read does nothing.
	 */
	private final Runnable mGpioRunnable = new Runnable() {
		public void run() {
			while (gpiolisten) {
				NativeGpio.readGpio("/sys/class/gpio/gpio177/value",
						new NativeGpio.GpioInterruptCallback() {
							@Override
							public void onNewValue(int value) {
								if(getvalue()==0){
									MyService.this.AccLow(true);
								}else if(getvalue()==1){
									MyService.this.AccLow(false);
								}	
							}
						});
			}
		}
	};

	/**
	 * Wakes the screen only if the screen-off setting is still true when the delay ends, since the
	 * user can change it in the meantime.
	 */
	private final Runnable mWakeRunnable = new Runnable() {
		public void run() {
			if(mSharedPreferences.getBoolean(ACC_SCREEN_OFF_STATE_KEY, ACC_SCREEN_OFF_STATE_VAL_DEF)){
				MyService.this.ScreenOff(false);
			}
		}
	};

	private final Runnable mSleepRunnable = new Runnable() {
		public void run() {
			if(mSharedPreferences.getBoolean(ACC_SCREEN_OFF_STATE_KEY, ACC_SCREEN_OFF_STATE_VAL_DEF)){
				MyService.this.ScreenOff(true);
			}
		}
	};
	
	/**
	 * Turns the screen off before powering down, and does neither if the shutdown setting was
	 * turned off during the delay.
	 */
	private final Runnable mShutDownRunnable = new Runnable() {
		public void run() {
			if(mSharedPreferences.getBoolean(ACC_SHUTDOWN_STATE_KEY, ACC_SHUTDOWN_STATE_VAL_DEF)){
				MyService.this.ScreenOff(true);
				MyService.this.ShutDown();
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		execFlag = true;
		mShellUtils = new ShellUtils();
		
		// locate the backlight brightness node, falling back to a path chosen by SoC name
		File file = new File("/sys/devices/soc0/");
		// listFiles returns null when the directory cannot be listed, hence the check. If several
		// entries contain "pwm-backlight", the last one listed wins.
		File[] files = file.listFiles();
		if (files != null && files.length != 0) {
			for (File f : Arrays.asList(files)) {
				if (f.getName().indexOf("pwm-backlight", 0) != -1) {
					mBrightPWM = f.getPath() + "/backlight/pwm-backlight.0/brightness";
				}			

			}
		}
		// Falls back to a path chosen by SoC name; getSocName returns "undined" when the property
		// cannot be read, which selects the platform path. Any other name leaves mBrightPWM null.
		if(mBrightPWM == null){
			String mSocName = getSocName();
			if(mSocName.contains("6Q"))
				mBrightPWM = "/sys/devices/soc0/pwm-backlight*/backlight/pwm-backlight.0/brightness";
			else if(mSocName.contains("6DL"))
				mBrightPWM = "/sys/devices/soc0/pwm-backlight*/backlight/pwm-backlight.0/brightness";
			else if(mSocName.contains("undined"))
				mBrightPWM = "/sys/devices/platform/pwm-backlight.0/backlight/pwm-backlight.0/brightness";
		}
		handler = new Handler();
		// The pin is exported and configured before the listener thread starts reading its value
		// file, which sysfs creates only on export.
		gpioInit();
		startRun();	
		mSharedPreferences = getSharedPreferences("acc_delay_data", MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Exports pin 177 through sysfs, makes it an input and requests edges in both directions, so
	 * both rising and falling changes are reported.
	 */
	public void gpioInit() {
		String[] str = new String[] {
				"echo 177 > /sys/class/gpio/export",
				"echo in > /sys/class/gpio/gpio177/direction",
				"echo both > /sys/class/gpio/gpio177/edge" };
		mShellUtils.execCommand(str, true);
	}

	private void startRun() {
		// The thread is static and created once per process; later onStartCommand calls leave the
		// running listener alone.
		if (sGpioThread == null) {
			gpiolisten = true;
			sGpioThread = new Thread(mGpioRunnable, "GPIO-Thread");
			sGpioThread.start();
		}
	}
	
	/**
	 * flag true means the pin read 0. Going low cancels a pending wake and schedules sleep and
	 * shutdown, each if enabled. Going high cancels both and schedules wake. For example, with the
	 * 45 s default shutdown delay, a low followed by a high 10 s later removes the shutdown before
	 * it runs.
	 */
	private void AccLow(boolean flag) {	
		if(flag){
			removeAccTimer(ACC_EVENT_TYPE_AWAKE);
			if(checkAccEventEnable(ACC_EVENT_TYPE_SLEEP)){
				startAccTimer(ACC_EVENT_TYPE_SLEEP);
			}
			if(checkAccEventEnable(ACC_EVENT_TYPE_SHUTDOWN)){
				startAccTimer(ACC_EVENT_TYPE_SHUTDOWN);
			}
		}
		else{
			removeAccTimer(ACC_EVENT_TYPE_SLEEP);
			removeAccTimer(ACC_EVENT_TYPE_SHUTDOWN);
			if(checkAccEventEnable(ACC_EVENT_TYPE_AWAKE)){
				startAccTimer(ACC_EVENT_TYPE_AWAKE);
			}
		}
	}

	/**
	 * Reads the pin's value file through the shell and parses only the first character, so "1"
	 * followed by a newline gives 1; a failed or empty read gives -1.
	 */
	public int getvalue(){
		
		int temp = -1;
		String str = "cat /sys/class/gpio/gpio177/value";
		CommandResult result = mShellUtils.execCommand(str, false);
	    
		if(result.result == 0 && result.successMsg != null && result.successMsg.length() > 0) {
			temp = Integer.parseInt(result.successMsg.substring(0, 1));
		}else{
			temp = -1;
		}
		return temp;
		}

	/**
	 * Reads the ro.soc system property, returning "undined" if the command fails or prints
	 * nothing.
	 */
	public String getSocName(){
		String temp = "";
		String str = "getprop ro.soc";
		CommandResult result = mShellUtils.execCommand(str, false);
		if(result.result == 0 && result.successMsg != null && result.successMsg.length() > 0) {
			temp = result.successMsg;
		}else{
			temp = "undined";
		}
		return temp;
	}
	
	/**
	 * flag true sends the powersDown key event only if the brightness is nonzero; false sends
	 * powersUp only if it is zero. When the read fails, temp stays 0, so a sleep request does
	 * nothing and a wake request still sends its event.
	 */
	private void ScreenOff(boolean flag){	
		
		int temp = 0;
		String str = "cat " + mBrightPWM;
		CommandResult result = mShellUtils.execCommand(str, true);
	    
		if(result.result == 0 && result.successMsg != null && result.successMsg.length() > 0) {
				temp = Integer.parseInt(result.successMsg.substring(0, result.successMsg.length()));
				System.out.println("mBrightPWM = " + mBrightPWM);
				System.out.println("result = " + result.successMsg);
		}
		else{
				System.out.println("Error --> " + result.errorMsg);
		}

		if(flag){	
			if(temp !=0){
				mShellUtils.execCommand(powersDown, true);
			}
		}else{
			if(temp ==0){
				mShellUtils.execCommand(powersUp, true);
			}
		}
	}
	
	/**
	 * reboot -p asks the system to power off.
	 */
	private void ShutDown(){		
		mShellUtils.execCommand("reboot -p", false);
	}
	
	/**
	 * Posts the event's runnable with a delay of the stored seconds times 1000, minus 630 ms; the
	 * 45 s shutdown default gives 44370 ms. Unknown types are ignored.
	 */
	private void startAccTimer(int acc_event_type){
		switch(acc_event_type){
		case ACC_EVENT_TYPE_SLEEP:
			try{	
				handler.postDelayed(mSleepRunnable, mSharedPreferences.getInt(ACC_SCREEN_OFF_DELAY_KEY, ACC_SCREEN_OFF_DELAY_VAL_DEF)*1000L-630);
			}catch(Exception e){
				e.printStackTrace();
			};
			break;
		case ACC_EVENT_TYPE_AWAKE:
			try{
				handler.postDelayed(mWakeRunnable, mSharedPreferences.getInt(ACC_SCREEN_ON_DELAY_KEY, ACC_SCREEN_ON_DELAY_VAL_DEF)*1000L-630);
			}catch(Exception e){
				e.printStackTrace();
			};
			break;
		case ACC_EVENT_TYPE_SHUTDOWN:
			try{
				handler.postDelayed(mShutDownRunnable, mSharedPreferences.getInt(ACC_SHUTDOWN_DELAY_KEY, ACC_SHUTDOWN_DELAY_VAL_DEF)*1000L-630);
			}catch(Exception e){
				e.printStackTrace();
			};
			break;
			default:break;
		}
	}
	
	/**
	 * Static so MainActivity can cancel a timer; removeCallbacks removes every pending post of
	 * that runnable. Before onStartCommand the handler is null, and the resulting exception is
	 * caught and printed.
	 */
	public static void removeAccTimer(int acc_event_type){
		if(myServiceSelf == null){
			return ;
		}
		switch(acc_event_type){
		case ACC_EVENT_TYPE_SLEEP:
			try{
				myServiceSelf.handler.removeCallbacks(myServiceSelf.mSleepRunnable);
			}catch(Exception e){
				e.printStackTrace();
			};
			break;
		case ACC_EVENT_TYPE_AWAKE:
			try{
				myServiceSelf.handler.removeCallbacks(myServiceSelf.mWakeRunnable);
			}catch(Exception e){
				e.printStackTrace();
			};
			break;
		case ACC_EVENT_TYPE_SHUTDOWN:
			try{
				myServiceSelf.handler.removeCallbacks(myServiceSelf.mShutDownRunnable);
			}catch(Exception e){
				e.printStackTrace();
			};
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sleep and wake share the screen-off setting, and each result also requires the master
	 * enable. Unknown types return false.
	 */
	private boolean checkAccEventEnable(int acc_event_type){
		boolean res = false;
		switch(acc_event_type){
		case ACC_EVENT_TYPE_SLEEP:
			res = mSharedPreferences.getBoolean(ACC_SCREEN_OFF_STATE_KEY, ACC_SCREEN_OFF_STATE_VAL_DEF)
					& mSharedPreferences.getBoolean(ACC_ENABLE_STATE_KEY, ACC_ENABLE_STATE_VAL_DEF);
			break;
		case ACC_EVENT_TYPE_AWAKE:
			res = mSharedPreferences.getBoolean(ACC_SCREEN_OFF_STATE_KEY, ACC_SCREEN_OFF_STATE_VAL_DEF)
					& mSharedPreferences.getBoolean(ACC_ENABLE_STATE_KEY, ACC_ENABLE_STATE_VAL_DEF);
			break;
		case ACC_EVENT_TYPE_SHUTDOWN:
			res = mSharedPreferences.getBoolean(ACC_SHUTDOWN_STATE_KEY, ACC_SHUTDOWN_STATE_VAL_DEF)
					& mSharedPreferences.getBoolean(ACC_ENABLE_STATE_KEY, ACC_ENABLE_STATE_VAL_DEF);
			break;
		default:
			break;
		}
		return res;
	}
	
}
