/*
 * Answers license queries in tests by reading one secured product property and splitting it on
 * commas into a list of supported library names.
 */
package com.callazo.salamander.foundation.project.test;

import com.callazo.green.common.CJProduct;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.license.LicensePreferences;
import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.util.List;

public class TestLicense implements LicensePreferences
{
    public TestLicense()
    {
    }

    public List<String> getSupportedLibraries() throws SalConnectionException
    {
        // get the props and then verify the config settings
        String supportedProperty = CJProduct.getSecuredProperty("product.config.applicationbuilder.libraries");
        // A missing property fails with SalConnectionException instead of giving an empty list.
        if(supportedProperty == null)
        {
            throw new SalConnectionException("Couldn't find supported licenses for SAL connections!");
        }

        return StringUtility.convertCommaDelimitedStringToList(supportedProperty);
    }
}
