/*
 * Serves per-day lunar calendar data from region-specific asset files and turns numeric codes into
 * localized text. init must run first: it stores the asset manager, resources and listener in
 * static fields, loads string arrays, and parses the cldr asset into three parallel arrays of moon
 * day, zodiac sign and phase, indexed by days since 1 Nov 2026. Date lookups go through
 * getArrMarker into those arrays, while the 1-based code-to-text helpers read the string arrays at
 * code minus one. getWeekData rereads the lenta asset on each call, while getCourseString parses
 * the crs asset once into crsList and reuses it until init clears it.
 */
package ru.nortetia.dara;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AstroCalendar {
	/**
	 * Phase codes as stored in phaseList from each cldr record; getPhaseStr maps them to text, and
	 * any other value yields an empty string.
	 */
	final static int GROW_MOON = 1; 
	final static int FULL_MOON = 2;
	final static int RED_MOON = 3;
	final static int NEW_MOON = 4;

	static Date datePointer=null;
	static Date lentaPointer=null;
    static AssetManager asm = null;
    static Resources res = null;
    static String pack_name = null;
    static View.OnClickListener clickLst = null;
    
    /**
     * Parallel per-day arrays filled by init and indexed by getArrMarker; a slot past the last
     * parsed record stays 0.
     */
    static int[] moonDayList=null;
    static int[] zodiakList=null;
    static int[] phaseList=null;
    static String pnlString=null;
    static String[] symbolArray=null;
    static String[] zodiakArray=null;
    static String[] dayWeekArray=null;
    static String[] mdLentaArray=null; 
    static String[] zdLentaArray=null;
    /**
     * Built lazily by getCourseString from the crs asset; init sets it back to null, so the next
     * call reparses the file for the current region.
     */
    static CourseRec[] crsList=null;
    /**
     * Event lists parsed by Database.getAstroEventsFromXML, keyed by the XML file's name.
     */
    static HashMap<String, AstroEventList> astroEventList=null;

    public static class AstroEvent {
    	String title="";
    	String text="";
    	public AstroEvent(String title, String text) {
    		this.title=title;
    		this.text=text;
    	}
    }

    /**
     * Events grouped by the language element's tag name.
     */
    public static class AstroEventList {
    	/**
    	 * A language's list is created when its first event is added, so a tag with no events has
    	 * no key rather than an empty list.
    	 */
    	HashMap<String, ArrayList<AstroEvent>> events = new HashMap<String, ArrayList<AstroEvent>>();
    	public void addEvent(String lang, AstroEvent event) {
    		if (!events.containsKey(lang)) events.put(lang, new ArrayList<AstroEvent>());
    		events.get(lang).add(event);
    	}
    }

    public static class CourseRec {
    	/**
    	 * Because the digits run year, month, day, a larger int is a later date, which the range
    	 * test in getCourseString relies on.
    	 */
    	int start=0;   // Stamp yyyyMMdd
    	int end=0;   // Stamp yyyyMMdd
        String startTime="";
        String endTime="";
    }
    
    /**
     * Reads the asset byte by byte and decodes it with the platform default charset. On an
     * IOException the trace is printed and whatever was read so far, possibly nothing, is
     * returned, so a missing asset gives an empty string rather than an exception.
     */
    public static String getResourceString(String name) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
          InputStream is = asm.open(name); 
          int i = is.read();
          while (i != -1) {
				baos.write(i);
				i = is.read();
          }
          is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toString();
    	};

    	/**
    	 * Appends the region from Settings and the .ast extension, e.g. "cldr" with region 2
    	 * becomes "cldr2.ast", so each region has its own files.
    	 */
    	public static String getAstroResource(String name) {
    		return name+Integer.toString(Settings.region)+".ast";
    	}
    
    public static void init( final Context activity , View.OnClickListener lst) { 
    	asm = activity.getAssets();
        pack_name = activity.getPackageName(); 
        clickLst=lst;
        datePointer = getTodayDate();
        res = activity.getResources();
        symbolArray = res.getStringArray(R.array.symbol_array);
        zodiakArray = res.getStringArray(R.array.zodiak_array);
        dayWeekArray = res.getStringArray(R.array.day_week_array);
        mdLentaArray = res.getStringArray(R.array.moonday_lenta_array);
        zdLentaArray = res.getStringArray(R.array.zodiak_lenta_array);
        // Load
        crsList=null;moonDayList=null;zodiakList=null;phaseList=null;
        // 427 slots cover index 0 (1 Nov 2026) through 1 Jan 2028 (index 426), the last grid cell.
        moonDayList = new int[427];
        zodiakList = new int[427];
        phaseList = new int[427];
        
        // Records "MMZZP#": moon day, zodiac sign, phase
        String allText = getResourceString(getAstroResource("cldr"));
        	// Records are cut at each '#'; parsing stops when no further '#' follows, which drops
        	// a trailing piece without one, or when a record is empty.
        	int lenStr=allText.length();
        	int beg=0,end=0; int n=0;
        	// Record n goes to index n, so the file must start at 1 Nov 2026 and have no gaps. It
        	// may hold at most 427 records.
        	while( beg<lenStr ) {
        		end = allText.indexOf("#",beg);
        		if (end <= beg) break;
        		String str = allText.substring(beg,end);
        		beg = end+1;
        		
        		// Fixed widths: two digits of moon day, two of sign, the rest phase, e.g. "07112"
        		// gives moon day 7, sign 11, phase 2. A record shorter than five characters or
        		// holding non-digits throws out of init.
        		String strMD = str.substring(0, 2);
        		String strZD = str.substring(2, 4);
        		String strPH = str.substring(4);
        		int intMD = Integer.parseInt(strMD);
        		int intZD = Integer.parseInt(strZD);
        		int intPH = Integer.parseInt(strPH);
        		moonDayList[n] = intMD;
        		zodiakList[n] = intZD;
        		phaseList[n] = intPH;
        		n++;
        	}
        // Kept as raw text in pnlString; nothing here parses it.
        pnlString = getResourceString(getAstroResource("pnl"));
    } 
    
    
    /**
     * Builds up to seven DayModels for consecutive days from startDay. It stops at the first day
     * without a record, so the list can be shorter than seven or empty.
     */
    public static ArrayList<DayModel> getWeekData( Date startDay ) {
    	String allText = getResourceString(getAstroResource("lenta"));
    	ArrayList<DayModel> ret = new ArrayList<DayModel>(7);
    	Date nextDay=startDay;
        for( int i = 0; i < 7 ; i++ ) {
            // Search for date
            String strDate = Integer.toString((nextDay.getDate()*100+nextDay.getMonth()+1)); // dmmyyyy or ddmmyyyy
            if (strDate.length()==3) strDate="0"+strDate;
            strDate+=Integer.toString(nextDay.getYear()+1900); // yyyy
            // Lookup
            int index = allText.indexOf("#"+strDate);
            if (index >= 0) {
            	int endindex = allText.indexOf("#",index+1);
            	String params = allText.substring(index+1,endindex);
            	DayModel dayModel = new DayModel( nextDay , params );
            	ret.add( dayModel );
            } else break;
            nextDay = addDays( nextDay , 1 );
        }	
    	return ret;
    }    
    
    public static Date getTodayDate() {
    	Date headerDate = new Date();
    	headerDate.setHours(0);
    	headerDate.setMinutes(0);
    	headerDate.setSeconds(0);
    	return headerDate;
    }
    
    /**
     * 1 Nov 2026, the first day the calendar lets the user reach (a Sunday, the "En" week start).
     */
    public static boolean downDateBorder(Date d) {
    	// Compares calendar fields only, so any time on that day matches.
    	return (d.getYear()==126 && d.getMonth()==10 && d.getDate()==1 );
    }   
    
    /**
     * 31 Dec 2027, the last day the calendar lets the user reach.
     */
    public static boolean upDateBorder(Date d) {
    	return (d.getYear()==127 && d.getMonth()==11 && d.getDate()==31 );
    }   
    
    /**
     * Index of the date's day counted from 1 Nov 2026 (year 126 and month 10 are the Date API's
     * offsets from 1900 and from January), e.g. 3 Nov 2026 gives 2. All per-day lookups below
     * depend on this index, so it must stay within 0..426.
     */
    public static int getArrMarker(Date date) {
    	// Days since 1 Nov 2026
    	Date newyear = new Date(126,10,1);
    	// Integer division drops the time of day, so any hour of the same day gives the same
    	// index; the zone offsets keep a daylight-saving hour from losing a day.
    	long marker = (date.getTime()-date.getTimezoneOffset()*60000L-newyear.getTime()+newyear.getTimezoneOffset()*60000L)/86400000;
    	return (int)marker;
    }
    
    /**
     * The month name follows the device locale, e.g. "3 November 2026" in English.
     */
    public static String getDateStr(Date date) {
		String strDate=(String)DateFormat.format("d MMMM yyyy",date);
		return strDate;
    }
    
    /**
     * These three lookups need init to have run and the date to lie in the covered range; an
     * earlier date gives a negative index and an ArrayIndexOutOfBoundsException.
     */
    public static int getMoonDay(Date date) {
    	return moonDayList[getArrMarker(date)];
    }
    public static int getZodiak(Date date) {
    	return zodiakList[getArrMarker(date)];
    }
    public static int getMoonPhase(Date date) {
    	return phaseList[getArrMarker(date)];
    }
    
    /**
     * Moon days and signs are 1-based, so code n reads element n-1; a 0 from an unfilled slot
     * would throw.
     */
    public static String getMoonSymbol(int md) {
    	return symbolArray[md-1];
    }
    
    /**
     * When the suffix resource is "th", days 1, 2 and 3 get "st", "nd" and "d"; every other day
     * keeps "th", e.g. 3 gives "3-d" and 21 gives "21-th", each followed by the moonday word.
     */
    public static String getMoondayStr(int md) {
    	String suf=res.getString(R.string.suffix);
    	if (suf.equals("th")) {
    		if (md==1) suf="st";
    		if (md==2) suf="nd";
    		if (md==3) suf="d";
    	}
		return Integer.toString(md)+"-"+suf+" "+res.getString(R.string.moonday);
    }
    
    public static String getZodiakStr(int zd) {
    	return zodiakArray[zd-1];
    }
    
    public static String getPhaseStr(Date day) {
    	String str="";
    	int ph = getMoonPhase(day);
    		switch(ph) {
    		case GROW_MOON : str = res.getString(R.string.phase_grow); break;
    		case FULL_MOON : str = res.getString(R.string.phase_full); break;
    		case RED_MOON : str = res.getString(R.string.phase_reduce); break;
    		case NEW_MOON : str = res.getString(R.string.phase_new); break;
    		}
    	return str;
    }
    
    public static String getPhaseStr(int ph) {
    	String str="";
		switch(ph) {
		case GROW_MOON : str = res.getString(R.string.phase_grow); break;
		case FULL_MOON : str = res.getString(R.string.phase_full); break;
		case RED_MOON : str = res.getString(R.string.phase_reduce); break;
		case NEW_MOON : str = res.getString(R.string.phase_new); break;
		}
	return str;
    }
    
    /**
     * Takes a Date.getDay()-style number (0 is Sunday) and shifts it so the array starts on
     * Monday: 0 becomes 6 and 3 becomes 2.
     */
    public static String getDayWeekStr(int d) {
    	String str="";
    	if (d==0) d=6; else d--;
		str=dayWeekArray[d];
		return str;
    }
    
    public static String getLentaMoondayStr(int md) {
    	return mdLentaArray[md-1];
    }
    
    /**
     * Assembles multi-line text from labels and four per-day arrays, each read at md-1; the
     * detail, body and mineral arrays are fetched from resources on every call.
     */
    public static String getMoondayDetail(int md) {
    	String[] arr;
    	String str = res.getString(R.string.day_symbol)+" "+getMoonSymbol(md)+".\n";
    	str+=mdLentaArray[md-1]+"\n";
    	arr = res.getStringArray(R.array.moonday_detail_array);
    	str+=arr[md-1]+"\n";
    	str+=res.getString(R.string.health)+"\n";
    	arr = res.getStringArray(R.array.moonday_body_array);
    	str+=arr[md-1]+"\n";
    	str+=res.getString(R.string.mineral)+"\n";
    	arr = res.getStringArray(R.array.moonday_mineral_array);
    	str+=arr[md-1];
    	return str;
    }
    
    public static String getZodiakDetail(int zd) {
    	String[] arr;
    	String str = zdLentaArray[zd-1]+"\n";
    	arr = res.getStringArray(R.array.zodiak_detail_array);
    	str+=arr[zd-1]+"\n";
    	str+=res.getString(R.string.active)+"\n";
    	arr = res.getStringArray(R.array.zodiak_body_array);
    	str+=arr[zd-1];
    	return str;
    }
    public static String getLentaZodiakStr(int zd) {
    	return zdLentaArray[zd-1];
    }
    
    public static String getPhaseDetailText(int ph) {
    	String[] arr = res.getStringArray(R.array.moonphase_array);
    	String str = arr[ph-1];
    	return str;
    }
    
    /**
     * Moves the given date itself back a day at a time until its weekday is the week start, Monday
     * when locate is "Ru" and Sunday otherwise, and returns the number of steps; the caller's Date
     * is changed. E.g. a Wednesday steps 3, 2, 1 and returns 2 with "Ru", and returns 3 with any
     * other locale.
     */
    public static int getCloseMonday(Date date) {
    	int offset=0,wk=0;
    	if (res.getString(R.string.locate).compareTo("Ru")==0) wk=1;
    	while (date.getDay()!=wk) {
    		date.setTime(addDays(date, -1).getTime()); // минус сутки
    		offset++;
    	}
    	return offset;
    }
    
    /**
     * Works on a clone, so the caller's date is left unchanged. Across a daylight-saving change
     * the change in zone offset is put back, so the time of day stays.
     */
    public static Date addDays( Date date , int n ) {
        Date d = (Date)date.clone();
        // Multiplying in a long matters: as ints, 86400000 times 25 already exceeds
        // Integer.MAX_VALUE.
        long offs = 86400000;
        offs *= n;
        d.setTime( d.getTime()+offs );
        d.setTime( d.getTime()+(d.getTimezoneOffset()-date.getTimezoneOffset())*60000L );
        return d;
    }    
    
    /**
     * Sums independent adjustments for one category code, so several rules can hit the same day,
     * e.g. category 11 with sign 5, a full moon and moon day 15 gives +3, +1 and -2, total 2. Only
     * the sign matters to getAdviceStr. An unknown category returns 0, the neutral case; dof is
     * read only by category 16.
     */
    public static int getAdvice( int moonDay , int zodiak , int category  , int dof , int phase ) {
    	int advice=0;
    	switch( category ) {
    		case 11 : 
    			if( zodiak==1 ) advice-=3;
    			if( zodiak==2 ) advice+=2;
    			if( zodiak==8||zodiak==9 ) advice--;
    		if( zodiak==5||zodiak==6 ) advice+=3;
    		if( zodiak==4||zodiak==12 ) advice-=3;
    		// With sign 10 the phase rules stack: a growing moon scores +1 here and +1 again
    		// below.
    		if( zodiak==10 ) {
    			if( phase==GROW_MOON ) advice+=1;
    			if( phase==RED_MOON ) advice-=1;
    		}    			
    		if( phase==FULL_MOON ) advice+=1;
    		if( phase==NEW_MOON ) advice-=3;
    		if( phase==GROW_MOON ) advice+=1;
   			if( moonDay==9||moonDay==15||moonDay==23||moonDay==29 ) advice-=2;
			break;
			
    		case 12 : 
    			if( zodiak==1||zodiak==8||zodiak==9 ) advice-=1;
    			if( phase==GROW_MOON ) advice+=1;
    			if( zodiak==5||zodiak==6 ) advice+=2;
    			if( zodiak==4||zodiak==12 ) advice-=2;
    			break;
    			
			case 13 : 
			if( phase==GROW_MOON ) advice-=3;
			if( phase==NEW_MOON ) advice-=3;
			if( zodiak==5||zodiak==6 ) advice-=2;
			if( zodiak==1||zodiak==2||zodiak==10 ) advice+=2;
			break;

			case 14 : 
			if( phase==GROW_MOON ) advice-=3;
			if( phase==NEW_MOON ) advice-=3;
			if( phase==FULL_MOON ) advice-=3;
			if( zodiak==1 ||  zodiak==10 ) advice+=1;
			break;

			case 15 : 
			if( phase==GROW_MOON ) advice+=1;
			break;

			case 16 : 
    				if( zodiak==10 ) advice+=1;
    				if( zodiak==3 ||  zodiak==4||zodiak==12 ) advice-=1;
    				if( dof==5 ) advice+=1;
    				if( dof==6 ) advice-=1;
			break;

			case 17 : 
			if( zodiak==2 || zodiak==3 )  advice+=1;
			if( zodiak==6 || zodiak==10 )  advice+=1;
			break;
			
			case 21 : 
			if( moonDay==6||moonDay==10||moonDay==18||moonDay==21 ) advice+=1;
			if( moonDay>22 ) advice+=1;
			if( zodiak==12 ) advice+=1;
			break;

			case 22 : 
			if( moonDay==7||moonDay==15||moonDay==26 ) advice-=1;
			if( zodiak==4 ) advice+=1;
			if( zodiak==7 ) advice+=1;
			break;

			case 23 : 
			if( moonDay==1||moonDay==2||moonDay==7||moonDay==8||moonDay==11||moonDay==14||moonDay==15||moonDay==18||moonDay==20||moonDay==23||moonDay>24 ) advice+=1;
			if( moonDay==5||moonDay==13||moonDay==17||moonDay==22 ) advice-=1;
			if( zodiak==1||zodiak==6||zodiak==12 ) advice+=1;
			break;
			
			case 24 : 
			if( zodiak==2||zodiak==3 ) advice+=1;
			if( zodiak==6||zodiak==10 ) advice+=1;
			if( zodiak==9 ) advice+=1;
			break;

			case 31 : if( zodiak==10 ) advice+=1;
			if( moonDay==1 || moonDay==2 ) advice+=1;
			break;

			case 32 : if( zodiak==6 ) advice+=1;
			if( zodiak==2 ) advice+=1;
			if( moonDay==10||moonDay==24 ) advice+=1;
			if( moonDay==14||moonDay==28 ) advice+=1;
			break;

			case 33 : 
			if( zodiak==3 ) advice+=1;
			if( zodiak==7 ) advice+=1;
			if( zodiak==9 ) advice+=1;
			if( zodiak==11 ) advice+=1;
			if( moonDay==14||moonDay==24||moonDay==28 ) advice+=1;
			if( moonDay==21||moonDay==12 ) advice+=1;
			break;

			case 34 : 
			if( zodiak==9 ) advice+=1;
			if( moonDay==12||moonDay==14 ) advice+=1;
			if( moonDay==21 ) advice+=1;
			break;

			case 35 : if( zodiak==8 ) advice+=1;
			if( zodiak==6 ) advice+=1;
			if( moonDay==13||moonDay==14 ) advice+=1;
			if( moonDay==21||moonDay==22 ) advice+=1;
			if( moonDay==5||moonDay==7 ) advice+=1;
			if( moonDay==1||moonDay==2 ) advice+=1;
			break;
			
			case 41 : 
			if( moonDay==29||moonDay==30||moonDay==1||moonDay==2||moonDay==14||moonDay==15||moonDay==16 ) advice-=5;
			if( zodiak==2||zodiak==4||zodiak==12||zodiak==6 ) advice+=3;
			if( zodiak==8||zodiak==10 ) advice+=1;
			if( zodiak==1||zodiak==9||zodiak==11||zodiak==5 ) advice-=3;
			break;

			case 42 : 	if( zodiak==3||zodiak==6||zodiak==7||zodiak==11 ) advice-=3;
			if( zodiak==4||zodiak==12||zodiak==8 ) advice+=3;
			break;

			case 43 : 
			// Rules overlap: moon day 14 scores -5 here and then +1 for being under 15, total -4
			// before the sign rules.
			if( moonDay==29||moonDay==30||moonDay==1||moonDay==2||moonDay==14||moonDay==15||moonDay==16 ) advice-=5;
			if( moonDay<15 ) advice+=1;
			if( moonDay>15 ) advice-=1;
			if( zodiak==10||zodiak==3||zodiak==4||zodiak==5||zodiak==7||zodiak==8 ) advice+=1;
			if( zodiak==6||zodiak==2 ) advice+=3;
			if( zodiak==1||zodiak==9||zodiak==11||zodiak==5 ) advice-=3;
			break;

			case 44 : 
			// Moon day 14 takes -7 and then -3, so -10 before the sign rules; day 15 takes only
			// -7.
			if( moonDay==14||moonDay==15||moonDay==16 ) advice-=7;
			if( moonDay<15 ) advice-=3;
			if( moonDay>15 ) advice+=3;
			if( zodiak==8||zodiak==12 ) advice-=3;
			if( zodiak==1||zodiak==4||zodiak==5||zodiak==6||zodiak==7||zodiak==9 ) advice+=3;
			break;

			case 45 : 	if( moonDay>24 ) advice+=3;
			if( zodiak==1||zodiak==3||zodiak==5||zodiak==11 ) advice+=3;
			break;

			case 46 : 	if( moonDay>24 ) advice+=3;
			if( zodiak==1||zodiak==3||zodiak==5||zodiak==11||zodiak==9||zodiak==10 ) advice+=3;
			break;

			case 47 : 	if( moonDay<17 ) advice-=3;
			if( zodiak==6||zodiak==9||zodiak==12||zodiak==1||zodiak==3 ) advice+=3;
			if( zodiak==5||zodiak==8 ) advice-=3;
			break;

			case 48 : 	if( moonDay<17 ) advice-=3;
			if( zodiak==2||zodiak==10||zodiak==7||zodiak==8 ) advice+=3;
			if( zodiak==6||zodiak==12||zodiak==4 ) advice-=3;
			break;
    	}
    	return advice;
    }
    
    public static String getAdviceStr(int advice) {
    	String str="";
    	if (advice<0) str=res.getString(R.string.no_advice);
    	if (advice==0) str=res.getString(R.string.neut_advice);
    	if (advice>0) str=res.getString(R.string.ok_advice);
    	return str;
    }
    
    /**
     * Input is ddMMyyyy with an optional time; the date digits are reordered into a yyyyMMdd int,
     * e.g. "05112026" gives 20261105. Two extra digits are taken as minutes ("0511202614" gives
     * "00:14"), four as hours and minutes ("051120261430" gives "14:30"), none as "00:00".
     */
    public static void getStampFromStr(String str , CourseRec rec , boolean start) {
    	if (start) {
    	rec.start = Integer.parseInt(                               // yyyyMMdd
				    		str.substring(4,8)+str.substring(2,4)+str.substring(0,2));
      	if( str.length()<10 ) rec.startTime="00:00";
		else
    		if( str.length()<12 ) rec.startTime="00:"+str.substring(8,10); 
    		else
    			rec.startTime=str.substring(8,10)+":"+str.substring(10);
    	}
    	else {  // End
    		rec.end = Integer.parseInt(                               // yyyyMMdd
		    		str.substring(4,8)+str.substring(2,4)+str.substring(0,2));
    	if( str.length()<10 ) rec.endTime="00:00";
    	else
    		if( str.length()<12 ) rec.endTime="00:"+str.substring(8,10); 
    		else
    			rec.endTime=str.substring(8,10)+":"+str.substring(10);
    	}
    }
    
    /**
     * stamp is yyyyMMdd. Returns the text for the first record, in file order, that starts, ends
     * or spans that day, or an empty string when none does.
     */
    public static String getCourseString( int stamp ) {

    	if( crsList==null ) {
        	String allText = getResourceString(getAstroResource("crs"));
        	// The file is laid out as "#start-end#start-end#", so records number one less than the
        	// '#' marks and the text must end with a '#'.
        	int count=0,start=0,found=allText.indexOf("#",start); 
        	while (found!=-1) {
        		count++;
        		start=found+1;
        		found=allText.indexOf("#",start);
        	};
        	crsList = new CourseRec[count-1];
        	start=0;
        	for( int i = 0 ; i<count-1 ; i++ ) {
        		crsList[i]=new CourseRec();
        		// start sits on a '#': the start stamp lies between it and the next '-', the end
        		// stamp between that '-' and the following '#', which becomes start for the next
        		// record.
        		int end=allText.indexOf("-",start); 
	    		String str = allText.substring( start+1 , end );
	    		getStampFromStr(str , crsList[i] , true );	    		
        		start=allText.indexOf("#",start+1); // next #
	    		str = allText.substring( end+1 , start );
	    		getStampFromStr(str , crsList[i] , false );
        	}
    	}
    	String ret="";
    	// Линейный поиск
    	for( int i = 0 ; i < crsList.length ; i++ ) {
    		// Checks run in this order, so a one-day record gets the combined text before the
    		// single start or end branches.
    		if ( stamp==crsList[i].start && stamp==crsList[i].end ) {
    			return res.getString(R.string.crs_1)+" "+crsList[i].startTime+" "+res.getString(R.string.crs_2)+" "+crsList[i].endTime;
    		} else 
    		if ( stamp==crsList[i].start ) {
    			return res.getString(R.string.crs_3)+" "+crsList[i].startTime;
    		} else 
        	if ( stamp==crsList[i].end ) {
        		// On an end day, a next record starting that same day yields the joined text with
        		// both times; the last record has no successor to check, hence its own branch.
        		if( i==crsList.length-1 ) return res.getString(R.string.crs_4)+" "+crsList[i].endTime;
        		if( stamp == crsList[i+1].start ) return res.getString(R.string.crs_5)+" "+crsList[i].endTime+" "+res.getString(R.string.crs_6)+" "+crsList[i+1].startTime; // Joint
        		else return res.getString(R.string.crs_7)+" "+crsList[i].endTime;  // No joint
        	} else 
        	if ( stamp>crsList[i].start && stamp<crsList[i].end )  {
        		return res.getString(R.string.crs_8);
        	}
    	};    	
        return ret;
    }
}
