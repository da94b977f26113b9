package com.callazo.green.web.servlets.wap;

import com.callazo.green.web.util.AbstractContentList;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An AbstractContentList implementation that collects items and writes them
 * straight to the given writer.
 *
 * The items are a list of WmlSimple objects.
 */
public class WapMsgList implements AbstractContentList
{
    private Vector items = new Vector();

	/**
	 * Null items are dropped.
	 */
	public void addItem(Object obj)	{
		if (obj != null)
			items.addElement(obj);
	}

	/**
	 * Every item is cast to WmlSimple, so only WmlSimple objects may be added.
	 */
	public void write(PrintWriter out) {
		Enumeration e = items.elements();
		while (e.hasMoreElements()) {
			WmlSimple html = (WmlSimple)e.nextElement();
			html.encodeWml(out);
		}
	}
}
