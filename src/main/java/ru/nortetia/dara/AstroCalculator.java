/*
 * Builds a 28-day lunar calendar of DayModel entries, and the astronomy behind it, all kept in
 * static state. init must run first: it stores the asset and resource handles, opens the Database
 * and parses two '#'-separated asset files into parallel date, time and eclipse arrays. initCldr
 * then walks day by day from the last new moon on or before a chosen date. It combines those event
 * arrays with moonrise hours from getMoonRise and with Moon sign changes interpolated from
 * Database longitudes, and fills dayList, which getDayModel, getWeekArray and getArrIndex read
 * relative to start. The lunar position, sidereal time and root search hand results through shared
 * static fields, so each call's outputs must be read before the next call overwrites them.
 */
package ru.nortetia.dara;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class AstroCalculator {
	
	/**
	 * Set by init; getResourceString and eclipseStr use them, so neither works before init.
	 */
	static AssetManager asm;
	static Resources res;
	
	//ARRAY INIT PARAMETERS
	static Date start;
	/**
	 * Per-day values for the 28 days from start, filled by initCldr at matching indexes.
	 */
	static int[] moonDayList;
	static int[] zodiakList;
	static int[] phaseList;
	static boolean[] noteList;
	/**
	 * Opened by init; supplies noteList and the Moon longitude and sign for each date int.
	 */
	static Database db;
	/**
	 * Entry k is the day k days after start; getArrIndex maps dates onto these indexes.
	 */
	static DayModel[] dayList;
	
	/**
	 * Parallel arrays parsed from the pnl.ast asset: entry k holds one record's date int, its
	 * minutes after midnight and its eclipse code. Each array has one more slot than there are
	 * records, and that slot stays 0.
	 */
	static int[] pnlDateArray;
	static int[] pnlTimeArray;
	static int[] pnlEclipseArray;
	static String pnlString;
	
	/**
	 * Same layout as the pnl arrays, parsed from nvl.ast.
	 */
	static int[] nvlDateArray;
	static int[] nvlTimeArray;
	static int[] nvlEclipseArray;	
	static String nvlString;
	/**
	 * Hour of the last new moon matched by isNewmoon, as a fraction (425 minutes gives about
	 * 7.083); set to 0 after a miss.
	 */
	static float nvlTime;
	
    /**
     * Index of the last match in isNewmoon or isFullmoon, or 0 after a miss; initCldr uses it to
     * pick that event's eclipse code.
     */
    static int eclipsePtr;
    /**
     * Text "h:mm" of the last matched event time; empty after a miss.
     */
    static String pointTime;
	
	/**
	 * Reads the whole asset one byte at a time and decodes it with the platform default charset.
	 * On an IOException it prints the trace and returns whatever was read, which may be empty.
	 */
	public static String getResourceString(String name) {
		
		int b;
		ByteArrayOutputStream s = new ByteArrayOutputStream();		
		
		try {
			InputStream in = asm.open(name);
			b = in.read();
			while(b != -1) {
				s.write(b);
				b = in.read();
			}
			in.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		return s.toString();
		
	}
	
	/**
	 * Packs a date into one int as (year-1900)*10000 + zero-based month*100 + day, in the device
	 * default zone; 15 March 2021 gives 1210215. These ints sort in the same order as the dates,
	 * so they can be compared directly.
	 */
	public static int getDateInt(Date d) {
		return d.getYear()*10000+d.getMonth()*100+d.getDate();
	}

	/**
	 * Same packing as the Date version, but in the calendar's own zone, so a GMT calendar can give
	 * a different day for the same instant.
	 */
	public static int getDateInt(Calendar c) {
		return (c.get(Calendar.YEAR)-1900)*10000+c.get(Calendar.MONTH)*100+c.get(Calendar.DATE);
	}	

	/**
	 * Whole days from start; the date must not be before start. The zone offsets keep a
	 * daylight-saving hour between the two from losing a day.
	 */
	public static int getArrIndex(Date date) {
		
		// Works on a copy so the caller's date keeps its time of day. Truncating to midnight maps
		// every time within a day to one index; a date two days and ten hours after start gives 2.
		Date d = new Date(date.getTime());
		
		d.setHours(0);
		d.setMinutes(0);
		d.setSeconds(0);
		
		int index = (int) ((d.getTime()/1000 - start.getTime()/1000 + (start.getTimezoneOffset()-d.getTimezoneOffset())*60)/(60*60*24));
		
		return index; 
		
	}

	public static ArrayList<DayModel> getWeekArray(Date date) {
		
		ArrayList<DayModel> tempArray = new ArrayList<DayModel>(7);
		
		int didx = getArrIndex(date);
		// Capped at 21 so the seven entries read, didx to didx+6, stay within the 28 days; a date
		// 25 days after start returns days 21 to 27.
		if(didx > 21) {
		  didx = 21;	
		}
		
		for (int i=0; i<7; i++) {
			tempArray.add(dayList[didx+i]);
		}
		
		return tempArray;		
		
	}
	
    public static DayModel getDayModel(Date date) {
    	
    	int didx = getArrIndex(date);
    	
    	// Dates past the built range fall back to the last day, index 27.
    	if(didx > 27) {
    		didx = 27;
    	}
    	
    	return dayList[didx];
    	
    }	

	/**
	 * Maps the eclipse letter of an asset record to a code from 0 to 4. Letters are tested in a
	 * fixed order, so the first one found wins; a string with none of them gives 0, the same code
	 * as the first letter. These codes feed eclipseStr.
	 */
	public static int eclipseInt(String s) {

		if(s.contains("Н")) {
			return 0;
		}
		
		if(s.contains("К")) {
			return 1;
		}

		if(s.contains("П")) {
			return 2;
		}

		if(s.contains("Ч")) {
			return 3;
		}

		if(s.contains("Т")) {
			return 4;
		}
		
		return 0;
		
	}	
	
	/**
	 * p is the phase code, FULL_MOON for lunar eclipses and NEW_MOON for solar ones. Any other
	 * pair returns "".
	 */
	public static String eclipseStr(int e, int p, String time) {
		
		// The time goes through Settings.timeFormatted and is appended after the resource text.
		// Code 0 never produces text, code 1 does so only with a new moon, and code 4 only with a
		// full moon.
		String tStr = Settings.timeFormatted(time);
		
		if(p == AstroCalendar.FULL_MOON && e == 2) {
			return res.getString(R.string.eclipse_lunar_full)+" "+tStr;			
		}
		
		if(p == AstroCalendar.FULL_MOON && e == 3) {
			return res.getString(R.string.eclipse_lunar_part)+" "+tStr;
		}
		
		if(p == AstroCalendar.FULL_MOON && e == 4) {
			return res.getString(R.string.eclipse_lunar_semi)+" "+tStr;
		}

		if(p == AstroCalendar.NEW_MOON && e == 1) {
			return res.getString(R.string.eclipse_solar_annular)+" "+tStr;
		}
		
		if(p == AstroCalendar.NEW_MOON && e == 2) {
			return res.getString(R.string.eclipse_solar_full)+" "+tStr;
		}
		
		if(p == AstroCalendar.NEW_MOON && e == 3) {
			return res.getString(R.string.eclipse_solar_part)+" "+tStr;
		}	
		
		return "";
		
	}
		
	/**
	 * Returns the Sun's sign, 1 to 12, from a fixed cut-off day for each month: before that day
	 * the month's earlier sign is returned, from it on the later one. For 25 March the cut-off is
	 * 20, giving 1; 10 March gives 12. The final return 1 is reached only for a month outside 1 to
	 * 12.
	 */
	public static int getSunZodiak(DayModel day) {
		
		int nextSign = 0;
        int curSign = 0;
        
        int dayOfMonth = day.day.getDate();
        int m = day.day.getMonth()+1;
		
		switch(m) {
		
		case 1:
			nextSign = 10;
			curSign = 11;
			if(dayOfMonth<20) {
				return nextSign;
			}
			else {
				return curSign;
			}
		case 2:
			nextSign = 11;
			curSign = 12;		
			if(dayOfMonth<18) {
				return nextSign;
			}
			else {
				return curSign;
			}
		case 3:			
			nextSign = 12;
			curSign = 1;
			if(dayOfMonth<20) {
				return nextSign;
			}
			else {
				return curSign;
			}
		case 4:			
			nextSign = 1;
			curSign = 2;
			if(dayOfMonth<20) {
				return nextSign;
			}
			else {
				return curSign;
			}			
		case 5:			
			nextSign = 2;
			curSign = 3;
			if(dayOfMonth<21) {
				return nextSign;
			}
			else {
				return curSign;
			}			
		case 6:			
			nextSign = 3;
			curSign = 4;
			if(dayOfMonth<21) {
				return nextSign;
			}
			else {
				return curSign;
			}			
		case 7:
			nextSign = 4;
			curSign = 5;
			if(dayOfMonth<23) {
				return nextSign;
			}
			else {
				return curSign;
			}			
		case 8:
			nextSign = 5;
			curSign = 6;
			if(dayOfMonth<23) {
				return nextSign;
			}
			else {
				return curSign;
			}
		case 9:
			nextSign = 6;
			curSign = 7;
			if(dayOfMonth<23) {
				return nextSign;
			}
			else {
				return curSign;
			}
		case 10:
			nextSign = 7;
			curSign = 8;
			if(dayOfMonth<23) {
				return nextSign;
			}
			else {
				return curSign;
			}
		case 11:
			nextSign = 8;
			curSign = 9;
			if(dayOfMonth<22) {
				return nextSign;
			}
			else {
				return curSign;
			}
		case 12:			
			nextSign = 9;
			curSign = 10;
			if(dayOfMonth<21) {
				return nextSign;
			}
			else {
				return curSign;
			}
		}
		
		return 1;
		
	}
	
	public static void init(Context context) {
		
		// The handles are stored before parsing, because getResourceString reads through asm.
		asm = context.getAssets();
		res = context.getResources();
		
		db = new Database(context);
		
		int i,p,p2;
		int dateInt;
		String eclipse;
		
		pnlString = getResourceString("pnl.ast");
		nvlString = getResourceString("nvl.ast");
		
		// Counting pass: i ends one above the number of '#' after position 0, so "#a#b#" gets 3
		// slots for its 2 records.
		i = 0; p = 0;
		
		while (p != -1) {
		  i ++;
		  p = pnlString.indexOf("#",p+1); 
		}
		
		pnlDateArray = new int[i]; 
		pnlTimeArray = new int[i]; 
		pnlEclipseArray = new int[i];
		
		i = 0; p = 0;
		
		// Parsing pass: each text between two consecutive '#' is one record. Text after the last
		// '#' is never parsed, and the first character of the string is skipped because p starts
		// at 0.
		while (p != -1) {
			
			p2 = pnlString.indexOf("#",p+1);
						
			if(p2!=-1) {
				
				String s = pnlString.substring(p+1,p2);
				
			    // Record layout by position: day 0-2, month 2-4, year 4-8, hour 8-10, minute
			    // 10-12, eclipse letter at 12. A shorter record throws from substring and
			    // non-digits throw NumberFormatException, which ends init.
			    int year = Integer.parseInt(s.substring(4, 8));
			    int month = Integer.parseInt(s.substring(2, 4));
			    int day = Integer.parseInt(s.substring(0, 2));			
			    int hour = Integer.parseInt(s.substring(8, 10));
			    int minute = Integer.parseInt(s.substring(10, 12));

			    int delta;

			    // The fields are read as device local time, then moved back by
			    // Settings.timeZoneOffset minutes, and the stored date and minutes come from the
			    // shifted value. With an offset of 180, a record at 02:00 ends up at 23:00 on the
			    // previous date.
			    Date day1 = new Date(year-1900,month-1,day, hour, minute);
			    delta = Settings.timeZoneOffset(day1);
			    day1.setTime(day1.getTime() - delta*60*1000);
			    
			    dateInt = getDateInt(day1);
			    eclipse = s.substring(12, 13);

			    pnlDateArray[i]=dateInt;
			    pnlEclipseArray[i]=eclipseInt(eclipse);
			    // Minutes after midnight, 0 to 1439; 23:00 is stored as 1380.
			    pnlTimeArray[i]=day1.getHours()*60+day1.getMinutes();
				
				i++;
				
			}
			
			p = p2;
			
		}
		
		// The same two passes for the second asset fill the nvl arrays.
		i = 0; p = 0;
		
		while (p != -1) {
		  i ++;
		  p = nvlString.indexOf("#",p+1); 
		}
		
		nvlDateArray = new int[i]; 
		nvlTimeArray = new int[i]; 
		nvlEclipseArray = new int[i];
		
		i = 0; p = 0;
		
		while (p != -1) {
			
			p2 = nvlString.indexOf("#",p+1);
						
			if(p2!=-1) {
				
				String s = nvlString.substring(p+1,p2);
				
			    int year = Integer.parseInt(s.substring(4, 8));
			    int month = Integer.parseInt(s.substring(2, 4));
			    int day = Integer.parseInt(s.substring(0, 2));			
			    int hour = Integer.parseInt(s.substring(8, 10));
			    int minute = Integer.parseInt(s.substring(10, 12));

			    int delta;

			    Date day1 = new Date(year-1900,month-1,day, hour, minute);
			    delta = Settings.timeZoneOffset(day1);
			    day1.setTime(day1.getTime() - delta*60*1000);
			    
			    dateInt = getDateInt(day1);
			    eclipse = s.substring(12, 13);

			    nvlDateArray[i]=dateInt;
			    nvlEclipseArray[i]=eclipseInt(eclipse);
			    nvlTimeArray[i]=day1.getHours()*60+day1.getMinutes();
				
				i++;
				
			}
			
			p = p2;
			
		}

	}
	
	/**
	 * Scans from index pl for the date int of day. The scan stops at the first later date, so it
	 * relies on pnlDateArray being ascending and on pl not lying past the match. A hit records
	 * eclipsePtr and pointTime, and a miss resets both, so callers read them right after the call.
	 */
	public static boolean isFullmoon(Date day, int pl) {
		
		int pnlInt = getDateInt(day);
		
		for (int i=pl; i<pnlDateArray.length; i++) {
			
			if(pnlDateArray[i] == pnlInt) {
				
				int t = pnlTimeArray[i];
				eclipsePtr = i;
				
				// Hours and zero-padded minutes: t=425 gives "7:05".
				String m = Integer.toString(t%60); 
				String h = Integer.toString(t/60);
				
				if(m.length()==1) {
				  m = "0"+m;
				}
				
				pointTime = h+":"+m;
				
				return true;
			}
			
			if(pnlDateArray[i]>pnlInt) {
				eclipsePtr = 0;
				pointTime = "";
				return false;
			}
			
		}
		
		eclipsePtr = 0;
		pointTime = "";
		return false;
		
	}
		
	/**
	 * Same search over the nvl arrays. It also sets nvlTime in fractional hours (425 minutes gives
	 * about 7.083) and resets it to 0 on a miss.
	 */
	public static boolean isNewmoon(Date day, int pl) {
		
		int nvlInt = getDateInt(day);
		
		for (int i=pl; i<nvlDateArray.length; i++) {
			
			if(nvlDateArray[i] == nvlInt) {
				
				int t = nvlTimeArray[i];
				
				eclipsePtr = i;
				nvlTime = (float)t/(float)60;
				
				String m = Integer.toString(t%60); 
				String h = Integer.toString(t/60);
				
				if(m.length()==1) {
				  m = "0"+m;
				}
				
				pointTime = h+":"+m;
				
				return true;
			}
			
			if(nvlDateArray[i]>nvlInt) {
				nvlTime = 0;
				eclipsePtr = 0;
				pointTime = "";
				return false;
			}
			
		}
		
		nvlTime = 0;
		eclipsePtr = 0;
		pointTime = "";
		return false;
		
	}	
			
    public static float ABS(float x) {
	  if(x>=0) {
	    return(x);
	  }
      else {
	    return(-x);
	  }
    }
    
    public static float SIN(float x) {
    	return (float)(Math.sin(x));
    }
    
    public static float COS(float x) {
    	return (float)(Math.cos(x));
    }
    
    public static float SQRT(float x) {
    	return (float)(Math.sqrt(x));
    }
    
    public static float ATAN(float x) {
    	return (float)(Math.atan(x));
    }        
    
    /**
     * SN and CS take degrees: the factor is π/180, so SN(90) is 1.
     */
    public static float SN(float x) {
      return(SIN(0.01745329252F*(x)));
    }
      
    public static float CS(float x) {
      return(COS(0.01745329252F*(x)));
    }
      
    /**
     * Gives the fractional part in [0,1) for negatives too, because TRUNC cuts toward zero:
     * FRAC(-1.25) is -0.25+1 = 0.75.
     */
    public static float FRAC(float x) {
      float f = x - TRUNC(x);
      if(f<0) {
    	f += 1;  
      }
      return f;
    }
      
    public static int TRUNC(float f) {
      return(int) f; 
    }  

    /**
     * Modified Julian Date for day D, month M, year Y at UT hours. January and February count as
     * months 13 and 14 of the previous year. Dates up to 4 October 1582 take the Julian leap
     * correction, later ones the Gregorian. Example: 1 January 2000 at 12 UT becomes month 13 of
     * 1999, B = 4-19+499 = 484, and the sum is 50631+484+428+1+0.5 = 51544.5.
     */
    public static float MJD(int D, int M, int Y, float UT) {
        int B;
        int IGREG=10000*Y+100*M+D;
        if(M<=2) {
          M=M+12;
          Y=Y-1;
        }
        if(IGREG<=15821004) {
          B=-2+TRUNC((Y+4716)/4)-1179;
        }
        else {
          B=TRUNC(Y/400)-TRUNC(Y/100)+TRUNC(Y/4);
        }
        return (float)(365*Y-679004) + B + TRUNC(30.6001F*(M+1)) + D + UT/24.0F;
    }

    /**
     * Local mean sidereal time in hours, 0 to 24, for MJD JD. L is longitude counted positive to
     * the west because it is subtracted; getMoonRise passes the negated Settings.longitude. T
     * counts Julian centuries from MJD 51544.5 to the day's 0h, and UT the hours since that 0h.
     */
    public static float LMST(float JD, float L) {
      float MJD0 = TRUNC(JD);
      float T = (MJD0-51544.5F)/36525.0F;
      float UT = (JD-MJD0)*24.0F;
      float GMST = 6.6973743F + 1.0027379F*UT + (8.640185E06F+(0.093104F-6.2E-6F*T)*T)*T/3600.0F;
      float LMST = 24.0F*FRAC((GMST-L/15.0F)/24.0F);
      return (LMST);
    }	
  
    /**
     * Outputs of MINI_MOON_CALC: right ascension in hours (0 to 24) and declination in degrees.
     * SIN_ALT reads them right after the call.
     */
    static float RA,DEC;
    /**
     * Outputs of QUAD, valid only until its next call: ZERO1 and ZERO2 are the roots, NZ counts
     * the roots inside [-1,1], and XE, YE give the vertex.
     */
    static float ZERO1,ZERO2;
    static int NZ;  
    static float XE,YE;
	
    /**
     * Low-precision Moon position for T Julian centuries from MJD 51544.5. The periodic terms are
     * in arcseconds, so they are divided by 206264.81 (arcseconds per radian) or 1.296E6
     * (arcseconds per turn). The ecliptic direction is then rotated by the obliquity, whose cosine
     * and sine are 0.91748 and 0.39778, into equatorial coordinates.
     */
    public static void MINI_MOON_CALC(float T) {

        float L0 = FRAC(0.606433F+1336.855225F*T);
        float L = 6.2831853F*FRAC(0.374897F+1325.552410F*T);
        float LS = 6.2831853F*FRAC(0.993133F+99.997361F*T);
        float D = 6.2831853F*FRAC(0.827361F+1236.853086F*T);
        float F = 6.2831853F*FRAC(0.259086F+1342.227825F*T);
        float DL = 22640*SIN(L)-4586*SIN(L-2*D)+
                   2370*SIN(2*D)+769*SIN(2*L)-668*SIN(LS)-
                   412*SIN(2*F)-212*SIN(2*L-2*D)-206*SIN(L+LS-2*D)+
                   192*SIN(L+2*D)-165*SIN(LS-2*D)-125*SIN(D)-110*SIN(L+LS)+
                   148*SIN(L-LS)-55*SIN(2*F-2*D);
        float S = F+(412*SIN(2*F)+DL+541*SIN(LS))/206264.81F;
        float H = F-2*D;
        float N = -526*SIN(H)+44*SIN(L+H)-31*SIN(-L+H)-23*SIN(LS+H)+
                  11*SIN(-LS+H)-25*SIN(-2*L+F)+21*SIN(-L+F);
        float L_MOON = 6.2831853F*FRAC(L0+DL/1.296E6f);
        float B_MOON = (18520.0F*SIN(S)+N)/206264.81F;
        float cb = COS(B_MOON);
        float x = cb*COS(L_MOON);
        float v = cb*SIN(L_MOON);
        float w = SIN(B_MOON);
        float y = 0.91748F*v-0.39778F*w;
        float z = 0.39778F*v+0.91748F*w;
        float rho = SQRT(1.0F-z*z);
        // rho equals cos(DEC), so atan(z/rho) gives DEC. RA uses the half-angle form
        // 2·atan(y/(x+rho)), and 24/π = 7.639437 turns it into hours, which range from -12 to 12
        // before the wrap below.
        DEC = 57.295776F*ATAN(z/rho);
        RA = 7.639437F*ATAN(y/(x+rho));
        if(RA<0.0F) {
          RA = RA+24.0F;
        }
    }

    /**
     * Sine of the Moon's altitude hour hours after mjd, for a site given by its longitude and the
     * cosine and sine of its latitude. tau is the hour angle in degrees, 15 per sidereal hour. The
     * call overwrites RA and DEC.
     */
    public static float SIN_ALT(float mjd, float hour, float glon, float cglat, float sglat) {
        float t= mjd+hour/24.0F;
        float T = (t-51544.5F)/36525.0F;
        MINI_MOON_CALC(T);
        float tau = 15.0F*(LMST(t, glon)-RA);
        return(sglat*SN(DEC)+cglat*CS(DEC)*CS(tau));
      }

      /**
       * Fits a parabola through (-1,ym), (0,yo) and (1,yp) and stores its vertex and real roots in
       * the shared fields. A ZERO1 left of -1 is replaced by ZERO2, so with NZ 1 ZERO1 holds the
       * root inside the interval. Example: ym -0.5, yo 0.1, yp 0.3 give am -0.2, bm 0.4, vertex
       * (1, 0.3), roots -0.2247 and 2.2247, and NZ 1.
       */
      public static void QUAD(float ym, float yo, float yp) {
        float am,bm,cm;
        NZ=0;
        cm = yo;
        am = 0.5F*(ym+yp)-yo;
        bm = 0.5F*(yp-ym);
        XE = -bm/(2.0F*am);
        YE = (am*XE+bm)*XE+cm;
        float dis = bm*bm-4.0F*am*cm;
        if(dis>=0) {
          float dx = 0.5F*SQRT(dis)/ABS(am);
          ZERO1 = XE-dx;
          ZERO2 = XE+dx;
          if(ABS(ZERO1)<=1.0F) {
        	NZ=NZ+1;  
          }
          if(ABS(ZERO2)<=1.0F) {
        	NZ=NZ+1;  
          }
          if(ZERO1<-1.0F) {
            ZERO1=ZERO2;
          }
        }
      }	
    
    /**
     * Returns the moonrise hour for each of ndays days from date's calendar day, or -1 for a day
     * with no rise. RISE_C is SN(0) = 0, so a rise is where the altitude's sine crosses zero going
     * up.
     */
    public static float[] getMoonRise(Date date, int ndays) {
    	
    	float t;
        float tz, glon, glat;
        float y1, y2, y3;
        float hour;
        float utrise;
        float v = 0;
        float sglat, cglat;
        
        float delta;
        int count = 0;
        int timeOffset;

        Date day1 = null;
        
        float SAVE_C=0.0F;
        float RISE_C=SN(0.0F);
        
        glon = - Settings.longitude;
        glat = Settings.latitude;
        
    	delta = Settings.timeZoneOffset(date)/60;
        tz = -delta/24;

        // mjd is date's calendar day at 0h, shifted by the Settings zone offset converted to days;
        // the hours passed to SIN_ALT count from that instant.
        float mjd = MJD(date.getDate(), date.getMonth()+1, date.getYear()+1900, 0.0F) - tz;
      
        sglat = SN(glat);
        cglat = CS(glat);
        
        float[] moonRises = new float[ndays];
        
        while(count < ndays) {

          // The first day uses the plain offset. day1 is created only after that day, and from
          // then on moves one day per pass so daylight-saving changes can be detected.
          if(day1 == null) {  
            t = mjd + SAVE_C + count;
          }
          else {
        	timeOffset = day1.getTimezoneOffset();
          	day1.setTime(day1.getTime()+60*60*24*1000);
            int timeOffset1 = day1.getTimezoneOffset(); 
            // The shift stays in effect for all following days.
            if(timeOffset1 != timeOffset) {
              // A change between two consecutive days adds its difference in days to t; a
              // 60-minute change adds 60/1440, about 0.0417.
              v = ((float)(timeOffset1 - timeOffset))/1440.0F;
            }
            t = mjd + SAVE_C + count + v;
          }
          
          y1 = SIN_ALT(t,0.0F,glon,cglat,sglat)-RISE_C;

          int rise = 0;
          
          boolean set = false;
          
          utrise = 0.0F;
          
          // Samples hours 0 to 24 in 2-hour windows centred on 1, 3, ..., 23, reusing y3 as the
          // next window's y1. The loop ends after the window at 23, or once both a rise and a set
          // are found.
          hour=1.0F;
          while (true) { 
            y2 = SIN_ALT(t,hour,glon,cglat,sglat)-RISE_C;
            y3 = SIN_ALT(t,hour+1.0F,glon,cglat,sglat)-RISE_C;

            QUAD(y1,y2,y3);
            // With one root, a negative start value means the altitude climbs through zero, which
            // is a rise; otherwise the root is a set.
            if(NZ==1) {
              if(y1<0.0F) {
                utrise = hour+ZERO1;
                rise=1;
              }
              else {
                set=true;
              } 
            }
            else if(NZ==2) { 
              // With two roots, a vertex below zero means the curve dips and comes back up, so the
              // later root is the rise; otherwise the earlier root is the rise.
              if(YE<0.0F) {
                utrise = hour+ZERO2;
              }
              else {
                utrise = hour+ZERO1;
              }
              rise=1;
              set=true;
            }

            hour = hour+2.0F;
            
            if(hour==25.0F || (rise==1 && set==true)){
              break;  
            }
            
            y1 = y3;
            
          } 
              
          // Only a found rise is stored; a day with just a set, or with neither, gets -1.
          if(set==false && rise==0) {
            moonRises[count]=-1.0F;
          }
          else {
            if(rise==1) {
              moonRises[count] = utrise;
            }
            else {
              moonRises[count] = -1.0F;
            }
          }
          
          if(day1 == null) { 
        	count ++;
        	day1 = new Date(date.getTime());
          }
          else {
        	count++;
          }
        }
        
        return moonRises;      		
    	
    }
    
    /**
     * Formats fractional hours as h:mm through Settings.timeFormatted; 7.5 gives 7:30. Minutes
     * that round to 60 are held at 59, so 7.995 gives 7:59 rather than 7:60.
     */
    public static String getTimeStr(float t) {
    	
    	String h, m, s;
    	int hi = (int) t;
    	int mi = Math.round((t-hi)*60);
    	if(mi>59) {
    		mi=59;
    	}
    	h = Integer.toString(hi);
    	m = Integer.toString(mi);
    	if(m.length()==1) {
    		m= "0"+m;
    	}
    	s = Settings.timeFormatted(h+":"+m);
    	return s;
    	
    }
    
    // PART ZODIAK SECTION
    public static int getZodiakSign(long time) {
    	
        // Gives the Moon's sign at instant time from the Database values for its date and the next
        // date. If both dates share a sign, that sign is returned; otherwise the ingress hour is
        // estimated from linear motion and compared with the time of day t0.
        int z1, z2;
        float t, t0, k;
        float l1, l3, dt;
        
        Date day = new Date(time);
        
        t0 = day.getHours()+(float)day.getMinutes()/(float)60;
        
    	int dateInt = getDateInt(day);
    	
    	l1 = db.getMoonLongitude(dateInt);
    	z1 = db.getMoonZodiak(dateInt);
    	
    	day.setTime(time+60*60*24*1000);
    	
    	dateInt = getDateInt(day);
    	
    	l3 = db.getMoonLongitude(dateInt);
    	z2 = db.getMoonZodiak(dateInt);
    	
    	if(z1==z2) {
    		return z1;
    	}
    	
    	// dt is the degrees moved over the day, with the first longitude counting up to 30 and the
    	// second from 0. k is degrees per hour and l3/k the hours since ingress. l1 25 and l3 5
    	// give dt 10 and an ingress at hour 12, so a time of 14:00 gets z2.
    	dt = 30-l1+l3;
    	
    	k = dt/24;
    	
    	t = l3/k;
    	
    	t = 24-t;
    	
    	if(t < t0) {
    		return z2;
    	}
    	else {
    		return z1;
    	}    	
    	
    }
    
    /**
     * Same estimate as getZodiakSign, but in GMT and from tables loaded into a new map on each
     * call. Returns 0 when either date is missing from the map.
     */
    public static int calcLunarZodiakSign(long time) {
    	
    	HashMap<Integer,Database.Longitude> longList = new HashMap<Integer,Database.Longitude>();
    	
        int z1, z2;
        float t, t0, k;
        float l1, l3, dt;
        
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(time);
        
        int dateInt = getDateInt(cal);
      
        // A date int below 500000 is a year before 1950; such dates load table "4", and all others
        // load "3", "2" and "1" into the same map.
        if(dateInt < 500000) {
        	db.getArrayFromResource(longList,"4");
        }
        else {
        	db.getArrayFromResource(longList,"3");
        	db.getArrayFromResource(longList,"2");
        	db.getArrayFromResource(longList,"1");
        }
        
        if(!longList.containsKey(dateInt)) {
        	return 0;
        }
        
        t0 = cal.get(Calendar.HOUR_OF_DAY)+(float)cal.get(Calendar.MINUTE)/(float)60;
        
    	l1 = longList.get(dateInt).lgt;
    	z1 = longList.get(dateInt).zdk;
    	
    	cal.add(Calendar.DATE, 1);
    	dateInt = getDateInt(cal);
    	
    	if(!longList.containsKey(dateInt)) {
    		return 0;
    	}
    	
    	l3 = longList.get(dateInt).lgt;
    	z2 = longList.get(dateInt).zdk;
    	
    	if(z1==z2) {
    		return z1;
    	}
    	
    	dt = 30-l1+l3;
    	
    	k = dt/24;
    	
    	t = l3/k;
    	
    	t = 24-t;
    	
    	if(t < t0) {
    		return z2;
    	}
    	else {
    		return z1;
    	}    	
    	
    }    
    
    /**
     * Estimates the hour of the Moon's sign change, as getZodiakSign does. If the two dates share
     * a sign, the change is sought between time1's date and the next date; otherwise it is sought
     * between the two dates.
     */
    public static float getZodiakTime(long time0, long time1) {
    	
        int z1, z2;
        float t, k;
        float l1, l2, l3, dt;
        
        Date day1 = new Date(time0);
        Date day2 = new Date(time1);
        
    	int dateInt1 = getDateInt(day1);
    	
    	l1 = db.getMoonLongitude(dateInt1);
    	z1 = db.getMoonZodiak(dateInt1);
    	
    	int dateInt2 = getDateInt(day2);
    	
    	l2 = db.getMoonLongitude(dateInt2);
    	z2 = db.getMoonZodiak(dateInt2);
    	
    	if(z1==z2) {
    		day2.setTime(time1+60*60*24*1000);
    		dateInt2 = getDateInt(day2);
    		l3 = db.getMoonLongitude(dateInt2);
    		dt = 30-l2+l3;
        	k = dt/24;
        	t = l3/k;
        	t = 24-t;
    	}
    	else {
    		dt = 30-l1+l2;
        	k = dt/24;
        	t = l2/k;
        	t = 24-t;
    	}
    	
    	// Shifts the hour by time0's Settings zone offset in hours and wraps it into [0,24): t 2
    	// with an offset of 180 gives -1, then 23.
    	t = t-Settings.timeZoneOffset(day1)/60;
    	
    	if(t<0) {
    	  t=24+t;	
    	}    	
    	
    	if(t>=24) {
    		t=t-24;
    	}
    	
    	return t;
    	
    }
    
    // PART MOON SECTION
      
    public static void initCldr(Date date) {
    	
    	// Rebuilds all per-day arrays and dayList for the 28 days from date's midnight. The walk
    	// starts at the last new moon, not at start, so that moon day counts and signs are carried
    	// correctly into the stored days.
    	int next_zd;
    	int cur_zd;
    	int md = 0;
    	int moon_day = 1;
    	int second_md;
    	int moon_phase = AstroCalendar.NEW_MOON;
    	
    	int ptr = 0;
    	int zd_sign = 0;

    	String phase_tm;
    	String s1, s2;
    	String eclipse;
    	String ingress;
    	
    	Date d1;
    	boolean doubleMoonRise;
    	
    	int i = -1;
    	
    	// start is date at midnight, the base that getArrIndex counts from.
    	start = new Date(date.getTime());
    	start.setHours(0);
    	start.setMinutes(0);
    	start.setSeconds(0);
    	
    	moonDayList = null;
    	zodiakList = null;
    	phaseList = null;
    	noteList = null;
    	
    	moonDayList = new int[28];
    	zodiakList = new int[28];
    	phaseList = new int[28];
   	
    	dayList = new DayModel[28];
    	noteList = db.getCldrList(date,28);
    	
    	// Needs nvlDateArray to be ascending and to hold an entry later than start; after this
    	// loop ptr is the first such entry.
    	while (nvlDateArray[ptr] <= getDateInt(start)) {
    		ptr ++;
    	}
    	
    	// Last new moon on or before the start date.
    	ptr = ptr-1;
    	
    	// Unpacks the date int: 1210215 gives y 121, m 2 and dd 15, the arguments Date takes for
    	// 15 March 2021.
    	int dd = nvlDateArray[ptr];
    	
    	int y, dt, m;
    	
    	y = dd/10000;
        dt = dd - y*10000;
        m = dt/100;
        
        dd = dt-m*100;
    	
    	d1 = new Date(y,m,dd);
    	
    	// Days from that new moon to start, with the zone-offset difference cancelling a
    	// daylight-saving hour, plus 31 so moonRises covers the walk before start and the 28
    	// stored days. A new moon 10 days before start gives 41.
    	int d = 28+3+(int)((((d1.getTimezoneOffset()-start.getTimezoneOffset())*60*1000)+start.getTime() - d1.getTime())/(1000*60*60*24));
    	
    	float[] moonRises = getMoonRise(d1, d);
    	
    	int count = 0;
    	
    	while (i<28 && count<moonRises.length) {
    		
    		// md is 0 when the previous day passed on no second moon day; this day then continues
    		// from the previous day's moon day.
    		if(md == 0) {
    			md = moon_day;
    		}
   		
    		// Reset before the event checks. isNewmoon runs first and clears them again on a miss
    		// before isFullmoon runs, so only the matching event's time and index remain.
    		pointTime = "";
    		eclipsePtr = 0;
    		
    		if(isNewmoon(d1,ptr)) {
    		  moon_phase = AstroCalendar.NEW_MOON;
    		}
    		else if(isFullmoon(d1,ptr)) {
    		  moon_phase = AstroCalendar.FULL_MOON;
    		}
    		else {
    		  // On days without an event, the phase after a new or full moon switches to GROW_MOON
    		  // or RED_MOON and stays there until the next event.
    		  if(moon_phase == AstroCalendar.NEW_MOON) {
    			  moon_phase = AstroCalendar.GROW_MOON;
    		  }
    		  else if(moon_phase == AstroCalendar.FULL_MOON) {
    			  moon_phase = AstroCalendar.RED_MOON;
    		  }
    		}
    		
    		eclipse = "";
    		
    		if(moon_phase == AstroCalendar.NEW_MOON) {
    			eclipse = eclipseStr(nvlEclipseArray[eclipsePtr],moon_phase,pointTime);
    		}
    		
    		if(moon_phase == AstroCalendar.FULL_MOON) {
    			eclipse = eclipseStr(pnlEclipseArray[eclipsePtr],moon_phase,pointTime);
    		}
    		
    		// On a new moon day the count restarts. Without a rise, the day shows only the new
    		// moon time. A rise before the new moon first ends the old count with md+1, and
    		// second_md 1 hands moon day 1 to the next day. A rise after the new moon makes day 1
    		// start at the new moon and day 2 at the rise, with second_md 2.
    		if(moon_phase == AstroCalendar.NEW_MOON) {
    			
    			if(moonRises[count] == -1.0F) {
    			  s1 = res.getString(R.string.start_at)+" "+getTimeStr(nvlTime);
    			  s2 = "";
    			  moon_day = 1;
    			  doubleMoonRise = false;
    			  second_md = 0;
    			}
    			else {
    				
    				if(moonRises[count]<nvlTime) {
    				  moon_day = md+1;
    				  s1 = res.getString(R.string.start_at)+" "+getTimeStr(moonRises[count]);
    				  s2 = res.getString(R.string.start_at)+" "+getTimeStr(nvlTime);
    				  second_md = 1;
    				  doubleMoonRise = true;
    				}
    				else {  
    				  s1 = res.getString(R.string.start_at)+" "+getTimeStr(nvlTime);
    				  s2 = res.getString(R.string.start_at)+" "+getTimeStr(moonRises[count]);
    				  moon_day = 1;
    				  doubleMoonRise = true;
    				  second_md = 2;
    				}    				
    				
    			}
    			
    			md = 1;
    			
    		}
    		else {
    			
    			// Without a rise, the day keeps the previous moon day from the morning. With a
    			// rise, the moon day advances; if the rise is at 15:00 or earlier, the advanced
    			// number also becomes md, the value stored for the date.
    			if(moonRises[count] == -1.0F) {
    			  s1 = res.getString(R.string.from_morning);
    			  s2 = "";
    			  moon_day = md;
    			}
    			else {
    				
    			  moon_day = md+1;
    			  if(moonRises[count]<=15) {
    				  md = moon_day;
    		      }
    			  s1 = res.getString(R.string.start_at)+" "+getTimeStr(moonRises[count]);
    			  s2 = "";
    				
    			}    			
    			
    			second_md = 0;
    			doubleMoonRise = false;
    			
    		}
    		
    		// Days before start are walked only to carry the counts forward; storing begins at the
    		// first day on or after start.
    		if(i == -1 && getDateInt(d1) >= getDateInt(start)) {
    			i = 0;
    		}
    		
    		if(i>=0) {
          	  
    			int timeZoneOffset1 = Settings.timeZoneOffset(d1);
    			// The local zone offset is added before the sign lookups, and getZodiakTime
    			// subtracts it again.
    			long current_time = d1.getTime() + 60*1000*timeZoneOffset1;

    			long next_time = current_time + 60*60*24*1000;
    			
    			cur_zd = getZodiakSign(current_time);
    			next_zd = getZodiakSign(next_time);
    			
    			// The moon stays in one sign for the whole day.
    			if(cur_zd == next_zd) {
    			  ingress = res.getString(R.string.from_morning);
    			  zd_sign = cur_zd;
    			  next_zd = zd_sign;
    			}
    			else {
    			  float h2 = getZodiakTime(current_time,next_time);  
    			  ingress = AstroCalendar.res.getString(R.string.start_at)+" "+getTimeStr(h2);
    			  
    			  // An ingress at 15:00 or earlier makes the new sign the day's stored sign; a
    			  // later ingress keeps the sign carried from the previous day.
    			  if(h2 <= 15) {
    				zd_sign = next_zd;
    			  }

    		   	}
    			
    			// zd_sign is still 0 on the first stored day when the sign changes after 15:00;
    			// the sign before next_zd is then used, with 1 wrapping to 12.
    			if(zd_sign == 0) {
    			  if(next_zd > 1) 
    			    zd_sign = next_zd-1;
    			  else 
    				zd_sign = 12;
    			}
    			
    			phaseList[i] = moon_phase;
  			    moonDayList[i] = md;
    		    zodiakList[i] = zd_sign;
    		    
   			    dayList[i] = new DayModel(d1);
   			    dayList[i].phase_id = moon_phase; 
	
   			    if(moon_phase == AstroCalendar.FULL_MOON || moon_phase == AstroCalendar.NEW_MOON) {
   			      	phase_tm = AstroCalendar.res.getString(R.string.phase_time)+" "+Settings.timeFormatted(pointTime);   				
   			      	dayList[i].phase = AstroCalendar.getPhaseStr(moon_phase)+" "+phase_tm;
   			    }
   			    else {
   			      	dayList[i].phase = AstroCalendar.getPhaseStr(moon_phase);   				
   			    }
   			    
   			    // moonDay is the number reached after the rise, while cldr_md holds md; the two
   			    // can differ when the rise comes after 15:00.
   			    dayList[i].moonDay = moon_day;
   			    dayList[i].cldr_md = moonDayList[i];
   			    dayList[i].moonRise = s1;
   			    dayList[i].doubleDay = doubleMoonRise;
   			    dayList[i].secondMoonDay = second_md;
   			    dayList[i].secondMoonRise = s2;
   			    dayList[i].cldr_zd = zodiakList[i];
   			    dayList[i].zodiak = next_zd;
   			    dayList[i].ingress = ingress;
   			    dayList[i].eclipse = eclipse;
    		    
        		i = i+1;
        		
        		// The day's later sign carries into the next day.
        		zd_sign = next_zd;
        		
    		}
    		
    		count = count+1;
    		
    		// Advancing by 24 hours and then adding any change of zone offset keeps d1 at local
    		// midnight across daylight-saving switches; a one-hour switch moves it by 60 minutes.
    		int timeOffset = d1.getTimezoneOffset();
    	    d1.setTime(d1.getTime() + 60*60*24*1000);
    	    int timeOffset1 = d1.getTimezoneOffset();

    	    if(timeOffset1 != timeOffset) {
    	        d1.setTime(d1.getTime() + (timeOffset1 - timeOffset)*60*1000);
    	    }    		    		
    		
    	    // The next day's md: 0 after ordinary days, 1 or 2 after a new moon day with a rise.
    	    md = second_md;
    	    
    	}
  	    
    }

}
