package com.brabevel.accgpiodemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// MyService as the settings screen starts it, against the board stand-in's folder (stubs/board).
// The service, its GPIO thread and the board serve the whole test JVM; each test leaves the ACC line on.
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	/**
	 * ACC_BOARD must be set, or this class fails to load.
	 */
	private static final Path BOARD = Paths.get(System.getenv("ACC_BOARD"));
	private static final Path GPIO = BOARD.resolve("sys/class/gpio/gpio177");
	private static final Path BRIGHTNESS = BOARD.resolve("sys/devices/soc0/pwm-backlight.0/backlight/pwm-backlight.0/brightness");
	private static final Path POWER = BOARD.resolve("power");

	private MainActivity activity;

	@Before
	public void start() throws Exception {
		// A previous test may have left the board powered off.
		Files.writeString(POWER, "on\n");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service = shadowOf(activity).getNextStartedService();
		// This is null when the screen started no service.
		if (service != null) {
			Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
			Thread.sleep(1000); // lets the GPIO thread read the line before a test flips it
		}
	}

	@After
	public void accOn() throws Exception {
		// Each test then starts with ACC on and the screen at 255.
		acc(1, "255");
	}

	private static String read(Path file) throws IOException {
		return Files.readString(file).trim();
	}

	// sets the ACC line and runs the main looper until the GPIO thread's event has brought the screen there
	private static void acc(int value, String brightness) throws Exception {
		Files.writeString(GPIO.resolve("value"), value + "\n");
		// Polls every 50 ms for up to 10 s, running the main looper each time so the GPIO thread's
		// posted event takes effect.
		for (long end = System.currentTimeMillis() + 10000; !read(BRIGHTNESS).equals(brightness); Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("brightness stays " + read(BRIGHTNESS) + " after ACC " + value);
			}
		}
	}

	private static void runFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void startExportsTheAccLine() throws Exception {
		assertEquals("177", read(BOARD.resolve("sys/class/gpio/export")));
		assertEquals("in", read(GPIO.resolve("direction")));
		assertEquals("both", read(GPIO.resolve("edge")));
	}

	@Test
	public void accOffSleepsTheScreenThenPowersOff() throws Exception {
		acc(0, "0");
		// At 44 s the default 45 s shutdown delay has not yet run out, and one more second powers
		// off.
		runFor(44);
		assertEquals("on", read(POWER));
		runFor(1);
		assertEquals("off", read(POWER));
	}

	@Test
	public void accOnBeforeTheDelayWakesTheScreenAndCancelsTheShutdown() throws Exception {
		acc(0, "0");
		runFor(10);
		acc(1, "255");
		// This is far beyond the 45 s delay, so the shutdown must have been cancelled.
		runFor(600);
		assertEquals("on", read(POWER));
	}

	@Test
	public void withAutoShutdownOffTheBoardStaysOn() throws Exception {
		// commit writes before ACC goes off, so the service reads the disabled state.
		activity.getSharedPreferences("acc_delay_data", 0).edit().putBoolean("acc_shutdown_state", false).commit();
		acc(0, "0");
		runFor(600);
		assertEquals("on", read(POWER));
	}
}
