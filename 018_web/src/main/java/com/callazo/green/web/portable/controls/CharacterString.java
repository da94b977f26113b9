/*
 * Data control that shows a string point, applying the node's maximum length and a regexp
 * attribute to its formatter. execute checks the primitive type and configures a StringFormatter.
 * It attaches the formatter through a WapUpdater whose id and current value are kept on the
 * control.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreStringNode;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.formatters.StringFormatter;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.regex.PatternSyntaxException;

import org.xml.sax.Attributes;

public class CharacterString extends DataControl
{
    private static final CJTrace trace = new CJTrace(CharacterString.class);

    private String regexp;


	@Override
    public void setAttributes(Attributes attrs)
	{
		super.setAttributes(attrs);
		regexp = attrs.getValue("regexp");
	}

	public String getName()
	{
		return "CharacterString";
	}

	@Override
    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
	{
		super.execute(user);
		user.getAssociator().setmakeFresh(false);
		PrimitiveAssociation assoc = retrieveAssociation(user);
		if (assoc == null)
			return;

		if(dataAccessHelper.getPrimitiveType(assoc.getValueType()) != "PrimitiveString")
		{
			String message = "The expression \"" + assoc.getNode().getFullPath() + "\" did not evaluate to the correct node type";
			if(trace.on)
				trace.error(message);
			reportError(3017, assoc.getNode().getFullPath(), user);
			return;
		}

		StringFormatter formatter = new StringFormatter();
		// Only a CoreStringNode that reports a maximum length sets a limit; for any other node the
		// limit is not set.
		if(assoc.getNode() instanceof CoreStringNode)
		{
			CoreStringNode node = (CoreStringNode)assoc.getNode();
			if(node.hasMaxLength())
			{
				formatter.setMaxLength(node.getMaxLength());
			}
		}

		try
		{
			// An invalid pattern is logged and the method returns before an updater is attached,
			// so value stays unset and editable is not recomputed.
			formatter.setRegExpression(regexp);
		}
		catch(PatternSyntaxException ex)
		{
			trace.error("The regular expression \"" + regexp + "\" was invalid", ex);
			return;
		}

		WapUpdater updater = new WapUpdater(formatter);
		assoc.addUpdater(updater);
		updaterId = updater.getId();

		editable &= (assoc.isWritable() && !requiresChangeReason(assoc));
		value = retrieveValue(assoc, updater);
	}
}
