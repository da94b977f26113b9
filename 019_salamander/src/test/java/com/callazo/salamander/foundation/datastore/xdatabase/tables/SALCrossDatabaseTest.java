/*
 * Checks that a library database made by one SALCrossDatabase can be closed and then opened by a
 * second instance, and that opening a database with no schema fails. Each instance calls
 * initialize(Sal.OEM_TEST) before createDatabase or openDatabase. Both instances reach the same
 * data because info gives them the same named in-memory H2 database. The helper locales reads rows
 * through runQuery, so it depends on a connection being open.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.salamander.foundation.types.Sal;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Creating a library database and opening it again, on an in-memory database in PostgreSQL mode
 * standing in for the PostgreSQL server.
 */
class SALCrossDatabaseTest {

    private static DatabaseConnectionInfo info(String name) {
        // DB_CLOSE_DELAY=-1 keeps a named in-memory database alive after its last connection
        // closes. That is why "created" still exists when the second instance opens it.
        // NON_KEYWORDS lets VALUE and USER be used as identifiers. The name "empty" points to a
        // separate database that no test ever creates tables in.
        return new DatabaseConnectionInfo("jdbc:h2:mem:" + name + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,USER",
                "author", "secret");
    }

    private static List<String> locales(final SALCrossDatabase database) throws DatabaseException {
        return database.runQuery(access -> {
            List<String> found = new ArrayList<>();
            // Only rows whose defaultLocale column holds are selected. Their locale strings are
            // collected in the order the result returns them.
            Result result = access.execute(database.buildSelect(database.supportedLocaleTable.localeString,
                    database.supportedLocaleTable.defaultLocale).where(database.supportedLocaleTable.defaultLocale));
            while (result.next())
                found.add(result.get(database.supportedLocaleTable.localeString));
            return found;
        });
    }

    @Test
    void createdDatabaseOpensWithItsFirstRows() throws Exception {
        SALCrossDatabase created = new SALCrossDatabase();
        created.initialize(Sal.OEM_TEST);
        created.createDatabase(info("created"));
        assertTrue(created.isConnected());
        // The creating instance is closed before the second one opens, so the reopen sees only
        // what was committed to the shared in-memory database.
        created.closeDatabase();

        SALCrossDatabase opened = new SALCrossDatabase();
        opened.initialize(Sal.OEM_TEST);
        opened.openDatabase(info("created"));
        assertEquals(List.of("en"), locales(opened));
        String accessLevel = opened.runQuery(access -> {
            Result result = access.execute(opened.buildSelect(opened.accessControlTable.accessLevel)
                    .where(opened.accessControlTable.userName.eq("author")));
            // Gives null when no access-control row has user name "author", which is the user
            // passed in info.
            return result.next() ? result.get(opened.accessControlTable.accessLevel) : null;
        });
        assertEquals("full", accessLevel);
        opened.closeDatabase();
    }

    @Test
    void databaseWithoutSchemaIsRefused() {
        SALCrossDatabase database = new SALCrossDatabase();
        database.initialize(Sal.OEM_TEST);
        assertThrows(DatabaseException.class, () -> database.openDatabase(info("empty")));
        // After the failed open, running a query through the instance is expected to throw
        // IllegalStateException rather than DatabaseException.
        assertThrows(IllegalStateException.class, () -> locales(database));
    }
}
