package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The query plumbing the mappers share: run a select and turn its rows into definitions. A
 * failing query is printed and gives null or an empty list, as in the other mappers.
 */
final class MapperSupport {

    interface Extractor<T> {
        T extract(Result result) throws DatabaseException;
    }

    private MapperSupport() {
    }

    static <T> T selectSingle(SALCrossDatabase database, final Query query, final Extractor<T> extractor) {
        try {
            return database.runQuery(access -> {
                Result result = access.execute(query);
                return result.next() ? extractor.extract(result) : null;
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    }

    static <T> List<T> selectMultiple(SALCrossDatabase database, final Query query, final Extractor<T> extractor) {
        try {
            return database.runQuery(access -> {
                List<T> list = new ArrayList<T>();
                Result result = access.execute(query);
                while (result.next())
                    list.add(extractor.extract(result));
                return list;
            });
        } catch (DatabaseException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /** The value, or 0 for null (a column without a value). */
    static long zeroIfNull(Long value) {
        return value == null ? 0L : value;
    }

    /** The enum constant of this name, or null for null or an unknown name. */
    static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        if (name == null)
            return null;
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String fromEnum(Enum<?> value) {
        return value == null ? null : value.name();
    }
}
