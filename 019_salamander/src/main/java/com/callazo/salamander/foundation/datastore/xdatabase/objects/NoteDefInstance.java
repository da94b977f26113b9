/*
 * Holds one internationalization note, a text tied to a key record by id, and saves or deletes it
 * through I18NNoteMapper. Only the key's id is stored, and getKeyDef looks the key up again on
 * each call. save rethrows database failures unchecked, while delete prints them and returns
 * false.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.NoteDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NNoteMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class NoteDefInstance implements NoteDef
{
    private SALCrossDatabase database;
    private long id;
    private String text;
    private long keyID;

    public NoteDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    @Override
    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void save() {
        try {
            I18NNoteMapper.save(database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        try {
            I18NNoteMapper.delete(database, id);
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This overload takes a raw key id; the other copies the id from a KeyDef. Neither checks that
     * the key exists.
     */
    @Override
    public void setKeyDef(long keyID) {
        this.keyID = keyID;
    }

    @Override
    public void setKeyDef(KeyDef keyDef) {
        keyID= keyDef.getID();
    }

    @Override
    public KeyDef getKeyDef() {
        return I18NKeyMapper.findByID(database, keyID);
    }

    @Override
    public long getKeyDefID() {
        return keyID;
    }

    @Override
    public String toString() {
        return "id=" + id +
                " text='" + text + '\'' +
                " keyID=" + keyID;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof NoteDef)) return false;
        NoteDef otherObject = (NoteDef) object;
        // Equal when the id, key id and text match. The key record itself is never fetched for the
        // comparison.
        return (otherObject.getID() == id)
                && (otherObject.getKeyDefID() == keyID)
                && (SALDefinitionUtility.areEqual(otherObject.getText(), text));
    }

}
