/*
 * Defines a fixed set of SAL entries, each binding a vendor, an id (six characters for every entry
 * but UNKNOWN), a display name, a file-name assembler, a database name, a license id and an
 * internal flag, plus a sentinel UNKNOWN. Static lookups resolve an id or a database name to an
 * entry by scanning getAll in declaration order, case-insensitively, and fall back to UNKNOWN when
 * nothing matches. getAll leaves UNKNOWN out, and getAllInternal, getAllExternal and getAllVisible
 * build on it, the last choosing among them from the TypeToLoad value ResourceLord supplies.
 */
package com.callazo.salamander.foundation.types;

import com.callazo.salamander.common.ResourceLord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public enum Sal {
    IVU_DISCOVERY                          (Vendor.Carrier, "697675", "i-Vu Discovery",                      new SalFileNameAssembler("ivu","discovery"),         "ivu_discovery",               "carrier-ccn", true),
    IVU_APPLICATIONBUILDER                 (Vendor.Carrier, "636C6B", "i-Vu ApplicationBuilder",             new SalFileNameAssembler("ivu","applicationbuilder"),"ivu_applicationbuilder",      "carrier-custom", true),
    AHU_BUILDER                            (Vendor.Carrier, "616EE2", "AHU Builder",                         new SalFileNameAssembler("ahub",""),                 "ahu_builder",                 "carrier-custom", true),
    UNIVERSAL_CONTROLLER                   (Vendor.Carrier, "697563", "Universal Controller",                new SalFileNameAssembler("ivu","universal-controller"),"universal_controller",      "carrier-custom", true),
    UPC_OPEN                               (Vendor.Carrier, "A75F21", "UPC Open",                            new SalFileNameAssembler("ivu","upc-open"),          "upc_open",                    "carrier-custom", true),
    CARRIER_OPEN_NA_FACTORY                (Vendor.Carrier, "697662", "Carrier Open - North America (Factory)", new SalFileNameAssembler("ivu","factory"),        "carrier_open_na_factory",     "carrier-bacnet", true),
    PLANT_SYSTEM_MANAGER                   (Vendor.Advante3ch, "F3EEA1", "Plant System Manager",             new SalFileNameAssembler("psm",""),                  "psm",                         "psm", true),
    AUTOMATED_LOGIC                        (Vendor.ALC, "616C63", "Automated Logic",                         new SalFileNameAssembler("alc",""),                  "automated_logic",             "alc", true),
    AUTOMATED_LOGIC_FDD                    (Vendor.ALC, "B325EE", "Automated Logic - FDD",                   new SalFileNameAssembler("alc","fdd"),               "automated_logic_fdd",         "alc", true),
    NSA_CENTURY_LINK                       (Vendor.ALC, "3D23E1", "NSA CenturyLink",                         new SalFileNameAssembler("nsa","ctl"),               "nsa_centurylink",             "alc", true),
    NSA_T_MOBILE                           (Vendor.ALC, "42BB97", "NSA T-Mobile",                            new SalFileNameAssembler("nsa","t_mobile"),          "nsa_t_mobile",                "alc", true),
    ADDISON                                (Vendor.ALC, "144E3B", "OEM - Addison",                           new SalFileNameAssembler("addison",""),              "oem_addison",                 "alc", false),
    MUNTERS_TX                             (Vendor.ALC, "37KM13", "OEM - Munters TX",                        new SalFileNameAssembler("munters-tx",""),           "oem_munters_tx",              "alc", false),
    REZNOR                                 (Vendor.ALC, "8D34R2", "OEM - Reznor",                            new SalFileNameAssembler("reznor",""),               "oem_reznor",                  "alc", false),
    OEM_DEMO                               (Vendor.ALC, "DK4GF1", "OEM - Demo Database",                     new SalFileNameAssembler("oem-demo",""),             "oem_demo",                    "alc", false),
    OEM_TEST                               (Vendor.ALC, "AB3461", "OEM - Test Database",                     new SalFileNameAssembler("oem-test",""),             "oem_test",                    "alc", false),

    /**
     * Sentinel returned by failed lookups; its name assembler is null, so callers must check for
     * UNKNOWN before using getNameAssembler.
     */
    UNKNOWN                                (Vendor.UNKNOWN, "", "Unknown", null, "", "", false),
    ;

    private String id;
    private String displayName;
    private SalFileNameAssembler nameAssembler;
    private String databaseName;
    private Vendor vendor;
    /**
     * Several entries share a license id (every ALC-vendor entry uses alc), so this field does not
     * identify a single entry.
     */
    private String license_id;
    /**
     * True for the first eleven entries and false for the five OEM entries; getAllInternal and
     * getAllExternal split on this flag.
     */
    private boolean isInternal;

    Sal(Vendor vendor, String id, String displayName, SalFileNameAssembler nameAssembler, String databaseName,
        String license_id, boolean isInternal) {
        this.vendor = vendor;
        this.id = id;
        this.displayName = displayName;
        this.databaseName = databaseName;
        this.license_id = license_id;
        this.nameAssembler = nameAssembler;
        this.isInternal = isInternal;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SalFileNameAssembler getNameAssembler() {
        return nameAssembler;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public String getLicenseId() {
        return license_id;
    }

    public boolean isInternal() {
        return isInternal;
    }

    /**
     * Compares ids ignoring letter case, so two entries count as equal when their ids match in any
     * case; comparableSal must be non-null.
     */
    public boolean isEqual(Sal comparableSal) {
        return getId().equalsIgnoreCase(comparableSal.getId());
    }

    /**
     * Returns a list of all the defined SALs
     * @return a List of Sal enums
     */
    public static List<Sal> getAll() {
        // removeElement returns a new array without UNKNOWN, and Arrays.asList wraps it as a
        // fixed-size list, so callers get a fresh list each call but cannot add or remove entries
        // from it.
        Sal[] sals = (Sal[]) ArrayUtils.removeElement(Sal.values(), UNKNOWN);
        return Arrays.asList(sals);
    }

    public static List<Sal> getAllInternal() {
        List<Sal> salList = getAll();
        List<Sal> internalSals = new ArrayList<>();

        for (Sal sal : salList) {
            if (sal.isInternal()) {
                internalSals.add(sal);
            }
        }
        return internalSals;
    }

    public static List<Sal> getAllExternal() {
        List<Sal> salList = getAll();
        List<Sal> externalSals = new ArrayList<>();

        for (Sal sal : salList) {
            if (!sal.isInternal()) {
                externalSals.add(sal);
            }
        }
        return externalSals;
    }
    /**
     * Any TypeToLoad value other than internal or external, including all, falls to the default
     * branch and returns every entry.
     */
    public static List<Sal> getAllVisible() {
        TypeToLoad typeToLoad = ResourceLord.getSalTypesToLoad();

        switch (typeToLoad) {
            case internal:
                return getAllInternal();
            case external:
                return getAllExternal();
            default:
                return getAll();
        }
    }

    public static Sal getSalFromId(String id) {
        Sal sal = UNKNOWN;
        if(id != null) {
            List<Sal> salList = Sal.getAll();
            // iterate through the list until found
            Iterator<Sal> iterator = salList.iterator();
            // The loop stops at the first match, so an earlier-declared entry would win over a
            // later one with the same id; a null id skips the search and yields UNKNOWN. For
            // example, "b325ee" matches AUTOMATED_LOGIC_FDD.
            while (iterator.hasNext() && sal == UNKNOWN) {
                Sal mySal = iterator.next();
                if (id.equalsIgnoreCase(mySal.getId())) {
                    sal = mySal;
                }
            }
        }
        return sal;
    }

    public static Sal getSalFromDBName(String databaseName) {
        Sal sal = UNKNOWN;
        List<Sal> salList = Sal.getAll();

        // iterate through the list until found
        Iterator<Sal> iterator = salList.iterator();
        while(iterator.hasNext() && sal == UNKNOWN ) {
            Sal mySal = iterator.next();
            // databaseName must be non-null since equalsIgnoreCase is called on it; for example
            // "PSM" returns PLANT_SYSTEM_MANAGER, while an unmatched name returns UNKNOWN.
            if (databaseName.equalsIgnoreCase(mySal.getDatabaseName())) {
                sal = mySal;
            }
        }
        return sal;
    }

    /**
     * Returns whether or not the given sal supports internationalization.
     * Currently, this method is coded to simply be an exclusion list.
     *
     * @param sal the SAL to check
     * @return true if sal supports internationalization, false otherwise.
     */
    public static boolean supportsInternationalization(Sal sal) {
        // Only REZNOR returns false; every other entry, UNKNOWN included, returns true.
        switch (sal) {
            case REZNOR:
                return false;
            default:
                return true;
        }
    }

    /**
     * Selector read by getAllVisible: internal and external pick entries by isInternal, and all
     * keeps the whole getAll list.
     */
    public enum TypeToLoad {
        internal,
        external,
        all
    }
}
