/*
 * Robolectric tests that drive MainActivity through its views and check the results in its
 * "acc_delay_data" preferences. Each test builds a new activity and fetches those preferences
 * before running. Small helpers then find a unit, find the delay line inside it, open the delay
 * dialog by clicking that line, and type a value into the dialog and confirm it. The tests cover
 * the first layout and its default texts, switching auto shutdown off and on, and saving each
 * unit's delay.
 */
package com.brabevel.accgpiodemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.accessory_timer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The settings screen. Runs before MyServiceTest (surefire's alphabetical order), while
// MyService.execFlag is still false and the screen starts the service.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private SharedPreferences preferences;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Mode 0 is Context.MODE_PRIVATE, and the name must match the store the activity writes
		// to.
		preferences = activity.getSharedPreferences("acc_delay_data", 0);
	}

	/**
	 * Child ids such as the title and delay line repeat in both units, so lookups go through the
	 * unit's own view.
	 */
	private View unit(int id) {
		return activity.findViewById(id);
	}

	private TextView delayLine(int unit) {
		return unit(unit).findViewById(R.id.acc_item_unit_delay_info);
	}

	/**
	 * getLatestAlertDialog returns the most recently created dialog, so the click has to come
	 * first.
	 */
	private AlertDialog openDelayDialog(int unit) {
		delayLine(unit).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Types the text and presses OK, and the dialog stays open when the input is rejected.
	 */
	private void enter(AlertDialog dialog, String delay) {
		((EditText) dialog.findViewById(R.id.delay_time)).setText(delay);
		dialog.findViewById(R.id.delay_ok).performClick();
	}

	@Test
	public void opensWithBothUnitsAndStartsTheService() {
		assertEquals(View.GONE, activity.findViewById(R.id.acc_enable_linearlayout).getVisibility());
		assertEquals("Screen on", ((TextView) unit(R.id.acc_screen_on_unit).findViewById(R.id.acc_item_unit_title_textview)).getText().toString());
		assertEquals(View.GONE, unit(R.id.acc_screen_on_unit).findViewById(R.id.acc_enable_layout).getVisibility());
		assertEquals("Screen-on delay: 0 s", delayLine(R.id.acc_screen_on_unit).getText().toString());
		assertEquals("Auto shutdown", ((TextView) unit(R.id.acc_shutdown_unit).findViewById(R.id.acc_item_unit_title_textview)).getText().toString());
		assertEquals(View.VISIBLE, unit(R.id.acc_shutdown_unit).findViewById(R.id.acc_enable_layout).getVisibility());
		assertEquals("Shutdown delay: 45 s", delayLine(R.id.acc_shutdown_unit).getText().toString());
		// getNextStartedService returns the intent the activity passed to startService during
		// setup.
		assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void tapsFlipAutoShutdown() {
		View pair = unit(R.id.acc_shutdown_unit).findViewById(R.id.acc_enable_layout);
		TextView on = pair.findViewById(R.id.acc_enable_textview);
		// The first click turns auto shutdown off, greying the delay line and the text. The second
		// click restores the stored flag, the enabled state and the light colour.
		pair.performClick();
		assertFalse(preferences.getBoolean("acc_shutdown_state", true));
		assertFalse(delayLine(R.id.acc_shutdown_unit).isEnabled());
		assertEquals(activity.getColor(R.color.colorDark), on.getCurrentTextColor());
		pair.performClick();
		assertTrue(preferences.getBoolean("acc_shutdown_state", false));
		assertTrue(delayLine(R.id.acc_shutdown_unit).isEnabled());
		assertEquals(activity.getColor(R.color.colorLight), on.getCurrentTextColor());
	}

	@Test
	public void shutdownDelayDialogSavesANumberOnly() {
		AlertDialog dialog = openDelayDialog(R.id.acc_shutdown_unit);
		// The field opens prefilled with the current delay, here the 45 s default.
		assertEquals("45", ((EditText) dialog.findViewById(R.id.delay_time)).getText().toString());
		// Empty input leaves the dialog open and stores no "shutdown_delay" key at all.
		enter(dialog, "");
		assertTrue(dialog.isShowing());
		assertFalse(preferences.contains("shutdown_delay"));
		enter(dialog, "30");
		assertFalse(dialog.isShowing());
		assertEquals(30, preferences.getInt("shutdown_delay", 0));
		assertEquals("Shutdown delay: 30 s", delayLine(R.id.acc_shutdown_unit).getText().toString());

		dialog = openDelayDialog(R.id.acc_shutdown_unit);
		// Cancel only dismisses the dialog.
		dialog.findViewById(R.id.delay_cancle).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void screenOnDelayDialogSavesTheWakeDelay() {
		// This unit stores under "wake_delay", separate from the shutdown unit's "shutdown_delay".
		enter(openDelayDialog(R.id.acc_screen_on_unit), "5");
		assertEquals(5, preferences.getInt("wake_delay", 0));
		assertEquals("Screen-on delay: 5 s", delayLine(R.id.acc_screen_on_unit).getText().toString());
	}
}
