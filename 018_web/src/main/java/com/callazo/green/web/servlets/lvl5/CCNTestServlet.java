/*
 * Diagnostic servlet that takes server, gateway, bus and element parameters, checks the CCN
 * address and writes a plain-text report. The report holds the product name and build, a BACnet
 * module status for the gateway, and a CCN module status for the given bus and element.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.comm.bacnet.SimpleBacnetApp;
import com.callazo.green.comm.ccn.SimpleCcnApp;
import com.callazo.green.common.CJProduct;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CCNTestServlet extends ServletBase  {

 /**
  * POST runs the same report as GET.
  */
 public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {    doGet(req, resp);}

 public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
     String serverIP;
     String gatewayIP;
     String bus;
     String element;

     serverIP = req.getParameter("server");
     gatewayIP = req.getParameter("gateway");
     bus = req.getParameter("bus");
     element = req.getParameter("element");

     PrintWriter out = resp.getWriter();
     resp.setHeader("Content-type", "text/plain");

     // If any of the four parameters is missing, only this message is written and no report is
     // produced.
     if (serverIP == null || gatewayIP == null || bus == null || element == null) { 
         out.print("Missing module address parameters!"); 
         } 
      else {
         int   busNumber;
         int  elementNumber; 
         try {
             // A non-numeric value prints the parse message and stops before any module is
             // contacted.
             busNumber = Integer.valueOf(bus);
             elementNumber = Integer.valueOf(element);
         } catch (NumberFormatException e) {
             out.print(e.getMessage());
             out.print(": Module address parameter is not properly formatted!");
             return;
         }
         // Valid buses are 0 to 239 and valid elements 1 to 240, so bus 0, element 0 is rejected.
         if (busNumber < 0 || busNumber >= 240 || elementNumber <= 0 || elementNumber > 240) {
             out.print(busNumber + "," + elementNumber + " Ccn address is invalid");
             return;
         }
             
         out.print("\r\nSystem:  ");
         out.print(CJProduct.getDistName() + ' ' + CJProduct.getBuildVersion() + ' ' + CJProduct.getBuildDescription() + "\r\n\r\n");

         out.print("============================================\r\n");
         
         // The sections are separated by rule lines: first the BACnet status queried through the
         // server for the gateway, then the CCN status for the bus and element.
         SimpleBacnetApp bApp = new SimpleBacnetApp(serverIP, 1600, 169999);
         out.print(bApp.executeModstat(gatewayIP)); 
         
         out.print("============================================\r\n");
         
         SimpleCcnApp cApp = new SimpleCcnApp(serverIP, gatewayIP, 238);
         out.print(cApp.executeModstat(busNumber, elementNumber)); 

    } 
 }
}
