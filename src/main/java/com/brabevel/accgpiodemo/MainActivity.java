/*
 * Shows and edits the accessory-timer settings that MyService acts on. All settings live in the
 * "acc_delay_data" preferences, reached through the static mSharedPreferences and mEditor imported
 * from MyService. onCreate opens those preferences, starts the service if its execFlag shows it
 * has not run, finds the views and attaches listeners. onResume then redraws the switch, toggle
 * and delay texts from stored values. The shutdown toggle and both delay dialogs commit each
 * change at once, and flipping the toggle cancels any pending shutdown through
 * MyService.removeAccTimer.
 */
package com.brabevel.accgpiodemo;

import static com.brabevel.accgpiodemo.MyService.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.example.accessory_timer.R;

public class MainActivity extends Activity {

	private Switch accEnableSwitch;
	private View accWakeView,accSleepView,accShutdownView;
	private TextView accWakeDelayTextView,accSleepDelayTextView,accShutdownDelayTextView;
	SwitchBtn accEnableBtn,accWakeBtn,accSleepBtn,accShutdownBtn;
	/**
	 * Each dialog field is replaced by a new dialog on every click of its delay text; the OK and
	 * Cancel listeners dismiss whatever dialog the field holds when they run.
	 */
	private AlertDialog accShutdownDelayDialog;
	private AlertDialog accWakeDelayDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fsl_main);
		
		// Opens the same "acc_delay_data" file the service uses and assigns MyService's static
		// fields, so both sides share one SharedPreferences and one Editor. This must come before
		// bindingWidget, which reads the stored shutdown state.
		mSharedPreferences = getSharedPreferences("acc_delay_data", MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		// execFlag is set only in MyService.onStartCommand, so the service is started just when it
		// has not run in this process; the "flags" entry is written false at that point and
		// commit() writes it synchronously.
		if(!execFlag){
			Intent intent = new Intent(MainActivity.this,
					MyService.class);
			startService(intent);
			mEditor.putBoolean("flags", false);			
			mEditor.commit();
		}
		// bindingWidget must run before setListener and onResume, since both use the view fields
		// it fills.
		bindingWidget();
		setListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redrawn on each resume rather than once, so the widgets show what is stored at the
		// moment the screen returns.
		updateWidget();
		};
	
	/**
	 * The setting units share one item layout, so each child view is found by id inside its own
	 * unit view. The enable row is hidden, and the wake unit's toggle is hidden so only its delay
	 * text stays. The shutdown unit gets a SwitchBtn started from the stored shutdown state, which
	 * defaults to true.
	 */
	private void bindingWidget(){
		accEnableSwitch = (Switch)findViewById(R.id.acc_enable_switch);
		findViewById(R.id.acc_enable_linearlayout).setVisibility(View.GONE);
		
		accWakeView = findViewById(R.id.acc_screen_on_unit);
		((TextView)accWakeView.findViewById(R.id.acc_item_unit_title_textview)).setText(R.string.acc_screen_on_title);
		accWakeView.findViewById(R.id.acc_enable_layout).setVisibility(View.GONE);
		accWakeDelayTextView = (TextView)accWakeView.findViewById(R.id.acc_item_unit_delay_info);
		
		accShutdownView = findViewById(R.id.acc_shutdown_unit);
		((TextView)accShutdownView.findViewById(R.id.acc_item_unit_title_textview)).setText(R.string.acc_shutdown_title);
		accShutdownBtn = new SwitchBtn((LinearLayout)accShutdownView.findViewById(R.id.acc_enable_layout), 
				(TextView)accShutdownView.findViewById(R.id.acc_enable_textview),
				(TextView)accShutdownView.findViewById(R.id.acc_disable_textview),
				mSharedPreferences.getBoolean(ACC_SHUTDOWN_STATE_KEY, ACC_SHUTDOWN_STATE_VAL_DEF));
		accShutdownDelayTextView = (TextView)accShutdownView.findViewById(R.id.acc_item_unit_delay_info);
		
	}
	
	/**
	 * A delay text is enabled only when the master enable and its own feature are both true; for
	 * example, master true and shutdown false leaves the shutdown delay greyed. Delays are shown
	 * as whole numbers through format strings, and the shutdown toggle accepts clicks only while
	 * the master enable is on.
	 */
	private void updateWidget(){
		boolean accEnableState = mSharedPreferences.getBoolean(ACC_ENABLE_STATE_KEY, ACC_ENABLE_STATE_VAL_DEF);
		accEnableSwitch.setChecked(accEnableState);
		
		boolean acc_screen_off_state = mSharedPreferences.getBoolean(ACC_SCREEN_OFF_STATE_KEY, ACC_SCREEN_OFF_STATE_VAL_DEF);
		// The wake delay follows the screen-off state key, the same key checkAccEventEnable uses
		// for both sleep and wake timers.
		accWakeDelayTextView.setEnabled(accEnableState&acc_screen_off_state);
		accWakeDelayTextView.setText(getString(R.string.acc_screen_on_delay_info, mSharedPreferences.getInt(ACC_SCREEN_ON_DELAY_KEY, ACC_SCREEN_ON_DELAY_VAL_DEF)+""));

		boolean accShutdownState = mSharedPreferences.getBoolean(ACC_SHUTDOWN_STATE_KEY, ACC_SHUTDOWN_STATE_VAL_DEF);
		accShutdownDelayTextView.setEnabled(accEnableState&accShutdownState);
		accShutdownBtn.setState(accShutdownState);
		accShutdownDelayTextView.setText(getString(R.string.acc_shutdown_delay_info,
				mSharedPreferences.getInt(ACC_SHUTDOWN_DELAY_KEY, ACC_SHUTDOWN_DELAY_VAL_DEF)+""));
		accShutdownBtn.btn_linearLayout.setClickable(accEnableState);
	}
	
	/**
	 * Every change is committed immediately, so the service sees the new value the next time it
	 * starts or runs a timer.
	 */
	private void setListener(){
		accEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mEditor.putBoolean(ACC_ENABLE_STATE_KEY, isChecked);	
				mEditor.commit();
				// Only the wake delay text is re-enabled here; the shutdown delay text and the
				// toggle's clickability are refreshed by updateWidget on the next resume.
				accWakeDelayTextView.setEnabled(isChecked);
			}
		});
		
		accShutdownBtn.btn_linearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle flips its cached state first and then stores it, so the stored value
				// equals what the button shows.
				accShutdownBtn.setState(!accShutdownBtn.getState());
				mEditor.putBoolean(ACC_SHUTDOWN_STATE_KEY, accShutdownBtn.getState());
				mEditor.commit();
				accShutdownDelayTextView.setEnabled(accShutdownBtn.getState());
				// Cancels any shutdown already scheduled, whichever way the toggle moved; turning
				// it on schedules nothing, because MyService starts timers only from AccLow.
				// removeAccTimer returns at once if no service instance exists.
				removeAccTimer(ACC_EVENT_TYPE_SHUTDOWN);
			}
		});
		accShutdownDelayTextView.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				accShutdownDelayDialog = new AlertDialog.Builder(MainActivity.this).create();
				// The dialog is shown before its window content is replaced with the edit_delay
				// layout. The throwaway EditText passed to setView, together with clearing
				// FLAG_ALT_FOCUSABLE_IM and FLAG_NOT_FOCUSABLE, lets the window take focus, so the
				// soft keyboard requested as visible can appear for the real field.
				accShutdownDelayDialog.show();
				accShutdownDelayDialog.getWindow().setContentView(R.layout.edit_delay);
				accShutdownDelayDialog.setView(new EditText(MainActivity.this));
				accShutdownDelayDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				accShutdownDelayDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				
				final EditText delay_edit = (EditText) accShutdownDelayDialog.getWindow().findViewById(R.id.delay_time);
				// Limits the field to ACC_DELAY_MAXLENGTH (9) characters, so the largest all-digit
				// entry, 999999999, stays below Integer.MAX_VALUE (2147483647) and parseInt cannot
				// overflow.
				delay_edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ACC_DELAY_MAXLENGTH) });
				TextView title = (TextView) accShutdownDelayDialog.getWindow().findViewById(R.id.title);
				Button delayCancel = (Button) accShutdownDelayDialog.getWindow().findViewById(R.id.delay_cancle);
				Button delayOK = (Button) accShutdownDelayDialog.getWindow().findViewById(R.id.delay_ok);	
				
				delay_edit.setText(String.valueOf(mSharedPreferences.getInt(ACC_SHUTDOWN_DELAY_KEY, ACC_SHUTDOWN_DELAY_VAL_DEF)));
				title.setText(R.string.shutdown_delay);
				delayCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						accShutdownDelayDialog.dismiss();
					}
				});
				delayOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty field saves nothing and leaves the dialog open. Otherwise the
						// value, in seconds, is committed, and the label is rebuilt by reading it
						// back from preferences.
						if (!"".equals(delay_edit.getText().toString())) {
							mEditor.putInt(ACC_SHUTDOWN_DELAY_KEY, Integer.parseInt(delay_edit.getText().toString()));
							mEditor.commit();
							accShutdownDelayTextView.setText(getString(R.string.acc_shutdown_delay_info, mSharedPreferences.getInt(ACC_SHUTDOWN_DELAY_KEY, ACC_SHUTDOWN_DELAY_VAL_DEF)+""));
							accShutdownDelayDialog.dismiss();
						}
					}
				});
			}
		});
		
		// Same dialog flow as the shutdown delay, storing the wake delay under
		// ACC_SCREEN_ON_DELAY_KEY.
		accWakeDelayTextView.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				accWakeDelayDialog = new AlertDialog.Builder(MainActivity.this).create();
				accWakeDelayDialog.show();
				accWakeDelayDialog.getWindow().setContentView(R.layout.edit_delay);
				accWakeDelayDialog.setView(new EditText(MainActivity.this));
				accWakeDelayDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				accWakeDelayDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				
				final EditText delay_edit = (EditText) accWakeDelayDialog.getWindow().findViewById(R.id.delay_time);
				delay_edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ACC_DELAY_MAXLENGTH) });
				TextView title = (TextView) accWakeDelayDialog.getWindow().findViewById(R.id.title);
				Button delayCancel = (Button) accWakeDelayDialog.getWindow().findViewById(R.id.delay_cancle);
				Button delayOK = (Button) accWakeDelayDialog.getWindow().findViewById(R.id.delay_ok);	
				
				title.setText(R.string.set_delay_on_screen);
				delay_edit.setText(String.valueOf(mSharedPreferences.getInt(ACC_SCREEN_ON_DELAY_KEY, ACC_SCREEN_ON_DELAY_VAL_DEF)));
				delayCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						accWakeDelayDialog.dismiss();
					}
				});
				delayOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!"".equals(delay_edit.getText().toString())) {
							mEditor.putInt(ACC_SCREEN_ON_DELAY_KEY, Integer.parseInt(delay_edit.getText().toString()));
							mEditor.commit();
							accWakeDelayTextView.setText(getString(R.string.acc_screen_on_delay_info, mSharedPreferences.getInt(ACC_SCREEN_ON_DELAY_KEY, ACC_SCREEN_ON_DELAY_VAL_DEF)+""));
							accWakeDelayDialog.dismiss();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Two-label toggle drawn on a LinearLayout; it only keeps a boolean and restyles the views,
	 * leaving click handling and persistence to the activity.
	 */
	protected class SwitchBtn{
		LinearLayout btn_linearLayout;
		boolean btn_state;
		TextView enable_textview,disable_textview;
		
		public SwitchBtn(LinearLayout btn,TextView enable,TextView disable,boolean state){
			btn_linearLayout = btn;
			enable_textview = enable;
			disable_textview = disable;
			btn_state = state;
			
			setState(btn_state);
		}
		
		/**
		 * true gives the button_down background with the enable label light and the disable label
		 * dark; false uses button_up and swaps both colors. Colors come from the outer activity's
		 * resources.
		 */
		public void setState(boolean enable){
			btn_state = enable;
			if(btn_state){
				btn_linearLayout.setBackgroundResource(R.drawable.button_down);
				enable_textview.setTextColor(getResources().getColor(R.color.colorLight));
				disable_textview.setTextColor(getResources().getColor(R.color.colorDark));
			}else{
				btn_linearLayout.setBackgroundResource(R.drawable.button_up);
				enable_textview.setTextColor(getResources().getColor(R.color.colorDark));
				disable_textview.setTextColor(getResources().getColor(R.color.colorLight));
			}
		}
		
		public boolean getState(){
			return btn_state;
		}
	}
}
