package com.callazo.green.web.events;

import com.callazo.green.web.events.wap.EventResponseWap;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /_common/servlet/eventaction?wbs=SESSION&type=ACK|CLR|DEL|RTN|GET&view=N&startid=ID&count=N&location=DBID:
 * the event actions of the alarm pages. An action is queued to the core's event request service,
 * a GET reads records; the small-text response then shows the events page of the location.
 */
public class EventActionServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            EventContext eventContext = new EventContext(req, resp, EventContext.ClassAction);
            if (!eventContext.isWap()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported UI type for event actions");
                return;
            }
            AbstractEventResponse response = new EventResponseWap(eventContext);
            if (eventContext.isGet())
                response.sendGetRequest();
            else
                response.sendActionRequest();
        } catch (ServletException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
