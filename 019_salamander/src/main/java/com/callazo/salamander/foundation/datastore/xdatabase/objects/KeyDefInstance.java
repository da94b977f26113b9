/*
 * Holds one I18N key row: its ID, the generated resource key and the source text it came from.
 * Notes, usages and translations are fetched by key ID through their mappers on each request.
 * delete removes those dependents before the key itself. generateUniqueKey turns free text into a
 * key that is not yet present in the table, using truncation and numeric suffixes.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.NoteDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.TranslationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NNoteMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NTranslationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Implements the KeyDef interface. Reflects a single row from the
 * I18N Key table in the cross-database.
 */
public class KeyDefInstance implements KeyDef {
    private SALCrossDatabase database;
    private long id;
    /**
     * Identifier produced from keyText by generateUniqueKey, which checks it against existing rows
     * through findByGeneratedKey.
     */
    private String generatedKey;
    private String keyText;

    public KeyDefInstance(SALCrossDatabase database){
        this.database = database;
    }

	public long getID() {
		return id;
	}

    public void setID(long id){
        this.id = id;
    }

	public String getGeneratedKey() {
		return generatedKey;
	}

	public void setGeneratedKey(String generatedKey) {
		this.generatedKey = generatedKey;
	}

	public String getKeyText() {
		return keyText;
	}

	public void setKeyText(String keyText) {
		this.keyText = keyText;
	}

	public List<NoteDef> getNotes(){
		// Queried on each call, so the list reflects the table at that moment rather than a cached
		// copy.
		return I18NNoteMapper.findByKeyID(database, this.id);
	}

	public List<KeyUsageDef> getKeyUsages(){
		return I18NKeyUsageMapper.findByKeyID(database, this.id);
	}

	public void save(){
        try {
            I18NKeyMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean delete() {
		boolean success = true;
		// Delete all notes for this resource key
		List<NoteDef> noteDefs = getNotes();
		// Every dependent is attempted even after one fails; a failure only clears success, which
		// later blocks deletion of the key row.
		for(NoteDef noteDef : noteDefs){
			if(!noteDef.delete()){
                success = false;
            }
        }
		// Delete all usage entries for this resource key
		List<KeyUsageDef> keyUsageDefs = getKeyUsages();
		for(KeyUsageDef keyUsageDef : keyUsageDefs){
			if(!keyUsageDef.delete()){
                success = false;
            }
        }
		// Delete all translations for this resource key
		List<TranslationDef> translationDefs = I18NTranslationMapper.findAllByResourceKey(database, this.id);
		for(TranslationDef translationDef : translationDefs){
            if(!translationDef.delete()){
                success = false;
            }
        }
		// Delete the key only if the above three finished successfully (without errors)
        try {
			if(success){
			    I18NKeyMapper.delete(database, this.id);
			}
		}catch (DatabaseException e){
            // A failure here also reports false, even though the dependents above have already
            // been removed.
            success = false;
            e.printStackTrace();
        }
        return success;
    }

	public String generateUniqueKey(String keyText){
		String generatedKey = StringUtility.convertStringToResourceKey(keyText);
		// Keys over 60 characters are cut to 59 and then back to the last underscore; if that
		// underscore sits at index 52, the key keeps its first 52 characters.
		if(generatedKey.length() > 60){
			generatedKey = generatedKey.substring(0, 59);
			generatedKey = generatedKey.substring(0,generatedKey.lastIndexOf('_'));
		}else if(generatedKey.length() == 0){
			// Text that converts to an empty key gets the fixed key k_1 before the clash check.
			generatedKey = "k_1";
		}
		KeyDef keyDef = I18NKeyMapper.findByGeneratedKey(database, generatedKey);
		if(keyDef == null){
			return generatedKey;
		}else{
			// On a clash, suffixes start at 2 and count up: if hello and hello2 already exist, the
			// loop tries hello2, then hello3, and returns hello3.
			String baseText = generatedKey;
			int index = 2;
			boolean keepSearching = true;
			while(keepSearching){
				generatedKey = baseText + index;
				keepSearching = I18NKeyMapper.findByGeneratedKey(database, generatedKey) != null;
				index++;
			}
		}
		return generatedKey;
	}

    public String toString(){
        return      "id=" + id +
				" generatedKey='" + generatedKey + '\'' +
				" keyText='" + keyText + '\'';
    }

	@Override
	public int hashCode() {
		// Built by reflection over this object's fields, while equals compares only ID, generated
		// key and key text.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object object) {
		if(!(object instanceof KeyDef)){
            return false;
        }

        KeyDef otherObject = (KeyDef) object;
        return  otherObject.getID() == this.id &&
                SALDefinitionUtility.areEqual(otherObject.getGeneratedKey(), this.generatedKey) &&
                SALDefinitionUtility.areEqual(otherObject.getKeyText(), this.keyText);
    }
}
