package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseReadAccess;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.QueryTask;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.salamander.common.CryptUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.AccessControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.AccessControlDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


public class AccessControlMapper
{

	/**
	 * Insert the database query result into a data object class
	 *
	 * @param result The result of a query
	 * @return An instantiated AccessControlDef object with the fields already populated
	 * @throws DatabaseException
	 */
	public static AccessControlDef extractAccessControlDef(final SALCrossDatabase database, Result result) throws DatabaseException
	{
		try
		{
			AccessControlDefInstance accessControlDef = new AccessControlDefInstance(database);

			String decryptedPassword = decryptPassword(result.get(database.accessControlTable.password));
			accessControlDef.setPassword(decryptedPassword);
			accessControlDef.setID(result.get(database.accessControlTable.accessControlID));
			accessControlDef.setUserName(result.get(database.accessControlTable.userName));
			String levelText = result.get(database.accessControlTable.accessLevel);
			AccessControlDef.AccessLevel accessLevel = AccessControlDef.AccessLevel.valueOf(levelText);
			accessControlDef.setAccessLevel(accessLevel);
			return accessControlDef;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IllegalStateException("Unable to read access control record", e);
		}
	}

	public static AccessControlDef create(final SALCrossDatabase database, String userName,
	                                      String password, AccessControlDef.AccessLevel accessLevel) throws DatabaseException
	{
		AccessControlDefInstance accessControl = new AccessControlDefInstance(database);

		accessControl.setUserName(userName);
		accessControl.setPassword(password);
		accessControl.setAccessLevel(accessLevel);

		add(database, accessControl);

		return accessControl;
	}

	/**
	 * Insert data object into database and update the object with the newly assigned ID
	 *
	 * @param accessControl The object to update in the database
	 * @throws DatabaseException
	 */
	private static void add(final SALCrossDatabase database, AccessControlDefInstance accessControl) throws DatabaseException
	{
		Number id = database.insert(buildInsertOrUpdateExpression(database, accessControl));
		accessControl.setID(id.longValue());
	}

	/**
	 * Update the database record for the provided object instance
	 *
	 * @param accessControlDef The object to update in the database
	 * @throws DatabaseException
	 */
	public static void save(final SALCrossDatabase database, AccessControlDef accessControlDef) throws DatabaseException
	{
		database.execute(new Update[]{database.buildUpdate(buildInsertOrUpdateExpression(database, accessControlDef))
				.where((database.accessControlTable.accessControlID.eq(accessControlDef.getID())))
		});
	}

	/**
	 * Construct the Set expressions for the passed-in object
	 *
	 * @param accessControl The object to update in the database
	 * @return The fields and values to store, encapsulated in a usable format for the xDatabase SDK
	 */
	private static SetExpression[] buildInsertOrUpdateExpression(final SALCrossDatabase database, AccessControlDef accessControl)
	{
		String encryptedPassword = null;
		try
		{
			encryptedPassword = encryptPassword(accessControl.getPassword());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IllegalStateException("Unable to encrypt access control password", e);
		}
		return new SetExpression[]{
				database.accessControlTable.userName.set(accessControl.getUserName()),
				database.accessControlTable.password.set(encryptedPassword),
				database.accessControlTable.accessLevel.set(accessControl.getAccessLevel().toString())
		};

	}

	public static void delete(final SALCrossDatabase database, long accessControlID) throws DatabaseException
	{
		database.execute(new Update[]{
				database.buildDelete(database.accessControlTable.tableSchema)
						.where(database.accessControlTable.accessControlID.eq(accessControlID))
		});
	}

	/**
	 * Find all the database records for this table sorted by username
	 *
	 * @param database the account database
	 * @return A list of 0 or more AccessControlDef objects, sorted by username
	 */
	public static List<AccessControlDef> findAll(final SALCrossDatabase database)
	{
		return selectMultiple(database, database
				.buildSelect(database.accessControlTable.allColumns())
				.orderBy(database.accessControlTable.userName.asc())
		);
	}

	/**
	 * Find a database record for this table with a matching ID
	 *
	 * @param accessControlID The ID field to search for
	 * @param database the account database
	 * @return A single AccessControlDef object represent the matching database record, null otherwise
	 */
	public static AccessControlDef findByID(final SALCrossDatabase database, long accessControlID)
	{
		return selectSingle(database, database.buildSelect(database.accessControlTable.allColumns())
				.where((database.accessControlTable.accessControlID.eq(accessControlID)))
		);
	}

	/**
	 * Find a database record for this table with the provided username
	 *
	 * @param userName The user name to search for
	 * @param database the account database
	 * @return An AccessControlDef object if the name was found, otherwise null
	 */
	public static AccessControlDef findByUserName(final SALCrossDatabase database, String userName)
	{
		return selectSingle(database, database.buildSelect(database.accessControlTable.allColumns())
				.where(database.accessControlTable.userName.eq(userName))
		);
	}

	/**
	 * Internal method to execute the passed-in query, expecting only zero or one results
	 *
	 * @param database the account database
	 * @param query The query to execute
	 * @return Returns the fully populated AccessControlDef object, ready for use otherwise null
	 */
	private static AccessControlDef selectSingle(final SALCrossDatabase database, final Query query)
	{
		try
		{
			return database.runQuery(new QueryTask<AccessControlDef>()
			{
				public AccessControlDef execute(DatabaseReadAccess access) throws DatabaseException
				{
					Result result = access.execute(query);

					if (!result.next())
					{
						return null;
					}

					return extractAccessControlDef(database, result);
				}
			});
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Internal method that allows for multiple items to be recalled
	 *
	 * @param database the account database
	 * @param query The query to execute
	 * @return The list of 0 or more instantiated AccessControlDef objects
	 */
	private static List<AccessControlDef> selectMultiple(final SALCrossDatabase database, final Query query)
	{
		try
		{
			return database.runQuery(new QueryTask<List<AccessControlDef>>()
			{
				@Override
				public List<AccessControlDef> execute(DatabaseReadAccess access) throws DatabaseException
				{
					List<AccessControlDef> records = new ArrayList<AccessControlDef>();

					Result result = access.execute(query);

					while (result.next())
					{
						AccessControlDef record = extractAccessControlDef(database, result);
						records.add(record);
					}

					return records;
				}
			});
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return Collections.emptyList();
	}

	/**
	 * Encypt the string appropriate for storing in a database
	 *
	 * @param clearTextPassword The user-provided password
	 * @return The encrypted password
	 */
	private static String encryptPassword(String clearTextPassword) throws Exception
	{
		final byte[] clearText;
		final byte[] encryptedText;
		clearText = clearTextPassword.getBytes("UTF8");
		ByteArrayInputStream bin = new ByteArrayInputStream(clearText);
		encryptedText = StringUtility.getBytesFromInputStream(CryptUtility.encryptStream(bin, "ENCRYPTION_KEY_PLACEHOLDER"));
		java.util.Base64.Encoder base64Encoder = java.util.Base64.getMimeEncoder();
		return base64Encoder.encodeToString(encryptedText);
	}

	/**
	 * Decrypt the encoded string from the database
	 *
	 * @param encryptedPasswordBase64 The encoded password - not the real password
	 * @return The decrypted password
	 */
	private static String decryptPassword(String encryptedPasswordBase64) throws Exception
	{
		final byte[] encryptedText;
		java.util.Base64.Decoder base64Decoder = java.util.Base64.getMimeDecoder();
		encryptedText = base64Decoder.decode(encryptedPasswordBase64);
		ByteArrayInputStream bin = new ByteArrayInputStream(encryptedText);
		final byte[] clearText = StringUtility.getBytesFromInputStream(CryptUtility.decryptStream(bin, "ENCRYPTION_KEY_PLACEHOLDER"));
		return (new String(clearText, "UTF8"));
	}
}
