/*
 * Runs an MSTP module-status query through SimpleBacnetApp against the given server and returns
 * the result as plain text. The server, rotaryAddress and mstpNetworkNumber parameters are
 * validated first, then a header with product name and build is printed before the query output.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.comm.bacnet.SimpleBacnetApp;
import com.callazo.green.common.CJProduct;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSTPTestServlet extends ServletBase
{
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        doGet(req, resp);
    }
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
     {
    	String serverIP = req.getParameter("server");
    	String controllerRotaryAddress=req.getParameter("rotaryAddress");
    	String mstpNetworkNumber = req.getParameter("mstpNetworkNumber");
    	int rotaryAddress;
    	int networkNumber;

    	PrintWriter out=resp.getWriter();
        resp.setHeader("Content-type", "text/plain");

    	// The network number is not checked here; if it is missing, Integer.valueOf(null) throws
    	// NumberFormatException and the format message below is printed.
    	if(serverIP!=null && controllerRotaryAddress!=null)
    	{
			try
			{
				rotaryAddress=Integer.valueOf(controllerRotaryAddress);
				networkNumber=Integer.valueOf(mstpNetworkNumber);
	    		// Accepted addresses are 0 to 98; a negative value or one of 99 and above is
	    		// rejected before any network call.
	    		if(rotaryAddress <0 || rotaryAddress >=99)
				{
					out.print("MSTP controller address "+rotaryAddress+" is invalid");
					return;
    			}
			}
			catch(NumberFormatException e)
			{
				out.print(e.getMessage());
				out.print(": Module address parameter is not properly formatted!");
				return;
			}
			out.print("\r\nSystem:  ");
			out.print(CJProduct.getDistName() + ' ' + CJProduct.getBuildVersion() + ' ' + CJProduct.getBuildDescription()+"\r\n\r\n");
			out.print("============================================\r\n");
			SimpleBacnetApp bApp=new SimpleBacnetApp(serverIP, 1600, 169999);
			out.print(bApp.executeMSTPModstat(networkNumber, rotaryAddress));
    		out.print("============================================\r\n");
    	}
    	else
    	{
			out.print("Missing module address parameters!");
    	}
	}
}
