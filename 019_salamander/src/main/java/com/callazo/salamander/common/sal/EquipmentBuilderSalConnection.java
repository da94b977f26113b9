/*
 * Builds a SAL connection whose files come from the Equipment Builder SAL directory and whose
 * license preferences read the supported libraries from a secured product property; the pool and
 * preferences it sets are the ones the SalConnection base methods use.
 */
package com.callazo.salamander.common.sal;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.license.LicensePreferences;
import com.callazo.salamander.foundation.connection.FileConnectionPool;
import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.util.List;

/**
 * This class works with the SAL files in the Equipment Builder directory.
 */
public class EquipmentBuilderSalConnection extends SalConnection
{

    public EquipmentBuilderSalConnection(InternationalizationLord internationalizationLord) throws SalConnectionException
    {
        // The preferences are created first because the file pool is handed them when it is built.
        salPreferences = new SalPreferencesImpl(new EquipmentBuilderLicense(), internationalizationLord);
        connectionPool = new FileConnectionPool(salPreferences, EquipmentBuilderDirectory.getSalsDirectory());
    }

    public static class EquipmentBuilderLicense implements LicensePreferences
    {
        public EquipmentBuilderLicense()
        {

        }

        public List<String> getSupportedLibraries() throws SalConnectionException
        {
            String supportedProperty = CJProduct.getSecuredProperty("product.config.equipmentbuilder.libraries");
            // A missing property stops the lookup with a SalConnectionException instead of
            // returning an empty list; otherwise the value is converted to a list by treating it
            // as comma-delimited.
            if (supportedProperty == null)
            {
                throw new SalConnectionException("Couldn't find supported licenses for SAL connections!");
            }
            return StringUtility.convertCommaDelimitedStringToList(supportedProperty);

        }

    };
}
