package com.brabevel.accgpiodemo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start (README): Robolectric does the host's part. It opens the settings screen, hands the service
// intent that the screen started to MyService, then runs the main looper in real time until the board
// stand-in (stubs/board) is powered off. Not part of the test run.
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildService(MyService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		String board = System.getenv("ACC_BOARD");
		System.out.println("Board: " + board + "\nACC off: echo 0 > " + board + "/sys/class/gpio/gpio177/value (echo 1: ACC on)"
				+ "\nScreen: " + board + "/sys/devices/soc0/pwm-backlight.0/backlight/pwm-backlight.0/brightness, power: " + board + "/power");
		Path power = Paths.get(board, "power");
		// The loop exits only once the power file starts with "off".
		while (!Files.readString(power).startsWith("off")) {
			Thread.sleep(100);
			// A real 100 ms sleep and then 100 ms of looper time keep posted delays on wall-clock
			// pace, so the printed echo commands act live.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println("The board is powered off.");
	}
}
