package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.io.IOException;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the tables of CCN devices and forces their variables over a CCN/IP connection. The list
 * of a device's tables is kept once read, to find tables by name, until resetTableList.
 */
public class CcnServiceHelper {
    private final CcnClientRequestProcessor service;
    private final Map<CcnAddress, List<CcnTable>> tableLists = new HashMap<CcnAddress, List<CcnTable>>();

    public CcnServiceHelper(CcnClientRequestProcessor service) {
        this.service = service;
    }

    public CcnClientRequestProcessor getService() {
        return service;
    }

    /** Forgets the table lists read so far. */
    public void resetTableList() {
        synchronized (tableLists) {
            tableLists.clear();
        }
    }

    /** Block block (1 and up) of the table of the type and instance. */
    public CcnBlock readTableBlock(int bus, int element, int type, int block, int instance) throws CJException {
        CcnMessage answer = service.request(CcnMessage.READ_BLOCK, bus, element,
                new CcnMessage.Writer().u16(type).u8(instance).u8(block).toByteArray());
        try {
            return new CcnBlock(answer.getData());
        } catch (IOException e) {
            throw new CJException("Device (" + bus + "," + element + ") sent a block that cannot be read", e);
        }
    }

    /** Block block of the table of the name (of the type, when type is not 0). */
    public CcnBlock readTableBlock(int bus, int element, String name, int type, int block) throws CJException {
        CcnTable table = findTable(bus, element, name, type);
        return readTableBlock(bus, element, table.getType(), block, table.getNumber());
    }

    /** The table of the type and instance, with its first block read. */
    public CcnTable getTable(int bus, int element, int type, int instance) throws CJException {
        return CcnTable.create(this, bus, element, readTableBlock(bus, element, type, 1, instance));
    }

    /** The table of the name, with its first block read. @throws NackException when the device has none */
    public CcnTable getTable(int bus, int element, String name) throws CJException {
        CcnTable table = findTable(bus, element, name, 0);
        return getTable(bus, element, table.getType(), table.getNumber());
    }

    /**
     * The data table dataName of a point-of-control definition: the device's table of that name,
     * whose points the definition pocDefName lays out.
     * @throws NackException when the device has no such table
     */
    public CcnTable getTable(int bus, int element, String pocDefName, String dataName) throws CJException {
        try {
            return getTable(bus, element, dataName);
        } catch (NackException e) {
            throw new NackException("Device (" + bus + "," + element + ") has no data table " + dataName + " of " + pocDefName);
        }
    }

    private CcnTable findTable(int bus, int element, String name, int type) throws CJException {
        for (CcnTable table : getTableList(bus, element, type, Integer.MAX_VALUE)) {
            if (table.getName().trim().equalsIgnoreCase(name.trim()))
                return table;
        }
        throw new NackException("Device (" + bus + "," + element + ") has no table " + name);
    }

    /**
     * The device's tables (not read), of the type when it is not 0, at most max of them.
     */
    public List<CcnTable> getTableList(int bus, int element, int type, int max) throws CJException {
        CcnAddress address = new CcnAddress(bus, element);
        List<CcnTable> all;
        synchronized (tableLists) {
            all = tableLists.get(address);
        }
        if (all == null) {
            CcnMessage answer = service.request(CcnMessage.TABLE_LIST, bus, element, new byte[0]);
            all = new ArrayList<CcnTable>();
            try {
                DataInputStream in = answer.dataStream();
                int count = in.readUnsignedShort();
                for (int i = 0; i < count; i++) {
                    int tableType = in.readUnsignedShort();
                    int instance = in.readUnsignedByte();
                    all.add(CcnTable.create(this, bus, element, tableType, instance, in.readUTF()));
                }
            } catch (IOException e) {
                throw new CJException("Device (" + bus + "," + element + ") sent a table list that cannot be read", e);
            }
            synchronized (tableLists) {
                tableLists.put(address, all);
            }
        }
        List<CcnTable> list = new ArrayList<CcnTable>();
        for (CcnTable table : all) {
            if ((type == 0 || table.getType() == type) && list.size() < max)
                list.add(table);
        }
        return list;
    }

    /** Forces the variable of the number to the value at the level. */
    public void forceVariable(int bus, int element, int var, float value, int level) throws CJException {
        writeVariable(bus, element, var, "", CcnMessage.FORCE, value, level);
    }

    /** Forces the variable of the name to the value at the level. */
    public void forceVariable(int bus, int element, String name, float value, int level) throws CJException {
        writeVariable(bus, element, 0, name, CcnMessage.FORCE, value, level);
    }

    /** Releases the force of the level on the variable of the number. */
    public void autoVariable(int bus, int element, int var, int level) throws CJException {
        writeVariable(bus, element, var, "", CcnMessage.AUTO, 0, level);
    }

    /** Releases the force of the level on the variable of the name. */
    public void autoVariable(int bus, int element, String name, int level) throws CJException {
        writeVariable(bus, element, 0, name, CcnMessage.AUTO, 0, level);
    }

    private void writeVariable(int bus, int element, int var, String name, int mode, float value, int level) throws CJException {
        service.request(CcnMessage.WRITE_VARIABLE, bus, element,
                new CcnMessage.Writer().u8(var).text(name).u8(level).u8(mode).f32(value).toByteArray());
    }
}
