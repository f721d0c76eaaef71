/*
 * An empty shadow registered for TabHost and TabSpec; named in @Config, it replaces the default
 * shadows so the framework's own tab code runs.
 */
package ru.nortetia.dara;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run in place of Robolectric's legacy ShadowTabHost, which keeps no
 * tab content hidden and draws no tab bar.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
