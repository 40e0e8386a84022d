/*
 * Loads the native "gpio" library and declares readGpio, which reports values through
 * GpioInterruptCallback.
 */
package com.brabevel.accgpiodemo;

public class NativeGpio {
	public interface GpioInterruptCallback{
		void onNewValue(int value);
	}
	static {
		System.loadLibrary("gpio");
	}
	public native static void readGpio(String path,GpioInterruptCallback cb);
	
}
