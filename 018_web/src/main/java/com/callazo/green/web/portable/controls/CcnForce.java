/*
 * Renders the force state of the current location as a Forced Yes/No line and, when forced, a
 * Force Value line. execute reads the force_status, Error and force_level children. From the
 * status number it decides whether the point can be forced, whether it is forced and whether it
 * may be edited. It then builds links to the ccnforce servlet. The value in the second line comes
 * from a nested Droplist or Number control bound to present_value. Link is a private holder passed
 * to the formatter as a system link.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class CcnForce implements Element
{
    private static final CJTrace trace = new CJTrace(CcnForce.class);

    /**
     * From the isBoolean attribute, false when absent; it selects a Droplist over force_value's
     * definition instead of a Number and adds isBoolean=true to the force URL.
     */
    private boolean isBoolean;


	@Override
    public String getName()
	{
		return "CcnForce";
	}

	@Override
    public void setAttributes(Attributes attrs)
	{
		isBoolean = Boolean.valueOf(attrs.getValue("isBoolean"));
	}

	@Override
    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
	{
		PropertyResource smallText = new PropertyResource(user.getOperator().getUserLocale(),"SmallText");

		try
		{
			CoreNode currentLocation = user.getCurrentLocation();
			CoreNode forceStatusNode = currentLocation.getExpectedChild("force_status");
			// The status is refreshed before it is read; a null status string writes nothing.
			forceStatusNode.makeFresh(1);
			String forceStatus = forceStatusNode.getValueString();
			if (forceStatus != null)
			{
				// A non-numeric status throws NumberFormatException, which is caught below, and
				// nothing is written.
				int forceStatusInt = Integer.parseInt(forceStatus);

                String error = user.getCurrentLocation().getChild("Error").getValueString();
                boolean inError = false;
                // Any Error value other than null or 0 counts as an error, which hides both lines.
                if (error != null  && !"0".equals(error))
                {
                    inError = true;
                }


                // Status 0 gives No, linking to the force URL. Status 2 gives Yes, not navigable,
                // linking to the bare base URL. Status 5 gives Yes, linking to the base URL with
                // removeForce=true. Status 255 writes nothing.
                boolean forceable = forceStatusInt != 255 && !inError;
				boolean isForced = forceStatusInt > 0;

				CoreNode forceLevelNode = currentLocation.getExpectedChild("force_level");
				// Edit privilege is taken from force_level, not from force_status.
				boolean hasEditPrivelege = forceLevelNode.hasEditPriv();
				boolean editable = true;
				// Statuses 1 to 3 make both links non-navigable and keep removeForce off the base
				// URL.
				if ((forceStatusInt <= 3) && (forceStatusInt >= 1))
                {
                    editable = false;
                }

				String baseUrl = "/_common/servlet/wap/ccnforce";
				String forceValueUrl = baseUrl + "?value=true";
				if (isBoolean)
                {
                    forceValueUrl += "&isBoolean=true";
                }
                // Only a forceable, editable status adds the removeForce query to the base URL.
                if (forceable && editable)
				{
					baseUrl = baseUrl + "?removeForce=true";
                }

                if (forceable)
                {
                    Link forceLink = new Link();
                    forceLink.setNavigable(hasEditPrivelege && editable);
                    forceLink.setBody(isForced ? smallText.lookup("Yes") : smallText.lookup("No"));
                    // A forced point links to the base URL, with removeForce when allowed; an
                    // unforced point links to the force URL.
                    forceLink.setHref(isForced ? baseUrl : forceValueUrl);


                    StringBuffer forcedLine = new StringBuffer(markupFormatter.escapeText(smallText.lookup("Forced"))).
                            append(markupFormatter.processEmptyCharacter()).
                            append(markupFormatter.escapeText(":")).
                            append(markupFormatter.processEmptyCharacter()).
                            append(markupFormatter.processElement(forceLink));
                    markupFormatter.writeLine(forcedLine.toString());

                    if (isForced)
                    {
                        Link editValueLink = new Link();
                        editValueLink.setNavigable(hasEditPrivelege && editable);

                        DataControl element = null;
                        if (isBoolean)
                        {
                            element = new Droplist();
                            ((Droplist)element).setSetDef("force_value/~definition");
                        }
                        else
                        {
                            element = new Number();
                        }

                        // The nested control is read-only and bound to present_value; its rendered
                        // markup becomes the link body, and the link points to the force URL.
                        element.setEditable(false);
                        element.setPrimname("present_value");
                        element.execute(markupFormatter, user);
                        editValueLink.setBody(markupFormatter.processElement(element));
                        editValueLink.setHref(forceValueUrl);

                        StringBuffer valueLine = new StringBuffer(markupFormatter.escapeText(smallText.lookup("Force_Value"))).
                                append(markupFormatter.processEmptyCharacter()).
                                append(markupFormatter.escapeText(":")).
                                append(markupFormatter.processEmptyCharacter()).
                                append(markupFormatter.processElement(editValueLink));
                        markupFormatter.writeLine(valueLine.toString());


                    }
                }

			}

		} catch (NumberFormatException e) {
			// Each failure is only logged at detail level; any line already written stays in the
			// output.
			if(trace.detail)
				trace.error("Error rendering ccn-force element", e);
		} catch (CoreNotFoundException e) {
			if(trace.detail)
				trace.error("Error rendering ccn-force element", e);
		} catch (CJException e) {
			if(trace.detail)
				trace.error("Error rendering ccn-force element", e);
		}
	}


	@Override
    public void addElement(Element child)
	{
	}



	/**
	 * Minimal ILink and Element that only carries body, href and navigability to processElement;
	 * isSystem returns true and the Element callbacks do nothing.
	 */
	private static class Link implements ILink, Element
	{
		private boolean navigable;
		private String body;
		private String href;

		public void setHref(String href)
		{
			this.href = href;
		}

		public void setNavigable(boolean navigable)
		{
			this.navigable = navigable;
		}

		public void setBody(String body)
		{
			this.body = body;
		}


		@Override
        public String getHref()
		{
			return href;
		}

		@Override
        public boolean isNavigable()
		{
			return navigable;
		}

		@Override
        public boolean isSystem()
		{
			return true;
		}

		@Override
        public String getBody()
		{
			return body;
		}

		@Override
        public String getName()
		{
			return "CcnForce.Link";
		}

		@Override
        public void setAttributes(Attributes attrs)
		{
		}

		@Override
        public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
		{
		}

		@Override
        public void addElement(Element child)
		{
		}

	}
}
