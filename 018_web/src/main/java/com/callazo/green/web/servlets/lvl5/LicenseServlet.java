/*
 * Accepts a multipart license upload, checks it and, if it is valid, installs it as the product's
 * license properties file, answering with a small localized HTML status page. The request is first
 * parsed into a map of form fields plus uploaded files, which are written to a temporary
 * directory. The form field "wbs" then selects a browser session that must match the HTTP session.
 * The uploaded file is checked in two stages, signature then license content, and only when both
 * pass is it copied into the properties directory. Each outcome is written to the audit log.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.util.FontFamilyGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;

public class LicenseServlet extends ServletBase
{
    private static final CJTrace trace = new CJTrace(LicenseServlet.class);

    @SuppressWarnings({"unchecked"})
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        // Uploads land in "licensetemp" under the product base directory; mkdir does nothing when
        // the directory already exists, so repeated uploads reuse it.
        File tempDir;
        tempDir = new File(CJProduct.getBaseDir(), "licensetemp");
        tempDir.mkdir();
        // Holds form fields as Strings, each non-empty upload as the written File under its field
        // name, and the client's original file name under "fileSystemName"; later steps read only
        // "wbs", "file" and "fileSystemName".
        Map paramMap = new HashMap();
        File file = null;
        try
        {
            DiskFileUpload fileUpload = new DiskFileUpload();
            List fileItems = fileUpload.parseRequest(req);
            Iterator iter = fileItems.iterator();
            while (iter.hasNext())
            {
                FileItem fileItem = (FileItem) iter.next();
                if (fileItem.isFormField())
                    paramMap.put(fileItem.getFieldName(), fileItem.getString());
                else
                {
                    // Empty uploads are skipped, so an unselected file input leaves "file" unset
                    // and the page reports no_file_selected.
                    if (fileItem.getSize() > 0)
                    {
                        String name = fileItem.getName();
                        paramMap.put("fileSystemName", name);
                        // Some browsers send the full client path; for example
                        // C:\lic\license.properties becomes license.properties here.
                        if (name.indexOf("\\") > 0)
                            name = name.substring(name.lastIndexOf("\\") + 1);
                        // keep only the last path element so the upload stays inside tempDir
                        name = new File(name).getName();
                        file = new File(tempDir, name);
                        fileItem.write(file);
                        paramMap.put(fileItem.getFieldName(), file);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any parse or write failure ends the request before the session is checked or any
            // page is written.
            throw new ServletException(ex);
        }

        WebBrowserSession wbs;
        CoreDataSession data_session = null;
        try
        {
            String wbsStr = ServletBase.getInternationalValue((String) paramMap.get("wbs"));
            // The numeric session id from the form must belong to the current HTTP session; if it
            // does not, the request ends below without writing a response.
            wbs = (WebBrowserSession) WebBrowserSession.getVerifiedSession(Integer.parseInt(wbsStr), req.getSession().getId());
        }
        catch (CJInvalidSessionException e)
        {
            trace.error("no user session found", e);
            return;
        }
        catch (CJException e)
        {
            throw new ServletException(e);
        }

        try
        {
            // A database failure is only traced: data_session stays null, the page is still
            // produced, and the close at the end is skipped.
            data_session = CoreDataSession.open(wbs);
        }
        catch (CoreDatabaseException ex)
        {
            if (trace.general)
                trace.error("Cannot get session" + ex);
        }
        PropertyResource langResource = new PropertyResource(wbs.getOperator().getUserLocale(), "main");

        // Set only after the new license has been copied into place; it decides both the failure
        // audit entry and the license_not_changed line.
        boolean fChanged = false;
        resp.setContentType("text/html; charset=UTF-8");
        String fontFamily = (new FontFamilyGenerator(UIDetective.checkForUnicodeFont(req))).getStandardFontFamily();

        // Written through an explicit UTF-8 writer to match the charset declared in the content
        // type.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF8"));
        out.println("<HTML><HEAD><LINK ID=\"ctrlStyles\" REL=STYLESHEET TYPE=\"text/css\" HREF=\"/_common/lvl5/includes/" +
                "properties_controlstyles_css.jsp\"></HEAD>");
        out.println("<BODY style=\"" + fontFamily + " font-size:12px; line-height:1em; margin:0px;\"><BR><BR><BR>");
        
        out.println("<DIV style=\"text-align:center\">");
        if (paramMap.get("file") != null)
        {
            File upFile = (File) paramMap.get("file");
            if (upFile != null)
            {
                // check license
                if(CJProduct.verifySecuredPropertiesFile(upFile, "license.signature"))
                {
                    InputStream iStream = new java.io.FileInputStream(upFile);  //read the license
                    CJProperties license_prop = new CJProperties();
                    license_prop.load(iStream);

                    iStream.close();
                    try
                    {
                        CJProduct.verifyLicense(license_prop);
                        File file1 = new File(CJProduct.getPropertiesDir(), "license.properties");
                        try
                        {
                            // The live license.properties is replaced only after both checks pass,
                            // and only a successful copy marks the license as changed and logs the
                            // success audit entry.
                            FileHelper.fileCopy(upFile, file1, true, false);
                            fChanged = true;
                            out.print("<B>");
	                        out.print(langResource.lookup("License_accepted"));
                            out.print(".</B><BR>");
                            out.print(langResource.lookup("restart_system"));
                            AuditLog.logComment(wbs.getOperator(), wbs.getCurrentLocation(), "Changed license to " + upFile.getName());
                        }
                        catch (java.io.IOException ex)
                        {
                            out.print("<B>");
                            out.print(langResource.lookup("error_overwriting_licence"));
                            out.print(".</B><BR>");
                        }
                    }
                    catch (CJException e)
                    {
                        out.print("<B>");
                        out.print(langResource.lookup("invalid_license_type"));
                        out.print("\"");
                        // The client-supplied file name is echoed through htmlEscape because it
                        // comes straight from the request.
                        out.print(htmlEscape(paramMap.get("fileSystemName")));
                        out.print("\"</B><BR>");
                    }
                }
                else
                {
                    out.print("<B>");
                    out.print(langResource.lookup("Invalid_license_file"));
                    out.print("\"");
                    out.print(htmlEscape(paramMap.get("fileSystemName")));
                    out.print("\"</B><BR>");
                }
                if(!fChanged)
                {
                    AuditLog.logComment(wbs.getOperator(), wbs.getCurrentLocation(), "Failed to change license to "+upFile.getName());
                }
                // The uploaded copy is removed in every outcome of this branch, after its name has
                // been used for the audit entry.
                upFile.delete();
            }
            else
            {
	            out.print("<B>");
	            out.print(langResource.lookup("error_uploading_file"));
	            out.print("</B><BR>");
                AuditLog.logComment(wbs.getOperator(), wbs.getCurrentLocation(), "Failed to change license");
            }
        }
        else
        {
	        out.print("<B>");
	        out.print(langResource.lookup("no_file_selected"));
	        out.print("</B><BR>");
            AuditLog.logComment(wbs.getOperator(), wbs.getCurrentLocation(), "Failed to change license");
        }
        if(!fChanged)
        {
	        out.println(langResource.lookup("license_not_changed"));
        }
        out.println("</DIV>");
        out.close();
        // File.delete removes a directory only when it is empty, so this succeeds once the upload
        // above has been deleted.
        tempDir.delete();
        if (data_session != null)
            data_session.close();

    }

    // escapes a client supplied value for output in the HTML page
    private static String htmlEscape(Object value)
    {
        // Ampersands are replaced first so the entities added by the later replacements are not
        // escaped again; for example a<"b becomes a&lt;&quot;b, and a null value becomes the text
        // null.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * POST, the method multipart uploads normally use, takes the same path as GET.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        doGet(req, resp);
    }
}
