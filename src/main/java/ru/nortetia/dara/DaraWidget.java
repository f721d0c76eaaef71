/*
 * Builds the home-screen widget that shows the current moon day and zodiac sign, each as text,
 * symbol and image, and opens MainActivity when tapped. Both onUpdate and onReceive first load
 * settings and the shared AstroCalculator state if it is missing. They then compare
 * AstroCalculator.start with the date passed to AstroCalendar.getCloseMonday and, if they differ,
 * recompute the calendar, build the views and restore the old start afterwards. updateWidget picks
 * the day and sign numbers by comparing the clock with rise and ingress times that startMinutes
 * parses from the day model's strings.
 */
package ru.nortetia.dara;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;

import java.util.Date;
import java.util.Locale;

public class DaraWidget extends AppWidgetProvider {

	/**
	 * Action string that onReceive acts on; any other action is left to the base class handling
	 * alone.
	 */
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	
	
	public Spanned getUndlText(String text) {
		return Html.fromHtml(text);
	}
	
	/**
	 * True when the current local time of day is at or past the parsed time; a string without the
	 * start marker counts as already passed. With a start of 810 at 14:05, 845 >= 810 gives true.
	 */
	public boolean afterTime(Context context,String time) {
		Date tm = new Date();
		
		int hour = tm.getHours();
		int minutes = tm.getMinutes();
		int start = startMinutes(context, time);
		if (start != -1) {
			if (hour*60 + minutes >= start)
				return true;
			else return false;
		} else return true;
	}

	/**
	 * Minutes since midnight of the clock time after the start_at marker, or -1 when time lacks
	 * it: "start_at 1:30 PM" gives 13*60+30 = 810.
	 */
	public static int startMinutes(Context context,String time) {
		if (time.indexOf(context.getString(R.string.start_at))!= -1) {
			// Stripping the localized marker leaves "h:mm" with an optional AM or PM suffix;
			// without a colon, index is -1 and substring throws.
			time = time.replace(context.getString(R.string.start_at), "").trim();
			int index = time.indexOf(":");
			int p_hour = Integer.parseInt(time.substring(0, index));
			String str_min = time.substring(index+1);
			if (str_min.indexOf("AM")!=-1) {
				// 12 AM is midnight
				if (p_hour == 12) p_hour = 0;
				str_min = str_min.replace("AM", "");
			}
			// Checked after the AM branch, so a string with neither suffix keeps its hour as
			// written; "1:30 PM" becomes hour 13, while "12:15 PM" stays 12.
			if (str_min.indexOf("PM")!=-1) {
				// 12 PM is noon
				if (p_hour < 12) p_hour  = p_hour + 12;
				str_min = str_min.replace("PM", "");
			}
			return p_hour*60 + Integer.parseInt(str_min.trim());
		} else return -1;
	}

	/**
	 * Region is a 1-based index into the latitude and longitude resource arrays, so region 14
	 * reads index 13; region 0 or below falls back to the first entry.
	 */
	public void loadGPSbyRegion(Context context) {
		Resources res = context.getResources();
	     String[] latitude = res.getStringArray(R.array.latitude_array);
	     String[] longitude = res.getStringArray(R.array.longitude_array);
	     
	     if (Settings.region>0) {
	    	 Settings.latitude = Float.parseFloat(latitude[Settings.region-1]);
	    	 Settings.longitude = Float.parseFloat(longitude[Settings.region-1]);
	     } else {
	    	 Settings.latitude = Float.parseFloat(latitude[0]);
	    	 Settings.longitude = Float.parseFloat(longitude[0]);
	     }
		
	}
	
	/**
	 * Settings.sPref is assigned before Settings.loadSettings runs. A stored region of -1 is
	 * replaced by a default chosen from the locale string (14 for "En", else 1), and then the
	 * astro classes and calendar are initialized from today's date.
	 */
	public void initCldr(Context context) {
		Settings.sPref = context.getSharedPreferences("dara", Context.MODE_PRIVATE);
		Settings.loadSettings();
		if (Settings.region == -1)	
		{
			String lang = context.getString(R.string.locate);
			if  (lang.equalsIgnoreCase("En")) 
			Settings.region = 14;
			else Settings.region = 1;
		}
		
		// Coordinates of exactly 0,0 count as unset and are filled from the region tables.
		if (Settings.latitude == 0 && Settings.longitude == 0) loadGPSbyRegion(context);

		AstroCalendar.init(context, null);
		AstroCalculator.init(context);
		AstroCalculator.db.loadArrayFromResource("1");
		Date dt = new Date();
		AstroCalendar.getCloseMonday(dt);
		AstroCalculator.initCldr(dt);		
	}

	/**
	 * Language setting 2 selects Russian and any other value English; both the given and the
	 * application context's resources are updated, so strings read afterwards use that locale.
	 */
	public void changeLocale(Context context) {
		String lang = Settings.language==2?"ru":"en";

		Locale locale = new Locale(lang); 
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        context.getApplicationContext().getResources().updateConfiguration(config,
        						context.getApplicationContext().getResources().getDisplayMetrics());
	}
	
	public RemoteViews updateWidget(Context context) {
		
		Spanned moonDayStr;
		int number_of_day;

		DayModel model = AstroCalculator.getDayModel(new Date());
		number_of_day = model.moonDay;
	
		// A double day has two rises: past the second rise the second moon day shows, past only
		// the first the model's moon day, and before both day 29.
		if (model.doubleDay) {
				
				if (afterTime(context,model.secondMoonRise)) 
					number_of_day = model.secondMoonDay; 
				else 
				  if (afterTime(context,model.moonRise)) 
				    number_of_day = model.moonDay; 
				  else number_of_day = 29;
			
			
		} else {
			// Before moonrise the previous moon day is still running: day 5 at 06:00 with a 09:00
			// rise shows 4, and day 1 wraps to 29.
			if (!afterTime(context,model.moonRise)) 
			{
				if (number_of_day>1) 
					number_of_day--;
				else number_of_day = 29;
			}
		}
		
		int number_of_ingress = model.zodiak;
		
			// The same rollback applies to the sign: before the ingress time the previous sign
			// holds, and sign 1 wraps to 12.
			if (!afterTime(context,model.ingress)) 
			{	
				if (number_of_ingress>1) 
					number_of_ingress--;
				else number_of_ingress = 12;
			}
		

		Resources res = context.getResources();
		// Day 1 shows the new-phase time relabelled as a start. The second moon day of a double day
		// shows its own rise, a day equal to model.moonDay shows its rise; an earlier day shows that
		// rise as its end.
		String moonrise = 
				number_of_day == 1?
		    model.phase.replace(res.getString(R.string.phase_new)+" "+
					res.getString(R.string.phase_time)
					,res.getString(R.string.start_at)):model.doubleDay && model.secondMoonDay==number_of_day?model.secondMoonRise:model.moonDay==number_of_day?model.moonRise:model.moonRise.replace(res.getString(R.string.start_at),res.getString(R.string.day_until));
		moonDayStr = getUndlText(AstroCalendar.getMoondayStr(number_of_day));
		String zodiak = AstroCalendar.getZodiakStr(number_of_ingress);
		
		// получаем id drawable по имени
		@SuppressLint("DiscouragedApi") int drawableId = res.getIdentifier("moon"+Integer.toString(number_of_day), "drawable", context.getPackageName());
		@SuppressLint("DiscouragedApi") int zodiakDrawableId = res.getIdentifier("zdk"+Integer.toString(number_of_ingress), "drawable", context.getPackageName());
		
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.wdgt);
		
		widgetView.setTextViewText(R.id.moonDay,moonDayStr);
		widgetView.setTextViewText(R.id.symbol, AstroCalendar.getMoonSymbol(number_of_day));
		widgetView.setTextViewText(R.id.zodiak, zodiak);
		widgetView.setTextViewText(R.id.moonTime, moonrise);

		widgetView.setImageViewResource(R.id.moonImage, drawableId);
		widgetView.setImageViewResource(R.id.zodiakImage, zodiakDrawableId);

		// Tapping widgetFrame opens MainActivity with WidgetUpdate set to false;
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("WidgetUpdate", false);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		widgetView.setOnClickPendingIntent(R.id.widgetFrame, pendingIntent);
		
		return widgetView;
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		
		// Perform this loop procedure for each App Widget that belongs to this provider
		
		if (AstroCalculator.moonDayList == null) 
		{
			initCldr(context);
		}
		
		 
		final int N = appWidgetIds.length;
		
		Date date = new Date();
		AstroCalendar.getCloseMonday(date);
		
		boolean change = false;
		Date source_date = new Date();
		// The calendar is recomputed only when the stored start differs in year, month or day.
		// source_date keeps the old start so the shared state returns to it once the widgets are
		// drawn.
		if (AstroCalculator.start.getYear()!=date.getYear() || AstroCalculator.start.getMonth()!=date.getMonth() || AstroCalculator.start.getDate()!=date.getDate()) {
			change = true;


			source_date = AstroCalculator.start;

			AstroCalculator.initCldr(date);

			
		}

		// Each widget id gets its own freshly built RemoteViews, though all of them show the same
		// content.
		for (int i=0; i<N; i++) {
			appWidgetManager.updateAppWidget(appWidgetIds[i], updateWidget(context));
		}
		
		if (change) {
			AstroCalculator.initCldr(source_date);

		}
	}
	
	@Override
	public void onReceive(Context context,Intent intent) {
		super.onReceive(context, intent);
		
	    // Handles the custom refresh broadcast with the same setup and date handling as onUpdate,
	    // but updates every instance of this provider at once through its ComponentName.
	    if(intent.getAction().equals(ACTION_WIDGET_RECEIVER)){
		    
		    if (AstroCalculator.moonDayList == null) 
			    {
			    initCldr(context);
			    }

		    Date date = new Date();
			AstroCalendar.getCloseMonday(date);
			
			boolean change = false;
			Date source_date = new Date();
			if (AstroCalculator.start.getYear()!=date.getYear() || AstroCalculator.start.getMonth()!=date.getMonth() || AstroCalculator.start.getDate()!=date.getDate()) {
				change = true;

				
				source_date = AstroCalculator.start;
				
				AstroCalculator.initCldr(date);
			}
			RemoteViews widgetView = updateWidget(context);
			
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			gm.updateAppWidget(new ComponentName(context, DaraWidget.class), widgetView);

			if (change) {
				AstroCalculator.initCldr(source_date);
			}
	    }
		
	}

}
