/*
 * Aggregates the SAL library connections built from one directory and answers lookups by asking
 * each connection in turn, then merging or choosing among the results. The constructor scans the
 * directory once and keeps both the connection list and a snapshot of its files. openConnections
 * closes the current connections, rescans only when SalFileUtility reports the files changed, and
 * then opens every connection, so it should run before lookups that read library content. Where
 * several libraries answer, the newer version is picked through EquipmentVersionHandler or Driver
 * comparisons. Many public methods are synchronized on the pool, which keeps openConnections from
 * swapping the list while one of them iterates it.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.green.common.salamander.EquipmentGroup;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.salamander.common.SalFileUtility;
import com.callazo.salamander.common.sal.GetCcnProperties;
import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ParseFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class FileConnectionPool {

    /**
     * Connections in use. initialize replaces the whole list, so a reference taken earlier through
     * getConnections keeps pointing at the old list.
     */
    private List<SalConnection> connections;

    /**
     * Passed to SalFileUtility when connections are built; its onlyLoadLatestSals flag is handed
     * on with it.
     */
    private SalPreferences preferences;

    /**
     * Snapshot of the SAL files found at the last scan, compared against the directory to decide
     * whether a rescan is needed.
     */
    private File[] fileCache;
    /**
     * Directory given at construction; every later rescan uses it.
     */
    private File currentSalDirectory;

    private static final CJTrace trace = new CJTrace(FileConnectionPool.class);

    public FileConnectionPool(SalPreferences preferences, File salDirectory) throws SalConnectionException {
        this.preferences = preferences;
        this.currentSalDirectory = salDirectory;
        initialize(salDirectory);
    }

    /**
     * Takes the file snapshot and builds the connections from the same directory, so the two stay
     * in step for the next change check.
     */
    private void initialize(File salDirectory) throws SalConnectionException {
        fileCache = SalFileUtility.getAllSalFiles(salDirectory);
        connections = SalFileUtility.getSupportedSalConnections(salDirectory, preferences,
                preferences.onlyLoadLatestSals());
    }

    public synchronized void openConnections() throws SalConnectionException {
        // Closing first releases the previous connections before the list may be rebuilt.
        if (connections != null) {
            closeConnections();
        }
        // Rebuilds only when the directory differs from fileCache; otherwise the same connection
        // objects are reopened.
        updateConnectionsIfNeeded(currentSalDirectory);
        for (SalConnection connection : connections) {
            connection.open();
        }
    }

    private void updateConnectionsIfNeeded(File salDirectory) throws SalConnectionException {
        if (SalFileUtility.salFilesChanged(salDirectory, fileCache)) {
            initialize(salDirectory);
        }
    }

    public synchronized void closeConnections() {
        // A failure on one connection is logged and the loop goes on, so one bad library does not
        // keep the others open.
        for (SalConnection connection : connections) {
            try {
                connection.close();
            } catch (Exception e) {
                if (trace.on) {
                    trace.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Concatenates each connection's parse files in connection order, without removing duplicates.
     */
    public List<ParseFile> getParseFiles() {
        List<ParseFile> parseFiles = new ArrayList<>();
        for (SalConnection connection : connections) {
            parseFiles.addAll(connection.getParseFiles());
        }
        return parseFiles;
    }

    /**
     * Collects the equipment groups of every connection; a connection that throws is logged and
     * left out rather than failing the whole menu.
     */
    public List<EquipmentGroup> getEquipmentMenu() {

        List<EquipmentGroup> equipmentGroups = new Vector<>();
        synchronized (equipmentGroups) {
            for (SalConnection connection : connections) {
                try {
                    equipmentGroups.addAll(connection.getEquipmentGroups());
                } catch (Exception e) {
                    if (trace.on) {
                        trace.error(e.getMessage());
                    }
                }
            }
        }

        return equipmentGroups;
    }

    public synchronized List<EquipmentGroup> getEquipmentMenu(ClassificationSet classificationSet, Locale locale) {
        List<EquipmentGroup> equipmentGroups = new ArrayList<>();

        for (SalConnection connection : connections) {
            try {
                equipmentGroups.addAll(connection.getEquipmentGroups(classificationSet, locale));
            } catch (Exception e) {
                if (trace.on) {
                    trace.error(e.getMessage());
                }
            }
        }

        return equipmentGroups;
    }

    /**
     * Asks each connection for the reference name, at the given version when one is supplied, and
     * picks among the answers. A connection that throws is skipped silently, so a library without
     * that equipment adds nothing. A single answer is returned as is, several are narrowed to one
     * below, and no answer gives null.
     */
    public synchronized Equipment getEquipmentFromReferenceName(String referenceName, String version, Locale locale) {
        List<Equipment> equipments = new ArrayList<>();

        for (SalConnection connection : connections) {
            try {
                Equipment equipment;
                if (version == null) {
                    equipment = connection.getEquipment(referenceName, locale);
                } else {
                    EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(version);
                    equipment = connection.getEquipment(referenceName, versionHandler, locale);
                }
                equipments.add(equipment);

            } catch (Exception ignored) {
            }
        }

        if (equipments.size() == 1) {
            return equipments.get(0);
        } else if (equipments.size() > 1) {
            Equipment latestVersion = null;

            for (Equipment temp : equipments) {
                try {
                    // With a version requested, the first answer whose version string equals it
                    // exactly is returned before any comparison.
                    if (version != null && version.equals(temp.getVersion())) {
                        return temp;
                    }

                    // The first candidate seeds the comparison.
                    if (latestVersion == null) {
                        latestVersion = temp;
                        continue;
                    }

                    EquipmentVersionHandler latestVersionHandler = new EquipmentVersionHandler(latestVersion.getVersion());
                    EquipmentVersionHandler tempVersionHandler = new EquipmentVersionHandler(temp.getVersion());

                    // Example: candidates A, B, C in that order; A is kept, B replaces A only if A
                    // compares below B, then C is checked against whichever was kept.
                    if (latestVersionHandler.compareTo(tempVersionHandler) < 0) {
                        latestVersion = temp;
                    }
                } catch (Exception e) {
                    if (trace.on) {
                        trace.error(e.getMessage());
                    }
                }
            }
            return latestVersion;
        }
        return null;
    }

    /**
     * Delegates with no version, so the newest match across libraries is returned.
     */
    public Equipment getEquipmentFromReferenceName(String referenceName, Locale locale) {
        return getEquipmentFromReferenceName(referenceName, null, locale);
    }

    /**
     * Resolves the pic type once across all connections, then gathers the CCN properties of the
     * matching equipment from each library, adding each through addUniqueCcnProperties rather than
     * appending directly.
     */
    public synchronized List<CcnProperties> getCcnPropertiesFromPicType(String picType, Locale locale) {
        List<CcnProperties> ccnProperties = new ArrayList<>();

        String realPicType = GetCcnProperties.getRealPicType(connections, picType);

        for (SalConnection connection : connections) {
            List<Equipment> equipmentList = connection.getEquipmentFromPicType(realPicType, locale);

            // A library reporting null or an empty list for the type is skipped.
            if (equipmentList == null || equipmentList.isEmpty()) {
                continue;
            }

            List<CcnProperties> properties = GetCcnProperties.getCcnProperties(connection, equipmentList);
            for (CcnProperties property : properties) {
                GetCcnProperties.addUniqueCcnProperties(property, ccnProperties);
            }
        }

        return ccnProperties;
    }

    /**
     * Returns the newest equipment across all connections whose count of named CCN properties
     * equals the size of the requested list, or null when none does. The list must hold at least
     * one entry, because its first element supplies the pic type.
     */
    public synchronized Equipment getEquipmentFromCcnProperties(List<CcnProperties> ccnProperties, Locale locale) {
        Equipment bestMatch = null;
        String picType = ccnProperties.get(0).getPicType();
        String realPicType = GetCcnProperties.getRealPicType(connections, picType);

        for (SalConnection connection : connections) {
            List<Equipment> equipmentList = connection.getEquipmentFromPicType(realPicType, locale);

            for (Equipment next : equipmentList) {
                if (isOneHundredPercentMatch(next, ccnProperties.size())) {
                    // getLatestVersion keeps the earlier pick only when it compares strictly
                    // higher, so on equal versions the later equipment wins.
                    bestMatch = getLatestVersion(bestMatch, next);
                }
            }
        }

        return bestMatch;
    }

    /**
     * Compares counts only: for a request of 3 properties, equipment whose point names are "a", "
     * ", "b" and "c" yields 3 non-blank names and matches.
     */
    private boolean isOneHundredPercentMatch(Equipment equipment, int totalNumberOfPropertiesToMatch) {
        List<CcnProperties> equipmentProperties = GetCcnProperties.getCcnProperties(equipment.getConnection(), equipment);
        List<CcnProperties> validProperties = new ArrayList<>();
        for (CcnProperties ccnProperties : equipmentProperties) {
            String pointName = ccnProperties.getPointName();
            // Null, empty and whitespace-only point names are left out of the count.
            if (pointName != null && !"".equals(pointName.trim())) {
                validProperties.add(ccnProperties);
            }
        }

        return validProperties.size() == totalNumberOfPropertiesToMatch;
    }


    /**
     * Null-tolerant pick of the higher version; when one does not compare above two, two is
     * returned.
     */
    private Equipment getLatestVersion(Equipment one, Equipment two) {
        if (one == null) {
            return two;
        }
        if (two == null) {
            return one;
        }
        EquipmentVersionHandler oneVersionHandler = new EquipmentVersionHandler(one.getVersion());
        EquipmentVersionHandler twoVersionHandler = new EquipmentVersionHandler(two.getVersion());
        if (oneVersionHandler.compareTo(twoVersionHandler) > 0) {
            return one;
        } else {
            return two;
        }
    }

    /**
     * Uses the first entry's pic type; an empty list gives the fixed generic type name.
     */
    public synchronized String getRealPicType(List<CcnProperties> ccnProperties) {
        return ccnProperties.size() > 0 ?
                GetCcnProperties.getRealPicType(connections, ccnProperties.get(0).getPicType())
                : "ccn_generic_device";
    }

    public synchronized List<String> getDataSources() {
        List<String> dataSources = new ArrayList<>();
        for (SalConnection connection : connections) {
            String dataSource = connection.getDataSource();
            // Keeps the part after the last platform separator: where the separator is '/',
            // "/libs/a.sal" becomes "a.sal", and a source with no separator is kept whole.
            int index = dataSource.lastIndexOf(File.separatorChar);
            if (index > -1) {
                dataSource = dataSource.substring(index + 1);
            }
            dataSources.add(dataSource);

        }
        return dataSources;
    }

    public synchronized List<String> getLibraryNames() {
        List<String> names = new ArrayList<>();

        for (SalConnection connection : connections) {
            // Every connection must be a FileConnection here; any other implementation makes this
            // cast throw ClassCastException.
            FileConnection fileConnection = (FileConnection) connection;
            names.add(fileConnection.getConnectionInfo().getUniqueSalIdentifier());
        }

        return names;
    }

    /**
     * Returns the pool's own list, not a copy, so changes made by a caller affect later lookups.
     */
    public List<SalConnection> getConnections() {
        return connections;
    }

    /**
     * Finds the newest equipment for the pic type whose CCN properties are a single entry with a
     * zero-length point name. Unlike the other pic-type lookups, the type is used as given and not
     * resolved through GetCcnProperties.getRealPicType.
     */
    public Equipment getPlainEquipment(String picType, Locale locale) {
        Equipment equipment = null;

        for (SalConnection connection : connections) {
            List<Equipment> equipmentList = connection.getEquipmentFromPicType(picType, locale);

            for (Equipment next : equipmentList) {
                List<CcnProperties> properties = GetCcnProperties.getCcnProperties(next.getConnection(), next);
                if (properties.size() == 1 && properties.get(0).getPointName().length() == 0) {
                    if (equipment == null) {
                        equipment = next;
                    } else {
                        equipment = getLatestVersion(equipment, next);
                    }
                }
            }
        }

        return equipment;
    }

    /**
     * Asks each connection for its latest driver of that name and keeps the newest across
     * libraries; null when no connection has one.
     */
    public Driver getLatestDriverByFileName(String driverName) {
        Driver latestDriver = null;

        for (SalConnection connection : connections) {
            Driver driver = connection.getLatestDriverByName(driverName);
            if (driver != null) {
                if (latestDriver == null) {
                    latestDriver = driver;
                } else {
                    // A later driver replaces the kept one only when compareTo returns exactly -1.
                    if (latestDriver.compareTo(driver) == -1) {
                        latestDriver = driver;
                    }
                }
            }
        }
        return latestDriver;
    }
}
