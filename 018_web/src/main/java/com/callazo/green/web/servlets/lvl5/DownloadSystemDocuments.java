package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.util.DeleteFileOnClose;
import com.callazo.green.web.util.DownloadFileInfo;
import com.callazo.green.web.util.SimpleConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DownloadSystemDocuments services the download directive from the web user interface.
 */
public class DownloadSystemDocuments extends HttpServlet {

    private static final CJTrace trace = new CJTrace(DownloadSystemDocuments.class);

    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        handleRequest(httpServletRequest, httpServletResponse);
    }

    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        handleRequest(httpServletRequest, httpServletResponse);
    }

    @SuppressWarnings ({"ChainOfInstanceofChecks"})
    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        WebBrowserSession wbs = null;
        try {
            wbs = WebBrowserSession.verifySession(request);
        }
        catch(CJInvalidSessionException e) {
            trace.error("no user session found", e);
            return;
        }

        String fileType = request.getParameter("filetype");

        //  There are 2 primary things that can reach this place:
        //      1. Direct requests for files - all contained in it's own request.
        //      2. Requests for documents by type and to the current location.
        if (fileType == null) handleFileRequest(wbs, request, response);
        else handleTypedRequest(wbs, request, response);
    }

    @SuppressWarnings ({"ChainOfInstanceofChecks"})
    private void handleFileRequest(
            WebBrowserSession wbs,
            HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException
    {
        Enumeration enumeration = request.getParameterNames();
        String type = null, path = null;
        SimpleConverter converter = new SimpleConverter();
        while (enumeration.hasMoreElements()) {
            String name = (String)enumeration.nextElement();

            if ("wbs".equals(name)) continue;

            String param = converter.revert(name);
            String eValue = request.getParameter(name);
            String value = converter.revert(eValue);

            if (type == null) {
                if ("type".equals(param)) {
                    type = value;
                } else if ("type".equals(name)) {
                    type = eValue;
                }
            }

            if (path == null) {
                if ("path".equals(param)) {
                    path = value.replace('\\', '/');
				} else if ("path".equals(name)) {
                    path = eValue.replace('\\', '/');
				}
            }
        }

        if (wbs == null || type == null || path == null) {
            //  This bundle is necessary to make sure all required fields
            //  are present.
            throw new ServletException("Invalid request");
        }

        try {
            CJFileType fileType = CJFileType.getType(type);
            File file = fileType.getHelper().createFileFromString(path);

            //  This portion of the logic is just to generate the calibration file.
            if (fileType == CJFileType.calibration) {
                CJFileHelper.Calibration calibration = (CJFileHelper.Calibration) fileType.getHelper();
                file = calibration.generateCalibration(wbs.getCurrentLocation());
                if (file != null) {
                    wbs.put(file.getAbsolutePath(), new DeleteFileOnClose(file));
                } else {
                    throw new CJException("Calibration file could not be generated");
                }
            }

            if (fileType == CJFileType.archive) {
                downloadArchive(file.getName(), UIDetective.getUserAgentProfile(request.getSession()), response);
            }
            else if (fileType == CJFileType.aopenclipping) {
            	downloadClipping(file, UIDetective.getUserAgentProfile(request.getSession()), response);
            }
            else if (fileType == CJFileType.webapp) {
            	downloadWebapp(file.getName(), UIDetective.getUserAgentProfile(request.getSession()), response);
            } else {
                if (!file.exists()) throw new CJException("File has been removed");

                DownloadFileInfo downloadFileInfo = DownloadFileInfo.create(file, fileType, wbs.getId(), wbs.getCurrentLocation());
                try {
                    FileInputStream istr = new FileInputStream(file);
                    downloadFile(file, downloadFileInfo.getContentType(), istr, UIDetective.getUserAgentProfile(request.getSession()), response);
                } catch (FileNotFoundException fnfe) {
                    throw new CJException("File has been removed");
                }
            }
            try {
                response.flushBuffer();
            } catch (Exception ex) {
                if (trace.on) trace.error("Error flushing the Response: " + ex.toString());
            }
        } catch (CJException e) {
            //  TODO: There should be some error returning mechanics here.
            throw new ServletException(e.getMessage(), e);
        } catch (CJRuntimeException e) {
            //  TODO: There should be some error returning mechanics here.
            throw new ServletException(e.getMessage(), e);
        }
    }

    /**
     * Writes the given file to the response as an attachment.
     *
     * @param file        The file to send.
     * @param contentType Content type used unless the client handler type is 5.
     * @param istr        Stream reading the file; closed when done.
     * @param profile     The User-Agent Profile is descriptor for the client system.
     * @param response    The response that is created during the request.
     */
    private void downloadFile(File file, String contentType, FileInputStream istr, ClientProfile profile, HttpServletResponse response) {
        ByteArrayOutputStream ostr = null;
        String fileName = file.getName();

        // Encode spaces for handler type 3.
        if (profile.getHandlerType() == 3) {
            fileName = fileName.replace(" ", "%20");
        }
        // Encode '#' for handler type 5.
        else if (profile.getHandlerType() == 5) {
            fileName = fileName.replace("#", "%23");
        }

        if (profile.getHandlerType() == 5) {
            response.setContentType("application/octet-stream");
        } else {
            response.setContentType(contentType);

        }
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        try {
            ostr = new ByteArrayOutputStream(7000);
            int curByte = -1;
            while ((curByte = istr.read()) != -1) {
                ostr.write(curByte);
            }
            response.setContentLength(ostr.size());
            ostr.writeTo(response.getOutputStream());
        }
        catch (Exception ex) {
            if (trace.on) trace.error(ex.getMessage(), ex);
            throw new CJRuntimeException("Error sending file: " + ex.getMessage());
        }
        finally {
            try {
                // The last thing to try to run is closing of resources.
                if (istr != null) istr.close();
                if (ostr != null) ostr.close();
            } catch (Exception ex) {
                if (trace.on) trace.error("Major Error Releasing Streams: " + ex.toString());
            }
        }
    }

    /**
     * Prepares the response for the archive and then bundles up the files into the client provided
     * output stream.
     *
     * @param fileName  Name of the Archive
     * @param profile   The User-Agent Profile is descriptor for the client system.
     * @param response  The response that is created during the request.
     */
    private void downloadArchive(String fileName, ClientProfile profile, HttpServletResponse response) {
        if (profile.getHandlerType() == 3) {
            fileName = fileName.replace(" ", "%20");
        }

        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

        ZipOutputStream ostream = null;
        try {
            ostream = new ZipOutputStream(response.getOutputStream());
            CJFileHelper.Archive archive = (CJFileHelper.Archive) CJFileType.archive.getHelper();
            archive.createArchive(ostream);
        }
        catch (Exception ex) {
            if (trace.on) trace.error(ex.getMessage(), ex);
            throw new CJRuntimeException("Error creating archive: " + ex.getMessage());
        }
        finally {
            FileHelper.closeQuiet(ostream);
        }
    }

    /**
     * Prepares the response for the clipping file and then copies the file into the client provided
     * output stream.
     *
     * @param file      The pointer to the file path on disk.
     * @param profile   The User-Agent Profile is descriptor for the client system.
     * @param response  The response that is created during the request.
     *
     */
    private void downloadClipping(File file, ClientProfile profile, HttpServletResponse response) throws CJException {
        BufferedInputStream istr = null;
        BufferedOutputStream ostr = null;
        String fileName = file.getName();

        // Encode spaces for handler type 3.
        if (profile.getHandlerType() == 3) {
            fileName = fileName.replace(" ", "%20");
        }

        if (profile.getHandlerType() == 5) {
            response.setContentType("application/octet-stream");
        } else {
            response.setContentType("application/zip");

        }
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        
        try {
            ostr = new BufferedOutputStream(response.getOutputStream());
            istr = new BufferedInputStream(new FileInputStream(file));
            response.setContentLength((int) file.length());
            int curByte = -1;
            while ((curByte = istr.read()) != -1) {
                ostr.write(curByte);
            }
        }
        catch(FileNotFoundException fnfe) {
        	throw new CJException("File has been removed");
        }
        catch (Exception ex) {
            if (trace.on) trace.error(ex.getMessage(), ex);
            throw new CJRuntimeException("Error sending file: " + ex.getMessage());
        }
        finally {
            FileHelper.closeQuiet(istr);
            FileHelper.closeQuiet(ostr);
        }
    }


    /**
     * Prepares the response for the webapp and then bundles up the files into the client provided
     * output stream.
     *
     * @param fileName  Name of the Archive
     * @param profile   The User-Agent Profile is descriptor for the client system.
     * @param response  The response that is created during the request.
     */
    private void downloadWebapp(String fileName, ClientProfile profile, HttpServletResponse response) {
        String headerName = fileName;
        if (profile.getHandlerType() == 3) {
            headerName = fileName.replace(" ", "%20");
        }

        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + headerName + ".zip\"");

        ZipOutputStream ostream = null;
        try {
            ostream = new ZipOutputStream(response.getOutputStream());
            CJFileHelper.WebApp webapp = (CJFileHelper.WebApp) CJFileType.webapp.getHelper();
            webapp.createArchive(ostream, fileName);
        }
        catch (Exception ex) {
            if (trace.on) trace.error(ex.getMessage(), ex);
            throw new CJRuntimeException("Error creating archive: " + ex.getMessage());
        }
        finally {
            FileHelper.closeQuiet(ostream);
        }
    }

    private void handleTypedRequest(WebBrowserSession wbs, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String fileType = request.getParameter("filetype");
        String dbidString = request.getParameter("newdbid");

        //
        //  The following builds the proper location in the system from which the
        //  file is to be requested.
        //
        CoreNode currentLocation = wbs.getCurrentLocation();
        if (dbidString != null) {
            try {
                long dbid = Long.parseLong(dbidString);
                currentLocation = currentLocation.getSession().getNode(dbid);
            }
            catch(Exception e) {
                throw new CJRuntimeException("Invalid dbid for location: " + dbidString);
            }
        }

        try {
	        Map<DownloadFileInfo.Status, List<DownloadFileInfo>> availableFiles =
		            DownloadFileInfo.retrieveFiles(fileType, true, wbs.getId(), currentLocation);

	        //  We only need to worry about the first item.
	        List<DownloadFileInfo> assignedFiles = availableFiles.get(DownloadFileInfo.Status.ASSIGNED);

	        if (assignedFiles.size() < 1) {
                //  If there are no actual files, display an error to the user.
                wbs.notifyUserOfError(2000, "HTTP Error (404) - File not found");
	        	return;
	        }

            DownloadFileInfo file = assignedFiles.get(0);
            response.sendRedirect(file.getDownloadUrl());

        } catch(CJException e) {
            wbs.notifyUserOfError(2000, "Unexpected failure of system file download by type: " + fileType
                + ". \n " + CJIO.traceToString(e));
            throw new ServletException(e.getMessage(), e);
        } catch(CJRuntimeException e) {
            wbs.notifyUserOfError(2000, "Unexpected failure of system file download by type: " + fileType
                + ". \n " + CJIO.traceToString(e));
            throw new ServletException(e.getMessage(), e);
        }
    }

}
