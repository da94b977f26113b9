/*
 * Sends HTTP requests from this server to a PDF generation service manager to convert a request
 * into PDF bytes, to register or unregister this server, and to check that the manager is
 * reachable. Each method reads the URL from the given PDFgServiceManager and builds its own
 * CloseableHttpClient, which it closes in a finally block. The three POST methods form-encode an
 * action plus the shared static PDFgServiceManagerHelper.serverId. Any status other than 200 is
 * passed to a PDFgErrorHandler method and the response body is then ignored.
 */
package coldfusion.document.webkit;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds no instance state, only string constants and static methods, so concurrent calls share
 * nothing but the serverId read from PDFgServiceManagerHelper.
 */
public class HttpPDFRequestHandler {

    /**
     * Resource bundle keys resolved through RB.getString for log lines and exception messages.
     */
    private static final String SERVICE_MANAGER_REGISTER = "SERVICE_MANAGER_REGISTER";

    private static final String SERVICE_MANAGER_UNREGISTER = "SERVICE_MANAGER_UNREGISTER";

    private static final String SERVICE_MANAGER_CONFIG_ERROR = "SERVICE_MANAGER_CONFIG_ERROR";

    private static final String CONVERSION_SUCCESS = "CONVERSION_SUCCESS";

    /**
     * Form field names and action values sent in the POST bodies.
     */
    private static final String ACTION = "action";

    private static final String SERVERID = "serverid";

    private static final String AUTHTOKEN = "authtoken";

    private static final String REGISTER = "register";

    private static final String UNREGISTER = "unregister";

    private static final String CONVERT = "convert";

    private static final String CONVERSION_REQUEST = "conversionrequest";

    /**
     * Path segment appended to the manager URL by verifyPDFgServiceManager.
     */
    public static final String VERIFY = "verify";

    /**
     * 
     * @param serviceManager PDFg service manager object
     * @param conversionRequest conversion request string
     * @return response bytes, or null if no PDF content was returned
     */
    public static ByteArrayOutputStream requestPDFGeneration(final PDFgServiceManager serviceManager, final String conversionRequest) {
        // Fails fast with a setup exception before any HTTP client is created.
        if(serviceManager == null){
          throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
        }
        
        String url = serviceManager.getURL();
        if(url == null){
            throw (new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR)));
        }

        // Stays null unless the reply is a 200 whose content type is application/pdf and whose
        // content stream is non-null, so callers must handle a null result.
        ByteArrayOutputStream byteOut = null;
         
        // A new client for every conversion means no connections are reused between calls, and
        // unlike registration no timeouts are set here.
        final CloseableHttpClient httpclient = HttpClientBuilder.create().build();         
        final HttpPost post = new HttpPost(url);

        // Add your data
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair(ACTION, CONVERT));
        // serverId is read at call time, so the value current when the request is built is the one
        // sent.
        nameValuePairs.add(new BasicNameValuePair(SERVERID, PDFgServiceManagerHelper.serverId));
        nameValuePairs.add(new BasicNameValuePair(AUTHTOKEN, serviceManager.getAuthToken()));
        nameValuePairs.add(new BasicNameValuePair(CONVERSION_REQUEST, conversionRequest));

        InputStream in = null;

        try {
            // Built inside the try so that an encoding failure, an IOException subtype, is handled
            // like any other I/O error.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(post);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Every status other than 200, even another 2xx such as 204, goes to the error
            // handler. If the handler returns normally, byteOut is still null.
            if (statusCode != 200) {
                String errorMessage = statusLine.getReasonPhrase();
                PDFgErrorHandler.handleConversionError(statusCode, errorMessage, url, serviceManager); 
            }else{
                CFLogs.SERVER_LOG.debug(RB.getString(HttpPDFRequestHandler.class, CONVERSION_SUCCESS));
                HttpEntity resEntity = response.getEntity();
				Header contentTypeHeader = resEntity.getContentType();
				String contentType = null;
				if (contentTypeHeader != null) {
					contentType = contentTypeHeader.getValue();
				}

				// Only an exact, case-insensitive match is accepted, so a value with parameters
				// such as "application/pdf; charset=x" skips the body and returns null.
				if (contentType != null && contentType.equalsIgnoreCase("application/pdf")) {
					in = resEntity.getContent();
					if (in != null) {
						byteOut = new ByteArrayOutputStream();
						int bytesInBuf = 0;
						// A 5 KB buffer is reused. Each write copies only the count returned by
						// read, so a short final read adds no stale bytes.
						byte[] buf = new byte[1024 * 5];
						while ((bytesInBuf = in.read(buf)) != -1) {
							byteOut.write(buf, 0, bytesInBuf);
						}
					} 
				}
            }            

        }catch(IOException e){
            CFLogs.SERVER_LOG.error(e.getMessage() + " " + url);
            // A transport failure is logged and then rethrown as a retry exception carrying the
            // message and URL, so the caller decides whether to try again.
            throw(new PDFgErrorHandler.ServiceManagerRetryException(e.getMessage(), url));
        }finally{
           // The stream is closed before the client. If in.close() throws, httpclient.close() still
           // runs and the log records the error.
           try{
               try{
                   if (in != null) {
                       in.close();
                   }
               }finally{
                   httpclient.close();
               }
           }catch (IOException e) {
                    // Close failures are only logged, so the bytes already read are still
                    // returned.
                    CFLogs.SERVER_LOG.error(e.getMessage() + " " + url);
           }
        } // try
        
        return byteOut;
    }
    
    /**
     * 
     * @param serviceManager PDFg service manager object 
     * @return encrypted sessionId byte array
     */
    public static byte[] registerPDFgServiceManager(final PDFgServiceManager serviceManager) {
    	// Remains null on a non-200 reply, a null content stream, or an I/O error.
    	byte[] encryptedSessionId = null;
    	if(serviceManager == null){
            throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
          }
          
          String url = serviceManager.getURL();
          if(url == null){
              throw (new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR)));
          }
    	 
          final CloseableHttpClient httpclient = HttpClientBuilder.create().build();
          final HttpPost post = new HttpPost(url);
          
          /** Set connection request, connect and socket timeouts at 5 seconds.
          */
  	      RequestConfig requestConfig = RequestConfig.custom()
  		            .setConnectionRequestTimeout(5 * 1000)
  		            .setConnectTimeout(5 * 1000)
  		            .setSocketTimeout(5 * 1000)
  		            .build();
  	  	  // These 5-second limits apply only to this request. Conversion and unregistration use
  	  	  // the client defaults.
  	  	  post.setConfig(requestConfig);

          // Add your data
          final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
          // Only the action and server id are sent, with no auth token.
          nameValuePairs.add(new BasicNameValuePair(ACTION, REGISTER));
          nameValuePairs.add(new BasicNameValuePair(SERVERID, PDFgServiceManagerHelper.serverId));

          InputStream in = null;
          ByteArrayOutputStream byteOut = null;

          try {
              post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
              // Execute HTTP Post Request
              HttpResponse response = httpclient.execute(post);

              StatusLine statusLine = response.getStatusLine();
              int statusCode = statusLine.getStatusCode();
              // Non-200 statuses use the register error handler, the same one unregistration uses.
              if (statusCode != 200) {
                String reasonPhrase = statusLine.getReasonPhrase();
                PDFgErrorHandler.handleRegisterError(statusCode, reasonPhrase, url);
              }else{
                  CFLogs.SERVER_LOG.info(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_REGISTER, url));

                  HttpEntity resEntity = response.getEntity();
                  in = resEntity.getContent();

                  if (in != null) {

                      byteOut = new ByteArrayOutputStream();
                      int bytesInBuf = 0;
                      // The whole body is read in 16-byte chunks, so a reply of any length is
                      // returned in full.
                      byte[] buf = new byte[16];
                      while((bytesInBuf = in.read(buf)) != -1){
                          byteOut.write(buf, 0, bytesInBuf);
                      }

                      // Assigned only after the stream reaches end of data. A read failure partway
                      // through leaves it null, while an empty body yields a zero-length array.
                      encryptedSessionId = byteOut.toByteArray(); 
                  } // if 
              } // else

          }catch(IOException e){
              // Unlike conversion, an I/O error here is only logged and the method returns null
              // instead of throwing.
              CFLogs.SERVER_LOG.error(e.getMessage() + " " + url);
          }finally{
             try{
                 try{
                     if (in != null) {
                         in.close();
                     }
                     
                     // Closed together with the stream before the client, inside the nested try,
                     // so the client is closed even if these closes throw.
                     if(byteOut != null){
                  	   byteOut.close();
                     }
                 }finally{
                     httpclient.close();
                 }
                 
             }catch (IOException e) {
                      CFLogs.SERVER_LOG.error(e.getMessage() + " " + url);
             }
          } // try
          
          return encryptedSessionId;
    }
    
    /**
     * 
     * @param serviceManager PDFg service manager object 
     */
    public static void unregisterPDFgServiceManager(final PDFgServiceManager serviceManager) {
        if(serviceManager == null){
            throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
          }
          
          String url = serviceManager.getURL();
          if(url == null){
              throw (new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR)));
          }
        
        final CloseableHttpClient httpclient = HttpClientBuilder.create().build();
        final HttpPost post = new HttpPost(url);
    
        // Add your data
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        // Sends the same two fields as registration, with the unregister action.
        nameValuePairs.add(new BasicNameValuePair(ACTION, UNREGISTER));
        nameValuePairs.add(new BasicNameValuePair(SERVERID, PDFgServiceManagerHelper.serverId));

        try {
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(post);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Non-200 replies reuse handleRegisterError.
            if (statusCode != 200) {
              String reasonPhrase = statusLine.getReasonPhrase();
              PDFgErrorHandler.handleRegisterError(statusCode, reasonPhrase, url);
            }else{
                
                CFLogs.SERVER_LOG.info(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_UNREGISTER, url));
            } // else
            
        }catch(IOException e){
            // I/O errors are logged and swallowed, so a failed unregistration is not reported to
            // the caller.
            CFLogs.SERVER_LOG.error(e.getMessage() + " " + url);
        }finally{
           try{
               httpclient.close();
               
           }catch (IOException e) {
                    CFLogs.SERVER_LOG.error(e.getMessage() + " " + url);
           }
        } // try
        
        return;
  }
    
    /**
     * 
     * @param serviceManager PDFg service manager object 
     * @return status of the verification
     */
    public static boolean verifyPDFgServiceManager(final PDFgServiceManager serviceManager) {
        boolean verified = false;
        if(serviceManager == null){
            throw new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR));
          }
          
          String url = serviceManager.getURL();
          if(url == null){
              throw (new PDFgServiceManagerSetupException(RB.getString(HttpPDFRequestHandler.class, SERVICE_MANAGER_CONFIG_ERROR)));
          }
          
          // A slash is added only when missing, so both "base" and "base/" become "base/verify".
          if(!url.endsWith("/")){
        	  url += "/";
          }
          url += VERIFY;
    	 
          final CloseableHttpClient httpclient = HttpClientBuilder.create().build();
          // A plain GET with no body: neither the server id nor the auth token is sent.
          final HttpGet get = new HttpGet(url);
          
          try {
              HttpResponse response = httpclient.execute(get);

              StatusLine statusLine = response.getStatusLine();
              int statusCode = statusLine.getStatusCode();
              // If handleVerifyError returns normally, verified stays false and false is returned.
              if (statusCode != 200) {
                String reasonPhrase = statusLine.getReasonPhrase();
                PDFgErrorHandler.handleVerifyError(reasonPhrase, url);
              }else{
                  verified = true;
              } // else
              
          }catch(Exception e){
              // Because this catches Exception, anything thrown inside the try, including an
              // exception from handleVerifyError, is logged and rewrapped as
              // ConnectionVerificationFailedException carrying only the message.
              CFLogs.SERVER_LOG.error(e.getMessage() + " " + url);
              throw (new PDFgErrorHandler.ConnectionVerificationFailedException(e.getMessage()));
          }finally{
             try{
                 httpclient.close();
                 
             }catch (IOException e) {
                      CFLogs.SERVER_LOG.error(e.getMessage() + " " + url);
             }
          } // try
          
          // True only when the verify GET returned status 200.
          return verified;
    }
    
}
