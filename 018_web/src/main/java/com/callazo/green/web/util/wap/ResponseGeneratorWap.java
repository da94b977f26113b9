package com.callazo.green.web.util.wap;

import com.callazo.green.web.servlets.wap.WapMsgList;
import com.callazo.green.web.util.AbstractResponseGenerator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseGeneratorWap 
    extends AbstractResponseGenerator
{
	private HttpServletResponse response;

    /**
     * Private so that instances come only from create().
     */
    private ResponseGeneratorWap()
    {
        list = new WapMsgList();
    }

    /**
     * Header, body, footer and content output are all no-ops for WAP clients.
     */
    public void sendHeader(){}

    public void sendBody(){}

    public void sendFooter(){}

    public void sendContent(String comment)
    {
    }

    /**
     * A <code>ResponseGenerator</code> factory for WAP clients.
     *
     * @param req - <code>HttpServletRequest</code> object for this transaction.
     * @param resp - <code>HttpServletResponse</code> object for this transaction.
     * @return - <code>ResponseGenerator</code> object (specifically of type <code>ResponseGeneratorWap</code>)
     */

    public static AbstractResponseGenerator create(HttpServletRequest req,
                                                   HttpServletResponse resp)
    {
        // The request and response are not kept here. getResponse() returns null until
        // saveResponse() has been called.
        return new ResponseGeneratorWap();
    }
    
    /* Provide access to response object */
    public void saveResponse(HttpServletResponse resp) {
    	response = resp;
    }
    
    public HttpServletResponse getResponse() {
    	return response;
    }
}
