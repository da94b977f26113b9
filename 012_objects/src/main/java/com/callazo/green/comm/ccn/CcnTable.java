package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a CCN device: its type, instance (its number among the tables of its type) and
 * name, and its points, which are read from the device block by block (see CcnBlock). Some
 * types are read into a table of their own kind (see create).
 */
public class CcnTable {
    private final CcnServiceHelper helper;
    private final int bus;
    private final int element;
    private final int type;
    private final int instance;
    private final String name;
    private final List<CcnPoint> points = new ArrayList<CcnPoint>();
    private int blockCount;
    private int blocksRead;

    protected CcnTable(CcnServiceHelper helper, int bus, int element, int type, int instance, String name) {
        this.helper = helper;
        this.bus = bus;
        this.element = element;
        this.type = type;
        this.instance = instance;
        this.name = name;
    }

    /** The table of the device that the first block came from, of the kind its type names, holding that block's points. */
    static CcnTable create(CcnServiceHelper helper, int bus, int element, CcnBlock first) {
        CcnTable table = create(helper, bus, element, first.getType(), first.getInstance(), first.getTableName());
        table.add(first);
        return table;
    }

    /** A table not read yet, of the kind its type names. */
    static CcnTable create(CcnServiceHelper helper, int bus, int element, int type, int instance, String name) {
        switch (type) {
            case CcnDeviceTable.TYPE:
                return new CcnDeviceTable(helper, bus, element, type, instance, name);
            case CcnTimeTable.TYPE:
                return new CcnTimeTable(helper, bus, element, type, instance, name);
            case CcnAlarmHistTable.TYPE:
                return new CcnAlarmHistTable(helper, bus, element, type, instance, name);
            case CcnLangTextTable.TYPE:
                return new CcnLangTextTable(helper, bus, element, type, instance, name);
            case CcnMenuTable.TYPE:
                return new CcnMenuTable(helper, bus, element, type, instance, name);
            case CcnRouteTable.TYPE:
                return new CcnRouteTable(helper, bus, element, type, instance, name);
            default:
                return new CcnTable(helper, bus, element, type, instance, name);
        }
    }

    private void add(CcnBlock block) {
        blockCount = block.getBlockCount();
        blocksRead = block.getBlockNumber();
        points.addAll(block.getPoints());
    }

    public int getBus() {
        return bus;
    }

    public int getElement() {
        return element;
    }

    public int getType() {
        return type;
    }

    /** The instance of the table among the device's tables of its type. */
    public int getNumber() {
        return instance;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the blocks of the table not read yet from the device.
     * @throws CJException when the device does not answer or refuses a block
     */
    public synchronized void uploadTable() throws CJException {
        while (blockCount == 0 || blocksRead < blockCount) {
            add(helper.readTableBlock(bus, element, type, blocksRead + 1, instance));
        }
    }

    /**
     * The points of the table, read from the device first when not all are read yet.
     * @param fromName the first point wanted (null: the table's first)
     * @param toName the last point wanted (null: the table's last)
     * @param forcibleOnly whether only points that can be forced are wanted
     */
    public synchronized List<CcnPoint> getPointList(String fromName, String toName, boolean forcibleOnly) throws CJException {
        uploadTable();
        List<CcnPoint> list = new ArrayList<CcnPoint>();
        boolean inRange = fromName == null;
        for (CcnPoint point : points) {
            if (!inRange && point.getName().equalsIgnoreCase(fromName))
                inRange = true;
            if (inRange && (!forcibleOnly || point.isForcible()))
                list.add(point);
            if (toName != null && point.getName().equalsIgnoreCase(toName))
                break;
        }
        return list;
    }

    /** As getPointList(fromName, toName, forcibleOnly), after reading the whole table from the device again when refresh is set. */
    public List<CcnPoint> getPointList(boolean refresh, String fromName, String toName, boolean forcibleOnly) throws CJException {
        if (refresh) {
            synchronized (this) {
                points.clear();
                blockCount = 0;
                blocksRead = 0;
            }
        }
        return getPointList(fromName, toName, forcibleOnly);
    }

    /** The points read so far. */
    protected List<CcnPoint> getPoints() {
        return points;
    }

    /** The value of the point of the name read so far; "" when there is none. */
    protected String valueOf(String pointName) {
        for (CcnPoint point : points) {
            if (point.getName().equalsIgnoreCase(pointName))
                return point.getValue();
        }
        return "";
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name + " (type 0x" + Integer.toHexString(type).toUpperCase() + ", instance "
                + instance + ")");
        for (CcnPoint point : points)
            text.append("\r\n  ").append(point);
        return text.toString();
    }
}
