/*
 * Custom View that charts seven days of physical, astral and mental biorhythm curves for the birth
 * date held in Settings. startDay is the first day shown; setOnToday sets it to noon of the date
 * AstroCalendar.getCloseMonday leads to, and horizontal swipes shift it a day at a time and call
 * invalidate. onDraw derives its layout from the canvas size on every pass, turns each column's
 * day count from getDaysOld into a y offset through the cycle tables, then draws date labels and a
 * colour legend. The day-count and cycle helpers are static and depend only on Settings.
 */
package ru.nortetia.dara;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

public class BioGraphic extends View {

    /**
     * One day in milliseconds; 86,400,000 fits in int and is widened to long in the date
     * arithmetic.
     */
    static long msPerDay = 24 * 60 * 60 * 1000;

    // Значения синусоид циклов (×10000) по дням: физический — 23 дня,
    // астральный — 28 дней, ментальный — 33 дня, отсчёт от дня рождения.
    static int[] phisicTable = new int[]{
            0, 2698, 5196, 7308, 8879,
            9791, 9977, 9423, 8170, 6311,
            3984, 1362, -1362, -3984, -6311,
            -8170, -9423, -9977, -9791, -8879,
            -7308, -5196, -2698};

    //астрал
    static int[] astralTable = new int[]{
            0, 2225, 4339, 6235, 7818,
            9010, 9749, 10000, 9749, 9010,
            7818, 6235, 4339, 2225, 0,
            -2225, -4339, -6235, -7818, -9010,
            -9749, -10000, -9749, -9010, -7818,
            -6235, -4339, -2225};

    //менталитет
    static int[] mentalTable = new int[]{
            0, 1893, 3717, 5406, 6901,
            8146, 9096, 9718, 9989, 9898,
            9450, 8660, 7558, 6182, 4582,
            2817, 951, -951, -2817, -4582,
            -6182, -7557, -8660, -9450, -9898,
            -9989, -9718, -9096, -8146, -6901,
            -5406, -3717, -1892};

    /**
     * Overwritten at the start of every onDraw.
     */
    int screenW=0;
    int screenH=0;

    /**
     * Layout from the last onDraw: day numbers sit on upY above the grid, weekday names on lowY
     * below it, and dx is the spacing between the seven day columns.
     */
    int upY = 0;
    int lowY = 0;
    int dx=0;

    /**
     * First day shown; changeStartDate moves it in place, and isToday and onDraw count columns
     * from it.
     */
    Date startDay=null;
    Context app=null;
    /**
     * x of the last ACTION_DOWN, compared with the ACTION_UP x to detect a swipe.
     */
    int mouseX=0;

    public BioGraphic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.app=context;
        init();
    }

    public BioGraphic(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.app=context;
        init();
    }

    public BioGraphic(Context context) {
        super(context);
        this.app=context;
        init();
    }

    protected void onDraw (Canvas canvas){
        screenW=canvas.getWidth();
        screenH=canvas.getHeight();
        int dstScreenW = screenW*11/12;
        int dstScreenH = screenH*2/3;
        Rect canvasRect=canvas.getClipBounds();
        int rectW=canvasRect.right;
        int rectH=canvasRect.bottom;
        // Each size is the larger of 11/12 width or 2/3 height of the canvas and the clip bounds'
        // right or bottom edge. Example: a 1080×1920 canvas with full clip gives screenW 1080,
        // screenH 1920, upY 240, lowY 1440 and dx 135, so the columns stand at x 135 to 945 with
        // one dx of margin each side.
        screenW=Math.max(dstScreenW, rectW);
        screenH=Math.max(dstScreenH, rectH);
        int top = 7;
        int bottom = 12;
        upY = screenH/8;
        lowY = screenH - upY*2;
        dx = screenW/8;
        // Midpoint of the grid lines, which run from upY+7 to lowY-12; in the example 247 + (1428
        // - 247)/2 = 837.
        int centerY = upY + top + (lowY-bottom-upY-top)/2;
        Paint centerPaint = new Paint();
        centerPaint.setARGB(100,82,81,132);
        centerPaint.setStyle(Paint.Style.FILL);
        canvas.drawLine( 10,centerY,screenW-10,centerY, centerPaint );
        int currentDx = dx;

        int blueWidth=1;

        for (int index=0; index < 7; index++) {
            canvas.drawLine(currentDx, upY+top, currentDx, lowY-bottom, centerPaint);
            if(isToday(index)){
                canvas.drawLine(currentDx-blueWidth, upY+top, currentDx-blueWidth, lowY-bottom, centerPaint);
                canvas.drawLine(currentDx+blueWidth, upY+top, currentDx+blueWidth, lowY-bottom, centerPaint);
            }
            currentDx += dx;
        }
        Paint redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setStyle( Paint.Style.FILL );

        Paint astralPaint = new Paint();
        int astral3DColor = app.getResources().getColor(R.color.astral);
        astralPaint.setColor( astral3DColor );
        astralPaint.setStyle( Paint.Style.FILL );

        Paint bluePaint = new Paint();
        bluePaint.setColor( Color.BLUE );
        bluePaint.setStyle( Paint.Style.FILL );
        //----------------------------------------
        int drawDy = (lowY - upY)/3;
        int lastPhisic=0, lastAstral=0, lastMental=0;
        int prevPhisic=0, prevAstral=0, prevMental=0;
        currentDx = dx;
        int dayOld=getDaysOld(startDay);
        // One point per column: each curve's y for this day is computed, and from the second
        // column on a segment joins it to the previous column's y, so prev* must be saved before
        // last* is overwritten. dayOld starts at startDay's age and rises by one per column.
        for (int index=0; index < 7; index++) {
            //phisic
            prevPhisic = lastPhisic;
            // drawDy, a third of the height between upY and lowY, is the pixel height of a table
            // value of 10000; subtracting moves positive values up because canvas y grows
            // downward. Example: drawDy 400 and value 9977 give 9977*400/10000 = 399, so y = 837 -
            // 399 = 438.
            lastPhisic = centerY-getPhisic(dayOld)*drawDy/10000;
            if(index>0) {
                // Three one-pixel lines offset by -1, 0 and +1 stack into a 3 px curve; the other
                // two curves do the same.
                canvas.drawLine(currentDx-dx, prevPhisic-1, currentDx, lastPhisic-1, redPaint);
                canvas.drawLine(currentDx-dx, prevPhisic, currentDx, lastPhisic, redPaint);
                canvas.drawLine(currentDx-dx, prevPhisic+1, currentDx, lastPhisic+1, redPaint);
            }
            //emotional
            prevAstral = lastAstral;
            lastAstral = centerY-getAstral(dayOld)*drawDy/10000;
            if(index>0) {
                canvas.drawLine(currentDx-dx, prevAstral-1, currentDx, lastAstral-1, astralPaint);
                canvas.drawLine(currentDx-dx, prevAstral, currentDx, lastAstral, astralPaint);
                canvas.drawLine(currentDx-dx, prevAstral+1, currentDx, lastAstral+1, astralPaint);
            }
            //mental
            prevMental = lastMental;
            lastMental = centerY-getMental(dayOld)*drawDy/10000;
            if(index>0) {
                canvas.drawLine(currentDx-dx, prevMental-1, currentDx, lastMental-1, bluePaint);
                canvas.drawLine(currentDx-dx, prevMental, currentDx, lastMental, bluePaint);
                canvas.drawLine(currentDx-dx, prevMental+1, currentDx, lastMental+1, bluePaint);
            }
            currentDx += dx;
            dayOld++;
        }

        //текст
        //------------------------------
        Paint textPaint=new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(this.getResources().getColor(R.color.new_white));
        int textUp = 0;
        textPaint.setTextSize(22);
        textUp=3;

        // Text size and legend baseline shift grow with width: 22 and 3 below 480 px, 36 and 8
        // from 480, 42 and 12 from 800.
        if(screenW>=480)
        {
            textPaint.setTextSize(36);
            textUp=8;
        }

        if(screenW>=800) {
            textPaint.setTextSize(42);
            textUp=12;
        }
        //------------------------------
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(this.monthStr(startDay), 10, 40, textPaint);


        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(this.getBirthDayStr(),screenW-10,40, textPaint);

        currentDx=dx;
        textPaint.setTextAlign(Paint.Align.CENTER);
        // A copy is stepped forward so drawing leaves startDay unchanged.
        Date stepDate = new Date(startDay.getTime());
        for (int index=0; index < 7; index++) {
            // Colour and boldness are set on every column because the shared Paint keeps whatever
            // the previous column set; weekends are blue, today is faux-bold.
            if(isHoly(stepDate)) {
                textPaint.setColor(this.getResources().getColor(R.color.new_blue));
            }
            else
            {
                textPaint.setColor(this.getResources().getColor(R.color.new_white));
            }
            if(isToday(index))
                textPaint.setFakeBoldText(true);
            else
                textPaint.setFakeBoldText(false);
            canvas.drawText(Integer.toString(stepDate.getDate()), currentDx, upY, textPaint);
            canvas.drawText(dayOfWeek(stepDate), currentDx, lowY, textPaint);
            currentDx += dx;
            stepDate.setTime(stepDate.getTime()+msPerDay);
        }

        // The space below lowY is cut into fifths and the legend rows use the 2nd, 3rd and 4th
        // lines, each with a radius-7 dot at x 18 whose centre is 4 px above the line and text
        // textUp px below it. With screenH 1920 and lowY 1440, stepY is 96 and the dots sit at y
        // 1628, 1724 and 1820.
        int stepY= (screenH - lowY)/5;
        textPaint.setColor(this.getResources().getColor(R.color.new_white));
        textPaint.setTextAlign(Paint.Align.LEFT);
        int textLeft=50;
        canvas.drawCircle(18, lowY + stepY + stepY-4, 7, redPaint);
        canvas.drawCircle(18, lowY + stepY + stepY + stepY-4, 7, astralPaint);
        canvas.drawCircle(18, lowY + stepY + stepY + stepY + stepY-4, 7, bluePaint);
        canvas.drawText(app.getString(R.string.phisic_title), textLeft, lowY + stepY + stepY+textUp, textPaint);
        canvas.drawText(app.getString(R.string.astral_title), textLeft, lowY + stepY + stepY + stepY+textUp, textPaint);
        canvas.drawText(app.getString(R.string.mental_title), textLeft, lowY + stepY + stepY + stepY + stepY+textUp, textPaint);
    }

    public void init(){
        this.setOnToday();
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        int actionMask = event.getAction();
        if( actionMask==MotionEvent.ACTION_DOWN){
            mouseX=(int)event.getX();
        }
        // A release more than 3 px right of the press shows the previous day, more than 3 px left
        // the next day; smaller moves change nothing and only x is compared.
        if( actionMask==MotionEvent.ACTION_UP)	{
            if( event.getX()>mouseX+3 )
            {
                changeStartDate(-1);
            }
            if( event.getX()<mouseX-3 )
            {
                changeStartDate(1);
            }
        }
        // Returning true for ACTION_DOWN is what makes the view receive the matching ACTION_UP.
        return true;
    }


    public void setOnToday(){
        Date today=new Date();
        long todayStamp = today.getTime();
        // Steps back from now by the day count the helper returns, then rebuilds that date at
        // 12:00, dropping the current time of day. getYear and getMonth already carry the offsets
        // the Date constructor expects, so they pass straight through.
        int correctDays=AstroCalendar.getCloseMonday(today);
        long monday = todayStamp - correctDays*msPerDay;
        Date mondayDate=new Date(monday);
        int mondayYear=mondayDate.getYear();
        int mondayMonth=mondayDate.getMonth();
        int mondayDay=mondayDate.getDate();
        startDay = new Date(mondayYear, mondayMonth, mondayDay, 12, 0, 0);

    }

    public void changeStartDate(int change){
        long time=startDay.getTime();
        // Negative changes go back; invalidate schedules a redraw through onDraw.
        startDay.setTime(time+msPerDay*change);
        invalidate();
    }



    /**
     * Settings hold a full year and a 1-based month. The Date constructor wants year-1900 and a
     * 0-based month. Both dates are at noon, so the division by msPerDay truncates near a whole
     * day count; the zone offsets keep a daylight-saving hour between them from losing a day. A
     * date before the birth day yields a negative count.
     */
    public static int getDaysOld(Date now)
    {
        Date bDay=new Date(Settings.birthYear-1900, Settings.birthMonth-1, Settings.birthDay, 12, 0, 0);
        long miliSecondOld = now.getTime()-bDay.getTime()+(bDay.getTimezoneOffset()-now.getTimezoneOffset())*60000L;
        return (int)(miliSecondOld/msPerDay);
    }

    // days before the birth date give a negative remainder, wrap it into the cycle
    public static int getPhisic(int day)
    {
        int n=day%23;
        if( n<0 ) n+=23;
        if( n>=phisicTable.length ) n=phisicTable.length-1;
        return phisicTable[n];
    }

    public static int getAstral(int day)
    {
        // Same wrap as getPhisic over the 28-day cycle: day -1 gives -1 % 28 = -1, raised to 27,
        // which reads -2225.
        int n=day%28;
        if( n<0 ) n+=28;
        if( n>=astralTable.length ) n=astralTable.length-1;
        return astralTable[n];
    }

    public static int getMental(int day)
    {
        // Over the 33-day cycle, day 40 gives 40 % 33 = 7, which reads 9718.
        int n=day%33;
        if( n<0 ) n+=33;
        if( n>=mentalTable.length ) n=mentalTable.length-1;
        return mentalTable[n];
    }

    public String dayOfWeek(Date currentDate){
        // Date.getDay numbers Sunday 0 through Saturday 6 and indexes the array directly, so
        // short_day_week_array must hold seven names starting with Sunday.
        String[] dayOfWeek = getResources().getStringArray(R.array.short_day_week_array);
        return dayOfWeek[currentDate.getDay()];
    }

    public String monthStr(Date currentDate){
        String[] months = getResources().getStringArray(R.array.month_array);
        // getMonth is 0-based, matching a 12-entry month_array, and getYear counts from 1900.
        return months[currentDate.getMonth()]+", "+ Integer.toString(currentDate.getYear()+1900);
    }

    public String getBirthDayStr(){
        String day=Integer.toString(Settings.birthDay);
        String month=Integer.toString(Settings.birthMonth);
        String year=Integer.toString(Settings.birthYear);
        // Day and month get a leading zero and the year is left as is: 5, 3, 1990 becomes
        // "05.03.1990".
        if(day.length()==1)day="0"+day;
        if(month.length()==1)month="0"+month;
        return day+"."+month+"."+year;
    }


	public boolean isHoly(Date currentDate){
	    int dayW=currentDate.getDay();
	    // Saturday (6) and Sunday (0) count as weekend.
	    if(dayW==6 || dayW==0)
		    return true;
	    else
		    return false;
	}


	public boolean isToday(int index){
	    Date step = new Date(startDay.getTime()+index*msPerDay);
	    Date today=new Date();
	    // Compares only day, month and year in the default time zone, so the time of day on either
	    // date does not matter.
	    if(step.getDate()==today.getDate() &&
			    step.getMonth()==today.getMonth() &&
			    step.getYear()==today.getYear())
		    return true;
	    else
		    return false;
    }

}
