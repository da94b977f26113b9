package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;

/**
 * Reading and writing access to a database, given to an UpdateTask.
 */
public interface DatabaseWriteAccess extends DatabaseReadAccess {
    void execute(Update update) throws DatabaseException;

    Number insert(SetExpression... values) throws DatabaseException;
}
