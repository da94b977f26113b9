package com.callazo.green.web.servlets.wap;

import java.io.PrintWriter;

/**
 * A class to write out simple text sections for various wml cards.
 * It does nothing very fancy.  It retains only one string buffer
 * to make the page.
 */
public class WmlSimple
{
    private StringBuffer wml;

	public WmlSimple(String wml) {
		this.wml=new StringBuffer(wml);
	}

    /**
     * Writes the accumulated text followed by a line separator.
     */
    public void encodeWml(PrintWriter out) {
        out.println(wml.toString());
    }

    /**
     * Appends with no separator between pieces.
     */
    public void add(String s)
    {
        wml.append(s);
    }

    public String toString()
    {
        return wml.toString();
    }


}
