package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.valuebinders.NoPrivValueBinder;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet for retrieving xml based on an abstract data source
 */
public class CJXmlServlet extends HttpServlet {
	
    /** Trace object to aid in debugging */    
	private static final CJTrace trace = new CJTrace(CJXmlServlet.class);

    /**
     * Generates the unique xml data for each user using their specific data source data and query.
     * A user must have a valid session or else the request is a no-op
     */    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
        // only return data if the user has a valid session
        if (validateSession(request)){

            if(trace.verbose) trace.info("doGet called");
            //This is the data island so we will specify the content type
            response.setContentType("text/xml; charset=UTF-8");
            response.setHeader("Cache-Control", "no-cache");
            
            try {
            	
            	// get the browser session and relevant info needed for the datasource
				WebBrowserSession wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);

				Association assoc = wbs.getAssociator().getAssociationById(request.getParameter("id"));

				Writer out = response.getWriter();
                    QueryParameters qParams = null;

                    if(!(assoc.getValueBinder() instanceof NoPrivValueBinder)) {

                        AbstractDataSource absDatasource = (AbstractDataSource) assoc.getValueBinder();
                        if(trace.verbose) trace.info("got datasource");

                        //see if there is a post stream with parameters that needs to be interpreted
                        try{
                            if(request.getMethod().equalsIgnoreCase("post")){
                                if(trace.verbose) trace.info("reading query params from input stream");
                                qParams = new QueryParameters(request.getInputStream());
                            } else{
                                if(trace.verbose) trace.info("using default query params");
                                qParams = new QueryParameters();
                            }

                            if (qParams != null && qParams.getQueryName() != null)
                                wbs.put("QUERY_PARAMETER_" + qParams.getQueryName(), qParams);
                            if(trace.detail) trace.info("query is: " + qParams.asXml());
                        }catch( Exception ex){
                            if(trace.detail) trace.info("no query", ex);
                        }

            
                        try {
                            //ask datasource to process a query for the specific user context it knows about
                            String xmlData = absDatasource.processQuery(assoc, qParams);


                            if(trace.verbose) trace.info("standard data is: " + xmlData);
                            out.write(xmlData);

                        }catch( CoreExpressionException e) {
                            if(trace.general) trace.error("bad expression", e);
                            throw new javax.servlet.ServletException("CoreExpressionException populating dataisland", e);
                        }
                    }
            }catch (CJInvalidSessionException ex){
            	if(trace.general) trace.error("error getting session",ex);
            	 throw new javax.servlet.ServletException("Could not create WebBrowserSession", ex);
            } catch(javax.servlet.ServletException ex){
            	throw ex;
            } catch(Throwable th){
            	if(trace.general) trace.error("unexpected exception:",th);
            	throw new javax.servlet.ServletException("Unexpected error populating dataisland", th);
            }
        }
    }

    /**
     * returns a boolean indicating whether or not there is a valid session for the given request
     */
    private boolean validateSession(HttpServletRequest request) {

        HttpSession session = request.getSession();

        // end time has been reached for this session
        String closingSession = (String)session.getAttribute("closingSession");
        if (! "true".equalsIgnoreCase(closingSession)){
            String id = "usersession" + request.getParameter("wbs");

            WebBrowserSession currWbs =
                (WebBrowserSession)session.getAttribute(id);

            return !((currWbs == null) || (!currWbs.isActive()));

        }
        return false;
    }

    /**
     * just calls the get method for this request.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        doGet(request, response);
    }



}
