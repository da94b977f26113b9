package com.callazo.salamander.foundation.datastore.importdb.i18n;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.NoteDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NNoteMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NTranslationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SupportedLocaleMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;

import org.dom4j.Element;

/**
 * Applies one translation element from an imported file to an existing key. For the library
 * default locale it replaces the key's notes; for any other locale it updates that locale's
 * translation text.
 */
public class KeyImporter
{
  private SupportedLocaleDef supportedLocaleDef;
  
  public void importKey(Element keyRoot, SupportedLocaleDef locale, SALCrossDatabase salCrossDatabase)
  {
    SupportedLocaleDef salDefaultLocale = SupportedLocaleMapper.findDefault(salCrossDatabase);
    // Kept in a field because updateTranslationInfo reads it, and each call overwrites it with the
    // locale of that call.
    supportedLocaleDef = locale;

	  // A null element is ignored.
	  if (keyRoot != null)
	  {
	    String key = keyRoot.attributeValue("key");
	    // Keys are only matched, never created; an unknown key is reported and skipped.
	    KeyDef keyDef = I18NKeyMapper.findByGeneratedKey(salCrossDatabase, key);
	    
	    if (keyDef != null)
	    {
       if (locale.equals(salDefaultLocale))
        updateNotes(keyRoot, keyDef, salCrossDatabase);
       else
        updateTranslationInfo(keyRoot, keyDef, salCrossDatabase);
	    }
	    else
	      System.out.println("Could not find key - " + key);      
	  }
  }
  
  /**
   * Updates the notes for a specified key defintion with the information from the XML.
   * @param keyRoot name of the element in the translation file for this key
   * @param keyDef key definition 
   * @param salCrossDatabase Database to get the key definitions from.
   */
  private void updateNotes(Element keyRoot, KeyDef keyDef, SALCrossDatabase salCrossDatabase)
  {
    /* First get the notes based on the keyDef ID and delete them */
    List<NoteDef> noteDefs = I18NNoteMapper.findByKeyID(salCrossDatabase, keyDef.getID());
    // All existing notes are deleted first, so after import the key holds exactly the notes in the
    // file, or none if the element has no note children.
    for (NoteDef noteDef : noteDefs) {
      noteDef.delete();
    }

    /* Now create new notes as defined in the translation file. */
    List<Element> noteElements = keyRoot.elements("note");
    for (Element noteElement : noteElements)
    {
      // A failed note is reported and the remaining notes are still created.
      try {
        I18NNoteMapper.create(salCrossDatabase, noteElement.getText(), keyDef);
      } catch (DatabaseException e) {
        System.out.println("Could not create note for key - " + keyDef.getGeneratedKey());
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Updates the translation information (variant info) for a specified key definition.
   * @param keyRoot name of the element in the translation file for this key
   * @param keyDef key definition
   * @param salCrossDatabase Database to get the key definitions from.
   */
  private void updateTranslationInfo(Element keyRoot, KeyDef keyDef, SALCrossDatabase salCrossDatabase)
  {
    String variant = keyRoot.element("variant").getText();
		// Only an existing translation row is updated; a missing one is reported, not created.
		TranslationDef translationDef = I18NTranslationMapper.findByResourceKeyAndLocale(salCrossDatabase,
		                                                                              supportedLocaleDef, keyDef.getID());

		if (translationDef != null)
		  translationDef.update(variant);
		else
		  System.out.println(  "Could not find translation entry for language " + supportedLocaleDef.getLocale().getDisplayName()
		            + " variant - " + variant);
  }
}
