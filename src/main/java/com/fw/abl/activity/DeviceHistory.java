/*
 * Lets the user pick a time range for the selected device's track history and, if the range passes
 * validation, asks the GetDevicesHistory web service for it. The range is held twice: as the
 * startTime/endTime dates sent to the service, and as startCalendar/endCalendar, which the pickers
 * edit before copying back into the dates and the four text fields. The radio handler in onClick
 * fills the today and yesterday presets and unlocks picking only for the custom choice. A
 * successful, non-empty reply is stored in AppConfig.lastValue and DeviceHistoryView is started to
 * read it from there.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceClient;
import com.fw.map.MapFragment2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener of the three range radio buttons only; every other view
 * gets an anonymous listener.
 */
public class DeviceHistory extends Activity implements OnClickListener
{
	private Button queryButton;
	private EditText startDateEdit;
	private EditText startTimeEdit;
	private EditText endDateEdit;
	private EditText endTimeEdit;
	/**
	 * The range actually sent to the service. It is null until onClick(radioToday) runs at the end
	 * of onCreate, and the query button relies on that call.
	 */
	private Date startTime;
	private Date endTime;
	private CheckBox showLbsCheck;
	private CheckBox drawLineCheck;
	private RadioButton radioToday;
	private RadioButton radioYesterday;
	private RadioButton radioCustom;
	/**
	 * Backing calendars for the pickers: each picker opens on their fields, writes its choice into
	 * them and then derives startTime or endTime from them, so calendars and dates must stay in
	 * step.
	 */
	private Calendar startCalendar=Calendar.getInstance();
	private Calendar endCalendar=Calendar.getInstance();
	
	/**
	 * Formats for the date fields, the service parameters and the time fields; the service gets
	 * seconds, while the fields show only hours and minutes.
	 */
	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat dateTimeFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");

	@Override
	public void onClick(View v) {
		// Each branch sets all three radio states itself, so exactly one stays checked.
		if(v==radioToday)
		{
			radioToday.setChecked(true);
			radioYesterday.setChecked(false);
			radioCustom.setChecked(false);
			// Presets lock the four fields; disabled views receive no clicks, so the pickers can
			// only open in custom mode.
			startDateEdit.setEnabled(false);
			startTimeEdit.setEnabled(false);
			endDateEdit.setEnabled(false);
			endTimeEdit.setEnabled(false);
			// Today runs from 00:00:00 to the current minute, with seconds forced to 59 so that
			// minute is covered; at 14:37:12 the range is 00:00:00 to 14:37:59.
			startTime=new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			endTime=new Date();
			endTime.setSeconds(59);

			startDateEdit.setText(dateFormat.format(startTime));
			startTimeEdit.setText(timeFormat.format(startTime));
			
			endDateEdit.setText(dateFormat.format(endTime));
			endTimeEdit.setText(timeFormat.format(endTime));
			
			// The calendars follow the preset, so a later switch to custom opens the pickers on
			// these values.
			startCalendar.setTime(startTime);
			endCalendar.setTime(endTime);
		}
		else if(v==radioYesterday)
		{
			radioToday.setChecked(false);
			radioYesterday.setChecked(true);
			radioCustom.setChecked(false);
			startDateEdit.setEnabled(false);
			startTimeEdit.setEnabled(false);
			endDateEdit.setEnabled(false);
			endTimeEdit.setEnabled(false);
			
			
			// Builds today's 00:00:00 and 23:59:59 first, then moves both back one day through the
			// calendars. DAY_OF_YEAR arithmetic rolls across month and year ends, so on 1 January
			// the range becomes 31 December of the previous year.
			startTime=new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			endTime=new Date();
			endTime.setHours(23);
			endTime.setMinutes(59);
			endTime.setSeconds(59);
			
			startCalendar.setTime(startTime);
			startCalendar.add(Calendar.DAY_OF_YEAR,-1);
			endCalendar.setTime(endTime);
			endCalendar.add(Calendar.DAY_OF_YEAR,-1);
			
			// The dates are read back from the shifted calendars, keeping both forms equal.
			startTime=startCalendar.getTime();
			endTime=endCalendar.getTime();
			
			startDateEdit.setText(dateFormat.format(startTime));
			startTimeEdit.setText(timeFormat.format(startTime));
			
			endDateEdit.setText(dateFormat.format(endTime));
			endTimeEdit.setText(timeFormat.format(endTime));
		}
		else if(v==radioCustom)
		{
			// Custom keeps the previous range unchanged and only unlocks the fields.
			radioToday.setChecked(false);
			radioYesterday.setChecked(false);
			radioCustom.setChecked(true);
			startDateEdit.setEnabled(true);
			startTimeEdit.setEnabled(true);
			endDateEdit.setEnabled(true);
			endTimeEdit.setEnabled(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dev_history);
		findViewById(R.id.historyCloseButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		
		Application app=(Application)getApplication();
		JSONObject device;
		int model =0;
		// Resolves the selected device's model. With login type 0 it searches the device array for
		// the matching id; otherwise AppConfig holds the model directly. If no entry matches,
		// model stays 0 and no tip is shown.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getArrayData().length(); i++) {
				try {
					device = Application.getArrayData().getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
						model = device.getInt("model");	
						break;
					}
				} catch (JSONException e) {
					// A malformed entry is skipped and the search continues with the next one.
					e.printStackTrace();
				}

			}
		} else {
			model = AppConfig.getInstance(this).getSelectedDeviceModel();
		}
		// Only these three model codes switch the tip text.
		boolean needVoice = (model == 160 || model == 167 || model  == 161);
		if(needVoice)
		{
			((TextView)findViewById(R.id.textView312)).setText(R.string.need_voice_tip);
		}
		radioToday=(RadioButton)findViewById(R.id.radioToday);
		radioYesterday=(RadioButton)findViewById(R.id.radioYesterday);
		radioCustom=(RadioButton)findViewById(R.id.radioCustom);
		
		showLbsCheck=(CheckBox)findViewById(R.id.checkBoxLbs);
		showLbsCheck.setChecked(AppConfig.getInstance(this).isRememberLBS());
		drawLineCheck=(CheckBox)findViewById(R.id.checkBoxDrawLine);
		drawLineCheck.setChecked(AppConfig.getInstance(this).isRememberDrawLine());
		
		radioToday.setOnClickListener(this);
		radioYesterday.setOnClickListener(this);
		radioCustom.setOnClickListener(this);
		
		queryButton=(Button)findViewById(R.id.queryButton);
		
		
		queryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation happens here at query time, not while picking, so the pickers may be
				// used in any order.
				if(startTime.after(endTime))
				{
					// Both dialogs only inform; dismissing them or pressing the button closes them
					// and leaves the range as it is for correction.
					AlertDialog tipDlg=new AlertDialog.Builder(DeviceHistory.this,AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(R.string.query_device)
					.setMessage(R.string.invalid_time)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					})
					.create();
					tipDlg.setButton(getString(R.string.IDYES), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					tipDlg.show();
				}
				else if((double)(endTime.getTime()-startTime.getTime())/(25*3600000)>1)
				{
					// Reached when the span exceeds 25 hours. The millisecond difference is
					// divided by 90,000,000, so 26 hours gives 1.04 and is rejected, while exactly
					// 25 hours gives 1 and passes; a full today or yesterday preset is about 24
					// hours.
					AlertDialog tipDlg=new AlertDialog.Builder(
							DeviceHistory.this,AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(R.string.query_device)
					.setMessage(R.string.invalid_time1)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					})
					.create();
					
					tipDlg.setButton(getString(R.string.IDYES), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					tipDlg.show();
				}
				else
				{
					
					// Only a valid range gets this far; the request runs asynchronously and the
					// listener below handles the reply.
					WebServiceClient service=new WebServiceClient(DeviceHistory.this,0,true,"GetDevicesHistory",true);
					HashMap<String,Object> params=new HashMap<String, Object>();
					params.put("DeviceID", AppConfig.getInstance(DeviceHistory.this).getSelectedDevice());
					// Times are sent as yyyy/MM/dd HH:mm:ss text together with the configured time
					// zone. ShowLBS is "1" or "0" from the checkbox, and SelectCount is fixed at
					// 10000.
					params.put("StartTime",dateTimeFormat.format(startTime));
					params.put("EndTime",dateTimeFormat.format(endTime));
					params.put("TimeZones",AppConfig.getInstance(DeviceHistory.this).getTimeZone());
					params.put("ShowLBS",showLbsCheck.isChecked()?"1":"0");
					params.put("MapType",MapFragment2.getMapTypeName());
					params.put("SelectCount", 10000);
					service.addListener(new WebServiceClient.ResponseListener() {
						@Override
						public void onResponse(String procName, int result, String rsp){
							try{
								JSONObject json=new JSONObject(rsp);
								// A non-zero state, an empty devices array and a parse failure all
								// end in the same no-data toast, and this screen stays open.
								if(json.getInt("state")==0)
								{
									JSONArray jsonArray=json.getJSONArray("devices");
									int count=jsonArray.length();
								
									if(count==0)
									{
										Toast.makeText(DeviceHistory.this, R.string.no_history_data,3000).show();
										
									}else{
										Intent it = new Intent();
										it.setClass(DeviceHistory.this, DeviceHistoryView.class);
										// Only the line choice travels in the intent, because the
										// LBS choice has already shaped the request.
										it.putExtra("drawLine", drawLineCheck.isChecked());
										
										// The raw reply is handed over through the AppConfig
										// singleton rather than the intent; DeviceHistoryView
										// parses it once its map loads and then clears it.
										AppConfig.getInstance(DeviceHistory.this).lastValue=rsp;
										DeviceHistory.this.startActivity(it);
									}
								}else{
									Toast.makeText(DeviceHistory.this, R.string.no_history_data,3000).show();
								}
								
							}catch(JSONException ex){				
								ex.printStackTrace();
								Toast.makeText(DeviceHistory.this, R.string.no_history_data,3000).show();
							}
						}
					});
					service.requestAsync(params);
				}
				
			}
			
		});
		
		// The fields are looked up after the query listener is installed but before the final
		// onClick(radioToday), which writes into them.
		startDateEdit=(EditText)findViewById(R.id.startDateTextEdit);
		startTimeEdit=(EditText)findViewById(R.id.startTimeTextEdit);
		endDateEdit=(EditText)findViewById(R.id.endDateTextEdit);
		endTimeEdit=(EditText)findViewById(R.id.endTimeTextEdit);
		startDateEdit.setCursorVisible(false);
		startDateEdit.setFocusable(false);//仅供选择，无法手输
		startDateEdit.setFocusableInTouchMode(false);
		startTimeEdit.setCursorVisible(false);
		startTimeEdit.setFocusable(false);//仅供选择，无法手输
		startTimeEdit.setFocusableInTouchMode(false);

		endDateEdit.setCursorVisible(false);
		endDateEdit.setFocusable(false);//仅供选择，无法手输
		endDateEdit.setFocusableInTouchMode(false);
		endTimeEdit.setCursorVisible(false);
		endTimeEdit.setFocusable(false);//仅供选择，无法手输
		endTimeEdit.setFocusableInTouchMode(false);
		
		
		startDateEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DatePickerDialog pickDlg=new DatePickerDialog(DeviceHistory.this,AlertDialog.THEME_HOLO_LIGHT,new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// Picking a start date moves the end to the same day at 23:59, so the
						// range becomes that day from the current start hour. The start time field
						// keeps its text because its hours are untouched.
						startCalendar.set(Calendar.YEAR, year);
						startCalendar.set(Calendar.MONTH,monthOfYear);
						startCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
						
						endCalendar.set(Calendar.YEAR, year);
						endCalendar.set(Calendar.MONTH,monthOfYear);
						endCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
						
						endCalendar.set(Calendar.HOUR_OF_DAY, 23);
						endCalendar.set(Calendar.MINUTE,59);
						
						startTime=startCalendar.getTime();
						endTime=endCalendar.getTime();
						
						startDateEdit.setText(dateFormat.format(startTime));
						endDateEdit.setText(dateFormat.format(endTime));
						endTimeEdit.setText(timeFormat.format(endTime));
					}
				}, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
				
				pickDlg.show();
			}
		});
		
		startTimeEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TimePickerDialog pickDlg=new TimePickerDialog(DeviceHistory.this,AlertDialog.THEME_HOLO_LIGHT,new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Only hour and minute change; the date and the seconds already in
						// startCalendar stay as they are.
						startCalendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
						startCalendar.set(Calendar.MINUTE,minute);
						
						startTime=startCalendar.getTime();
						startTimeEdit.setText(timeFormat.format(startTime));
					}
					
				}, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true);
				pickDlg.show();
			}
		});
		
		endDateEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerDialog pickDlg=new DatePickerDialog(DeviceHistory.this,AlertDialog.THEME_HOLO_LIGHT,new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// Changes only the end date and keeps the end hour and minute, so an
						// earlier end date can produce a range that the query rejects.
						endCalendar.set(Calendar.YEAR, year);
						endCalendar.set(Calendar.MONTH,monthOfYear);
						endCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
						
						endTime=endCalendar.getTime();
						
						endDateEdit.setText(dateFormat.format(endTime));
					}
				}, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
				
				pickDlg.show();
			}
		});
		
		endTimeEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TimePickerDialog pickDlg=new TimePickerDialog(DeviceHistory.this,AlertDialog.THEME_HOLO_LIGHT,new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Only the end hour and minute change; the seconds keep their earlier
						// value, such as 59 from a preset.
						endCalendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
						endCalendar.set(Calendar.MINUTE,minute);
						
						endTime=endCalendar.getTime();
						endTimeEdit.setText(timeFormat.format(endTime));
					}
					
				}, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true);
				pickDlg.show();
			}
		});
		
		// Starts with the today preset. Without this call, startTime and endTime stay null when
		// the query button is pressed.
		onClick(radioToday);
	}
}
