/*
 * Splits a date into 24 planetary hours: twelve equal spans from sunrise to sunset, then twelve
 * from sunset to the next day's sunrise. Rise and set times come from SunCalculator in seconds of
 * the local day. The first span takes a planet number chosen by weekday, and each later span takes
 * the next number in a 1 to 7 cycle. Each hour then looks up its title, header, detail text and
 * drawable by planet number, and reports whether the current clock time falls inside it.
 */
package ru.nortetia.dara;

import android.content.res.Resources;

import java.util.Date;

public class PlanetaryHour {

	int planet,start,finish;
	public PlanetaryHour(int planet,int start,int finish) {
		super();
		this.planet = planet;
		this.start = start;
		this.finish = finish;
		// A span past midnight is folded back by one day once, so finish can end up below start.
		if(this.start>=86400)this.start=this.start-86400;
		if(this.finish>=86400)this.finish=this.finish-86400;
	}
	
	public static PlanetaryHour[] getPlanetHours(Date date){
		PlanetaryHour[] hours=new PlanetaryHour[24];
		int[] rs = SunCalculator.getSunRiseSet(date);
		int rise=rs[0],set=rs[1];
		int dayh=(set-rise)/12;
		int cur=rise;
		int ch=0;
		int curPlanet=planetByDayOfWeek(date);
		while(ch<12)
			{
			// Java evaluates arguments left to right, so start receives the old cur and finish the
			// advanced one; with rise 21600 and set 64800, dayh is 3600 and hour 0 runs from 21600
			// to 25200.
			hours[ch]=new PlanetaryHour(curPlanet,cur , cur=cur+dayh);
			curPlanet=nextPlanetByStar(curPlanet);
			ch++;
			}
		// Night spans start exactly at sunset, dropping any remainder lost to integer division in
		// dayh.
		cur=set;ch=12;
		rs = SunCalculator.getSunRiseSet(new Date(date.getTime()+86400000));
		rise=rs[0];
		// The next sunrise falls on the following day, so 86400 is added: set 64800 and next rise
		// 21600 give 3600 seconds per night hour.
		dayh=(rise+86400-set)/12;
		while(ch<24)
			{
			hours[ch]=new PlanetaryHour(curPlanet,cur , cur=cur+dayh);
			curPlanet=nextPlanetByStar(curPlanet);
			ch++;
			}
		
		return hours;
		}


	private static int planetByDayOfWeek(Date date) {
		switch(date.getDay()){
		       
	       case 0: return 4; 
	       case 1: return 7;
	       case 2: return 3;
	       case 3: return 6;
	       case 4: return 2;
	       case 5: return 5;
	       case 6: return 1;
	       }
		return 4;
	}
	
	/**
	 * Any number outside 1 to 7 yields 4.
	 */
	private static int nextPlanetByStar(int planet){
		switch(planet){
		       case 1: return 2; 
		       case 2: return 3;
		       case 3: return 4;
		       case 4: return 5;
		       case 5: return 6;
		       case 6: return 7;
		       case 7: return 1;
		       }
		return 4;
	}
	
	public boolean isCurrent(){
		Date curdate=new Date();
		// Seconds are ignored. Both bounds are inclusive; an hour across midnight holds from start
		// on or up to finish.
		int now=curdate.getHours()*60*60+curdate.getMinutes()*60;
		return (now>=start && now<=finish) || (finish<start && (now>=start || now<=finish));
		}

	public String getTitle(Resources res){
		String[] titles = res.getStringArray(R.array.planetary_title_array);
		// Planet numbers run from 1 to 7, so planet-1 indexes the array.
		return titles[planet-1];
		}
	public String getHeader(Resources res){
		String headers[] = res.getStringArray(R.array.planetary_header_array);
		return headers[planet-1];
		}

	public String getDetail(Resources res){
		String[] general = res.getStringArray(R.array.planet_hours_general);
		String[] recArray = res.getStringArray(R.array.planet_hours_rec);
		String[] norecArray = res.getStringArray(R.array.planet_hours_norec);
		String detail=general[planet-1];
		String rec=recArray[planet-1];
		String norec=norecArray[planet-1];
		// Each dash in the recommendation lists starts a new line.
		detail=detail+"\n\n"+rec.replace("-","\n-")+"\n\n"+norec.replace("-","\n-");
		return detail;
		}

	/**
	 * Hours are not zero-padded: 3725 seconds gives 1:02 before Settings.timeFormatted.
	 */
	private String timeToString(int seconds){
		int h_sec=3600;
		int hours=seconds/h_sec;
        int minutes = (seconds - (hours*3600))/60;
        String min=Integer.toString(minutes);
        if(min.length()==1)min="0"+min;
        String hour=Integer.toString(hours);
        return Settings.timeFormatted(hour+":"+min);
		}
	
	public String getTimeStr(){
		String time_str=timeToString(start)+" - "+timeToString(finish);
		return time_str;
	}
	
	public int getSymbolId() {
        switch (this.planet) {
            case 7: return R.drawable.planet1;
            case 6: return R.drawable.planet3;
            case 5: return R.drawable.planet5;
            case 3: return R.drawable.planet2;
            case 2: return R.drawable.planet4;
            case 1: return R.drawable.planet6;
            case 4: return R.drawable.planet7;
            }
		// A planet outside 1 to 7 gets 0.
		return 0;
        }

}
