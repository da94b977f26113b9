/*
 * Element that wraps one child control and runs it only when an associator expression equals true.
 * addElement keeps the child, and execute evaluates the expression attribute. getDisplay returns
 * the child's value, or its name when it is neither a DataControl nor an I18NText.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class ConditionalText implements Element
{
	private String expression;
	private Element control;

	private boolean showControl = false;


	public String getName()
	{
		return "ConditionalText";
	}

	public void setAttributes(Attributes attrs)
	{
		this.expression = attrs.getValue("expression");
	}

	public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
	{
        // Without a child the expression is not evaluated, and showControl keeps its previous
        // value.
        if (control == null)
        {
            return;
        }

        this.showControl = user.getAssociator().expressionEquals(expression, "true");
		if (this.showControl)
		{
			this.control.execute(markupFormatter, user);
		}
	}

	public boolean showControl()
	{
		return this.showControl;
	}

	public String getDisplay()
	{
		if (this.control == null)
            return null;

		if (control instanceof DataControl)
			return ((DataControl)control).getValue();

		if (control instanceof I18NText)
			return ((I18NText)control).getValue();

		return control.getName();


	}

	public void addElement(Element child)
	{
		// Only DataControl or I18NText children are kept; a later one replaces an earlier one, and
		// other types are ignored.
		if(child instanceof DataControl || child instanceof I18NText)
			this.control = child;
	}

}
