/*
 * Authors a library through its mapper classes, on a fresh in-memory H2 database for each test.
 * The tests check what creation adds, how versions are kept apart, and how bytes, passwords and
 * sequence HTML are stored. They also cover how deletes and failed saves behave. Before each test
 * a uniquely named database is created for the OEM_TEST type, the current user is set and one
 * published air-handler category is added; it is closed again after each test. Helpers create
 * air-handler equipment, add ICEs and read a stored password straight from the access-control
 * table, bypassing the mapper.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.SalamanderExample;
import com.callazo.salamander.foundation.datastore.definitions.AccessControlDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewScreenDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.definitions.PermissionsDef;
import com.callazo.salamander.foundation.datastore.factory.PointListFactory;
import com.callazo.salamander.foundation.datastore.factory.SchematicFactory;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.EquipmentCategoryDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.ICEDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.PermissionsFileType;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.SequenceIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Authoring a library database through its mappers, on an in-memory database in PostgreSQL mode
 * standing in for the PostgreSQL server.
 */
class LibraryAuthoringTest {

    /**
     * Both fields are set anew before each test; category is the one createAhu files equipment
     * under.
     */
    private SALCrossDatabase database;
    private EquipmentCategoryDefInstance category;

    @BeforeEach
    void createLibrary() throws Exception {
        database = new SALCrossDatabase();
        database.initialize(Sal.OEM_TEST);
        // System.nanoTime in the name gives each test its own database, so data kept alive by
        // DB_CLOSE_DELAY=-1 cannot carry over from an earlier test.
        database.createDatabase(new DatabaseConnectionInfo(
                "jdbc:h2:mem:authoring" + System.nanoTime() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,USER",
                "author", "secret"));
        database.setCurrentUserName("author");
        category = new EquipmentCategoryDefInstance(database);
        category.setReferenceName("air_handlers");
        category.setResourceID(ResourceMapper.createResourceDef(database, Locale.ENGLISH, "Air Handlers", null).getID());
        category.setPublish(true);
        EquipmentCategoryMapper.add(database, category);
    }

    @AfterEach
    void close() {
        database.closeDatabase();
    }

    /**
     * Every call creates the same vav_ahu equipment with major version "2", differing only in the
     * minor version passed in; all the flags after the category are the same on every call.
     */
    private EquipmentDef createAhu(String minorVersion) throws Exception {
        return EquipmentMapper.createEquipment(database, "vav_ahu", Locale.ENGLISH, "VAV Air Handler", "2", minorVersion,
                category, 1, true, true, "ahu.png", false, true, false, false, "");
    }

    @Test
    void newEquipmentGetsItsScreensAndPermissions() throws Exception {
        EquipmentDef created = createAhu("1");

        // Looked up by major "2" and minor "1", the values createAhu("1") used.
        EquipmentDef found = EquipmentMapper.findByReferenceNameAndVersion(database, "vav_ahu", "2", "1");
        assertNotNull(found);
        assertEquals(created.getID(), found.getID());
        assertEquals("VAV Air Handler", found.getDisplayName(Locale.ENGLISH));
        assertEquals("Air Handlers", found.getEquipmentCategory().getDisplayName(Locale.ENGLISH));

        List<String> screens = new ArrayList<>();
        for (BacviewScreenDef screen : found.getBacviewScreens())
            screens.add(screen.getScreenName());
        // Creating the equipment also created three BACview screens, returned in this order.
        assertEquals(List.of("standby", "home", "admin"), screens);

        PermissionsDef logicPermissions = found.getPermissions(PermissionsFileType.logic);
        // Creation also gave the logic file permissions that allow upload and edit.
        assertTrue(logicPermissions.isPermitUpload() && logicPermissions.isPermitEdit());
    }

    @Test
    void versionsOfOneEquipmentAreKeptApart() throws Exception {
        createAhu("1");
        createAhu("2");

        // Both versions share the reference name, so finding by name alone returns two.
        assertEquals(2, EquipmentMapper.findByReferenceName(database, "vav_ahu").size());
        assertNotNull(EquipmentMapper.findByReferenceNameAndVersion(database, "vav_ahu", "2", "2"));
        // A lookup for a version that does not exist returns null instead of throwing.
        assertNull(EquipmentMapper.findByReferenceNameAndVersion(database, "vav_ahu", "3", "1"));
    }

    @Test
    void aPointListOfAnIceThatIsNotThereIsEmpty() throws Exception {
        createAhu("1");
        // Here the version is one dotted string, major then minor, so createAhu("1") is "2.1"; an
        // ICE that does not exist gives an empty list, not an error.
        assertEquals(0, PointListFactory.getPointList("vav_ahu", "2.1", "no_such_ice", null, database).getSize());
    }

    @Test
    void schematicComesBackWithItsStoredBytes() throws Exception {
        // Bytes 0xE9 and 0xFF do not form valid UTF-8 here, so a store that decoded the drawing as
        // text would not give these exact bytes back.
        byte[] drawing = {'<', 'd', '>', (byte) 0xE9, (byte) 0xFF, '<', '/', 'd', '>'};
        SchematicMapper.createSchematicDef(database, SchematicType.dxf, drawing, null, "ahu.dxf", createAhu("1"), SchematicIdentifier.base);
        // The schematic is found by the equipment's reference name, dotted version and type, not
        // by its own ID.
        assertArrayEquals(drawing, SchematicFactory.loadAsStream("vav_ahu", "2.1", SchematicType.dxf, database).readAllBytes());
    }

    private String storedPassword(String userName) throws Exception {
        // Runs one query on the raw column and returns null when no row has this user name.
        return database.runQuery(access -> {
            Result result = access.execute(database.buildSelect(database.accessControlTable.password)
                    .where(database.accessControlTable.userName.eq(userName)));
            return result.next() ? result.get(database.accessControlTable.password) : null;
        });
    }

    @Test
    void accessControlPasswordsAreStoredEncrypted() throws Exception {
        AccessControlMapper.create(database, "designer", "d3sign!", AccessControlDef.AccessLevel.read_only);

        AccessControlDef designer = AccessControlMapper.findByUserName(database, "designer");
        // The mapper hands back the clear password, while the stored column, checked below, must
        // not contain it.
        assertEquals("d3sign!", designer.getPassword());
        assertEquals(AccessControlDef.AccessLevel.read_only, designer.getAccessLevel());
        // This only proves that the stored text does not contain the clear password; it says
        // nothing about which encryption is used.
        assertFalse(storedPassword("designer").contains("d3sign"));
        // the database's creator is seeded with the connection's password, encrypted the same way
        assertEquals("secret", AccessControlMapper.findByUserName(database, "author").getPassword());
        assertEquals(AccessControlDef.AccessLevel.full, AccessControlMapper.findByUserName(database, "author").getAccessLevel());

        // save stores the changed password the same way, so reading the row again gives the new
        // clear text.
        designer.setPassword("changed");
        designer.save();
        assertEquals("changed", AccessControlMapper.findByUserName(database, "designer").getPassword());
    }

    @Test
    void rowWithAPasswordThatIsNotEncryptedIsNotRead() throws Exception {
        // Inserted straight into the table, bypassing the mapper, so the password column holds
        // text the mapper never encrypted.
        database.insert(new SetExpression[]{database.accessControlTable.userName.set("plain"),
                database.accessControlTable.password.set("cGcoeB1rtTJ5xGGiNCScl06pMV=="),
                database.accessControlTable.accessLevel.set("full")});

        // Reading that row throws IllegalStateException instead of returning the stored text;
        // other rows stay readable, as the next line shows.
        assertThrows(IllegalStateException.class, () -> AccessControlMapper.findByUserName(database, "plain"));
        assertEquals("secret", AccessControlMapper.findByUserName(database, "author").getPassword());
    }

    /**
     * Each call makes a new Fans ICE category for the given equipment, then an ICE with its own
     * display-name resource, and adds it.
     */
    private ICEDef addIce(EquipmentDef equipment, String referenceName) throws Exception {
        ICEDefInstance ice = new ICEDefInstance(database);
        ice.setICECategory(ICECategoryMapper.createICECategoryDef(database, Locale.ENGLISH, "Fans", true, equipment, 1, true, true, true));
        ice.setReferenceName(referenceName);
        ice.setResourceID(ResourceMapper.createResourceDef(database, Locale.ENGLISH, referenceName, null).getID());
        ICEMapper.add(database, ice);
        return ice;
    }

    @Test
    void deletingAnOptionDeletesItsAlarms() throws Exception {
        // The option belongs to a fan ICE on a new air handler.
        OptionDef option = OptionMapper.createOptionDef(database, "vfd", Locale.ENGLISH, "VFD", addIce(createAhu("1"), "fan"), true, 1, true, false);
        BACViewAlarmMapper.createBacviewAlarmDef(database, Locale.ENGLISH, "vfd_fault", "VFD fault", true, null, option, BacviewIdentifier.base);

        // delete returns true, and deleting the option also removed its alarms, so none remain
        // under its ID.
        assertTrue(option.delete());
        assertTrue(BACViewAlarmMapper.findByOptionID(database, option.getID()).isEmpty());
    }

    @Test
    void aLinkToADeletedIceCanBeDeleted() throws Exception {
        EquipmentDef ahu = createAhu("1");
        ICEDef damper = addIce(ahu, "damper");
        LinkDef link = LinkMapper.createLinkDef(database, addIce(ahu, "fan"), damper, "interlock");
        // The damper is deleted first, so the link's target is already gone when the link itself
        // is deleted.
        assertTrue(damper.delete());

        assertTrue(link.delete());
        assertNull(LinkMapper.findByID(database, link.getID()));
    }

    @Test
    void aStandaloneGraphicCanBeAddedAndDeleted() throws Exception {
        // The graphic belongs to no equipment or ICE; its data is a signed view built from the
        // example's fan graphic.
        GraphicDef graphic = GraphicMapper.createGraphicDef(database, SalamanderExample.signedView(SalamanderExample.FAN_GRAPHIC), "new", "fan.cjv", null, null, null, false, GraphicIdentifier.base);

        assertTrue(graphic.delete());
        assertNull(GraphicMapper.findByID(database, graphic.getID()));
    }

    @Test
    void sequenceTextKeepsItsEscapesInHtml() throws Exception {
        // The input wraps the text in a div; getSequenceHtml returns what is inside the div, with
        // entities such as &amp; and &lt; still escaped.
        SequenceOfOperationDef sequence = SequenceOfOperationMapper.createSequenceOfOperationDef(database, Locale.ENGLISH,
                "<div>Fan &amp; damper open when T &lt; 5 <b>C</b></div>", SequenceOfOperationDef.Type.spec, addIce(createAhu("1"), "fan"), null, SequenceIdentifier.base);

        assertEquals("Fan &amp; damper open when T &lt; 5 <b>C</b>", sequence.getSequenceHtml(Locale.ENGLISH));
    }

    @Test
    void equipmentWithoutRestrictionIsUpdatedAndAFailedSaveIsReported() throws Exception {
        EquipmentDef ahu = createAhu("1");
        // The update passes null as its last argument, and the reloaded equipment has no
        // restriction.
        ahu.update("vav_ahu", "2", "1", "VAV Air Handler", Locale.ENGLISH, 1, true, true, "ahu.png", false, true, false, false, false, null);
        assertNull(EquipmentMapper.findByID(database, ahu.getID()).getRestriction());

        // This value makes save fail, and the failure reaches the caller as a RuntimeException.
        ahu.setRestriction("longer than six");
        assertThrows(RuntimeException.class, ahu::save);
    }
}
