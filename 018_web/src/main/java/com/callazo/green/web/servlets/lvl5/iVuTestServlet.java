/*
 * Answers GET and POST with a plain-text page that gives the distribution name, the build version
 * and the build description between blank lines and a separator rule.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJProduct;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * responds with version info.
 */
public class iVuTestServlet extends ServletBase {

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        doGet(req,resp);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        PrintWriter out = resp.getWriter();

        try
        {
            // The header is set after getWriter has been obtained, before any text is printed.
            resp.setHeader("Content-type", "text/plain");
            out.print("\r\nSystem:  ");
            out.print(CJProduct.getDistName() + " " + CJProduct.getBuildVersion() + " " +  CJProduct.getBuildDescription() + "\r\n\r\n");

            out.print("============================================\r\n");
        }
        catch (Exception e)
        {
            // If building the version text fails, the reason is written into the same page instead
            // of an error status being returned.
            out.print("Failed to get product version - Reason: " + e.getMessage());
        }
    }
}
