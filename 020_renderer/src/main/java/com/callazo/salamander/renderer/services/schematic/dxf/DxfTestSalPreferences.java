/*
 * Fixed connection preferences for this renderer: engineering UI type, old SAL files kept, loading
 * not limited to the latest SALs, and license lookups handed to the companion license-preferences
 * class.
 */
package com.callazo.salamander.renderer.services.schematic.dxf;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.salamander.common.license.LicensePreferences;
import com.callazo.salamander.foundation.connection.SalPreferences;

public class DxfTestSalPreferences implements SalPreferences
{
    /**
     * Created once per instance and returned as is by getLicensePreferences, so every caller
     * shares the same object.
     */
    private LicensePreferences licensePreferences = new DxfTestLicensePreferences();
    private InternationalizationLord internationalizationLord = new InternationalizationLord();

    @Override
    public InternationalizationLord getInternationalizationLord()
    {
        return internationalizationLord;
    }

    @Override
    public UiType getUiType()
    {
        return UiType.ENGINEERING;
    }

    @Override
    public boolean shouldDeleteOldSalFiles()
    {
        return false;
    }

    @Override
    public boolean onlyLoadLatestSals()
    {
        return false;
    }

    @Override
    public LicensePreferences getLicensePreferences()
    {
        return licensePreferences;
    }
}
