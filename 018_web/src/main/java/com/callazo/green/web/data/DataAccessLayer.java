package com.callazo.green.web.data;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;

/**
 * Reads and changes the entries of one kind of data (core nodes, discovered devices, ...): finds
 * them by id or path, walks parents and children, adds and deletes entries, and tells registered
 * owners of changes to the attributes they watch. Changes are kept until commit (or dropped by
 * reset); close ends the layer.
 */
public interface DataAccessLayer {

    DataEntry queryById(Object id) throws DataEntryNotFoundException;

    DataEntry queryByPath(String path) throws DataEntryNotFoundException;

    DataEntry queryByRelativePath(DataEntry entry, String path) throws DataEntryNotFoundException;

    DataEntry getParent(DataEntry child);

    List getChildren(DataEntry parent);

    boolean hasFilteredChildren(DataEntry parent, Predicate filter);

    List getFilteredChildren(DataEntry parent, Predicate filter);

    /**
     * @return the virtual entries that stand for the given entry
     */
    List<DataEntry> getVirtualReferences(DataEntry entry);

    /**
     * @return the attribute of that name as this layer reads it
     */
    DataAttribute getAttributeConstant(String id);

    /**
     * @return the filter as it applies to this layer's entries
     */
    Predicate bindFilter(Predicate filter);

    DataEntry add(DataEntry parent, Object type) throws DataEntryAddException;

    void delete(DataEntry entry) throws DataEntryDeleteException;

    void register(Object owner, DataEntry entry, Set attributes, boolean structural);

    boolean registered(Object owner, Object entryId);

    void unregister(Object owner, Object entryId);

    void unregisterAll();

    void commit();

    void reset();

    void close();
}
