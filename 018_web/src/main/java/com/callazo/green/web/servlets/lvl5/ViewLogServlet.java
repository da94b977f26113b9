/*
 * Streams a zip archive of log files to a verified session. Each directory in the product's logs
 * folder whose name contains the "path" request parameter adds the files directly inside it. On
 * systems other than Windows, files ending in ".txt" are read through
 * LinuxToDosTextFileInputStream, which turns each line break into a CR LF pair as the bytes pass
 * through; all other files are copied unchanged. The header and footer hooks inherited from the
 * base class are overridden to do nothing.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.serialize.ZipStreamDataOutputter;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.AbstractServletBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.filefilter.SuffixFileFilter;

public class ViewLogServlet extends AbstractServletBase {

    /**
     * Converts line endings while reading: a lone LF becomes CR LF, a lone CR gets an LF after it,
     * and CR LF passes unchanged. Bytes that cannot be returned yet wait in buffer in order.
     * previousCR marks a CR whose partner has not been seen yet, so the LF can be added when the
     * next byte or the end of the stream arrives.
     */
    public class LinuxToDosTextFileInputStream extends FilterInputStream {
        public static final byte CR = (byte)13; // carriage return -> 0x0D
        public static final byte LF = (byte)10; // line feed     -> 0x0A
        
        List<Byte> buffer;
        boolean previousCR = false;
        
        protected LinuxToDosTextFileInputStream(InputStream in) {
            super(in);
            buffer = new ArrayList<Byte>(); 
        }

        @Override
        public int read() throws IOException {
            // End of stream is reported only when the source is exhausted, nothing is buffered and
            // no CR waits for its LF. Otherwise the next byte in converted order is returned.
            int readIn = super.read();
            if(readIn == -1 && buffer.isEmpty() && ! previousCR)
                return -1;
            return readInByte(readIn) & 0xFF;
        }
        
        /**
         * Either feeds one source byte through the conversion or, at end of stream, adds the
         * pending LF. It then returns the oldest buffered byte, which may come from an earlier
         * call.
         */
        private byte readInByte(int value){
            if(value != -1)
                bufferByte(value);
            else if(previousCR){
                buffer.add(LF);
                previousCR = false;
            }
            return writeOutByte();
        }

        /**
         * A byte after a pending CR first gets an LF added before it. Trace: "a CR CR b" is
         * buffered as a, CR, LF, CR, LF, b.
         */
        private void bufferByte(int value) {
            byte newByte = (byte)value;
            
            // a lone CR or LF is turned into a CR LF pair
            boolean addLF = (newByte == CR);
    	    boolean addCR = (newByte == LF);
            
            if(addLF){
                if(previousCR)
                    buffer.add(LF);
                previousCR = true;
            }
            else if(addCR){
            	if(! previousCR)
            	    buffer.add(CR);
                previousCR = false;
            }
            else if(previousCR){
                buffer.add(LF);
                previousCR = false;
            }
            buffer.add(newByte);
        }

        /**
         * Bytes are taken from the front, so the output keeps the input order.
         */
        private byte writeOutByte(){
            byte retVal = -1;
            if(! buffer.isEmpty()){
                retVal = buffer.get(0);
                buffer.remove(0);
            }
            return retVal;
        }
        
        /**
         * Buffered bytes go out first. Each new source byte is then converted and written, with
         * any bytes it added, until len is reached. Example: with an empty buffer, len 4 and
         * source "a LF b", the result is a, CR, LF, b and the return value is 4.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            int bytesRead = 0;
            
            if(! buffer.isEmpty()){
                for(int i = 0; i < len; i++){
                    b[off + i] = writeOutByte();
                    bytesRead++;
                    if(buffer.size() == 0)
                        break;
                }
            }
            
            if(bytesRead < len){
                byte[] incoming = new byte[len - bytesRead];
                int inBytesRead = super.read(incoming, 0, len - bytesRead);
                if(inBytesRead >= 0){
                    int i;
                    for(i = 0; bytesRead < len && i < inBytesRead; i++){
                        b[off + bytesRead] = readInByte(incoming[i] & 0xFF);
                        bytesRead++;
                        while(! buffer.isEmpty() && bytesRead < len){
                            b[off + bytesRead] = writeOutByte();
                            bytesRead++;
                        }
                    }
                    // Source bytes that were read but did not fit are converted into buffer, so
                    // the next call returns them first and none is lost.
                    while(i < inBytesRead)
                        bufferByte(incoming[i++]);
                }
                else if(previousCR){
                    // When the source ends with a pending CR, the LF is returned here, and only a
                    // later call reports -1.
                    b[off + bytesRead] = readInByte(-1);
                    bytesRead++;
                }
                else if(bytesRead == 0)
                    bytesRead = -1;
            }
            return bytesRead;
        }

        /**
         * Counts converted bytes waiting plus raw source bytes; line breaks in the raw bytes may
         * still add more.
         */
        public int available() throws IOException {
            return buffer.size() + super.available();
        }
    }
    
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request,response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request,response);
    }

    /**
     * If the session cannot be verified, the request ends silently with an empty response.
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        WebBrowserSession wbs = null;
        try {
            wbs = WebBrowserSession.verifySession(request);
        }
        catch (CJInvalidSessionException e) {
            return;
        }

        String relativePath = request.getParameter("path");
        stdContent(request, response, wbs, relativePath);
    }

    protected void stdHeader(PrintWriter out, UserSession us) { }

    protected void stdHeader(PrintWriter out, UserSession us, String path) { }

    protected void stdFooter(PrintWriter out) { }

    protected void stdContent(HttpServletRequest req, HttpServletResponse resp, UserSession us, String path)
    throws IOException {
        setupResponse(resp, path);

        ZipOutputStream ostream = new ZipOutputStream(resp.getOutputStream());
        ZipStreamDataOutputter outputter = new ZipStreamDataOutputter(ostream);

        // zip the files of every log directory whose name contains the path

        File[] directoryFiles = CJProduct.getLogsDir().listFiles();
        for (File entry : directoryFiles) {
            String name = entry.getName();
            // Matching is by substring, so path "web" takes both "web" and "webserver". A null
            // path matches nothing and gives an empty archive named "logfiles-null.zip".
            if(entry.isDirectory() && path != null && name.contains(path)){
                File[] logFiles = entry.listFiles();
                for (File logFile : logFiles)
                    addFileToZip(logFile, outputter);
            }

        }

        outputter.close();
    }

    private void setupResponse(HttpServletResponse resp, String path) {
        resp.setContentType("application/zip");
        resp.setHeader("Content-Disposition", "attachment; filename=logfiles-" + path + ".zip");
    }
    
    private void addFileToZip(File logFile, ZipStreamDataOutputter outputter) throws IOException {
        String logFilename = logFile.getName();
        InputStream istream = null;
        SuffixFileFilter filter = new SuffixFileFilter(".txt");

        try {
            if(!CJProduct.isOsWindows() && filter.accept(logFile))
                istream = new LinuxToDosTextFileInputStream(new FileInputStream(logFile));
            else
                istream = new FileInputStream(logFile);
            
            try{
                // The entry length passed is the file's size on disk, cast to int. Any failure
                // from the outputter is rethrown as an IOException carrying only its message, and
                // the finally block closes the input stream in every case.
                outputter.writeEntry(logFilename, istream, (int)logFile.length());
            }
            catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
        finally{
            if(istream != null)
                istream.close();
        }
    }
}
