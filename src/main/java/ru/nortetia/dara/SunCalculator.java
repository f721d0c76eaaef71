package ru.nortetia.dara;

import java.util.Date;

public class SunCalculator {

	static double pi = Math.PI;
    static double tpi = 2*pi;
    static double degs = 180.0/pi;
    static double rads = pi/180.0;
    /**
     * L is written by FNsun and read by getSunRiseSet, so FNsun must run first.
     */
    static double L,g,daylen;
    static double SunDia = 0.53;     // Sun diameter in degrees
    static double AirRefr = 34.0/60.0; // atmospheric refraction degrees

    
    public static int[] getSunRiseSet(Date date){
    	
    	// Computes the sunrise and sunset times, in seconds of the local day,
    	// for the given date at the latitude and longitude from Settings.

   	    double  year = date.getYear()+1900;
   	    double month = date.getMonth()+1;
   	    double day = date.getDate();
   	    double Latitude = Settings.latitude;
   	    double Longitude = Settings.longitude;
   	    // TimeZone is added to clock hours, so the offset's sign is inverted here.
   	    double TimeZone = -(double) Settings.timeZoneOffset(date)/60;
   	    
   	    double d,eqt;
   	    double etr,obleq,rascen,decl,timetmp,timeloc4,sinalpha; 
   	    double trise1,tset1;

   	    // number of days relative to 2000 January 1, 12:00
   	    d=FNday((int) year,(int) month, (int)day,12);
   	    // the ecliptic longitude of the sun
   	    eqt=FNsun(d);
   	    // compute the obliquity of the ecliptic
   	    obleq=23.439*rads-0.0000004*rads*d;
   	    // convert to equatorial coordinates
   	    rascen=Math.atan2(Math.cos(obleq)*Math.sin(eqt),Math.cos(eqt));
   	    decl=Math.asin(Math.sin(obleq)*Math.sin(eqt));
   	    // the equation of time, in minutes
   	    timetmp=L-rascen;
   	    if(L<pi) timetmp=timetmp+tpi;
   	    // Equation of time in minutes, since a full 2*pi turn equals 1440 minutes.
   	    etr=1440*(1-timetmp/tpi);
   	    // the hour angle of the sunrise
   	    sinalpha=sunriseHourAngle(Latitude, decl);
   	    civilTwilightHourAngle(Latitude, decl);

   	    // The hour angle in degrees divided by 7.5 gives the whole day length in hours: 15 degrees
   	    // per hour, doubled for both halves.
   	    daylen = degs*sinalpha/7.5;
   	    if(daylen<0.0001)daylen=0.0;
   	    
   	    // 12*sinalpha/pi turns radians into hours, since pi equals 12 h. Longitude/15 turns
   	    // degrees into hours.
   	    timeloc4=12-12*sinalpha/pi+TimeZone-Longitude/15+etr/60;
   	    trise1=timeloc4;
   	    timeloc4=12+12*sinalpha/pi+TimeZone-Longitude/15+etr/60;
   	    tset1=timeloc4;
   	    // the two values are day lenght/2 before and after
   	    // the sun passes the meridian
    	
    	if(trise1>24){
    		trise1=trise1-24;
    		}
    	if(tset1>24){
    		tset1=tset1-24;
    		}

    	// Hours become whole seconds. The cast truncates.
    	int[] result={(int) (trise1*3600),(int) (tset1*3600)};
   	    return result;
   	    
       }

// this function computes the day number from year, month, day and
// greenwich mean time


    private static double FNday(int y,int m,int d,double h) {

       // The divisions here are integer divisions and truncate before the result becomes double.
       double luku = - 7 * ( y + (m+9)/12 ) / 4 + 275*m/9+d;
	       luku= luku+y* 367;
       luku =luku- 730531.5 + h/24.0;
       return luku;

       }


//*****************************************************************


// the function below returns an angle in the range
// 0 to 2*pi

    private static double FNrange(double x){
    
    double b = x / tpi;
       // The (int) cast truncates toward zero, so a negative x leaves a negative remainder, which
       // is shifted up below.
       double a = tpi * (b - (int)(b));

       if( a < 0 ) a = tpi + a;
       return a;

       }


//*****************************************************************




// Calculating the hourangle
//
    private static double sunriseHourAngle(double lat,double declin){
        // Correction: different sign at S HS


               double latad = rads * (SunDia/2.0 + AirRefr); //coefficient*(Sun diameter/2 + Air refr)
               // In the southern hemisphere the correction has the opposite sign.
               if( lat < 0.0 ) latad = -latad;
               double arg = Math.tan( latad + declin ) *
                        Math.tan( lat*rads );

               // Values at or past 1 or -1 (polar day or night) are clamped so asin stays defined.
               if(arg>0.99999)arg = 1.0;  	// calculating arcsin(arg)
               if(arg<-0.99999)arg = -1.0;
               return ( Math.asin(arg) + pi/2.0 );

    }
    private static double civilTwilightHourAngle(double lat, double declin){

    	 // Calculating the civil twilight



              double latad = rads * 6.0;
              if( lat < 0.0 ) latad = -latad;
              double arg = Math.tan( latad + declin ) *
                       Math.tan( lat*rads );

              if(arg>0.99999)arg = 1.0;
              if(arg<-0.99999)arg = -1.0;
              return ( Math.asin(arg) + pi/2.0 );
    }

    private static double FNsun(double d){

    // mean longitude of the sun
       L = FNrange(rads*280.461 + 0.9856474*rads*d); 
 

    // mean anomaly of the sun
       g = FNrange(rads* 357.528 + 0.9856003*rads* d);

    // Mean longitude plus the equation of center gives the ecliptic longitude.
    return FNrange(L + rads*1.915*Math.sin(g)+ rads*0.02*Math.sin(2*g));
    }
	
}
