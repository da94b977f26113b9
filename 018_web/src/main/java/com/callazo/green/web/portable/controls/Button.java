/*
 * Data control that shows a point as a button, formatting its value through the set definition
 * registered for that point. execute accepts only value types 9, 1 and 3 and drives a WapUpdater
 * with a list formatter. On registration failures it falls back to the association's last value
 * and makes the control read-only.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.NoSetDefinitionException;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class Button extends DataControl {
	private static final CJTrace trace = new CJTrace(Button.class);

	/**
	 * Taken from the type attribute; stays 1 when the attribute is absent.
	 */
	private String type = "1";

	public String getName(){
		return "Button";
	}

	public void setAttributes(Attributes attrs){
		super.setAttributes(attrs);
		String type = attrs.getValue("type");

		if(type != null)
			this.type = type;
	}

	public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user){
		super.execute(user);
		user.getAssociator().setmakeFresh(false);
		PrimitiveAssociation assoc = retrieveAssociation(user);

		if (assoc == null)
			return;

		// only value types 9, 1 and 3 can be shown as a button
		if((assoc.getValueType() != 9) && (assoc.getValueType() != 1) && (assoc.getValueType() != 3)){
			String message = "The expression \"" + assoc.getNode().getFullPath() + "\" did not evaluate to the correct node type";
			if(trace.on)
				trace.error(message);
			reportError(3017, assoc.getNode().getFullPath(), user);
			return;
		}

		try{
			// Unlike Bacnetoid, the set definition is registered from the association itself
			// rather than from a fixed path.
			SetDefinitionAssociation setdefassoc = dataAccessHelper.registerSetDefinition(user.getAssociator(), assoc, null, null);
			ListFormatter lFormatter = new ListFormatter(setdefassoc);

			WapUpdater updater = new WapUpdater(lFormatter);
			assoc.addUpdater(updater);
			updaterId = updater.getId();

			// editable is settled before the value is retrieved, from the prior setting,
			// writability and the change-reason rule.
			editable &= (assoc.isWritable() && !requiresChangeReason(assoc));
			value = retrieveValue(assoc, updater);
		}
		catch(CJPrimitiveRegistrationException ex){
			// Both failure types show the last known value, and no updater id is set.
			editable = false;
			value = assoc.getLastValue();
		}
		catch(NoSetDefinitionException ex){
			editable = false;
			value = assoc.getLastValue();
		}
	}
}
