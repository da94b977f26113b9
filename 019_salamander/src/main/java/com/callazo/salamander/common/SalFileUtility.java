/*
 * Finds the entries ending in ".sal" in a directory and opens a direct file connection to each
 * through ConnectionFactory. When only the newest versions are wanted, it keeps one connection per
 * identifier prefix and closes the connections it drops; the connections it returns stay open, and
 * the caller must close them. Versions are compared in two ways: by the version date in
 * ConnectionInfo, or by a date parsed from the file name between its last hyphen and last dot.
 * Other helpers detect changes in the directory listing, find files that share a prefix, delete
 * older files and check that a file holds equipment.
 */
package com.callazo.salamander.common;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.EquipmentGroup;
import com.callazo.salamander.common.filefilter.FileNameStartsWithFilter;
import com.callazo.salamander.foundation.connection.ConnectionFactory;
import com.callazo.salamander.foundation.connection.ConnectionInfo;
import com.callazo.salamander.foundation.connection.FileConnection;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.connection.SalConnectionException;
import com.callazo.salamander.foundation.connection.SalPreferences;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class SalFileUtility
{
	/**
	 * Close and parse errors go to this tracer, and only while its on flag is set.
	 */
	private static final CJTrace trace = new CJTrace(SalFileUtility.class);

	/**
	 * Opens every SAL file under salPath. It then keeps them all, or passes them through
	 * addConnectionIfLatest so each prefix keeps only its newest version. A SalConnectionException
	 * from getAllSalConnections, such as for a directory with no SAL files, propagates to the
	 * caller.
	 */
	public static List<SalConnection> getSupportedSalConnections(File salPath, SalPreferences salPreferences, boolean onlyIncludeLatestVersions) throws SalConnectionException
	{
		List<SalConnection> supportedConnections  = new Vector<SalConnection>();

		List<SalConnection> allConnections  = getAllSalConnections(salPath, salPreferences);

		synchronized(supportedConnections)
		{
			for (SalConnection salConnection : allConnections)
			{
				if (onlyIncludeLatestVersions)
				{
					addConnectionIfLatest(salConnection, supportedConnections);
				}
				else 
				{
					supportedConnections.add(salConnection);
				}
			}
			//Clean up the connections that aren't returned
			for (SalConnection connection : allConnections)
			{
				if (!supportedConnections.contains(connection))
				{
					try {connection.close();} 
					catch(SalConnectionException e) {if (trace.on) trace.error(e.getMessage());}
				}
			}
		}

		return supportedConnections;
	}

	/**
	 * Reports a change when the number of .sal entries differs, or when any cached file is not
	 * among the current ones. File equality is by path, so cached {x.sal} and current {y.sal} have
	 * equal length but still count as changed.
	 */
	public static boolean salFilesChanged(File salPath, File[] cachedSalFiles)
	{
		File[] currentSalFiles = getAllSalFiles(salPath);

		if (currentSalFiles.length != cachedSalFiles.length)
			return true;

		for (File cachedSalFile : cachedSalFiles)
		{
			boolean found = false;
			for (File currentSalFile : currentSalFiles)
			{
				if (currentSalFile.equals(cachedSalFile))
					found = true;
			}
			if (!found)
				return true;
		}

		return false;
	}

	/**
	 * Finds the first kept connection whose identifier prefix matches the candidate's. If the
	 * candidate's version is not strictly after that one, the candidate is not added. Otherwise
	 * the matched connection is removed, closed and replaced. With no match, the candidate is
	 * simply added. Every list element is cast to FileConnection, so the list must hold only that
	 * type.
	 */
	private static void addConnectionIfLatest(SalConnection candidateConnection, List<SalConnection> supportedConnections)
	{
		ConnectionInfo connectionInfo = candidateConnection.getConnectionInfo();
		FileConnection oldConnection = null;

		for (SalConnection supportedConnection : supportedConnections)
		{
			FileConnection connection = (FileConnection) supportedConnection;
			ConnectionInfo supportedConnectionInfo = connection.getConnectionInfo();

			//Only look at SAL files who's prefix are the same
			if (!salFilePrefixesEqual(connectionInfo, supportedConnectionInfo))
				continue;

			//If the candidate SAL file is not newer than an existing SAL file
			if (!connectionInfo.getVersion().after(supportedConnectionInfo.getVersion()))
				return;
			else
			{
				oldConnection = connection;
				break;
			}
		}

		if (oldConnection != null)
		{
			//The new one is newer, take it over the old one, return the old one
			supportedConnections.remove(oldConnection);
			try
			{
				oldConnection.close();
			}
			catch (Exception e)
			{
				if (trace.on) trace.error(e.getMessage());
			}
		}


		//The candidate SAL file is newer than all others
		supportedConnections.add(candidateConnection);
	}

	/**
	 * Identifiers match when they are equal after removing their last 12 characters, ignoring
	 * letter case.
	 */
	private static boolean salFilePrefixesEqual(ConnectionInfo connectionInfo1, ConnectionInfo connectionInfo2)
	{
		String connectionID1 = getSalPrefix(connectionInfo1.getUniqueSalIdentifier());
		String connectionID2 =  getSalPrefix(connectionInfo2.getUniqueSalIdentifier());
		return connectionID1.equalsIgnoreCase(connectionID2);
	}

	/**
	 * For example, a 20-character identifier yields its first 8 characters. The identifier must be
	 * at least 12 characters long, or substring throws.
	 */
	private static String getSalPrefix(String salIdentifier)
	{
		// The prefix is the identifier without its last 12 characters
		return salIdentifier.substring(0, salIdentifier.length() - 12);
	}

	/**
	 * Opens a temporary connection to each non-directory .sal file in salDirectory, using the
	 * given connection's preferences. It collects the files whose identifier prefix matches the
	 * given connection's. If the given connection's own file is in that directory, it is collected
	 * too, because its prefix matches itself. Files that cannot be opened are traced and skipped.
	 */
	public static List<File> getConflictingLibraryFiles(File salDirectory, FileConnection connection)
	{
		List<File> conflicts = new ArrayList<File>();

		ConnectionInfo connectionInfo = connection.getConnectionInfo();

		// Look for similarly named SAL files
		File[] files = salDirectory.listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				// Unlike getAllSalFiles, this filter leaves out directories whose names end in
				// .sal.
				return !file.isDirectory() && file.getName().toLowerCase().endsWith(".sal");
			}
		});

		// Iterate over each SAL file
		for(File file : files)
		{
			FileConnection fileConnection = null;
			try
			{
				fileConnection = ConnectionFactory.createDirectFileConnection(file, connection.getSalPreferences());

				// Get the connection info
				ConnectionInfo otherInfo = fileConnection.getConnectionInfo();

				if (SalFileUtility.salFilePrefixesEqual(connectionInfo, otherInfo))
					conflicts.add(file);
			}
			catch (SalConnectionException e)
			{
				// Could not connect to the file, ignore it
				if (trace.on) trace.error(e.getMessage());
			}
			finally
			{
				// Each temporary connection is closed whether or not its prefix matched.
				try
				{
					fileConnection.close();
				}
				catch (Exception e)
				{
					if (trace.on) trace.error(e.getMessage());
				}
			}
		}

		return conflicts;
	}

	/**
	 * Returns the connections that opened. A file that fails is reported and left out: a
	 * SalConnectionException goes to standard output, any other exception goes to the tracer. The
	 * method throws when listFiles returns null or finds nothing. If every file fails, it does not
	 * throw and returns an empty list.
	 */
	public static List<SalConnection> getAllSalConnections(File salPath, SalPreferences salPreferences) throws SalConnectionException
	{
		List<SalConnection> connections  = new Vector<SalConnection>();

		synchronized(connections)
		{
			File[] salFiles = getAllSalFiles(salPath);

			if (salFiles == null || salFiles.length == 0)
				throw new SalConnectionException("No SAL files found in path: " + salPath);

			for (File file : salFiles)
			{
				FileConnection fileConnection = null;

				try
				{
					fileConnection = ConnectionFactory.createDirectFileConnection(file, salPreferences);

					connections.add(fileConnection);
				}
				catch (SalConnectionException e)
				{
					try
					{
						fileConnection.close();
					} catch (Exception e2)
					{
						if (trace.on) trace.error(e2.getMessage());
					}
					System.out.println(e.getMessage());
				}
				catch (Exception e)
				{
					try
					{
						fileConnection.close();
					}
					catch (Exception e2)
					{
						if (trace.on) trace.error(e2.getMessage());
					}
					
					if (trace.on) trace.error("Couldn't create a connection to: " + file);
				}
			}
		}
		return connections  ;
	}

	/**
	 * Matches names ending in .sal in any letter case. Like File.listFiles, it returns null when
	 * salPath is not a readable directory.
	 */
	public static File[] getAllSalFiles(File salPath)
	{
		return salPath.listFiles(new FileFilter()
		{
			public boolean accept(File pathname)
			{
				return pathname.getName().toLowerCase().endsWith(".sal");
			}
		});
	}

	/**
	 * Searches in order for a connection whose data source, turned into a File, equals the given
	 * file, and returns the first match or null. The comparison is by path, so a relative path and
	 * an absolute path to the same file do not match.
	 */
	public static SalConnection findSalConnectionByFile(File file, List<SalConnection> connections)
	{
		SalConnection myConnection = null;
		Iterator iterator = connections.iterator();
		while (iterator.hasNext() && myConnection == null)
		{
			SalConnection connection = (SalConnection) iterator.next();
			if (file.equals(new File(connection.getDataSource())))
				myConnection = connection;
		}
		return myConnection;
	}

	/**
	 * Keeps the first connection and replaces it only with one whose version is strictly after it,
	 * so ties go to the earlier element. An empty list gives null.
	 */
	public static SalConnection whichConnectionIsLatestVersion(List<SalConnection> connections)
	{
		SalConnection latestConnection = null;
		for(SalConnection connection : connections)
		{
		  if (latestConnection == null || connection.getConnectionInfo().getVersion().after(latestConnection.getConnectionInfo().getVersion()))
			latestConnection = connection;
		}
		return latestConnection;
	}

	/**
	 * The first file whose name parses to a version seeds the result, and each later file goes
	 * through the two-file comparison. Returns null when no name parses.
	 */
	public static File whichIsLatestVersion(File[] salFiles)
	{
		File latestSalFile = null;

		for ( File salFile : salFiles){
			if (latestSalFile == null && getSalVersion(salFile) != null)
			{
				latestSalFile = salFile;
				continue;
			}
			latestSalFile = whichIsLatestVersion(latestSalFile, salFile);
		}
		return latestSalFile;
	}

	/**
	 * Same selection as the array form, applied to a List.
	 */
	public static File whichIsLatestVersion(List<File> salFiles)
	{
		File latestSalFile = null;

		for ( File salFile : salFiles){
			if (latestSalFile == null && getSalVersion(salFile) != null)
			{
				latestSalFile = salFile;
				continue;
			}
			latestSalFile = whichIsLatestVersion(latestSalFile, salFile);
		}
		return latestSalFile;
	}
	/**
	 * A file with a parsable version beats one without. When both parse, salFile2 wins only if
	 * strictly later, so ties keep salFile1. When neither parses, the result is null. A null
	 * salFile1 counts as having no version.
	 */
	public static File whichIsLatestVersion(File salFile1, File salFile2)
	{
		File latestSalFile = null;

		Date file1Date = salFile1 == null ? null : getSalVersion(salFile1);
		Date file2Date = getSalVersion(salFile2);
		if (file1Date != null && file2Date == null)
			latestSalFile = salFile1;
		else if (file1Date == null && file2Date != null)
			latestSalFile = salFile2;
		else if (file1Date != null)
		{
			if (file1Date.before(file2Date))
				latestSalFile = salFile2;
			else
				latestSalFile = salFile1;
		}

		return latestSalFile;
	}

	/**
	 * Takes the text between the last '-' and the last '.' of the name. It parses that text as
	 * yyyyMMdd first, then as ddMMMyy with English month abbreviations, and returns null if
	 * neither works. With no '-' in the name, the whole base name is parsed.
	 */
	public static Date getSalVersion(File salFile)
	{
		Date salVersion = null;

		String fileName = salFile.getName();
		int versionBegin = fileName.lastIndexOf('-') + 1;
		int versionEnd = fileName.lastIndexOf('.');

		String versionString = fileName.substring(versionBegin, versionEnd);

		// Formats are created on each call, because SimpleDateFormat instances are not thread-safe
		// to share.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

		try
		{
			salVersion = dateFormat.parse(versionString);
		}
		catch (ParseException e)
		{
			DateFormat oldDateFormat = new SimpleDateFormat("ddMMMyy", Locale.ENGLISH);
			try
			{
				salVersion = oldDateFormat.parse(versionString);
			}
			catch (ParseException e2)
			{
				if (trace.on) trace.error(e2.getMessage());
			}

		}
		return salVersion;
	}

	/**
	 * Deletes every entry in directory accepted by a FileNameStartsWithFilter built from the
	 * prefix, except latestFile, which is matched by path. The results of delete are not checked.
	 */
	public static void deleteOldSalFiles(File directory, String fileNamePrefix, File latestFile)
	{
		File[] files = directory.listFiles(new FileNameStartsWithFilter(fileNamePrefix));

		for (File file : files)
		{
			if (!file.equals(latestFile))
				file.delete();
		}
	}

	/**
	 * A file counts as valid only when it opens, its ConnectionInfo has a time stamp and it has at
	 * least one equipment group. Any exception, a null time stamp or an empty equipment list gives
	 * false. The finally block closes the connection on every path that opened it.
	 */
	public static boolean isValidSalFile(File salFile, SalPreferences salPreferences)
	{
		FileConnection connection = null;
		try
		{
			connection = ConnectionFactory.createDirectFileConnection(salFile, salPreferences);
			ConnectionInfo fileInfo = connection.getConnectionInfo();
			Date timeStamp = fileInfo.getTimeStamp();
			if (timeStamp == null)
				return false;

			//check the equipment list to make sure this isn't junk
			List<EquipmentGroup> equipment = connection.getEquipmentGroups();
			if (!equipment.isEmpty())
				return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (SalConnectionException e)
				{
					if (trace.on) trace.error(e.getMessage());
				}
			}
		}
		//If we got this far, there must be something funny about the file
		return false;

	}
}
