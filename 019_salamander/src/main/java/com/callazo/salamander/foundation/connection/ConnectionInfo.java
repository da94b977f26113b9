/*
 * Declares what callers can ask of a sal connection: its version and time stamps, identifying
 * names, supported locales, vendors and protocol, and boolean switches that govern saving, menus,
 * views, equipment and custom points.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.foundation.types.Protocol;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public interface ConnectionInfo {
	
    public Date getVersion();
    
    public Date getTimeStamp();

	/**
	 * ConnectionFactory compares this with the requested sal's id to pick one connection out of a
	 * scanned directory.
	 */
	public String getSalID(); 

	public String getSalName();

    public String getUserAppended();

	public String getUniqueSalIdentifier();

    public List<Locale> getSupportedLocales();

    public boolean isSupported(String feature);

    public String getVendor();
    
    public String getPreferredViewType();

    public boolean supportsBacviewHtml();

    public SupportedVendors getSupportedVendors();

    public PermissionsId getPermissionsId();

    public boolean shouldSaveAsPreFiveZeroVersion();

    public boolean shouldShowEquipmentVersionInMenu();

    public boolean shouldShowRestrictionLevels();

    public boolean shouldIncludeVersionInFileNames();

    public boolean shouldRemoveEquipmentPreview();

    public boolean lockView();

    /**
     * Unlike the other switches this returns a boxed Boolean, so an implementation may return
     * null, and unboxing that null would throw.
     */
    public Boolean lockEquipment();

    public boolean sizeGraphicBasedOnBackground();

    public boolean doesNotAllowCustomPoints();

    Protocol getSupportedProtocol();

    public boolean shouldEnableTrendHistorian();

    public Locale getDefaultLocale();

    public boolean isPostMixedSystems();

    public boolean supportsUnitConversion();
}
