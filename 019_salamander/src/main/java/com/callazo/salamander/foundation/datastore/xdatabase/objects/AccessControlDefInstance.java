/*
 * Holds one access-control row (user name, password, access level and id) in memory and hands
 * persistence to AccessControlMapper, using the database given to the constructor. Setters change
 * only the fields; nothing is written until save is called.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.AccessControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AccessControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

public class AccessControlDefInstance implements AccessControlDef
{
    private SALCrossDatabase database;
    private long id;
    private String userName;
    private String password;
    private AccessLevel accessLevel;

    public AccessControlDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }

    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    /**
     * Reads the table name from the schema on the database passed to the constructor.
     */
    public String getDBTableName()
    {
        return database.accessControlTable.tableSchema.getName();
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setAccessLevel(AccessLevel accessLevel)
    {
        this.accessLevel = accessLevel;
    }

    public AccessLevel getAccessLevel()
    {
        return accessLevel;
    }

    /**
     * Database errors are rethrown unchecked, so the caller can tell that the save did not
     * happen.
     */
    public void save()
    {
        try
        {
            AccessControlMapper.save(database, this);
        }
        catch (DatabaseException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike save, a failure here is printed and reported as false rather than thrown.
     */
    public boolean delete()
    {
        try
        {
            AccessControlMapper.delete(database, getID());
            return true;
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String toString()
    {
        // The password is left out of the string.
        return "id=" + id +
            " userName='" + userName + '\'' +
            " accessLevel=" + accessLevel;
    }

    @Override
    public boolean equals(Object object)
    {
        // Accepts any AccessControlDef, comparing user name, password and access level through
        // SALDefinitionUtility.areEqual and the id by value.
        if(!(object instanceof AccessControlDef))
            return false;

        AccessControlDef otherDefinition = (AccessControlDef)object;

        return SALDefinitionUtility.areEqual(otherDefinition.getUserName(), this.userName) &&
                SALDefinitionUtility.areEqual(otherDefinition.getPassword(), this.password) &&
                SALDefinitionUtility.areEqual(otherDefinition.getAccessLevel(), this.accessLevel) &&
                otherDefinition.getID() == this.id;
    }
}
