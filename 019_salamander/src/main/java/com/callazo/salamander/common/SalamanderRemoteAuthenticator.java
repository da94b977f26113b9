/*
 * Authenticates a user against a remote web service and converts the outcome between a Result and
 * a dom4j element. initialize reads the service address and certificate location from
 * alc/ssl.properties under the working directory, builds a SalamanderWebServiceClient and pings
 * it. authenticate runs initialize itself while no client is held. The validateUserPrivilege reply
 * is an XML string that getResult turns into a Result, using the same attribute layout that
 * serializeResult writes.
 */
package com.callazo.salamander.common;

import com.callazo.green.common.foundation.RemoteAuthentication;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.dom4j.Element;

public class SalamanderRemoteAuthenticator implements RemoteAuthentication
{
	public static final String TAG_RESULT = "result";
	public static final String ATTRIBUTE_USERNAME = "username";
	public static final String ATTRIBUTE_AUTHENTICATION_TYPE = "authentication_type";
	public static final String ATTRIBUTE_PRIVATE_AUTHORIZATION = "private_authorization";
	public static final String ATTRIBUTE_PUBLIC_AUTHORIZATION = "public_authorization";
	public static final String WEBSERVICE = "webservice";

	/**
	 * Uses the platform file separator, so the path joins correctly with the working directory.
	 */
	public static final String RESOURCE_DIR = "alc" + File.separator;
	public static final String CERT_LOCATION = "certificate_location";
	private static final String SSL_FILE = RESOURCE_DIR + "ssl.properties";

	private SalamanderWebServiceClient webClient;


	/**
	 * Writes the four Result fields as attributes of a root element named result. getResult reads
	 * the same attribute names back, so both methods depend on these constants.
	 */
	public static Element serializeResult(Result result)
	{
		Element root =  Dom4JUtility.createDocument(TAG_RESULT);
		root.addAttribute(ATTRIBUTE_USERNAME, result.userName);
		root.addAttribute(ATTRIBUTE_AUTHENTICATION_TYPE, result.authenticationType);
		root.addAttribute(ATTRIBUTE_PRIVATE_AUTHORIZATION, result.privateAuthorization);
		root.addAttribute(ATTRIBUTE_PUBLIC_AUTHORIZATION, result.publicAuthorization);

		return root; 
	}

	/**
	 * A null element gives null. A missing attribute gives a null field, because dom4j's
	 * attributeValue returns null when the attribute is absent.
	 */
	public static Result getResult(Element resultAsElement)
	{
		if (resultAsElement != null)
		{
			String userName = resultAsElement.attributeValue(ATTRIBUTE_USERNAME);
			String authenticationType = resultAsElement.attributeValue(ATTRIBUTE_AUTHENTICATION_TYPE);
			String privateAuthorization = resultAsElement.attributeValue(ATTRIBUTE_PRIVATE_AUTHORIZATION);
			String publicAuthorization = resultAsElement.attributeValue(ATTRIBUTE_PUBLIC_AUTHORIZATION);
			return new Result(userName, authenticationType, privateAuthorization, publicAuthorization);
		}
		else 
		{
			return null;
		}
	}

	/**
	 * Creates and tests the connection to the Salamander webservice,
	 * using the settings from the ssl.properties file.
	 *
	 * @throws Exception
	 */
	public void initialize() throws Exception
	{
		try
		{
			// The properties file is resolved against the JVM working directory, not the
			// classpath.
			String currentDirectory = System.getProperty("user.dir");
			File sslProperties = new File(currentDirectory,SSL_FILE);
			Properties properties = new Properties();
			FileInputStream sslStream = new FileInputStream(sslProperties);
			try
			{
				properties.load(sslStream);
			}
			finally
			{
				sslStream.close();
			}

			webClient = new SalamanderWebServiceClient(properties.getProperty(WEBSERVICE), properties.getProperty(CERT_LOCATION));
			webClient.initializeConnection();
			webClient.makeConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// webClient is cleared before rethrowing, so the next authenticate runs initialize
			// again instead of reusing a half-set-up client. The URL is reported only when the
			// client was built before the failure.
			SalamanderWebServiceClient failedClient = webClient;
			webClient = null;
			if (failedClient != null)
				throw new Exception("Unable to create webservice connection to url " + failedClient.getURL(), e);
			else
				throw new Exception("Unable to create webClient", e);
		}
	}

	public Result authenticate(String userName, String password, String authenticationType) throws Exception
	{
		// Uses the default client timeout of half an hour.
		return authenticate(userName, password, authenticationType, SalamanderWebServiceClient.CLIENT_TIMEOUT);
	}

	/**
	 * The timeout is set on the client's shared Call and stays there for later calls made without
	 * one. Returns null when the service replies with null.
	 */
	public Result authenticate(String userName, String password, String authenticationType, int timeout) throws Exception
	{
		if (webClient == null)
			initialize();

		Result result = null;

		String resultAsString = (String) webClient.callServiceMethod("validateUserPrivilege", new Object[] {userName, password, authenticationType}, timeout);
		if (resultAsString != null)
		{
			result = getResult(Dom4JUtility.loadXMLDocumentFromString(resultAsString));
		}

		return result;
	}
}
