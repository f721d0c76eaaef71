/*
 * Runs under Maven only when named, and plays the host's part: it starts MainActivity, prints the
 * Today texts and saves a picture of its window, then creates a DaraWidget through the shadow
 * AppWidgetManager, gives it a size, prints its texts and saves it as well. Output goes to stdout
 * and to PNG files under target.
 */
package ru.nortetia.dara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start (`mvn -B test -Dtest=Start`; surefire leaves it out otherwise). Robolectric is the
 * Android host here: this does the host's part and no more. It starts MainActivity through its
 * lifecycle, prints the Today tab and writes target/start-main.png, then places one DaraWidget
 * through AppWidgetManager, prints it and writes target/start-widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class Start {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(activity.getWindow().getDecorView(), R.id.today, R.id.date, R.id.phase, R.id.moonday, R.id.moonsymbol, R.id.zodiak);
		save(activity.getWindow().getDecorView(), "target/start-main.png");

		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(activity));
		// createWidget runs the provider's update with layout wdgt; getViewFor returns the view
		// inflated for that widget id.
		View widget = launcher.getViewFor(launcher.createWidget(DaraWidget.class, R.layout.wdgt));
		// The widget view has no size until measured and laid out, and save needs a nonzero width
		// and height for createBitmap.
		widget.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(72, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 320, 72);
		print(widget, R.id.moonDay, R.id.symbol, R.id.moonTime, R.id.zodiak);
		save(widget, "target/start-widget.png");
	}

	static void print(View root, int... ids) {
		// Every id passed must name a TextView, or the cast throws.
		for (int id : ids) System.out.println(((TextView) root.findViewById(id)).getText());
	}

	static void save(View view, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}
}
