/*
 * Warning-level mistake for a label, microblock or wire found off the grid. Each constructor
 * records that one item and its multiblock heritage as the source, and the message reports where
 * that source sits.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.awt.Point;

public class LogicItemNotOnGridMistake extends ErrorHolder
{
	public LogicItemNotOnGridMistake(Label label, MultiblockHeritageStack heritage)
	{
		super("Internal error. Label not on grid.", ErrorLevel.WARNING);
		addSource(label, heritage);
	}

	public LogicItemNotOnGridMistake(Microblock microblock, MultiblockHeritageStack heritage)
	{
		super("Internal error. Microblock not on grid.", ErrorLevel.WARNING);
		addSource(microblock, heritage);
	}

	public LogicItemNotOnGridMistake(Wire wire, MultiblockHeritageStack heritage)
	{
		super("Internal error. Wire not on grid.", ErrorLevel.WARNING);
		addSource(wire, heritage);
	}

	@Override
    public String getMessage(LanguageInfo languageInfo)
	{
		// Each constructor adds exactly one source, so the first source is the item this mistake
		// was built for.
		Highlightable info = getFirstSource();

		final Point location = info.getBounds().getLocation();

		// The text is built in English from the top-left corner of the bounds and ignores
		// languageInfo: bounds at (40, 120) give "Item not on the grid! (40, 120)".
		return "Item not on the grid! (" + location.x + ", " + location.y + ")";
	}

}
