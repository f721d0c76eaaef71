package ru.nortetia.dara;

import android.content.SharedPreferences;

public class Settings {

public static SharedPreferences sPref = null;
public static int region = 0;

/**
 * sPref must be set first. Region defaults to 1 when never saved.
 */
public static void loadSettings()
{
		region = sPref.getInt("region", 1);
}

public static void saveSettings()
{
	SharedPreferences.Editor ed = sPref.edit();
	ed.putInt("region", region);
	ed.commit();
}

	
}
