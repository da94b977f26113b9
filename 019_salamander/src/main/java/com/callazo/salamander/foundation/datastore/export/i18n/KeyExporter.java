/*
 * Turns one key into a standalone translation element for a given locale: the key goes in as an
 * attribute, each stored note becomes a note child, and a variant child holds the stored
 * translation together with new and approved flags. The locale passed to export is kept in a field
 * that addTranslationInfo reads, so export must set it before the helpers run. One instance can be
 * reused across keys and locales.
 */
package com.callazo.salamander.foundation.datastore.export.i18n;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.NoteDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NNoteMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NTranslationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;

import org.dom4j.Element;

public class KeyExporter {
    private SupportedLocaleDef supportedLocaleDef;

    /**
     * Returns null when keyDef is null; otherwise a new element the caller attaches to its own
     * tree.
     */
    public Element export(KeyDef keyDef, SupportedLocaleDef locale, SALCrossDatabase salCrossDatabase) {
        this.supportedLocaleDef = locale;

        Element keyRoot = null;

        if (keyDef != null) {
            keyRoot = Dom4JUtility.createDocument("translation");

            keyRoot.addAttribute("key", keyDef.getGeneratedKey());

            //add notes
            addNotes(keyRoot, keyDef, salCrossDatabase);

            //add TranslationDef info
            addTranslationInfo(keyRoot, keyDef, salCrossDatabase);
        }

        return keyRoot;
    }

    private void addNotes(Element keyRoot, KeyDef keyDef, SALCrossDatabase salCrossDatabase) {
        List<NoteDef> noteDefs = I18NNoteMapper.findByKeyID(salCrossDatabase, keyDef.getID());

        // A null or empty note list adds no note elements; notes appear in the order the mapper
        // returns them.
        if ((noteDefs != null) && !noteDefs.isEmpty()) {
            for (NoteDef noteDef : noteDefs) {
                Element noteElement = keyRoot.addElement("note");
                noteElement.setText(noteDef.getText());
            }
        }
    }

    private void addTranslationInfo(Element keyRoot, KeyDef keyDef, SALCrossDatabase salCrossDatabase) {
        TranslationDef translationDef = I18NTranslationMapper.findByResourceKeyAndLocale(salCrossDatabase, supportedLocaleDef, keyDef.getID());
        // Added after the notes, so the variant element always follows them in the output.
        Element variantElement = keyRoot.addElement("variant");

        String variant = translationDef.getVariant();
        boolean isNew = true;
        boolean isApproved = false;

        // A non-empty variant counts as translated: variant "Bonjour" gives new=false,
        // approved=true, while null or "" gives new=true, approved=false, so the two flags always
        // disagree.
        if ((variant != null) && (variant.length() > 0)) {
            isNew = false;
            isApproved = true;
        }
        keyRoot.addAttribute("new", String.valueOf(isNew));
        keyRoot.addAttribute("approved", String.valueOf(isApproved));

        variantElement.setText(variant);
    }
}
