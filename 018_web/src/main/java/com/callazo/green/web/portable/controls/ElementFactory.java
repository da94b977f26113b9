/*
 * Maps the tag names of parsed markup to control classes and builds a new, configured control for
 * each tag. One shared factory fills the table once in its private constructor. getControl looks
 * up the name, creates the control through its no-argument constructor and then hands it the tag's
 * attributes, so each control returned already holds its construction-time settings.
 */
package com.callazo.green.web.portable.controls;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ElementFactory
{
	private static ElementFactory instance;

	private HashMap controlMap = new HashMap();

	private ElementFactory()
	{
		// Lookups are exact string matches on these keys, for example "minsec" yields Duration and
		// "droplist-number" yields DroplistOrNumber.
		controlMap.put("number", Number.class);
		controlMap.put("charstr", CharacterString.class);
		controlMap.put("droplist", Droplist.class);
		controlMap.put("minsec", Duration.class);
		controlMap.put("octetstr", OctetString.class);
		controlMap.put("date", Date.class);
		controlMap.put("time", Time.class);
		controlMap.put("bacnetoid", Bacnetoid.class);
		controlMap.put("i18n-text", I18NText.class);
		controlMap.put("link", Link.class);
		controlMap.put("tuv", Variant.class);//Translatable User Visible
		controlMap.put("status-messages", StatusMessages.class);
		controlMap.put("address-information", AddressingInformation.class);
		controlMap.put("time-remaining", TimeRemaining.class);
		controlMap.put("true-false", TrueFalseDisplay.class);
		controlMap.put("button", Button.class);
		controlMap.put("droplist-number", DroplistOrNumber.class);
		controlMap.put("conditional-text-section", ConditionalTextSection.class);
		controlMap.put("conditional-text", ConditionalText.class);
		controlMap.put("if-child-exists", IfChildNodeExistsBlock.class);
		controlMap.put("ph", Placeholder.class);
		controlMap.put("tu-ref", TranslationUnitReference.class);
		controlMap.put("tu", TranslationUnit.class);
		controlMap.put("seg", Segment.class);
		controlMap.put("tu-sub", TranslationUnitSubstitution.class);
		controlMap.put("ccn-force", CcnForce.class);
	}

	public static ElementFactory getInstance()
	{
		// Created on first use; later calls return the same instance.
		if(instance== null)
		{
			instance = new ElementFactory();
		}

		return instance;
	}

	public Element getControl(String name, Attributes attrs)
		throws UnsupportedControlException
	{
		// A name not in the table, such as "MinSec" with different case, gives null and the
		// not-supported exception below.
		Class controlClass = (Class) controlMap.get(name);
		if (controlClass != null)
		{
			try
			{
				// Each call creates a new object, so separate tags never share control state.
				Element control = (Element) controlClass.newInstance();
				control.setAttributes(attrs);
				return control;
			}
			catch (Exception e)
			{
				// Reached for any exception from construction or from setAttributes, for example a
				// Duration whose scalingfactor attribute is not a number.
				throw new UnsupportedControlException("Could not instantiate an instance of " + controlClass.getName());
			}

		}
		else
		{
			throw new UnsupportedControlException(name + " is not supported");
		}
	}
}
