/*
 * Holds per-client display and UI-handler settings: screen size, JavaScript and soft-key support,
 * handler type and server IP. The handler type is stored as an int code from 0 to 5, and the
 * string setter and getter convert it to and from its short name.
 */
package com.callazo.green.web;

import com.callazo.green.common.CJRuntimeException;

public class ClientProfile
{
	public static final int WML = 0;
	public static final int XHTML = 1;
	public static final int XHTMLMP = 2;
	public static final int HTMLIE = 3;
	public static final int HTMLW3C = 4;
    public static final int MOBILE = 5;

	public static final String WML_STRING = "W";
	public static final String XHTML_STRING = "X";
	public static final String XHTMLMP_STRING = "XMP";
	public static final String HTMLIE_STRING = "HTMLIE";
	public static final String HTMLW3C_STRING = "HTMLW3C";
    public static final String MOBILE_STRING = "MOBILE";

	private int screenHeight =100;
	private int screenWidth = 200;
	private boolean javaScriptEnabled = false;
	private int numberOfSoftKeys = 0;
	/**
	 * Clients built without an explicit handler start as XHTMLMP.
	 */
	private int handlerType = XHTMLMP;
    private String serverIp = null;

    public ClientProfile(){};

    /**
     * The int is stored without a range check, so a code outside 0 to 5 only surfaces later, when
     * getHandlerTypeString throws.
     */
    public ClientProfile(int handler)
    {
        setHandlerType(handler);
    }

    public int getScreenHeight()
    {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight)
    {
        this.screenHeight = screenHeight;
    }

    public int getScreenWidth()
    {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth)
    {
        this.screenWidth = screenWidth;
    }

    public boolean isJavaScriptEnabled()
    {
        return javaScriptEnabled;
    }

    public void setJavaScriptEnabled(boolean javaScriptEnabled)
    {
        this.javaScriptEnabled = javaScriptEnabled;
    }


    public int getNumberOfSoftKeys()
    {
        return numberOfSoftKeys;
    }

    public void setNumberOfSoftKeys(int numberOfSoftKeys)
    {
        this.numberOfSoftKeys = numberOfSoftKeys;
    }


    public int getHandlerType()
    {
        return handlerType;
    }

    public void setHandlerType(int handlerType)
    {
        this.handlerType = handlerType;
    }

    /**
     * The input is upper-cased before matching, so "xmp" becomes "XMP" and selects XHTMLMP. A null
     * input throws NullPointerException from toUpperCase. An unknown name throws
     * IllegalArgumentException and leaves the current handler type unchanged.
     */
    public void setHandlerType(String typeString) throws IllegalArgumentException
    {
        typeString = typeString.toUpperCase();
        if (typeString.equals(WML_STRING))
            handlerType = WML;
        else if (typeString.equals(XHTML_STRING))
            handlerType = XHTML;
        else if (typeString.equals(XHTMLMP_STRING))
            handlerType = XHTMLMP;
        else if (typeString.equals(HTMLIE_STRING))
            handlerType = HTMLIE;
        else if (typeString.equals(HTMLW3C_STRING))
            handlerType = HTMLW3C;
        else if (typeString.equalsIgnoreCase(MOBILE_STRING))
            handlerType = MOBILE;

        else
        {
            throw new IllegalArgumentException("type of '" + typeString + "' is not a valid UI handler type");
        }
    }

    /**
     * This is the inverse of the string setter, so a name it returns can be passed back to
     * setHandlerType(String) to get the same code.
     */
    public String getHandlerTypeString()
    {
        switch (handlerType)
        {
            case WML:
                return WML_STRING;
            case XHTML:
                return XHTML_STRING;
            case XHTMLMP:
                return XHTMLMP_STRING;
            case HTMLIE:
                return HTMLIE_STRING;
            case HTMLW3C:
                return HTMLW3C_STRING;
            case MOBILE:
                return MOBILE_STRING;
        }
        // This is reached only when handlerType holds a code outside the six constants, which only
        // the int setter or constructor can store.
        throw new CJRuntimeException("ClientProfile handlerType has illegal value:" + handlerType);
    }

    public String getServerIp()
    {
        return serverIp;
    }

    public void setServerIp(String serverIp)
    {
        this.serverIp = serverIp;
    }
}
