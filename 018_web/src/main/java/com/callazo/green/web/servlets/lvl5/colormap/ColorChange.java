/*
 * Describes one colormap edit built from a request parameter pair. The key is either a palette
 * index from 0 to 255 or an old color written in hex, and the value is a new color in hex or a
 * small number from a fixed table. The match methods compare against the index or the old color,
 * and ColorMapServlet uses setIndex to fill in an index found from the old color.
 */
package com.callazo.green.web.servlets.lvl5.colormap;

import java.awt.Color;

/**
 * A utility class to hold the information about an
 * individual color change for a particular index in
 * a colormap.
 */
public class ColorChange{
	/**
	 * Any negative index counts as "no index" for hasIndex.
	 */
	public static final int NO_INDEX = -1;

	int index = NO_INDEX;
	Color oldColor;
	Color newColor;

	public ColorChange(String indexColor, String updateColor){
		setIndexOrOldColor(indexColor);
		newColor = getColorFromString(updateColor);
	}
	
	private void setIndexOrOldColor(String indexOrColor){
		// A "_" or "#" prefix, or "0x", marks hex RGB, so "#FF0000" gives opaque red and leaves
		// the index at NO_INDEX.
		if (indexOrColor.charAt(0)=='_' || indexOrColor.charAt(0) == '#'){
			oldColor = new Color(Integer.parseInt(indexOrColor.substring(1), 16));
		}	else if (indexOrColor.startsWith("0x")) {
			oldColor = new Color(Integer.parseInt(indexOrColor.substring(2), 16));
		}	else{
			// Otherwise the key is read as a decimal palette index. For example, "12" sets index
			// 12 and leaves oldColor null, while "300" or "-2" throws NumberFormatException, which
			// the servlet catches and logs.
			int paletteIndex=Integer.parseInt(indexOrColor);
      if (paletteIndex > 255 || paletteIndex < 0)
        throw new NumberFormatException("ColorChange given an invalid index of: " + paletteIndex);
			index = paletteIndex;			
		}
	}

	public Color getColorFromString(String colorString){
		// A null value gives a null new color rather than an exception.
		if (colorString == null)
			return null;
		if (colorString.startsWith("_") || colorString.startsWith("#")){
			return new Color(Integer.parseInt(colorString.substring(1), 16));
		}	else if (colorString.startsWith("0x")) {
			return new Color(Integer.parseInt(colorString.substring(2), 16));
		}	else{
			// a plain number selects one of a fixed set of colors
			int colorVal=Integer.parseInt(colorString);
      // Small decimal codes map to fixed colors. Any code that is not listed, for example 11,
      // gives black.
      switch(colorVal)
      {
        case -1 :  return new Color(170, 170, 87);
        case 0 :  return Color.magenta;
        case 1 :  return Color.lightGray;
    	  case 2 :  return Color.red;
        case 3 :  return Color.blue;
        case 4 :  return Color.cyan;
        case 5 :  return Color.green;
        case 6 :  return new Color(90, 238, 90);
        case 7 :  return Color.yellow;
        case 8 :  return new Color(255, 136, 0); // orange
        case 9 :  return Color.red;
        case 10 : return Color.white;
        case 13 : return new Color(255,130,114);
        case 14 : return new Color(51,51,51);
        case 15 : return Color.magenta;
        default:  return Color.black;
      }
		}
	}

	/**
	 * This constructor stores its values as given, without the 0–255 index check that the string
	 * constructor applies.
	 */
	public ColorChange(int index, Color oldColor, Color newColor) {
		super();
		this.index = index;
		this.oldColor = oldColor;
		this.newColor = newColor;		
	}
	public boolean match(int index, Color color){
		// Matches when either the index is equal or the old color is set and equal. Both do not
		// need to match.
		if (this.index == index || (oldColor != null && oldColor.equals(color)))
			return true;
		return false;
	}
	
	/**
	 * Only the old color is compared, so a change built from an index alone never matches here.
	 */
	public boolean match(Color color){
		if (oldColor != null && oldColor.equals(color))
			return true;
		return false;		
	}

	public boolean hasIndex() {
		return index >= 0;
	}

	public int getIndex() {
		return index;
	}
	
	/**
	 * @return the oldColor
	 */
	public Color getOldColor() {
		return oldColor;
	}
	/**
	 * @param oldColor the oldColor to set
	 */
	public void setOldColor(Color oldColor) {
		this.oldColor = oldColor;
	}
	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	/**
	 * @return the newColor
	 */
	public Color getNewColor() {
		return newColor;
	}
	/**
	 * @param newColor the newColor to set
	 */
	public void setNewColor(Color newColor) {
		this.newColor = newColor;
	}
}
