/*
 * Receives multipart uploads and passes them to the UploadHandler named by the servlet's "handler"
 * init parameter. A fresh request is parsed into a map of form strings and of files written to a
 * new temp directory under the product's temp folder. The session named by its "wbs" field is then
 * verified, and the handler's UploadResponse is forwarded to or written out. A request with
 * confirmed=true instead resumes an earlier upload: it finds the temp directory by tempName, takes
 * the parameters the handler parked in the session, merges the new request parameters into them
 * and calls the handler again. Any exception deletes the temp directory and is rethrown as a
 * ServletException.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * This class performs an upload of a file to the server.  See {@link UploadHandler} for
 * additional information.
 */
public class UploadServlet extends ServletBase {
    /**
     * One handler instance is created at init and shared by all requests, so handlers keep
     * per-request state only in parameters and the session.
     */
    private UploadHandler handler;
    private static final CJTrace trace = new CJTrace(UploadServlet.class);

    /**
     * The class is loaded by name and built through its no-argument constructor. A missing
     * parameter, an unknown class or a failed construction stops the servlet from initializing.
     */
    public void init() throws ServletException {
        ServletConfig config = getServletConfig();
        String handlerName = config.getInitParameter("handler");
        if(handlerName == null)
            throw new ServletException("handler missing");
        try {
            @SuppressWarnings("unchecked")
            Class<UploadHandler> handlerClass = (Class<UploadHandler>) Class.forName(handlerName);
            handler = handlerClass.newInstance();
        } catch(Exception e) {
            if (trace.general) trace.error(e.getMessage(), e);
            throw new ServletException(e.getMessage(), e);
        }
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        File tempDir = null;
        try{
            // see if doing a confirmation of something
            if("true".equals(req.getParameter("confirmed"))){
                String tempName = req.getParameter("tempName");
                tempDir = new File(getTempBaseDir(), tempName);
                // The temp directory must still exist. If it does not, or if the session holds no
                // parked parameters, nothing is written to the response.
                if(tempName != null && tempName.length() > 0 && tempDir.exists()){
                    // get the original parameters from the session
                    String wbsStr = req.getParameter("wbs");
                    WebBrowserSession wbs = (WebBrowserSession)WebBrowserSession.getVerifiedSession(Integer.parseInt(wbsStr), req.getSession().getId());
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    Map originalParams = (Map)wbs.get("UPLOAD_PARAMS_" + tempName);
                    if(originalParams != null){
                        // New parameters overwrite cached ones of the same name, so confirmed
                        // becomes "true"; tempName is left out. Because the cache entry is removed
                        // before the handler runs, repeating a confirmation for the same tempName
                        // finds nothing and does nothing.
                        addNewParameters(originalParams, req);
                        wbs.remove("UPLOAD_PARAMS_" + tempName);
                        UploadResponse response = handler.performUpload(originalParams, wbs, tempDir);
                        handleResponse(response, req, resp);
                    }
                }
            }
            else{

                Map<String, Object> params = new HashMap<String, Object>();
                try {
                    // Each fresh upload gets its own temp directory. From here on the handler
                    // decides whether to delete it or keep it.
                    tempDir = CJFileUtils.createTempDirectory(getTempBaseDir(), "temp");

                    DiskFileItemFactory factory = new DiskFileItemFactory();
                    ServletFileUpload upload = new ServletFileUpload(factory);

                    @SuppressWarnings("rawtypes")
                    Iterator parts = upload.parseRequest(req).iterator();
                    while (parts.hasNext()) {
                        FileItem item = (FileItem) parts.next();
                        if (item.isFormField()) {
                            params.put(item.getFieldName(), item.getString());
                            if (trace.on) trace.info(item.getFieldName() + " = " + item.getString());
                        }
                        else {
                            // File parts with no content are skipped, so their field is missing
                            // from the map and handlers see null for it.
                            if(item.getSize() > 0){
                                // keep only the file name, without any client path
                                String name = item.getName();
                                // The client may send a full path with either separator. For
                                // example, "C:\docs\a.txt" becomes "a.txt", so the file is written
                                // directly inside tempDir.
                                if(name.indexOf("\\") >= 0)
                                    name = name.substring(name.lastIndexOf("\\") + 1);
                                if(name.indexOf("/") >= 0)
                                    name = name.substring(name.lastIndexOf("/") + 1);
                                File file = new File(tempDir, name);
                                item.write(file);
                                params.put(item.getFieldName(), file);
                            }
                            if (trace.on) trace.info(item.getFieldName());
                        }
                    }
                }
                catch (Exception e) {
                    // This ServletException is caught by the outer catch below, which deletes
                    // tempDir and wraps it again.
                    throw new ServletException(e);
                }

                WebBrowserSession wbs = null;
                try {
                    String wbsStr = ServletBase.getInternationalValue((String)params.get("wbs"));
                    wbs = (WebBrowserSession)WebBrowserSession.getVerifiedSession(Integer.parseInt(wbsStr), req.getSession().getId());
                }
                catch(CJInvalidSessionException ex) {
                    // A missing or mismatched session ends the request with the temp directory
                    // removed and no response body.
                    trace.error("no user session found", ex);
                    FileHelper.deleteDirectory(tempDir);
                    return;
                }
                catch (CJException e) {
                    throw new ServletException(e);
                }

                UploadResponse response = handler.performUpload(params, wbs, tempDir);
                handleResponse(response, req, resp);
            }
        }
        catch(Exception e){
            // In the confirmed branch this also deletes the directory the handler had chosen to
            // keep.
            if(tempDir != null)
                FileHelper.deleteDirectory(tempDir);
            tempDir = null;
            throw new ServletException(e);
        }

    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @SuppressWarnings("unchecked")
    private void addNewParameters(@SuppressWarnings("rawtypes") Map currentParameters, HttpServletRequest req){
        Enumeration en = req.getParameterNames();
        while(en.hasMoreElements()){
            String param = (String)en.nextElement();
            if(! param.equals("tempName"))
                currentParameters.put(param, req.getParameter(param));
        }
    }

    /**
     * A redirect response is forwarded on the server, not sent to the browser as an HTTP redirect,
     * and the target page finds it in the "upload_response" request attribute. Otherwise its
     * content is written as the body.
     */
    private void handleResponse(UploadResponse response, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if(response.isRedirect()){
            req.setAttribute("upload_response", response);
            req.getRequestDispatcher(response.getUrl()).forward(req, resp);
        }
        else{
            resp.getWriter().write(response.getContent());
            resp.getWriter().flush();
        }
    }

    /**
     * Both branches resolve temp directory names against this folder, so a tempName from a
     * confirmation maps back to the directory created for the first request.
     */
    private File getTempBaseDir(){
        return new File(CJProduct.getBaseDir(),"temp");
    }
}
