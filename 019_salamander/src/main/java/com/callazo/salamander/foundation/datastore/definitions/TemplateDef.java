package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

/**
 * Definition of a library record; the members are those its database implementation
 * (TemplateDefInstance) provides.
 */
public interface TemplateDef extends Identifiable {
    /** The file format of a template; the stored file name is the reference name plus "." and this. */
    enum Type {
        xml,
        odt,
        logicsymbol
    }


    long getID();

    String getDBTableName();

    void setID( long newID);

    String getReferenceName();

    void setReferenceName(String newReferenceName);

    byte[] getData();

    void setData(byte[] newData);

    Type getType();

    void setType(Type newTemplateDefType);

    void save();

    void saveSourceControl() throws DatabaseException;

    String getFileName();

    boolean delete();

    void update(String templateRefName, byte[] templateFileData, String comment);

    void setComment(String comment);

    void setParentID(long parent_id);

    void setParentName(String parent_name);

    void setSourceID(String source_id);
}
