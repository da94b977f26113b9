/*
 * Lets an active session with developer privileges download or delete a server file named by the
 * "filename" parameter. Only files whose canonical path lies under the product base directory are
 * allowed. Sessions without developer privileges get error 1014, and paths outside that directory
 * get error 2007, both through notifyUserOfError. getFile streams the file's bytes to any output
 * stream, and isFilePathValid guards both the download and the delete.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.web.PlatformUserSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileBrowserServlet extends ServletBase {
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        WebBrowserSession wbs;
        // This stays false unless the session lookup succeeds, so a missing session cannot pass
        // the privilege check.
        boolean bDeveloper = false;

        try {
            wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(req);
            bDeveloper = wbs.isDeveloper();
        } catch (CJInvalidSessionException e) {
            // An invalid session returns silently, with an empty response.
            return;
        }

        if (wbs == null || !wbs.isActive() || !bDeveloper) {
            // The user is not logged in or lacks developer privileges
            try {
                // The session is looked up again only to report the privilege error.
                wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(req);
                wbs.notifyUserOfError(1014, "Current privileges do not allow access to this feature.");
            } catch (CJInvalidSessionException e) {
                return;
            }

        } else {
            // The user is logged in
            String filename = req.getParameter("filename");
            String deleteString = req.getParameter("delete");
            // A missing filename ends the request with nothing written.
            if (filename == null) return;
            File selectedFile = new File(filename);

            if (isFilePathValid(selectedFile)) {
                // Only the value "true", in any case, deletes the file; any other value, or no
                // value, downloads it.
                if ("true".equalsIgnoreCase(deleteString)) {
                    selectedFile.delete();
                    return;
                } else {
                    // Set the headers
                    resp.setHeader("Content-type", "application/x-download");
                    resp.setHeader("Content-disposition", "attachment;");

                    // Output the file
                    ServletOutputStream out = resp.getOutputStream();
                    getFile(filename, out);
                }
            } else {
                try {
                    wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(req);
                    wbs.notifyUserOfError(2007, "Access denied for [" + filename + "]. File path is outside of installation directory.");
                } catch (CJInvalidSessionException e) {
                    return;
                }
            }
        }
    }


    /**
     * Closes only the input file. The caller owns the output stream and must close it.
     */
    public static void getFile(String filename, OutputStream os) throws FileNotFoundException, IOException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(filename));

            // Output the file in 4K chunks
            byte[] buf = new byte[4096];
            int bytesRead;
            // read returns -1 at end of file, and a short final read writes only bytesRead bytes.
            // For example, a 5000-byte file is written as 4096 bytes, then 904 bytes.
            while ((bytesRead = in.read(buf)) != -1) {
                os.write(buf, 0, bytesRead);
            }
        } finally {
            if (in != null) in.close();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. With root /opt/app,
     * the file /opt/app/../etc/x becomes /opt/etc/x and is rejected. The prefix test ignores case.
     * It also fails when the file path is shorter than the root.
     */
    public boolean isFilePathValid(File infile) throws FileNotFoundException, IOException {
        // determine the path to the base directory
        File rootPath = CJProduct.getBaseDir();
        String rootPathStr = rootPath.getCanonicalPath();
        String infilePathStr = infile.getCanonicalPath();
        int rootlength = rootPathStr.length();
        if (!rootPathStr.regionMatches(true, 0, infilePathStr, 0, rootlength)) {
            return false;
        }
        // the match must end at a path separator so that sibling directories sharing the prefix are rejected
        return infilePathStr.length() == rootlength || rootPathStr.endsWith(File.separator)
                || infilePathStr.charAt(rootlength) == File.separatorChar;
    }
}
