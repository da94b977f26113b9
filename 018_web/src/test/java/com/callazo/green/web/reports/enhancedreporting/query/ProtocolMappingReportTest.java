/*
 * Each test starts a core database in a temporary base directory, stores a report node and
 * protocol mapping entries under one site, then builds the report metadata for that site. It
 * checks which nodes the report starts from and which tree types it allows. Setup and teardown
 * share the session field and run in mirrored order: property, server, session on the way in, then
 * session, server, property on the way out.
 */
package com.callazo.green.web.reports.enhancedreporting.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.report.layout.ReportDefinition;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report whose layout names the protocol mapping resolver starts at the BACnet objects the
 * location's protocol mappings name, in the network tree only.
 */
class ProtocolMappingReportTest {
    private static final String SITE = "/trees/geographic/site";
    private CoreDataSession session;

    @BeforeEach
    void startCore(@TempDir File base) throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.getPath());
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        session = CoreDataSession.open();
    }

    @AfterEach
    void stopCore() {
        session.close();
        CoreDatabaseServer.stop();
        // Cleared so the temporary path does not carry over into later tests run in the same JVM.
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    /**
     * Writes the protocol node's type and one mapping entry whose ~target is the object that entry
     * names.
     */
    private static void entry(String protocol, String entry, String target) {
        CoreDatabaseServer.putNode(SITE + "/" + protocol + "/~nodetype", "503");
        CoreDatabaseServer.putNode(SITE + "/" + protocol + "/" + entry + "/~target", target);
    }

    @Test
    void startsAtTheMappedObjectsOfTheLocationsProtocolsOtherThanBacnet() throws Exception {
        CoreDatabaseServer.putNode(SITE + "/reports/mapping/~nodetype", "35");
        CoreDatabaseServer.putNode(SITE + "/reports/mapping/layout/params/location_resolver", "ProtocolMappingLocationResoler");
        entry("lon", "nv1", "/trees/network/dev1/av1");
        entry("lon", "nv2", "/trees/network/dev1/bv2");
        // nv3 maps to the same object as nv1, and the expected list holds that object once. The
        // bacnet entry and the unmapped node with no ~target are both left out.
        entry("lon", "nv3", "/trees/network/dev1/av1");
        entry("modbus", "reg1", "/trees/network/dev2/av7");
        entry("bacnet", "obj1", "/trees/network/dev3/av9");
        CoreDatabaseServer.putNode(SITE + "/lon/unmapped", "");

        CoreNodeReportMetaData metaData = new CoreNodeReportMetaData(new ReportDefinition(session.getExpectedNode(SITE + "/reports/mapping"))
                .getLayoutDefinition(), session.getExpectedNode(SITE));
        assertEquals(List.of("/trees/network/dev1/av1", "/trees/network/dev1/bv2", "/trees/network/dev2/av7"), metaData.getLocationNodes());
        assertEquals(List.of("network"), metaData.getAllowedTreeTypes());
    }
}
