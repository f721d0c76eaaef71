/*
 * Holds one calendar note: its id, date, text, an optional time of day and an optional alarm lead,
 * both kept as minutes with -1 meaning unset. A note is built from a database cursor row, created
 * empty for a date, or made from an id alone. setDialog, setTime and setAlarm copy its state into
 * widgets, saveTime and saveAlarm read pickers back, and save then hands the note to
 * AstroCalculator.db.
 */
package ru.nortetia.dara;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Date;

public class Note {

	/**
	 * Zero marks a note that was never loaded from the database, and remove skips such notes.
	 */
	int id=0;
	Date date=null;
	String text=null;
	/**
	 * Minutes after midnight, or -1 when the note has no time.
	 */
	int time=-1;
	/**
	 * Alarm lead in minutes, or -1 when no alarm is set; it is filled from the ahead column only
	 * when the alarm column is 1.
	 */
	int alarm=-1;
	Context context=null;
	
	public Note(Context context,Cursor cr) {
	super();
	this.id = cr.getInt(cr.getColumnIndex("_id"));
	int num = cr.getInt(cr.getColumnIndex("date"));
	this.text  = cr.getString(cr.getColumnIndex("note"));
	this.time = cr.getInt(cr.getColumnIndex("time"));
	int is_alarm = cr.getInt(cr.getColumnIndex("alarm"));
	if(is_alarm==1)this.alarm = cr.getInt(cr.getColumnIndex("ahead")); else this.alarm=-1;
	// The date column packs year, month and day as decimal digits: 20240315 gives year 2024,
	// remainder 315, month 3 and day 15, which are passed unchanged to the Date constructor.
	int year = num/10000;
	num=num-year*10000;
	int month = num/100;
	num=num-month*100;
	this.date = new Date(year,month,num);
	this.context=context;
	}
	
	public Note(int id) {
		super();
		this.id = id;
		this.text = "";
		this.time=-1;
		this.alarm=-1;
		}
	public Note(Context context,Date date) {
	super();
	this.date=date;
	this.text = "";
	this.time=-1;
	this.alarm=-1;
	this.context=context;
	}
	
	/**
	 * Resets the stored date object to midnight in place, then adds the minutes: time 90 adds
	 * 5,400,000 ms.
	 */
	public long getTime(){
		this.date.setHours(0);
		this.date.setMinutes(0);
		this.date.setSeconds(0);
		return date.getTime()+this.time*60*1000;
		}
	
	/**
	 * Formats minutes as zero-padded HH:MM: 545 gives 09:05.
	 */
	static String getTimeStr(int i){
		int hour=i/60;
		int minute=i%60;
		String h=Integer.toString(hour);
		if(h.length()==1)h="0"+h;
		h=h+":";
		String m=Integer.toString(minute);
		if(m.length()==1)m="0"+m;
		h=h+m;
		return h;
		}
	
	/**
	 * Needs the context, which the id-only constructor leaves null.
	 */
	String getAlarmStr(int i){
		String m=Integer.toString(i);
		return context.getString(R.string.ahead)+" "+m+" "+context.getString(R.string.min);
		}

	
	public void setDialog(Dialog dialog,boolean notext){
		if(!notext){
			dialog.setTitle(context.getString(R.string.note_on)+" "+AstroCalendar.getDateStr(AstroCalendar.datePointer));
			EditText et = (EditText)dialog.findViewById(R.id.text); et.setText(text);
			}
		CheckBox cb = (CheckBox) dialog.findViewById(R.id.timeOn);
		TextView tv = (TextView) dialog.findViewById(R.id.timeStr);
		if(time==-1){
			cb.setChecked(false); tv.setText("");
			} else {
				cb.setChecked(true);  tv.setText(getTimeStr(time));
				}
		cb = (CheckBox) dialog.findViewById(R.id.alarmOn);
		tv = (TextView) dialog.findViewById(R.id.alarmStr);
		if(alarm==-1){
			cb.setChecked(false); tv.setText("");
			} else {
				cb.setChecked(true);  tv.setText(getAlarmStr(alarm));
				}
		}
	/**
	 * An unset time shows as 00:00 on the picker.
	 */
	public void setTime(TimePicker picker){
		if(time==-1){
			picker.setCurrentHour(0);
			picker.setCurrentMinute(0);
			} else {
				picker.setCurrentHour(time/60);
				picker.setCurrentMinute(time%60);
				}
		}
	public void setAlarm(TimePicker picker){
		if(alarm==-1){
			picker.setCurrentHour(0);
			picker.setCurrentMinute(0);
			} else {
				picker.setCurrentHour(alarm/60);
				picker.setCurrentMinute(alarm%60);
				}
		}
	
	public void saveTime(TimePicker picker){
		time=picker.getCurrentHour()*60+picker.getCurrentMinute();
		}
	
	public void saveAlarm(TimePicker picker){
		alarm=picker.getCurrentHour()*60+picker.getCurrentMinute();
		}
	
	/**
	 * Empty text returns false and nothing is stored.
	 */
	public boolean save(Dialog dialog){
		EditText et = (EditText)dialog.findViewById(R.id.text); 
		text=et.getText().toString();
		if(text.length()==0)return false;
		AstroCalculator.db.saveNote(this);
		return true;
		}
	public void remove(){
		if(id!=0)AstroCalculator.db.deleteNote(this);
		}
	
}
