/*
 * Reads one secured product property, a comma-delimited list of supported libraries, and splits it
 * into a list; when the property is absent a connection exception is thrown rather than an empty
 * list returned.
 */
package com.callazo.salamander.renderer.services.schematic.dxf;

import com.callazo.green.common.CJProduct;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.license.LicensePreferences;
import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.util.List;

public class DxfTestLicensePreferences implements LicensePreferences
{
    @Override
    public List<String> getSupportedLibraries() throws SalConnectionException
    {
        String libraries = CJProduct.getSecuredProperty("product.config.equipmentbuilder.libraries");
        if (libraries == null)
        {
            throw new SalConnectionException("Couldn't find supported licenses for SAL connections!");
        }

        return StringUtility.convertCommaDelimitedStringToList(libraries);
    }
}
