/*
 * Extends the applet's start so that, after the parent shows its labels and calls page script, it
 * reads the "wbs" parameter and posts it to a server-test servlet on the applet's code base. The
 * outcome is stored in a flag that page script can read through the getter. checkServer sends a
 * form-style body, reads the gzip-compressed reply and prints it, and returns false on a bad URL
 * or any I/O error.
 */
package tests;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public class TestServerApplet extends TestApplet{
    /**
     * Starts true, so the getter reports failure until start has finished a successful check.
     */
    boolean internalServerCheckFailed=true;
    String wbsId;

    public void start(){
        super.start();
        // Must be read before checkServer, which puts wbsId into the body; a missing parameter
        // becomes the text "null".
        wbsId=this.getParameter("wbs");
        // Call the Server Check Servlet
        internalServerCheckFailed=!checkServer();
    }

    public boolean getInternalServerCheckFailed(){
        return internalServerCheckFailed;
    }

    public boolean checkServer(){
        boolean doGzipEncoding=true;
        // With wbs "a1" the body is "&wbs=a1&gzip=true".
        String reqStr="&wbs="+wbsId+"&gzip="+(doGzipEncoding ? "true":"false");
        //Build the user data string
        //Build the url for lvl5 server test
        URL baseUrl=null;
        URLConnection servConn=null;
        OutputStream os=null;
        GZIPInputStream is=null;
        try{
            // An absolute path resolved against the code base keeps only its scheme, host and
            // port, not its directory.
            baseUrl = new URL(getCodeBase(),"/_common/servlet/lvl5/servertest");
        } catch (MalformedURLException e){
            System.out.println("<----  Failed to create base url ---->");
            e.printStackTrace();
            return false;
        }
        try{
            servConn=baseUrl.openConnection();
            servConn.setDoOutput(true);
            os=servConn.getOutputStream();
            os.write(reqStr.getBytes());
            os.flush();
            int readbyte;
            if(doGzipEncoding){
                // The reply is only logged, so success rests on no exception being thrown.
                is=new GZIPInputStream(servConn.getInputStream());
                ByteArrayOutputStream bos=new ByteArrayOutputStream();
                readbyte=is.read();
                while(readbyte>=0){
                    bos.write(readbyte);
                    readbyte=is.read();
                }
                System.out.println("String Read: "+bos);
            } else{
                servConn.getInputStream();
                servConn.getContent();
            }
        } catch(Exception e){
            System.out.println("<----  Exception in connecting to servlet using url "+baseUrl.toString()+"---> ");
            System.out.println("<----  and request string "+reqStr+"  ---> ");
            e.printStackTrace();
            return false;
        } finally{
            // Closing sits in its own try, so a close error is logged but does not change the
            // result.
            try{
                if (is!=null) is.close();
                if (os!=null) os.close();
            } catch (Exception e){
                System.out.println("<----  Exception in closing servlets ---> ");
                e.printStackTrace();
            }
        }
        return true;
    }
}
