/*
 * Data control that shows a BACnet object identifier. execute resolves the association through
 * DataControl and checks its primitive type. It then registers the bacnetobjecttype set definition
 * and wraps its list formatter in a BacnetoidFormatter. That formatter feeds a WapUpdater whose id
 * and current value are kept on the control. Failures leave an inline error text in value and
 * switch editing off.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.coreaccess.NoSetDefinitionException;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.formatters.BacnetoidFormatter;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.Locale;

import org.xml.sax.Attributes;

public class Bacnetoid extends DataControl {
	private static final CJTrace trace = new CJTrace(Bacnetoid.class);

	/**
	 * Raw instanceonly attribute text, null when absent; it is converted to a boolean only when
	 * the formatter is built.
	 */
	private String instanceonly;

	public void setAttributes(Attributes attrs){
		super.setAttributes(attrs);
		instanceonly = attrs.getValue("instanceonly");

	}

	public String getName(){
		return "Bacnet Object Id";
	}

	public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user){
		super.execute(user);
		// setmakeFresh(false) is called on the associator before the association is retrieved, as
		// Button and CharacterString also do.
		user.getAssociator().setmakeFresh(false);
		PrimitiveAssociation assoc = retrieveAssociation(user);

		// A null association ends the method with no value or updater set.
		if (assoc == null)
			return;

		if(dataAccessHelper.getPrimitiveType(assoc.getValueType()) != "PrimitiveBacnetOID"){
			String message = "The expression \"" + assoc.getNode().getFullPath() + "\" did not evaluate to the correct node type";
			if(trace.on)
				trace.error(message);
			// Error 3017 is reported with the node path, and the method stops before any updater
			// is attached.
			reportError(3017, assoc.getNode().getFullPath(), user);
			return;
		}

		try{

			SetDefinitionAssociation setdefassoc = null;
			try{
				// A registration failure is handled here with its own value: error text 3020,
				// built from the control name and the definition path, wrapped in double dashes.
				setdefassoc = dataAccessHelper.registerSetDefinition(user.getAssociator(), "/defs/bacnet/ashrae/datatypes/bacnetobjecttype", null, null);
			}
			catch(CJPrimitiveRegistrationException e){
				String message = "The expression \"/defs/bacnet/ashrae/datatypes/bacnetobjecttype\" could not be evaluated";
				if(trace.on)
					trace.error(message);
				editable = false;
				value = new StringBuffer(50).append("--").append(
						controlHelper.getErrorMsgText(3020, new String[]{getName(), "/defs/bacnet/ashrae/datatypes/bacnetobjecttype"})).append("--").toString();
				return;
			}

			ListFormatter lFormatter = new ListFormatter(setdefassoc);
            Locale locale = user.getOperator().getUserLocale();
			PropertyResource pr = new PropertyResource(locale, "StaticText");
			String otherString = pr.lookup("Other");
			// Falls back to the literal Other when the StaticText bundle has no entry; the list
			// formatter shows this text for a null value.
			if(otherString == null) otherString = "Other";
			lFormatter.setDisplayIfValueNull(otherString);

			// instance-only display unless the attribute says otherwise
			BacnetoidFormatter formatter = new BacnetoidFormatter(lFormatter, BaseTagHelper.stringToBooleanDefaultTrue(instanceonly));

			WapUpdater updater = new WapUpdater(formatter);
			assoc.addUpdater(updater);
			updaterId = updater.getId();

			value = retrieveValue(assoc, updater);



			// Editing stays on only if it was already on, the point is writable and no change
			// reason is required.
			editable &= (assoc.isWritable() && !requiresChangeReason(assoc));
		}
		catch(NoSetDefinitionException e){
			// NoSetDefinitionException raised while building the formatters ends in a fixed inline
			// error value and a read-only control.
			if(trace.on)
				trace.error("Could not create hashtable for the Bacnetoid formatter");
			editable = false;
			value = "--" + getName() + ": Could not create hashtable for the Bacnetoid formatter--";
		}
	}
}
