/*
 * Holds the license and internationalization objects given at construction and answers the
 * remaining SAL preferences with fixed values.
 */
package com.callazo.salamander.common.sal;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.salamander.common.license.LicensePreferences;
import com.callazo.salamander.foundation.connection.SalPreferences;

public class SalPreferencesImpl implements SalPreferences
{
    private LicensePreferences license;
    private InternationalizationLord internationalizationLord;

    /**
     * Stores both references as given, without checks.
     */
    public SalPreferencesImpl(LicensePreferences license, InternationalizationLord internationalizationLord)
    {
        this.license = license;
        this.internationalizationLord = internationalizationLord;
    }

    public InternationalizationLord getInternationalizationLord()
    {
        return internationalizationLord;
    }

    /**
     * These answers are fixed whatever license is passed in: the UI type is always engineering,
     * old SAL files are kept, and only the latest SALs are loaded.
     */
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
        return true;
    }

    public LicensePreferences getLicensePreferences()
    {
        return license;
    }
}
