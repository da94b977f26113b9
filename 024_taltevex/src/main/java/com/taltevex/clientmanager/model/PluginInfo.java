/*
 * Reads a plugin jar's manifest main attributes into a read-only record of its game class name and
 * its major, minor and plugin version numbers. It keeps both the jar actually read and the
 * absolute original path that jar stands for. GamePluginManager builds these records to choose
 * between an original jar and its cached copy, and to check whether a version is supported.
 */
package com.taltevex.clientmanager.model;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class PluginInfo
{
	private static final String GAME_CLASS_ATTR = "X-TalteVex-Game-Class";
	private static final String MINOR_VER_ATTR = "X-TalteVex-Version-Minor";
	private static final String MAJOR_VER_ATTR = "X-TalteVex-Version-Major";
	private static final String PLUGIN_VER_ATTR = "X-Plugin-Version";
	private File _actualFile;
	private File _origFile;
	private String _gameClass;
	private int _majorVersion, _minorVersion, _pluginVersion;

	public PluginInfo(File pluginFile) throws IOException
	{this(null, pluginFile);}

	/**
	 * Throws IOException when the jar has no manifest, no main attributes, no game class
	 * attribute, or lacks either required version attribute; the jar is closed in every case.
	 */
	public PluginInfo(File origFile, File pluginFile) throws IOException
	{
		JarFile jar = null;
		_actualFile = pluginFile;
		try {
			jar = new JarFile(pluginFile);
			Manifest jarMF = jar.getManifest();
			if (origFile != null) _origFile = origFile.getAbsoluteFile();
			if (jarMF == null) throw new IOException("Jar file is not a Client Manager plugin");
			Attributes attr = jarMF.getMainAttributes();
			if (attr == null) throw new IOException("Jar file is not a Client Manager plugin");
			_gameClass = attr.getValue(GAME_CLASS_ATTR);
			if (_gameClass == null) throw new IOException("Jar file is not a Client Manager plugin");
			String majorVer = attr.getValue(MAJOR_VER_ATTR);
			String minorVer = attr.getValue(MINOR_VER_ATTR);
			String pluginVer = attr.getValue(PLUGIN_VER_ATTR);
			if (majorVer == null || minorVer == null) throw new IOException("Plugin is missing version information");
			try { _majorVersion = Integer.parseInt(majorVer); } catch (NumberFormatException e) { _majorVersion = 0; }
			try { _minorVersion = Integer.parseInt(minorVer); } catch (NumberFormatException e) { _minorVersion = 0; }
			// Values that don't parse become 0. A missing plugin version is parsed as an empty
			// string, which fails, so it is 0 and loses to any positive version.
			try { _pluginVersion = Integer.parseInt(pluginVer==null?"":pluginVer); } catch (NumberFormatException e) { _pluginVersion = 0; }
		} finally {
			if (jar != null) jar.close();
		}
	}

	public File getOriginalPath()
	{
		return _origFile;
	}

	public File getJarPath()
	{
		return _actualFile;
	}

	public String getGameClassName()
	{
		return _gameClass;
	}

	public int getMajorVersion()
	{
		return _majorVersion;
	}

	public int getMinorVersion()
	{
		return _minorVersion;
	}

	public int getPluginVersion()
	{
		return _pluginVersion;
	}

	/**
	 * True only for major version 2 with minor version at most 1: 2.0 passes, while 2.2 and 3.0
	 * fail.
	 */
	public boolean isVersionOK()
	{
		return GamePluginManager._isVersionOK(this);
	}
}
