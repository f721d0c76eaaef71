/*
 * Holds one calendar day's moon and zodiac data and renders it as a list item. The string
 * constructor starts from values computed for the date, then overrides them from a compact day
 * code with fixed-width blocks. It reads static state in AstroCalendar (res, pnlString, clickLst,
 * pack_name), so that must be set up before any instance is built or shown. setView appends blocks
 * to the item's view in display order: moon days, then zodiac signs, then the course line.
 */
package ru.nortetia.dara;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

public class DayModel {
	
Date day = null;
String cldrDay = "";
String dayOfWeek = "";
String phase = "";
int phase_id = 0;
/**
 * cldr_zd and cldr_md are the sign and moon day computed for the date; zodiak and moonDay start
 * equal to them and change only when the day code reports a change during the day.
 */
int cldr_zd = 0;
int zodiak = 0;
String ingress = "";
int moonDay = 0;
int cldr_md = 0;
String moonRise = "";
boolean doubleDay = false;
int secondMoonDay = 0;
String secondMoonRise = "";
String eclipse = "";

/**
 * Date fields only; AstroCalculator.initCldr sets the rest.
 */
public DayModel(Date day)
	{
		// Copies the Date, so later changes to the caller's object do not alter this day.
		this.day = new Date(day.getTime());
		cldrDay = (String) DateFormat.format("d MMMM yyyy", this.day);
		dayOfWeek = AstroCalendar.getDayWeekStr(this.day.getDay());
	}

/**
 * str must have at least 14 characters when character 8 is not 'Z'. Each 'Z' or 'M' block needs
 * six more characters after its letter. For example, characters 8..13 "120645" give moonDay 12 and
 * moonRise start_at "06:45". A later "Z031415" gives zodiak 3 with ingress "14:15".
 */
public DayModel(Date day, String str)
	{
		this.day = new Date(day.getTime());
		cldrDay = (String) DateFormat.format("d MMMM yyyy", this.day);
		dayOfWeek = AstroCalendar.getDayWeekStr(this.day.getDay());
		phase_id = AstroCalendar.getMoonPhase(this.day);
		phase = AstroCalendar.getPhaseStr(this.day);
		cldr_zd = AstroCalendar.getZodiak(this.day);
		zodiak = cldr_zd;
		ingress = AstroCalendar.res.getString(R.string.from_morning);
		cldr_md = AstroCalendar.getMoonDay(this.day);
		moonDay = cldr_md;
		moonRise = AstroCalendar.res.getString(R.string.from_morning);
		
		// Characters 8..13 hold the moon day and its rise time unless a zodiac block starts there
		if(str.length() > 8 && str.charAt(8) != 'Z')
		{
			moonDay = Integer.parseInt(str.substring(8, 10));
			moonRise = AstroCalendar.res.getString(R.string.start_at) + " " +
					str.substring(10, 12) + ":" +
					str.substring(12, 14);
		}
		
		// indexOf returns the first 'Z' anywhere in str. The block is the letter, a two-digit sign
		// and HHmm.
		int index = str.indexOf("Z");
			
		if(index != -1)
		{
			zodiak = Integer.parseInt(str.substring(index + 1, index + 3));
			ingress = AstroCalendar.res.getString(R.string.start_at) + " " +
					str.substring(index + 3, index + 5) + ":" +
					str.substring(index + 5, index + 7);
		}
		
		// An 'M' block uses the same layout and marks a day on which a second moon day begins.
		index = str.indexOf("M");
		
		if(index != -1)
		{
			doubleDay = true;
			secondMoonDay = Integer.parseInt(str.substring(index + 1, index + 3));
			secondMoonRise = AstroCalendar.res.getString(R.string.start_at) + " " +
					str.substring(index + 3, index + 5) + ":" +
					str.substring(index + 5, index + 7);
		}

		
		// Finds this date in pnlString as "#" plus ddMMyyyy and reads the HHmm right after it. For
		// 5 March 2024, 5*100 + 2 + 1 = 503 is padded to "0503", giving the key "#05032024". The
		// time then sits at k+9..k+12. pnlString must contain every full-moon date that reaches
		// this code.
		if(phase_id == AstroCalendar.FULL_MOON)
		{
			String pnl = AstroCalendar.pnlString;
			String dm = Integer.toString(this.day.getDate()*100 +
					this.day.getMonth()+1);
			if(dm.length() == 3)
				dm = "0" + dm;
			dm += Integer.toString(this.day.getYear()+1900);
			
			int k = pnl.indexOf("#"+dm);
			String tm = pnl.substring(k + 9, k + 13);
			tm = tm.substring(0, 2) + ":" + tm.substring(2, 4);
			phase += " " + AstroCalendar.res.getString(R.string.phase_time) + " " + tm;
		}

		// On a new moon, the phase time is the rise of moon day 1, taken from whichever slot holds
		// it.
		if(phase_id == AstroCalendar.NEW_MOON)
		{
			if(moonDay == 1)
				phase += " " + AstroCalendar.res.getString(R.string.phase_time) + " " + moonRise;
			
			if(secondMoonDay == 1)
				phase += " " + AstroCalendar.res.getString(R.string.phase_time) + " " + secondMoonRise;
		}

	}

/**
 * Packs the date as yyyyMMdd, so 5 March 2024 gives 20240305. setView passes this key to
 * getCourseString.
 */
public int getIntMarker()
{
	int year = this.day.getYear()+1900;
	int month = this.day.getMonth()+1;
	int sunDay = this.day.getDate();
	return year*10000 + month*100 + sunDay;
}

public Spanned getUndlText(String str)
{
	return Html.fromHtml("<u>" + str + "</u>");
}

/**
 * view must be a ViewGroup that holds the item ids. Blocks are added and never removed, so each
 * call on the same view adds them again. pos 0 also adds the blocks for what was in force since
 * the morning.
 */
public void setView(View view, Context context, int pos)
{
	ViewGroup linear = (ViewGroup) view;
	
	TextView tv = (TextView) view.findViewById(R.id.item_sunday);
	tv.setText(this.cldrDay);
	
	tv = (TextView) view.findViewById(R.id.item_weekday);
	tv.setText(this.dayOfWeek);

	tv = (TextView) view.findViewById(R.id.item_phase);
	tv.setText(getUndlText(this.phase));
	tv.setOnClickListener(AstroCalendar.clickLst);
	// The prefixes PH-, MD-, ZD- and CRS tell the shared clickLst which kind of header was tapped.
	tv.setTag("PH-"+Integer.toString(this.phase_id));
	
	ImageView im = (ImageView) view.findViewById(R.id.moon_image);
	// getIdentifier returns 0 when no drawable is named moonN. The image follows the computed moon
	// day, not a rise later in the day.
	int resId = AstroCalendar.res.getIdentifier(
			"moon"+Integer.toString(this.cldr_md), "drawable",
			AstroCalendar.pack_name);
	im.setImageResource(resId);
	
	LayoutInflater inf = LayoutInflater.from(context);
	
	// On the first item, a moon day that changes during the day gets an extra block for the one
	// running since morning. A double day is excluded, since it shows its two days through the
	// regular blocks.
	if(pos == 0 && this.moonDay != this.cldr_md && ! this.doubleDay)
	{
		LinearLayout li = (LinearLayout) inf.inflate(R.layout.list_block, null);

		tv = (TextView) li.findViewById(R.id.block_header);
		tv.setText(getUndlText(AstroCalendar.getMoondayStr(this.cldr_md)));
		tv.setOnClickListener(AstroCalendar.clickLst);
		tv.setTag("MD-"+Integer.toString(this.cldr_md));
		
		tv = (TextView) li.findViewById(R.id.block_symbol);
		tv.setText(AstroCalendar.getMoonSymbol(this.cldr_md));
		
		tv = (TextView) li.findViewById(R.id.block_time);
		tv.setText(AstroCalendar.res.getString(R.string.from_morning));
		
		tv = (TextView) li.findViewById(R.id.block_text);
		tv.setText(AstroCalendar.getLentaMoondayStr(this.cldr_md));
		
		linear.addView(li);

	}
	
	LinearLayout li = (LinearLayout) inf.inflate(R.layout.list_block, null);
	
	tv = (TextView) li.findViewById(R.id.block_header);
	tv.setText(getUndlText(AstroCalendar.getMoondayStr(this.moonDay)));
	tv.setOnClickListener(AstroCalendar.clickLst);
	tv.setTag("MD-"+Integer.toString(this.moonDay));
	
	tv = (TextView) li.findViewById(R.id.block_symbol);
	tv.setText(AstroCalendar.getMoonSymbol(this.moonDay));
	
	tv = (TextView) li.findViewById(R.id.block_time);
	tv.setText(this.moonRise);
	
	tv = (TextView) li.findViewById(R.id.block_text);
	tv.setText(AstroCalendar.getLentaMoondayStr(this.moonDay));
	
	linear.addView(li);

	if(this.doubleDay)
	{
		li = (LinearLayout) inf.inflate(R.layout.list_block, null);
		
		tv = (TextView) li.findViewById(R.id.block_header);
		tv.setText(getUndlText(AstroCalendar.getMoondayStr(this.secondMoonDay)));
		tv.setOnClickListener(AstroCalendar.clickLst);
		tv.setTag("MD-"+Integer.toString(this.secondMoonDay));
		
		tv = (TextView) li.findViewById(R.id.block_symbol);
		tv.setText(AstroCalendar.getMoonSymbol(this.secondMoonDay));
		
		tv = (TextView) li.findViewById(R.id.block_time);
		tv.setText(this.secondMoonRise);
		
		tv = (TextView) li.findViewById(R.id.block_text);
		tv.setText(AstroCalendar.getLentaMoondayStr(this.secondMoonDay));
		
		linear.addView(li);
		
	}
	
	// The zodiac blocks fill the slots differently from the moon blocks: block_symbol holds the
	// start text, block_time the description, and block_text stays empty.
	if(pos == 0 && this.zodiak != this.cldr_zd)
	{
		li = (LinearLayout) inf.inflate(R.layout.list_block, null);
		
		tv = (TextView) li.findViewById(R.id.block_header);

		tv.setText(getUndlText(AstroCalendar.getZodiakStr(this.cldr_zd)));
		tv.setOnClickListener(AstroCalendar.clickLst);
		tv.setTag("ZD-"+Integer.toString(this.cldr_zd));
		
		tv = (TextView) li.findViewById(R.id.block_symbol);
		tv.setText(AstroCalendar.res.getString(R.string.from_morning));
		
		tv = (TextView) li.findViewById(R.id.block_time);
		tv.setText(AstroCalendar.getLentaZodiakStr(this.cldr_zd));
		
		tv = (TextView) li.findViewById(R.id.block_text);
		tv.setText("");
		
		ImageView image = (ImageView) li.findViewById(R.id.zd_image);
		int resID = AstroCalendar.res.getIdentifier(
				"zdk" + Integer.toString(this.cldr_zd), "drawable",
				AstroCalendar.pack_name);
		image.setImageResource(resID);
		
		linear.addView(li);
	}
	
	li = (LinearLayout) inf.inflate(R.layout.list_block, null);
	
	tv = (TextView) li.findViewById(R.id.block_header);
	tv.setText(getUndlText(AstroCalendar.getZodiakStr(this.zodiak)));
	tv.setOnClickListener(AstroCalendar.clickLst);
	tv.setTag("ZD-"+Integer.toString(this.zodiak));
	
	tv = (TextView) li.findViewById(R.id.block_symbol);
	tv.setText(this.ingress);
	
	tv = (TextView) li.findViewById(R.id.block_time);
	tv.setText(AstroCalendar.getLentaZodiakStr(this.zodiak));
	
	tv = (TextView) li.findViewById(R.id.block_text);
	tv.setText("");
	
	ImageView image = (ImageView) li.findViewById(R.id.zd_image);
	int resID = AstroCalendar.res.getIdentifier(
			"zdk" + Integer.toString(this.zodiak), "drawable",
			AstroCalendar.pack_name);
	image.setImageResource(resID);

	linear.addView(li);
	
	// The course block is always inflated but is added only when getCourseString returns non-empty
	// text.
	li = (LinearLayout) inf.inflate(R.layout.crs_item, null);
	
	tv = (TextView) li.findViewById(R.id.crs_info);
	String str = AstroCalendar.getCourseString(getIntMarker());
	tv.setText(getUndlText(str));
	tv.setOnClickListener(AstroCalendar.clickLst);
	tv.setTag("CRS");
	
	if(str.length() > 0)
		linear.addView(li);
}

}
