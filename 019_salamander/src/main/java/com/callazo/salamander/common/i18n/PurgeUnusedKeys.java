/*
 * Deletes every i18n key that has no recorded usages, printing each key's text and generated key
 * before deleting it. Keys with at least one usage are left alone.
 */
package com.callazo.salamander.common.i18n;

import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;

public class PurgeUnusedKeys {
    public static void purgeUnusedKeys(SALCrossDatabase salCrossDatabase) {
        List<KeyDef> keyDefs = I18NKeyMapper.findAll(salCrossDatabase);
        for(KeyDef keyDef: keyDefs) {
            if(keyDef.getKeyUsages().isEmpty()) {
                System.out.println("Deleted Key with text - " + keyDef.getKeyText() + " and generated key - " + keyDef.getGeneratedKey());
                keyDef.delete();
            }
        }
    }
}
