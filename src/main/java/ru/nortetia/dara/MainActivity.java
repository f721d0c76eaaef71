/*
 * Shows moon day, phase and zodiac data from AstroCalendar on three tabs (one day, a week list and
 * a 28-cell month grid), plus a setup screen and a set of dialogs. The tabs share the static
 * AstroCalendar.datePointer, which each tab reads and moves. The fields cldrStart, cldrSelected
 * and cldrToday let each newly built CldrAdapter resume the grid where the previous one stopped.
 * Every update method looks up views with findViewById, so createTabs must have set the tab layout
 * first. Clicks on tagged views and menu picks call showDialog, and onCreateDialog uses the
 * numeric id to choose the dialog kind.
 */
package ru.nortetia.dara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener	{

	TabHost mTabHost;

	/**
	 * Either "main" or "setup"; onBackPressed reads it to decide between closing the activity and
	 * going back to the tabs.
	 */
	String currentForm = null;
	
	public CldrAdapter cldrAdapter = null;
	public GridView cldrView = null;
	
	/**
	 * Title, text and icon resource for the next detail dialog; onClick fills them just before
	 * calling showDialog, and onCreateDialog reads them.
	 */
	String dlgTitle = null;
	String dlgText = null;
	int dlgImage = 0;

	/**
	 * 0 means no advice category is chosen, and the grid then shows full and new moon icons; any
	 * other value is the encoded category and item set by the advice dialog.
	 */
	int curCategory = 0;
	String curCategoryStr = "";
	int ancCategory = 0;
	String[] advArray = null;
	
	/**
	 * These keep the month grid's state outside the adapter, so a CldrAdapter created again by
	 * createTabs starts from the same first date, selected cell and today cell; -1 means not set
	 * yet.
	 */
	Date cldrStart = null;
	int cldrSelected = -1;
	int cldrToday = -1;
	
	MediaPlayer mediaPlayer = null;
	
	
	/*******************************************************************
	 * 
	 * Onload initialisation
	 * 
	 *******************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preferences object is put on Settings before loadSettings is called.
		// AstroCalendar.init then runs before openToday, because the tab builders read
		// AstroCalendar state such as datePointer.
		super.onCreate(savedInstanceState);

		Settings.sPref = getSharedPreferences("dara", MODE_PRIVATE);
		Settings.loadSettings();

		AstroCalendar.init(this, this);
		
		openToday(null);
		
	} 

	/*******************************************************************
	 * 
	 * Register tabs
	 * 
	 *******************************************************************/
	public void createTabs() {
		
		// Rebuilding the tabs resets the advice category, so the month grid goes back to showing
		// moon phase icons.
		curCategory = 0;
		curCategoryStr = "";
		
		// Get a reference to the TabHost
		setContentView(R.layout.tabs);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// create tabs
		mTabHost.setup();
		TabHost.TabSpec tabSpec;

		// Определяем компонету TabSpec для элемента вкладки
		tabSpec = mTabHost.newTabSpec("today");               
		// Указываем название вкладки
		tabSpec.setIndicator(getString(R.string.tb_today), getResources().getDrawable(R.drawable.tab_icon_selector_1));  
		// Указываем Id или Tag вьюхи, которая будет отображаться в содержимом вкладки
		tabSpec.setContent(R.id.tvTab1);                                       
		// Добавляем в пересенную со всеми вкладками все компоненты из tabSpec
		mTabHost.addTab(tabSpec);

		tabSpec = mTabHost.newTabSpec("week");
		tabSpec.setIndicator(getString(R.string.tb_week), getResources().getDrawable(R.drawable.tab_icon_selector_2));
		tabSpec.setContent(R.id.tvTab2);
		mTabHost.addTab(tabSpec);

		tabSpec = mTabHost.newTabSpec("month");
		tabSpec.setIndicator(getString(R.string.tb_month), getResources().getDrawable(R.drawable.tab_icon_selector_3));
		tabSpec.setContent(R.id.tvTab3);
		mTabHost.addTab(tabSpec);		
		
		// The three tab bodies live in one layout, so all of them are filled now and not only when
		// a tab is first shown. updateMonth also creates cldrAdapter, which the listener below
		// needs.
		updateToday();
		updateMonth();
		updateWeek();

		TabHost.OnTabChangeListener tabChange = new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabId) {
			   // Opening the today tab always jumps back to the current date and drops any date
			   // browsed with the arrows.
			   if (tabId == "today")	{
				   AstroCalendar.datePointer = AstroCalendar.getTodayDate();
				   updateToday();
			   }
			   // The week list is rebuilt only when datePointer has moved away from the date the
			   // list was last built from (lentaPointer).
			   if (tabId == "week" && AstroCalendar.datePointer.getTime() != AstroCalendar.lentaPointer.getTime())	{
				   updateWeek();
			   }
			   if (tabId == "month")	{
				   // Moves datePointer to the selected grid cell. Setting the adapter again forces
				   // every cell to redraw, because CldrAdapter builds all its views in getView.
				   AstroCalendar.datePointer = AstroCalendar.addDays(cldrStart,cldrSelected);
				   cldrView.setAdapter(cldrAdapter);
			   }
		    }
		};
		
		mTabHost.setOnTabChangedListener(tabChange);
	}

	/*******************************************************************
	 * 
	 * Openers and updates for tabs
	 * 
	 *******************************************************************/
	public void openToday(View view) {
		// createTabs calls setContentView again, so coming back from the setup screen rebuilds
		// every tab from the current state.
		currentForm = "main";
		createTabs();
		mTabHost.setCurrentTabByTag("today");
	}
	
	public void openWeek(View view) {
		currentForm = "main";
		mTabHost.setCurrentTabByTag("week");	
	}
 
	public void openCldr(View view) {
		currentForm = "main";		
		mTabHost.setCurrentTabByTag("month");
		// The adapter is set again so the grid redraws after curCategory or the selection has
		// changed.
		cldrView.setAdapter(cldrAdapter);
	}	
	
	public void updateToday() {

		Date today = AstroCalendar.datePointer;
		
		TextView td = (TextView)findViewById(R.id.today);
		td.setText(getUndlText(getString(R.string.today)));
		
		TextView td1 = (TextView)findViewById(R.id.date);
		String dateStr = AstroCalendar.getDateStr(today);
		// Date.getDay gives 0 for Sunday up to 6 for Saturday, which is passed on to
		// getDayWeekStr.
		dateStr += ", " + AstroCalendar.getDayWeekStr(today.getDay());
		td1.setText(dateStr);
		
		TextView phase = (TextView)findViewById(R.id.phase);
		phase.setText(AstroCalendar.getPhaseStr(today));
		
		int md = AstroCalendar.getMoonDay(today);

		TextView moonday = (TextView)findViewById(R.id.moonday);
		moonday.setText(AstroCalendar.getMoondayStr(md));
		
		TextView moonsymbol = (TextView)findViewById(R.id.moonsymbol);
		moonsymbol.setText(AstroCalendar.getMoonSymbol(md));
		
		
		ImageView moonImage = (ImageView) findViewById(R.id.moon); 

		Resources res = getResources();		
		// The drawable is picked by name, e.g. moon day 15 loads "moon15"; if no such drawable
		// exists, getIdentifier returns 0.
		int resId = res.getIdentifier("moon"+Integer.toString(md), "drawable", getPackageName());
		moonImage.setImageResource(resId);		
		
		int zd = AstroCalendar.getZodiak(today);
		TextView zodiak = (TextView)findViewById(R.id.zodiak);
		zodiak.setText(AstroCalendar.getZodiakStr(zd));

		ImageView zodiakImage = (ImageView)findViewById(R.id.zodiakimage);
		resId = res.getIdentifier("zdk"+Integer.toString(zd), "drawable", getPackageName());
		zodiakImage.setImageResource(resId);		
	}
	
	public void beep() {
		// Releases the previous player before making a new one, so quick repeated beeps keep only
		// one MediaPlayer alive.
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);
		mediaPlayer.start();		
	}
	
	public void leftToday(View view) {
		// At the lower date border the date stays put and a beep plays; otherwise it moves one day
		// back and the view redraws.
		if (AstroCalendar.downDateBorder(AstroCalendar.datePointer))	{
			beep();
		}
		else	{
			AstroCalendar.datePointer = AstroCalendar.addDays(AstroCalendar.datePointer, -1);
			updateToday();
		}
	}
	
	public void rightToday(View view) {
		if (AstroCalendar.upDateBorder(AstroCalendar.datePointer))	{
			beep();
		}
		else	{
			AstroCalendar.datePointer = AstroCalendar.addDays(AstroCalendar.datePointer, 1);
			updateToday();
		}		
	}
	
	public void updateWeek() {

		Date startDay = AstroCalendar.datePointer;
		// Records the date this list was built from, so the tab listener can skip rebuilding while
		// datePointer has not changed.
		AstroCalendar.lentaPointer = startDay;
		ArrayList<DayModel> models = AstroCalendar.getWeekData(startDay);
		
		ListView list = (ListView) findViewById(R.id.listView);
		ListAdapter adapter = new ListAdapter(this, models);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		    }
		});	

	}
	
	public void updateMonth()	{
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		cldrView = (GridView)findViewById(R.id.cldr);
		// On screens at least 320 px wide each column is one eighth of the width, e.g. 480 px
		// gives 60 px columns for the 7 day columns.
		if (width >= 320)	{
			cldrView.setColumnWidth(width / 8);
		}
		// On short screens (0 < height <= 320) the two grid buttons are hidden to save room; a
		// height of 0 leaves them shown.
		if (height <= 320 && height > 0)	{
			Button btn = (Button)findViewById(R.id.cldr_btn1);
			btn.setVisibility(View.INVISIBLE);
			btn = (Button)findViewById(R.id.cldr_btn2);
			btn.setVisibility(View.INVISIBLE);			
		}
		
		cldrAdapter = new CldrAdapter(this);
		cldrView.setAdapter(cldrAdapter);
		
		cldrView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// A drag of more than 3 px counts as a swipe. Dragging down (Y grows) calls
				// scrollUp to show an earlier week, and dragging up calls scrollDown. Each then
				// sets datePointer to the selected cell.
				if (action == MotionEvent.ACTION_DOWN)	{
					cldrAdapter.mouseY = (int)event.getY();
				}
				if (action == MotionEvent.ACTION_UP)	{
					if (event.getY() > cldrAdapter.mouseY + 3)	{
						cldrAdapter.scrollUp();
						cldrView.setAdapter(cldrAdapter);
						AstroCalendar.datePointer = AstroCalendar.addDays(cldrStart,cldrSelected);
					}
					if (event.getY() < cldrAdapter.mouseY - 3)	{
						cldrAdapter.scrollDown();
						cldrView.setAdapter(cldrAdapter);
						AstroCalendar.datePointer = AstroCalendar.addDays(cldrStart,cldrSelected);
					}					
				}
				// Returning false lets the grid handle the same touch too, so taps still reach the
				// item click listener.
				return false;
			} 
		});		
		
		cldrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
	    	// A second tap on the selected cell opens the week list for that date; a tap on
	    	// another cell only selects it and moves datePointer.
	    	if (cldrAdapter.selected == position)	{
	    		openWeek(null);
	    	}
	    	else	{
	    		cldrAdapter.selected = position;
	    		cldrSelected = position;
	        	cldrView.setAdapter(cldrAdapter);
	        	AstroCalendar.datePointer = AstroCalendar.addDays(cldrStart,position);
	    	}
	    }
		});		
		
	}
	
	/*******************************************************************
	 * 
	 * Calendar module
	 * 
	 *******************************************************************/
	
	class CldrAdapter  extends BaseAdapter {
	    /**
	     * Shows 28 cells (4 rows of 7) starting at start. Cell p reads AstroCalendar lists at
	     * index marker + p, and its day-of-month and date string come from sundayArray and
	     * strdayArray.
	     */
	    Context context = null;
	    int marker = 0;
	    Date start = null;
	    public int today = 0;
	    public int selected = 0;
	    public int mouseY = 0;
	    
	    int[] sundayArray = null;
	    String[] strdayArray = null;
	    
	    public CldrAdapter(Context cnt) {
	      context = cnt;
	      // getCount is fixed at 28, so it can size the arrays before any other field is set.
	      sundayArray = new int[getCount()];
	      strdayArray = new String[getCount()];
	      // When earlier grid state exists, the grid starts at cldrStart. Otherwise it starts at
	      // the current date, and the index returned by getCloseMonday becomes the cell marked as
	      // today.
	      if (cldrStart != null)	{
	    	  setDate(cldrStart);
	      }
	      else	{
		      Date date = new Date();
		      today = AstroCalendar.getCloseMonday(date);
		      cldrToday = today;
		      setDate(date);
	      }
	      if (cldrSelected == -1)	{
		      selected = today;
		      cldrSelected = selected;
	      }
	      else	{
	    	  selected = cldrSelected;
	      }
	      // Takes today from the shared field in both branches, so a rebuilt adapter keeps the
	      // today mark after earlier scrolls.
	      today = cldrToday;
	      
	    }	    
	
	    public void setDate(Date date)	{
	    	start = date;
	    	cldrStart = date;
	    	// The offset into AstroCalendar's day lists that matches cell 0 for this start date.
	    	marker = AstroCalendar.getArrMarker(date);
	    	Date td = (Date)date.clone();
      		for (int i = 0; i < sundayArray.length; i++)	{
      			sundayArray[i] = td.getDate();
      			strdayArray[i] = AstroCalendar.getDateStr(td);
      			// One calendar day per cell, also across a daylight-saving change.
      			td = AstroCalendar.addDays(td, 1);
      		}
		}
	    
	    public void scrollUp()	{
	    	// Showing an earlier week moves every date down one row, so the today and selected
	    	// indices grow by 7. selected is capped at the last cell, e.g. 24 becomes 31 and then
	    	// 27. today is not capped, so after enough scrolls no cell gets the today color.
	    	if (AstroCalendar.downDateBorder(start))	{
	    		beep();
	    	}
	    	else	{
		    	setDate(AstroCalendar.addDays(start,-7));
		    	today = today + 7;
		    	selected = selected + 7;
		    	if (selected > 27) selected = 27;
		    	cldrSelected = selected;
		    	cldrToday = today;
	    	}
	    }	    
	    
	    public void scrollDown()	{
	    	if (AstroCalendar.upDateBorder(start))	{
	    		beep();
	    	}
	    	else	{
		    	// The mirror of scrollUp: indices drop by 7, and selected is floored at cell 0,
		    	// e.g. 3 becomes -4 and then 0.
		    	setDate(AstroCalendar.addDays(start,7));
		    	today = today - 7;
		    	selected = selected - 7;
		    	if (selected < 0) selected = 0;
		    	cldrSelected = selected;
		    	cldrToday = today;
	    	}
	    }
	    
	    public int getCount() {
	      return 28;
	    }
	
	    public Object getItem(int position) {
	      return null;
	    }
	
	    public long getItemId(int position) {
	      return 0;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) {
	      View view;
	      // Cells past the end of AstroCalendar's lists get an empty cell layout with no data.
	      if (marker + position >= AstroCalendar.moonDayList.length)	{
	      		LayoutInflater ltInflater = getLayoutInflater();
				// A new view is inflated on every call, so convertView is never reused.
				view = ltInflater.inflate(R.layout.cell, null, false);
	      }
	      else	{
		      Resources res = context.getResources();
		      int md = AstroCalendar.moonDayList[marker + position];
		      int zd = AstroCalendar.zodiakList[marker + position];
		      int ph = AstroCalendar.phaseList[marker + position];

		      LayoutInflater ltInflater = getLayoutInflater();
		      view = ltInflater.inflate(R.layout.cell, null, false);
		      
		      TextView sdView = (TextView) view.findViewById(R.id.sunday);
		      TextView mdView = (TextView) view.findViewById(R.id.moonday);
		      ImageView zdView = (ImageView) view.findViewById(R.id.zodiak);
		      
		      sdView.setText(Integer.toString(sundayArray[position]));
		      mdView.setText(Integer.toString(md));
		      int resId = res.getIdentifier("zdk"+Integer.toString(zd), "drawable", getPackageName());
		      zdView.setImageResource(resId);
		      zdView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		      
		      // Phase icons are shown only when no advice category is active, and advice marks
		      // only when one is, so a cell never shows both.
		      if (curCategory == 0)	{
			      if (ph == AstroCalendar.FULL_MOON)	{
			          ImageView phView = (ImageView) view.findViewById(R.id.phase);
			          resId = res.getIdentifier("fullmoon", "drawable", getPackageName());
			          phView.setImageResource(resId);			    	  
			      }
			      
			      if (ph == AstroCalendar.NEW_MOON)	{
			          ImageView phView = (ImageView) view.findViewById(R.id.phase);
			          resId = res.getIdentifier("newmoon", "drawable", getPackageName());
			          phView.setImageResource(resId);			    	  
			      }
		      }
		      
		      int advice = 0;
		      if (curCategory != 0)	{
		    	  // position % 7 + 1 gives the cell's column as 1 to 7, e.g. cell 9 gives 3. An
		    	  // advice above 0 shows a green "+", below 0 a red "-", and 0 leaves the cell
		    	  // blank.
		    	  advice = AstroCalendar.getAdvice(md, zd, curCategory, position % 7 + 1, ph);
		    	  TextView adv = (TextView) view.findViewById(R.id.advice);
		    	  if (advice > 0)	{
		    		  adv.setText("+");
		    		  adv.setTextColor(res.getColor(R.color.good));
		    	  }
		    	  else if (advice < 0)	{
		    		  adv.setText("-");
		    		  adv.setTextColor(res.getColor(R.color.nogood));
		    	  }
		      }
		      
		      if (position == selected)	{
		          view.setBackgroundColor(res.getColor(R.color.border));
		      }
		      if (position == today)	{
		    	  sdView.setTextColor(res.getColor(R.color.today));
		      }
		      // Drawing the selected cell also fills the status header and text below the grid:
		      // date and zodiac sign in plain mode, or the category name and advice text when a
		      // category is active.
		      if (position == selected)	{
		    	  TextView hd = (TextView) findViewById(R.id.sthead);		    	  
		    	  TextView st = (TextView) findViewById(R.id.status);
		    	  if (curCategory == 0)	{
			    	  hd.setText(strdayArray[position] + " - " + AstroCalendar.getZodiakStr(zd));
			    	  st.setText(AstroCalendar.getMoondayStr(md) + ", " + AstroCalendar.getMoonSymbol(md));
		    	  }
		    	  else	{
		    		  hd.setText(getString(R.string.head_advice) + " " + strdayArray[position]);
		    		  st.setText(curCategoryStr + ": " + AstroCalendar.getAdviceStr(advice)); 		    		  
		    	  }
		      }
		      else if (position == 0)	{
		    	  TextView hd = (TextView) findViewById(R.id.sthead);		    	  
		    	  TextView st = (TextView) findViewById(R.id.status);
		    	  st.setText(""); hd.setText("");
		      }
	      }
	      return view;
	    }
	    
	    
	}
	
	
	/*******************************************************************
	 * 
	 * Week list module
	 * 
	 *******************************************************************/
	class ListAdapter extends ArrayAdapter<DayModel> {
		private List<DayModel> mModels;

		public ListAdapter(Context context, List<DayModel> models) {
			super(context, R.layout.list_item, models);
			mModels = models;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row gets a new list_item layout, and the DayModel for that position fills it.
			LinearLayout listItemView = (LinearLayout) LayoutInflater.from(getContext())
					.inflate(R.layout.list_item, null);
			DayModel model = mModels.get(position);
			model.setView(listItemView, getContext(), position);
			return listItemView;
		}
	}
	
	
	/*******************************************************************
	 * 
	 * Setup screen
	 * 
	 *******************************************************************/
	public void openSetup(View view) {
		currentForm = "setup";
		setContentView(R.layout.setup);
	    // The spinner is 0-based while Settings.region counts from 1, hence the minus 1 here and
	    // the plus 1 in the listener.
	    String[] arr = getResources().getStringArray(R.array.region_array);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			    android.R.layout.simple_spinner_item, arr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(R.id.region);
		spinner.setAdapter(adapter);
		spinner.setPrompt(getString(R.string.region_setup));
		spinner.setSelection(Settings.region - 1);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Spinners also report the first selection on layout, so this can save the same
				// region again right after the screen opens.
				Settings.region = position + 1;
				saveSetup(view);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {			
			}
		});
	}

	public void saveSetup(View view) {
		Settings.saveSettings();
		// Runs init again after saving, so the calendar data follows the new settings.
		AstroCalendar.init(this, this);
	}	
	
	public void openCldrWeek(View view) {
		// Going through the month tab first lets its listener set datePointer from the selected
		// cell before the week tab decides whether to rebuild; this only happens when the month
		// tab was not already the current one.
		openCldr(view);
		openWeek(view);
	}

	public void openAdvice(View view) {
		showDialog(0);
	}
	
	/*******************************************************************
	 * 
	 * Miscellaneous 
	 * 
	 *******************************************************************/

	public Spanned getUndlText(String str)	{
		// Wraps the text in an HTML underline tag, so the result shows underlined in a TextView.
		return Html.fromHtml("<u>" + str + "</u>");	
	}

	/*** Back button override ***/
	@Override
	public void onBackPressed() {
		// On the tab screen Back closes the activity, and on the setup screen it rebuilds the tabs
		// instead.
		if (currentForm == "main")	{
			finish();
		}
		if (currentForm == "setup")	{
			openToday(null);
		}
	}

	
	/*******************************************************************
	 * 
	 * Advices handler
	 * 
	 *******************************************************************/
	public void onClick(View v) {
		int id = 0;
		String tag = (String)v.getTag();
		// Tags hold a kind marker with the number starting at the fourth character. Each kind maps
		// to its own dialog id range: phase + 1000, moon day + 2000, zodiac + 3000, and 5000 for
		// the "CRS" text. Each subject then keeps its own cached dialog. If no marker matches, id
		// stays 0 and the category menu opens.
		if (tag.indexOf("PH") != -1)	{
			int ph = Integer.parseInt(tag.substring(3));
			id = ph + 1000;
			dlgTitle = AstroCalendar.getPhaseStr(ph);
			dlgText = AstroCalendar.getPhaseDetailText(ph);
	        Resources res = getResources();
	        // Each phase has a fixed moon picture as its dialog icon; any other phase value keeps
	        // the previous dlgImage.
	        switch (ph)	{
	        	case AstroCalendar.GROW_MOON: {dlgImage = res.getIdentifier("moon22", "drawable", getPackageName()); break;}
	        	case AstroCalendar.FULL_MOON: {dlgImage = res.getIdentifier("moon15", "drawable", getPackageName()); break;}
	        	case AstroCalendar.RED_MOON: {dlgImage = res.getIdentifier("moon7", "drawable", getPackageName()); break;}
	        	case AstroCalendar.NEW_MOON: {dlgImage = res.getIdentifier("moon3", "drawable", getPackageName()); break;}
	        }
		}
		if (tag.indexOf("MD") != -1)	{
			int md = Integer.parseInt(tag.substring(3));
			id = md + 2000;
			dlgTitle = AstroCalendar.getMoondayStr(md);
			dlgText = AstroCalendar.getMoondayDetail(md);
	        Resources res = getResources();
	        dlgImage = res.getIdentifier("moon"+Integer.toString(md), "drawable", getPackageName());			
		}
		if (tag.indexOf("ZD") != -1)	{
			int zd = Integer.parseInt(tag.substring(3));
			id = zd + 3000;
			dlgTitle = AstroCalendar.getZodiakStr(zd);
			dlgText = AstroCalendar.getZodiakDetail(zd);
	        Resources res = getResources();
	        dlgImage = res.getIdentifier("zdk"+Integer.toString(zd), "drawable", getPackageName());
		}
		if (tag.indexOf("CRS") != -1)	{
			id = 5000; 
			dlgTitle = getString(R.string.crs_header);
			dlgText = getString(R.string.crs_text);	        
	        Resources res = getResources();
	        dlgImage = res.getIdentifier("moon3", "drawable", getPackageName());			
		}

		showDialog(id); 
	}	
	
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The id picks the dialog kind: 0 is the four-category menu, 1 to 999 is the advice list
		// of one category, and anything higher is a detail dialog built from the dlg fields.
		if (id == 0)	{
	        Resources res = getResources();
	        String[] items = res.getStringArray(R.array.moon_advice_array);
	        Drawable[] img = {res.getDrawable(R.drawable.menu7),
	        		res.getDrawable(R.drawable.menu8),res.getDrawable(R.drawable.menu9),
	        		res.getDrawable(R.drawable.menu10)};
        	MenuAdapter mAdapter = new MenuAdapter(items, img);
            builder.setIcon(R.drawable.hdmenu);
            builder.setTitle(R.string.moon_advice);
            builder.setCancelable(true);
        	builder.setAdapter(mAdapter, 
        			new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int item) {
        	        // Menu rows 0 to 3 open category dialogs 1 to 4.
        	        showDialog(item + 1);
        	    }
        	});	        
		}
		else if (id < 1000)	{
			Resources res = getResources();
			ancCategory = id;
	        Drawable img = null;
	        String[] titles = res.getStringArray(R.array.moon_advice_array);
			// Each category id selects its advice strings and one shared icon; titles[id-1] takes
			// the category name from the same array the menu showed.
			switch (id)	{
				case 1: {advArray = res.getStringArray(R.array.woman_advice_array);
	        		img = res.getDrawable(R.drawable.menu7); break;}
				case 2: {advArray = res.getStringArray(R.array.health_advice_array);
	        		img = res.getDrawable(R.drawable.menu8); break;}
				case 3: {advArray = res.getStringArray(R.array.business_advice_array);
					img = res.getDrawable(R.drawable.menu9); break;}
				case 4: {advArray = res.getStringArray(R.array.garden_advice_array);
					img = res.getDrawable(R.drawable.menu10); break;}
			}
			MenuAdapter mAdapter = new MenuAdapter(advArray, img);
            builder.setIcon(R.drawable.hdmenu);
            builder.setTitle(titles[id-1]);
            builder.setCancelable(true);
            builder.setAdapter(mAdapter, 
        			new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int item) {
        	        // This dialog's own id and items, as a shown dialog is kept and shown again.
        	        // Encodes the category dialog id and the 1-based item in one number, e.g.
        	        // dialog 3, item 0 gives 31. Any nonzero value makes the month grid show +/-
        	        // advice marks instead of full and new moon icons.
        	        curCategory = id * 10 + item + 1;
        	        curCategoryStr = ((MenuAdapter.ListItem) mAdapter.getItem(item)).text;
        	        openCldr(null); 
        	    }
            });
		}
		else	{
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.detail, null);
			builder.setTitle(dlgTitle);
	        TextView text = (TextView) view.findViewById(R.id.detail);
	        text.setText(dlgText);		
			builder.setView(view);
			// The dlg fields are read only when this dialog id is built for the first time, so
			// each id shows the content it was first opened with.
			builder.setIcon(dlgImage);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		}
		AlertDialog dlg = builder.create();
		return dlg;
	}
	
	
	/*******************************************************************
	 * 
	 * Module for menu
	 * 
	 *******************************************************************/
	class MenuAdapter extends BaseAdapter {
	    /**
	     * actionTag is the item's index in the order it was added.
	     */
	    public class ListItem{
	        public final String text;
	        public final Drawable image;
	        public final int actionTag;
	        public ListItem(String str, Drawable img, int tag) {
	            text = str;
	            image = img;
	            actionTag = tag;
	        }           
	    }

	    private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();
	    private final LayoutInflater mInflater;

	    public MenuAdapter(String[] items, Drawable img) {
	    	mInflater= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    	// Every row shares the one drawable; the other constructor takes one drawable per item
	    	// and needs at least as many drawables as items.
	    	for (int i = 0; i < items.length; i++)	{
	    		mItems.add(new ListItem(items[i],img,i));
	    	}
	    }
	    
	    public MenuAdapter(String[] items, Drawable[] img) {
	    	mInflater= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    	for (int i = 0; i < items.length; i++)	{
	    		mItems.add(new ListItem(items[i],img[i],i));
	    	}
	    }	    
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view;
	        ListItem item = (ListItem) getItem(position);       

	        view = mInflater.inflate(R.layout.menu_item, parent, false);
	        view.setTag(item);
	        ((TextView) view).setText(item.text);
	        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
	        return view;
	    }

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}	
	
	
	
}
