/*
 * Authenticates remote file management users against operator accounts and grants them the single
 * "tomcat" role only when the operator holds the remote file management privilege. The constructor
 * caches the enable flag from the configuration tree as a system property, and authenticate reads
 * that property on every call. The name, password and principal lookup hooks all return null.
 */
package com.callazo.green.jakarta.catalina;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.Operator;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

public final class Realm extends RealmBase 
{
	private final List<String> roles = Arrays.asList("tomcat");

	public Realm() 
	{
		// A value already present, set externally or cached by an earlier instance, is kept and
		// the configuration tree is not read again.
		if (System.getProperty("CJRemoteFileManagementEnabled") != null)
			return;
		
		try 
		{
			String remoteFileMgmt = CoreDataSession.getRootSession()
					.getExpectedNode("/trees/config/system/uisettings/remotefilemanagementenabled").getValueString();

			// The flag is cached as a system property so every instance sees it; if the lookup
			// throws CoreIntegrityException the property stays unset and authenticate rejects
			// every login.
			System.getProperties().put("CJRemoteFileManagementEnabled", remoteFileMgmt);
		} 
		catch(CoreIntegrityException iex) 
		{
			// Assume that without the preference, no remote management is allowed
		}
	}

	@Override
	protected String getName() 
	{
		// Not yet supported.
		return null;
	}

	@Override
	protected String getPassword(String username) 
	{
		// Not yet supported.
		return null;
	}

	@Override
	protected Principal getPrincipal(String username) 
	{
		// Not yet supported.
		return null;
	}

	@Override
	public Principal authenticate(String username, String credentials) 
	{
		GenericPrincipal principal = null;

		// Null or empty credentials, or a flag other than "true" (case ignored), skip the operator
		// lookup entirely.
		if (credentials != null && !credentials.equals("") && ( "true".equalsIgnoreCase(System.getProperty("CJRemoteFileManagementEnabled")) ))
		{
            try 
            {
                String jakartadirIP = null;
                Operator operator = Operator.getOperator(username, credentials, false, jakartadirIP);
                // 217: remote file management privilege
                if (operator.hasFunctionalPrivilege(217)) 
                	principal = new GenericPrincipal(username, credentials, roles);
            } 
            catch (CJException cjex) 
            {
                /* Authentication failed */
            }
		}

		// Null means rejected, which includes a CJException thrown by the operator lookup.
		return principal;
	}
}
