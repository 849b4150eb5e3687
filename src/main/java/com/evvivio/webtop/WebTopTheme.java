/*
 * Holds one theme's settings, read once in the constructor from a Properties set whose keys start
 * with the theme name, and returns them through getters.
 */
package com.evvivio.webtop;

import java.util.Properties;

/**
 * A desktop theme, read from themes.properties (keys &lt;name&gt;.description, .colors, .defaultcolor, .maxservicebuttons).
 */
public class WebTopTheme {
	private final String name;
	private final String description;
	private final String[] colors;
	private final String defaultColor;
	private final int maxServiceButtons;
	
	WebTopTheme(String name, Properties props) {
		this.name = name;
		this.description = props.getProperty(name + ".description");
		// Splitting on commas keeps spaces, so "red, blue" gives "red" and " blue"; a missing key
		// makes this line throw NullPointerException.
		this.colors = props.getProperty(name + ".colors").split(",");
		this.defaultColor = props.getProperty(name + ".defaultcolor");
		this.maxServiceButtons = Integer.parseInt(props.getProperty(name + ".maxservicebuttons"));
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String[] getColors() {
		return colors;
	}
	
	public String getDefaultColor() {
		return defaultColor;
	}
	
	public int getMaxServiceButtons() {
		return maxServiceButtons;
	}
}
