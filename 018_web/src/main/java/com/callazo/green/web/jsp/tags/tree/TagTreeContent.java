/*
 * JSP tag that, on start, registers one tree column with the nearest enclosing TagTree. It finds
 * that tag by walking getParent and adds a ContentHandler. The handler is either the one set
 * directly through setType(ContentHandler) or one built from the type, name and expression
 * attributes. When a UI handler or a notify target is given, it also writes an addContent
 * JavaScript call through the tree's builder. With no TagTree ancestor, nothing is registered or
 * written. The handler is cleared at the end of each start, so a later start builds it again from
 * the type, name and expression attributes.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class TagTreeContent extends BodyTagSupport
{
	private static final CJTrace trace = new CJTrace(TagTreeContent.class);

	private String name;
	private String description;
	private String expression;
	private String type;
	private ContentHandler handler;
	private String uihandler;
	private String notify;
	private String style;
	private String extra;

	public int doStartTag() throws JspException
	{
		Tag ancestor = getParent();
		// Skips tags of other classes and stops at the first TagTree or when the chain ends.
		while(ancestor != null && !(ancestor instanceof TagTree))
			ancestor = ancestor.getParent();
		if(ancestor != null)
		{
			TagTree tt = (TagTree)ancestor;

			// A handler supplied through setType(ContentHandler) takes precedence over the string
			// type. An unknown type yields null, and then nothing is added.
			if (handler == null)
				handler = getContentHandler(getType(), getName(), getExpression());
			if (handler != null)
				tt.addTreeContent(handler);

			String code = getUihandler();
			String extra = getExtra();
			// Notify overrides both uihandler and extra: the code becomes NotifyContent and extra
			// becomes the quoted notify value, so notify foo gives the extra "\"foo\"".
			if (getNotify() != null)
			{
				code = "NotifyContent";
				extra = "\"" + getNotify() + "\"";
			}
			if (code != null)
			{
				JavaScriptCodeBuilder builder = tt.getBuilder();
				// Builds "<treeid>.addContent(new <code>(name, description, style[, extra]));".
				// Name, description and style are passed with the true flag, and extra is passed
				// with false and only when it is non-null.
				builder.append(tt.getTreeid() + ".addContent(new " + code + "(");
				builder.addParameterNoComma(getName(), true);
				builder.addParameter(getDescription(), true);
				builder.addParameter(getStyle(), true);
				if (extra != null)
					builder.addParameter(extra, false);
				builder.append("));\n");
			}
		}
		cleanup();

		return(EVAL_PAGE);
	}

	/**
	 * Maps type strings to handlers: "attribute" gives a CoreContentHandler on the given
	 * expression and "icon" gives a NodeTypeIconContentHandler. "navpath" gives a
	 * NavPathContentHandler, and "device-address" gives a read-only CoreContentHandler on
	 * "~device.mac-address". Anything else, including null, gives null.
	 */
	ContentHandler getContentHandler(String type, String key, String expression)
	{
		if ("attribute".equals(type))
			return new CoreContentHandler(key, expression);
		if("icon".equals(type))
			return new NodeTypeIconContentHandler(key);
		if("navpath".equals(type))
			return new NavPathContentHandler(key);
		if("device-address".equals(type))
		{
			return new CoreContentHandler(key, "~device.mac-address")
			{
				@Override
				public void setData(DataEntry entry, Object data) throws CJException
				{

				}

				@Override
				public boolean isEditable(DataEntry entry)
				{
					return false;
				}


				@Override
				public Object getData(DataEntry entry, Item ancestor)
				{
					// Only node types 207 and 204 show a value: the device MAC in parentheses,
					// such as "(12)", or "" when the device's parent has BACNET_IP media. Other
					// types and failed lookups give null.
					Short type = (Short) entry.getAttribute(CoreDataAttribute.create(CoreNode.NODE_TYPE));
					if(type != null && (type == 207 || type == 204))
					{
						try
						{
							DataEntry deviceEntry = entry.getDataAccessLayer().queryByRelativePath(entry, "~device");
							DataEntry mediaEntry = entry.getDataAccessLayer().getParent(deviceEntry);
							MediaType mediaType = MediaType.fromString((String)mediaEntry.getAttribute(CoreDataAttribute.create(CoreNode.MEDIA_TYPE)));
							if(mediaType == MediaType.BACNET_IP)
								return "";
							else
								return "(" + deviceEntry.getAttribute(CoreDataAttribute.create(CoreNode.MAC_ADDRESS)) + ")";
						}
						catch(CJException e)
						{
							//ignore the error -- it just means there is no mac address
						}
					}
					return null;
				}
			};
		}
		return null;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Overloads the type setter to accept a ready-made handler, which doStartTag uses instead of
	 * building one.
	 */
	public void setType(ContentHandler type)
	{
		this.handler = type;
	}

	public String getUihandler()
	{
		return uihandler;
	}

	public void setUihandler(String uihandler)
	{
		this.uihandler = uihandler;
	}

	public String getNotify()
	{
		return notify;
	}

	public void setNotify(String notify)
	{
		this.notify = notify;
	}

	public String getStyle()
	{
		return style;
	}

	public void setStyle(String style)
	{
		this.style = style;
	}

	public String getExtra()
	{
		return extra;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	/**
	 * Only the handler is reset; the string attributes keep their values.
	 */
	void cleanup()
	{
		handler = null;
	}
}
