/*
 * Drives MainActivity under Robolectric as a user would, pressing buttons, tabs, grid cells and
 * dialogs, and checks what the views show against the region data files read straight from the
 * assets folder. record parses the cldrN.ast line for a day, and assertToday, blocks and cell turn
 * views into texts and drawable ids to compare with it. Each test builds a fresh activity in
 * start; the tab shadows in @Config let the real TabHost switch tabs. Some expectations rest on
 * the current date, so the Today and month checks follow LocalDate.now().
 */
package ru.nortetia.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The main screen as a user drives it, checked against the region data files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class MainActivityTest {

	MainActivity activity;
	Resources res;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so its views are ready
		// before any test touches them.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		res = activity.getResources();
	}

	/** The region's cldr record for a day: moon day, sign, phase. */
	static int[] record(int region, LocalDate day) throws Exception {
		// The whole region file is read on each call; pieces are split on '#' and chosen by days
		// since the first day, so that day is piece 0 and the third day of that month is piece 2.
		String all = new String(Files.readAllBytes(Paths.get("src/main/assets/cldr" + region + ".ast")), StandardCharsets.UTF_8);
		String r = all.split("#")[(int) ChronoUnit.DAYS.between(LocalDate.of(2026, 11, 1), day)];
		// Characters 0-1 are the moon day, 2-3 the sign 1-12 and the rest the phase, which
		// assertToday maps as 1 waxing, 2 full, 3 waning and 4 new.
		return new int[] {Integer.parseInt(r.substring(0, 2)), Integer.parseInt(r.substring(2, 4)), Integer.parseInt(r.substring(4))};
	}

	static String dateText(LocalDate day) {
		// Gives, for example, "9 November 2026, Monday", the form the Today tab shows.
		return day.format(DateTimeFormatter.ofPattern("d MMMM yyyy, EEEE", Locale.ENGLISH));
	}

	static String moondayText(int md) {
		// The same suffix rule that getMoondayStr is tested for, so 3 gives "3-d" and 21 gives
		// "21-th".
		return md + "-" + (md == 1 ? "st" : md == 2 ? "nd" : md == 3 ? "d" : "th") + " moon day";
	}

	static LocalDate local(Date date) {
		// Uses the default zone so the local day matches how the activity stores the grid start.
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	int imageOf(View root, int id) {
		ImageView image = (ImageView) root.findViewById(id);
		// Returns the resource id a drawable was created from, or 0 when the view has none, so it
		// compares directly with the ids from drawable.
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	int drawable(String name) {
		return res.getIdentifier(name, "drawable", activity.getPackageName());
	}

	void click(String label) {
		// Clicks the first Button whose text matches exactly; with no such button find returns
		// null and the click throws.
		find(activity.getWindow().getDecorView(), label).performClick();
	}

	static View find(View view, String label) {
		// Depth-first search: a match returns at once, otherwise each child is searched in order.
		if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) return found;
			}
		return null;
	}

	void assertToday(int region, LocalDate day) throws Exception {
		int[] r = record(region, day);
		View root = activity.getWindow().getDecorView();
		assertEquals(dateText(day), text(root, R.id.date));
		// Slot 0 is a placeholder so the 1-4 phase code indexes the array directly.
		assertEquals(res.getString(new int[] {0, R.string.phase_grow, R.string.phase_full, R.string.phase_reduce, R.string.phase_new}[r[2]]), text(root, R.id.phase));
		assertEquals(moondayText(r[0]), text(root, R.id.moonday));
		// Moon days and signs start at 1 but arrays at 0, hence the minus one.
		assertEquals(res.getStringArray(R.array.symbol_array)[r[0] - 1], text(root, R.id.moonsymbol));
		assertEquals(drawable("moon" + r[0]), imageOf(root, R.id.moon));
		assertEquals(res.getStringArray(R.array.zodiak_array)[r[1] - 1], text(root, R.id.zodiak));
		assertEquals(drawable("zdk" + r[1]), imageOf(root, R.id.zodiakimage));
	}

	void openTab(int index) {
		// Index 0 is the Today tab, 1 the week list and 2 the month grid, as the tests use them.
		activity.mTabHost.getTabWidget().getChildTabViewAt(index).performClick();
	}

	/** Presses the left arrow until the Today tab shows the given day. */
	void goBackTo(LocalDate day) {
		// 430 presses cover the whole data range; the loop stops once the date matches and ends
		// without failing when it never does.
		for (int i = 0; i < 430 && !text(activity.getWindow().getDecorView(), R.id.date).equals(dateText(day)); i++) click("<");
	}

	/** The texts of a week row's blocks: block headers, then the course line when there is one. */
	static List<String> blocks(View row) {
		List<String> out = new ArrayList<String>();
		ViewGroup group = (ViewGroup) row;
		// Child 0 is the row head, so blocks start at 1; a block with a header gives "header |
		// symbol | time", any other the text of its course line.
		for (int i = 1; i < group.getChildCount(); i++) {
			View block = group.getChildAt(i);
			TextView header = (TextView) block.findViewById(R.id.block_header);
			out.add(header != null ? header.getText() + " | " + ((TextView) block.findViewById(R.id.block_symbol)).getText()
					+ " | " + ((TextView) block.findViewById(R.id.block_time)).getText()
					: ((TextView) block.findViewById(R.id.crs_info)).getText().toString());
		}
		return out;
	}

	View weekRow(int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// A null convertView makes the adapter build a fresh row for the position.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void todayTabShowsRegionOneRecordForToday() throws Exception {
		assertEquals("Today", text(activity.getWindow().getDecorView(), R.id.today));
		// The data files must cover the current date for this and the other today-based checks to
		// find a record.
		assertToday(1, LocalDate.now());
	}

	@Test
	public void arrowsMoveOneDayAndBeepAtTheFirstDay() throws Exception {
		LocalDate today = LocalDate.now();
		click(">");
		assertToday(1, today.plusDays(1));
		// One right and two left presses land on yesterday, so each press moves exactly one day.
		click("<");
		click("<");
		assertToday(1, today.minusDays(1));

		// Lets the shadow MediaPlayer accept any data source, so the beep can be prepared and
		// played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		goBackTo(LocalDate.of(2026, 11, 1));
		// No player exists until the left arrow is pressed on the first day; then one is created
		// and plays while the date stays put.
		assertNull(activity.mediaPlayer);
		click("<");
		assertNotNull(activity.mediaPlayer);
		assertTrue(activity.mediaPlayer.isPlaying());
		assertToday(1, LocalDate.of(2026, 11, 1));
	}

	@Test
	public void weekTabListsSevenDaysWithTheirBlocks() throws Exception {
		goBackTo(LocalDate.of(2026, 11, 9));
		openTab(1);
		assertEquals(7, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());

		// lenta1: #09112026 300825 M011003 (new moon at 10:03), #10112026 020947 Z091136; crs1: 10112026 02:25-11:36
		View row = weekRow(0);
		assertEquals("9 November 2026", text(row, R.id.item_sunday));
		assertEquals("Monday", text(row, R.id.item_weekday));
		// On a day with two moon days the phase line takes the time of the second one, here the
		// new moon at 10:03.
		assertEquals("New Moon – starts at 10:03", text(row, R.id.item_phase));
		assertEquals(List.of("30-th moon day | Swan | starts at 08:25", "1-st moon day | Lamp | starts at 10:03",
				"Moon in Scorpio | since morning | Deep and intense"), blocks(row));

		row = weekRow(1);
		assertEquals("10 November 2026", text(row, R.id.item_sunday));
		// On a day with no phase change the phase line has no time.
		assertEquals("Waxing Moon", text(row, R.id.item_phase));
		assertEquals(List.of("2-nd moon day | Horn of plenty | starts at 09:47",
				"Moon in Sagittarius | starts at 11:36 | Open and hopeful", "Void of course from 02:25 to 11:36"), blocks(row));

		// the first row also shows what holds since the morning: lenta1 #01112026 232227 Z050718
		openTab(0);
		// The arrows live on the Today tab, so the test goes back there before moving and reopens
		// the week.
		goBackTo(LocalDate.of(2026, 11, 1));
		openTab(1);
		// The first row also opens with what holds since morning: moon day 22 and Cancer from the
		// day's cldr values, then the 23rd moon day and Leo that begin later, and the course from
		// crs1.
		assertEquals(List.of("22-th moon day | Elephant | since morning", "23-th moon day | Crocodile | starts at 22:27",
				"Moon in Cancer | since morning | Caring and homely", "Moon in Leo | starts at 07:18 | Bright and generous",
				"Void of course from 00:59 to 07:18"), blocks(weekRow(0)));
	}

	void assertDialog(String title, String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(text, ((TextView) dialog.findViewById(R.id.detail)).getText().toString());
		// Dismissed so each check leaves no dialog showing before the next click.
		dialog.dismiss();
	}

	@Test
	public void weekLinesOpenTheirDetailDialogs() {
		goBackTo(LocalDate.of(2026, 11, 9));
		openTab(1);
		View row = weekRow(0);
		row.findViewById(R.id.item_phase).performClick();
		// Slot 3 of moonphase_array goes with the new moon, matching phase code 4 less one.
		assertDialog("New Moon", res.getStringArray(R.array.moonphase_array)[3]);

		ViewGroup group = (ViewGroup) row;
		// Child 1 is the first block, the 30th moon day; child 3 is the sign block after the two
		// moon-day blocks.
		group.getChildAt(1).findViewById(R.id.block_header).performClick();
		assertDialog("30-th moon day", "Symbol: Swan.\nClose the month.\nFinish things and make peace.\nHealth:\nWhole body\nStone:\nRock crystal");
		group.getChildAt(3).findViewById(R.id.block_header).performClick();
		assertDialog("Moon in Scorpio", "Deep and intense\nGood for research and letting go of the old.\nBody areas in focus:\nPelvis");
		weekRow(1).findViewById(R.id.crs_info).performClick();
		assertDialog(res.getString(R.string.crs_header), res.getString(R.string.crs_text));
	}

	View cell(int position) {
		// Builds the month grid cell at a position through the activity's own adapter.
		return activity.cldrAdapter.getView(position, null, activity.cldrView);
	}

	LocalDate cellDay(int position) {
		// Cell positions count days from cldrStart, so position 7 is the same weekday a week
		// later.
		return local(activity.cldrStart).plusDays(position);
	}

	@Test
	public void monthTabCellsSelectionScrollAndWeekButton() throws Exception {
		openTab(2);
		LocalDate today = LocalDate.now();
		assertEquals(today, cellDay(activity.cldrToday));
		// 28 cells make four weeks.
		for (int i = 0; i < 28; i++) {
			View cell = cell(i);
			int[] r = record(1, cellDay(i));
			assertEquals(Integer.toString(cellDay(i).getDayOfMonth()), text(cell, R.id.sunday));
			assertEquals(Integer.toString(r[0]), text(cell, R.id.moonday));
			assertEquals(drawable("zdk" + r[1]), imageOf(cell, R.id.zodiak));
			// Only the full moon (2) and the new moon (4) get a phase image; other days have none
			// and read 0.
			assertEquals(r[2] == 2 ? drawable("fullmoon") : r[2] == 4 ? drawable("newmoon") : 0, imageOf(cell, R.id.phase));
			// Only the cell at cldrToday gets the today colour.
			assertEquals(i == activity.cldrToday, ((TextView) cell.findViewById(R.id.sunday)).getCurrentTextColor() == res.getColor(R.color.today));
		}

		// a tap selects and fills the status lines
		int pos = activity.cldrToday + 1;
		activity.cldrView.performItemClick(cell(pos), pos, 0);
		assertEquals(pos, activity.cldrSelected);
		cell(pos);
		int[] r = record(1, cellDay(pos));
		assertEquals(cellDay(pos).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)) + " - "
				+ res.getStringArray(R.array.zodiak_array)[r[1] - 1], text(activity.getWindow().getDecorView(), R.id.sthead));
		assertEquals(moondayText(r[0]) + ", " + res.getStringArray(R.array.symbol_array)[r[0] - 1],
				text(activity.getWindow().getDecorView(), R.id.status));

		// a second tap opens the week from that day
		activity.cldrView.performItemClick(cell(pos), pos, 0);
		assertEquals("week", activity.mTabHost.getCurrentTabTag());
		// Row texts hold date and weekday apart, so the date text loses its ", " to compare.
		assertEquals(dateText(cellDay(pos)).replace(", ", ""), text(weekRow(0), R.id.item_sunday) + text(weekRow(0), R.id.item_weekday));

		// a drag down shows the week before, and the Week button lists the selected day's week
		openTab(2);
		LocalDate first = cellDay(0);
		// Down at y 100 and up at y 150 ten ms later: a downward drag moves the grid a week back.
		activity.cldrView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		activity.cldrView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 150, 0));
		assertEquals(first.minusDays(7), cellDay(0));
		// The selection index grows by 7, so the same day stays selected after the grid shifts.
		assertEquals(pos + 7, activity.cldrSelected);
		activity.cldrView.performItemClick(cell(0), 0, 0);
		activity.findViewById(R.id.cldr_btn2).performClick();
		assertEquals("week", activity.mTabHost.getCurrentTabTag());
		assertEquals(dateText(first.minusDays(7)).replace(", ", ""), text(weekRow(0), R.id.item_sunday) + text(weekRow(0), R.id.item_weekday));
	}

	@Test
	public void monthGridSelectsTheLastSlotOnFirstJanuary2028() throws Exception {
		// A grid starting on the Sunday 26 December puts 1 January 2028 in cell 6, the day after
		// the last one upDateBorder accepts; the region file still has a record for it at index
		// 426.
		activity.cldrAdapter.setDate(new Date(127, 11, 26));
		openTab(2);
		activity.cldrView.performItemClick(cell(6), 6, 0);
		View cell = cell(6);
		int sign = record(1, LocalDate.of(2028, 1, 1))[1];
		assertEquals(drawable("zdk" + sign), imageOf(cell, R.id.zodiak));
		assertEquals("1 January 2028 - " + res.getStringArray(R.array.zodiak_array)[sign - 1], text(activity.getWindow().getDecorView(), R.id.sthead));
		activity.cldrView.performItemClick(cell(6), 6, 0);
		assertEquals("1 January 2028Saturday", text(weekRow(0), R.id.item_sunday) + text(weekRow(0), R.id.item_weekday));
	}

	@Test
	public void adviceMarksTheGridForTheChosenItem() throws Exception {
		openTab(2);
		// The first button opens a four-item category menu; item 3 opens the eight-item Garden
		// list and its item 1 is Watering.
		activity.findViewById(R.id.cldr_btn1).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(3);
		AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Garden", shadowOf(items).getTitle().toString());
		assertEquals(8, items.getListView().getAdapter().getCount());
		shadowOf(items).clickOnItem(1);

		// Watering (42): -3 in Gemini, Virgo, Libra, Aquarius; +3 in Cancer, Scorpio, Pisces
		for (int i = 0; i < 28; i++) {
			int sign = record(1, cellDay(i))[1];
			// Sign numbers 3, 6, 7 and 11 are Gemini, Virgo, Libra and Aquarius; 4, 8 and 12 are
			// Cancer, Scorpio and Pisces.
			int score = sign == 3 || sign == 6 || sign == 7 || sign == 11 ? -3 : sign == 4 || sign == 12 || sign == 8 ? 3 : 0;
			assertEquals(score > 0 ? "+" : score < 0 ? "-" : "", text(cell(i), R.id.advice));
			if (i == activity.cldrSelected)
				assertEquals("Watering: " + (score > 0 ? "favourable" : score < 0 ? "unfavourable" : "neutral"),
						text(activity.getWindow().getDecorView(), R.id.status));
		}

		// the Garden list, shown again after another category's, still sets its own item
		activity.findViewById(R.id.cldr_btn1).performClick();
		// Another category's list is opened and dismissed first, so the Garden list is shown a
		// second time below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.findViewById(R.id.cldr_btn1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Watering sets curCategory 42, the category whose rule the comment above lists.
		assertEquals(42, activity.curCategory);
		cell(activity.cldrSelected);
		assertTrue(text(activity.getWindow().getDecorView(), R.id.status).startsWith("Watering: "));
	}

	@Test
	public void setupSavesTheRegionAndReloadsTheCalendar() throws Exception {
		click("Setup");
		Spinner spinner = (Spinner) activity.findViewById(R.id.region);
		// Spinner position 1 is London and is stored as region 2, one more than the position.
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("London", spinner.getAdapter().getItem(1));
		spinner.setSelection(1);
		// Running the main looper lets the spinner deliver its selection, which writes the
		// preference.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, activity.getSharedPreferences("dara", 0).getInt("region", 0));

		click("OK");
		assertToday(2, LocalDate.now());
		// After OK the static moonDayList holds all 427 moon days of region 2's file, one per day
		// from the first day.
		for (int i = 0; i < 427; i++)
			assertEquals(record(2, LocalDate.of(2026, 11, 1).plusDays(i))[0], AstroCalendar.moonDayList[i]);

		click("Setup");
		// Back from Setup returns to the main screen; only a second Back finishes the activity.
		activity.onBackPressed();
		assertNotNull(activity.findViewById(R.id.today));
		assertTrue(!activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
