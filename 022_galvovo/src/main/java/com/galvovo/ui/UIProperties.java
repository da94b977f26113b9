package com.galvovo.ui;

import java.awt.Color;
import java.awt.Font;
import java.util.Properties;

/**
 * The UI properties.
 * <p>
 * This class is implemented as singleton for the application.
 * Colors as well as Fonts are keyed by enums for type safety
 * and decoupled from the UI toolkit classes (i.e. Color/Font).
 * </p>
 */
public class UIProperties {

	/**
	 * The color keys.
	 */
	public static enum COLORS {
		bd,
		bdNotValid,
		bg,
		bg2,
		bgMarked,
		bgSelected,
		bgSelected1,
		bgSelected2,
		fg,
		fgWork
	}
	
	/**
	 * The font keys.
	 */
	public static enum FONTS {
		  fat,
		  normal,
		  candidate
	}
	
	/** Props. */
	private Properties props = null;
	
	/** Singleton. */
	public static UIProperties UIProps = new UIProperties();

	/** Initialise with defaults. */
	public UIProperties() {
		props = new Properties();
		props.put(COLORS.bg, Color.white);
		Color sel_col = new Color(0xff, 0xcc, 0x00);
		props.put(COLORS.bgSelected, sel_col);
		props.put(COLORS.bgSelected1, brighter(getColor(COLORS.bgSelected)));
		props.put(COLORS.bgSelected2, brighter(getColor(COLORS.bgSelected1)));
		// The colours are derived in sequence, so the order of these puts matters: each getColor
		// reads the entry put just before it, and reordering them would make getColor return its
		// black default.
		props.put(COLORS.bg2,   	  brighter(brighter(getColor(COLORS.bgSelected2))));
		props.put(COLORS.bgMarked,    inverse(sel_col));
		props.put(COLORS.bd,		  Color.black);
		props.put(COLORS.bdNotValid,  Color.red);
		props.put(COLORS.fg,   	 	  Color.black);
		props.put(COLORS.fgWork,      Color.gray);
		props.put(FONTS.fat,		  new Font("Arial", Font.BOLD,  30));
		props.put(FONTS.normal,		  new Font("Arial", Font.PLAIN, 30));
		Font font = getFont(FONTS.normal);
		// The candidate font is 3/8 of the normal size, so 30 gives 11.25.
		props.put(FONTS.candidate,	  font.deriveFont(font.getSize2D()*3/8));
	}

	/**
	 * Get the color or default.
	 * 
	 * @return The Color or default black.
	 */
	public Color getColor(COLORS c) {
		// Keys are enum constants, not strings, so getProperty cannot be used and entries are cast
		// on read.
		Color col = (Color)props.get(c);
		if (col == null) {
			col = Color.black;
		}
		return col;
	}

	/**
	 * Put a property.
	 * 
	 * @param key   The key.
	 * @param value The value.
	 */
	
	public void put(Object key, Object value) {
		props.put(key, value);
	}
	
	/**
	 * Get The Font or default.
	 * 
	 * @return The Font or default Arial.
	 */
	public Font getFont(FONTS f) {
		Font font = (Font)props.get(f);
		if (font == null) {
			font = new Font("Arial", Font.PLAIN, 18);
		}
		return font;
	}

	/**
	 * Computes a more light color, it reduces the distance of each
	 * rgb-value to the maximum value 255 to 3/5.
	 *
	 * @param color The original color.
	 *
	 * @return The brighter new color.
	 */	
    public Color brighter(Color color) {
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        // Each channel's distance to 255 is cut to 3/5 with integer division; for example, 0xcc
        // (204) has distance 51, which becomes 30, giving 225. A white input stays white.
        int distance = 255 - red;
		int reds = 255 - distance * 3 / 5;
        distance = 255 - green;
		int greens = 255 - distance * 3 / 5;
        distance = 255 - blue;
		int blues = 255 - distance * 3 / 5;
        return new Color(reds, greens, blues);
    }
    
	/**
	 * Inverse a color.
	 *
	 * @param color The original color.
	 *
	 * @return The inverted new color.
	 */	
    public Color inverse(Color color) {
        int red    = 255 - color.getRed();
        int green  = 255 - color.getGreen();
        int blue   = 255 - color.getBlue();
        return new Color(red, green, blue);
    }
}
