/*
 * Wraps one Apache Axis Call that targets a single service endpoint. Callers construct the client,
 * call initializeConnection to build the Call with its address, timeout and credentials,
 * optionally ping with makeConnection, then use callServiceMethod for each operation. close drops
 * the Call, after which calls throw. The timeout is kept on the shared Call: abortService shrinks
 * it to one millisecond and resumeService restores the default. Two helpers turn an Equipment or a
 * dom4j element into a W3C DOM element through XMLUtils.
 */
package com.callazo.salamander.common;

import com.callazo.salamander.foundation.project.Equipment;

import java.io.InputStream;
import java.net.URL;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Element;

public class SalamanderWebServiceClient
{
	public static final String SERVICE_AVAILABLE = "salamander_service_available";

	/**
	 * Null until initializeConnection runs, and again after close.
	 */
	private Call call;
	private String webServiceURL;
	private static final String DEFAULT_WEBSERVICE_URL = "http://auth.vendor.example/axis/SalamanderService.jws";
	private static final String DEFAULT_WEBSERVICE_USERNAME = "<USERNAME>";
	private static final String DEFAULT_WEBSERVICE_PASSWORD = "<PASSWORD>";

	/**
	 * The default timeout for initializeConnection, resumeService and the authenticator's short
	 * authenticate form.
	 */
	public static final int CLIENT_TIMEOUT = 30*60*1000; //Half an hour
	public static final String LOCALHOST = "http://localhost/axis/SalamanderService.jws";
	public static final String LOCALHOST_SSL = "https://localhost/axis/SalamanderService.jws";
	private static final String CERT_PROPERTY = "javax.net.ssl.trustStore";

	public static final String CURRENT_DIR = System.getProperty("user.dir");

	public SalamanderWebServiceClient()
	{
		webServiceURL = null;
	}
	public SalamanderWebServiceClient(String webServiceURL)
	{
		this.webServiceURL = webServiceURL;
	}

	/**
	 * The trustStore system property is JVM-wide, so setting it affects every later SSL connection
	 * in the process, not only this client.
	 */
	public SalamanderWebServiceClient(String webServiceURL, String certificateLocation)
	{
		this(webServiceURL);

		if (certificateLocation != null)
			System.setProperty(CERT_PROPERTY, certificateLocation);
	}

	/**
	 * Should be called before calling makeConnection().  Initializes
	 * the class that will call the web service methods, but does not
	 * open a connection to the web service.
	 *
	 * @throws Exception
	 */
	public void initializeConnection() throws Exception
	{
		try
		{
			// A null URL falls back to the built-in default and is stored, so getURL then reports
			// that default.
			if (webServiceURL == null)
			{
				webServiceURL = DEFAULT_WEBSERVICE_URL;
			}
			Service service = new Service();
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(new URL(webServiceURL));
			call.setTimeout(CLIENT_TIMEOUT);
			call.setUsername(DEFAULT_WEBSERVICE_USERNAME);
			call.setPassword(DEFAULT_WEBSERVICE_PASSWORD);
		}
		catch (Throwable e)
		{
			throw new Exception("Unable to create webservice connection to url " + webServiceURL, e);
		}
	}

	/**
	 * Tests a connection to the web service without performing any actual function
	 * (calls ping() -- dummy function)
	 *
	 * @throws Exception
	 */
	public void makeConnection() throws Exception
	{
		// Sends ping with null arguments. Success requires the reply to end in
		// "_service_available", the suffix of SERVICE_AVAILABLE.
		String response = (String) callServiceMethod("ping", null);

		if (!response.endsWith("_service_available"))
			throw new Exception ("Can't locate Salamander Webservice URL=" + webServiceURL);
	}

	/**
	 * The operation name is state on the shared Call and is set just before each invoke. This form
	 * leaves whatever timeout was last set in place.
	 */
	public Object callServiceMethod(String method, Object[] arguments) throws Exception
	{
		if (call != null)
		{
			call.setOperationName(method);
			return call.invoke(arguments);
		}
		else
		{
			throw new Exception("Developer Error:  Web service connection has not been initialized or has been closed");
		}
	}

	public Object callServiceMethod(String method, Object[] arguments, int timeout) throws Exception
	{
		if (call != null)
		{
			call.setOperationName(method);
			call.setTimeout(timeout);
			return call.invoke(arguments);
		}
		else
		{
			throw new Exception("Developer Error:  Web service connection has not been initialized or has been closed");
		}
	}

	/**
	 * Every later invoke times out almost at once until resumeService restores the default. call
	 * must already be initialized.
	 */
	public void abortService()
	{
		call.setTimeout(1);  //set timeout to one millisecond
	}

	public void resumeService()
	{
		call.setTimeout(SalamanderWebServiceClient.CLIENT_TIMEOUT);
	}

	/**
	 * Reads the equipment's stream and parses it into a W3C document, returning its root element.
	 */
	public Element convertEquipmentToXML(Equipment equipment) throws Exception
	{
		InputStream equipmentStream = equipment.toInputStream();
		return XMLUtils.newDocument(equipmentStream).getDocumentElement();
	}

	public String getURL()
	{
		return this.webServiceURL;
	}
	
	/**
	 * Serializes the dom4j element to text with asXML, passes it through
	 * Dom4JUtility.createDOMFriendlyStream, and parses the result into a W3C root element.
	 */
	public Element convertDom4JToW3C(org.dom4j.Element dom4JElement) throws Exception
	{
		InputStream requestStream = Dom4JUtility.createDOMFriendlyStream(dom4JElement.asXML());
		return XMLUtils.newDocument(requestStream).getDocumentElement();
	}

	/**
	 * Must follow initializeConnection, because abortService dereferences call. Running
	 * initializeConnection again afterwards targets the default URL, since webServiceURL is
	 * cleared here.
	 */
	public void close()
	{
		abortService();
		call = null;
		webServiceURL = null;
	}
}
