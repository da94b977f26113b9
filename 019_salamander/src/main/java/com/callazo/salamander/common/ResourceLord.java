/*
 * Reads settings from salamander.properties in the product properties directory and offers typed
 * accessors for paths, database settings and the connection type. Each getter re-reads the file
 * through getPropertyValue and expands {key} references in the value. setPropertyValue works on
 * JVM system properties instead and never writes the file.
 */
package com.callazo.salamander.common;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.types.Sal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ResourceLord
{

  public static  String getTemporaryFolder()
  {
    return ResourceLord.getPropertyValue("data.temp");
  }

  //will get a value from salamander.properties in the properties directory.
  //"properties.path" returns the path of that file itself.
  private static  String getPropertyValue(String key)
  {
    Properties readInProperties;
    String returnValue = null;
    try
    {
      String propertiesPath = CJProductDirectories.getPropertiesDir().getPath() + File.separator + "salamander.properties";
      if(key.equals("properties.path"))
        return propertiesPath;
      File propertiesFile = new File(propertiesPath);
      readInProperties = new Properties();
      try (FileInputStream inFile = new FileInputStream(propertiesFile))
      {
        readInProperties.load(inFile);
      }

      // A missing key passes null to evaluateProperty; the resulting exception is swallowed along
      // with any I/O error, so the caller gets null.
      returnValue = evaluateProperty(readInProperties.getProperty(key), readInProperties);
    }
    catch (Exception e)
    {
    }
    return returnValue;
  }

  //loads the file named by the "properties.path" system property into the
  //system properties and sets the given key there.
  public static void setPropertyValue(String key, String newValue)
  {
    try
    {
      // Loading merges every key in the file into the JVM system properties. getPropertyValue
      // reads the file rather than these, so it does not see values set here. Only IOException is
      // caught, so an unset "properties.path" fails with another exception.
      Properties readInProperties = System.getProperties();
      String propertiesPath = readInProperties.getProperty("properties.path");
      File propertiesFile = new File(propertiesPath);
      try (FileInputStream inFile = new FileInputStream(propertiesFile))
      {
        readInProperties.load(inFile);
      }
      readInProperties.setProperty(key, newValue);
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
  }

  //looks for properties in the given string the have references to other properties.
  //which are to be evaluated.  {user.home} will be replaced with the value of "user.home" in the given properties
  private static String evaluateProperty(String propertyValue, Properties originalProperties)
  {
    // Uses the first '{' and the first '}'; a key missing from the properties is inserted as the
    // text "null".
    int begIndex = propertyValue.indexOf('{');
    int endIndex = propertyValue.indexOf('}');
    String newKey;
    String newValue;
    String leading = "";
    String trailing = "";
    if(begIndex > -1 && endIndex > -1)
    {
      newKey = propertyValue.substring(begIndex + 1, endIndex);
      newValue = originalProperties.getProperty(newKey);
      if(begIndex > 0)
        leading = propertyValue.substring(0, begIndex - 1);
      if(endIndex < propertyValue.length() - 1)
        trailing = propertyValue.substring(endIndex + 1, propertyValue.length());
      propertyValue = leading + newValue + trailing;
      // Repeats while braces remain, so a value can contain nested references.
      if((propertyValue.indexOf('{') > -1) && (propertyValue.indexOf('}') > -1))
        propertyValue = evaluateProperty(propertyValue, originalProperties);
    }
    return propertyValue;
  }

  public static String getCtrlSpecBuilderGuestPath()
  {
    return ResourceLord.getPropertyValue("ctrlspecbuilder.guestdata");
  }
  public static String getCtrlSpecBuilderUserPath()
  {
    return ResourceLord.getPropertyValue("ctrlspecbuilder.userdata");
  }
  public static Sal.TypeToLoad getSalTypesToLoad()
  {
    String typesToLoad = ResourceLord.getPropertyValue("salamander.connection.salsToLoad");

    // valueOf throws IllegalArgumentException for an unknown name and NullPointerException when
    // the key is missing.
    return Sal.TypeToLoad.valueOf(typesToLoad);
  }
  public static String getPropertiesPath()
  {
    return ResourceLord.getPropertyValue("properties.path");
  }

  public static int getDBPort()
  {
    // Fixed value, not read from the properties file.
    return 5432;
  }
  public static String getDBAddress(Sal sal)
  {
    // The key is built from the database name, so a database "main" is looked up as
    // "dbconnection.main.dbAddress".
    return  ResourceLord.getPropertyValue("dbconnection." + sal.getDatabaseName() + ".dbAddress");
  }

  public static SalConnection.Type getConnectionType()
  {
    String dbTypeString = ResourceLord.getPropertyValue("salamander.connection.type");
    SalConnection.Type dbType = SalConnection.Type.getType(dbTypeString);

    return dbType;
  }
}
