package com.callazo.green.web.util;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class builds up a list of installs to be shown in the web interface.
 * These installs are saved in a properties file on the server.
 *
 * Note: The list is currently sorted against the keys.
 */
public class InstallsListGenerator
{
    /**
     * Filled once by the static initializer, in sorted key order. Every caller shares this one
     * list.
     */
    private static List<InstallsInfo> installsList = new ArrayList<InstallsInfo>();
    private static CJProperties availableInstalls = new CJProperties();

    static {
        try
        {
            // Note: Path is hard coded
            final File propFile = new File(CJProduct.getWebrootDir(), "/_common/lvl5/downloads/availableinstalls.properties");
            // A missing or unreadable file leaves the list empty instead of failing class loading.
            availableInstalls.load(propFile);
        }
        catch (IOException ignored)
        {
        }

        // Sort the properties against their keys
        List<String> keyList = new ArrayList<String>();
        Enumeration keyEnum = availableInstalls.keys();
        while (keyEnum.hasMoreElements()) keyList.add((String) keyEnum.nextElement());
        // Sorting compares key strings, so key "10" comes before key "2".
        Collections.sort(keyList);
        for (String key : keyList) {
            addInstall(availableInstalls.getProperty(key));
        }
    }

    private InstallsListGenerator()
    {
        // Disallow instantiation of this class
    }

    /**
     * Retrieves a list of installs that is parsed from the properties.
     *
     * @return list of installs
     */
    public static List<InstallsInfo> getInstallsFiles()
    {
        // Returns the shared list itself, not a copy, so changes made by one caller are seen by
        // all.
        return installsList;
    }

    /**
     * Parses out install from properties file, and then adds it to the list.
     *   Properties value is assumed to contain 3 comma separated values in the following order:
     *     file path, label key, detail key
     *
     * @param values The values to be parsed out as a token
     */
    private static void addInstall(String values)
    {
        // Each value needs three fields. With fewer, nextToken throws while the class initialises,
        // and the class becomes unusable. StringTokenizer skips empty fields, so "a,,b,c" reads as
        // a, b, c. Extra fields are ignored.
        StringTokenizer tokens = new StringTokenizer(values, ",");
        String url = tokens.nextToken();
        String labelKey = tokens.nextToken();
        String detailKey = tokens.nextToken();

        installsList.add(new InstallsInfo(url, labelKey, detailKey));
    }
}
