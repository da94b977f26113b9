package com.callazo.green.comm.ccn;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One block of a CCN table as a device sends it: the table's type (2 bytes), instance and name,
 * the block's number and the table's count of blocks (1 and up), the count of points, and the
 * points (see CcnPoint.write). A table of more than POINTS_PER_BLOCK points comes in several blocks.
 */
public class CcnBlock {
    public static final int POINTS_PER_BLOCK = 8;

    private final byte[] data;
    private final int type;
    private final int instance;
    private final String tableName;
    private final int blockNumber;
    private final int blockCount;
    private final List<CcnPoint> points;

    /** @throws IOException when the bytes are no block */
    public CcnBlock(byte[] data) throws IOException {
        this.data = data;
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        type = in.readUnsignedShort();
        instance = in.readUnsignedByte();
        tableName = in.readUTF();
        blockNumber = in.readUnsignedByte();
        blockCount = in.readUnsignedByte();
        int count = in.readUnsignedByte();
        List<CcnPoint> read = new ArrayList<CcnPoint>(count);
        for (int i = 0; i < count; i++)
            read.add(CcnPoint.read(in));
        points = Collections.unmodifiableList(read);
    }

    /** The bytes of block blockNumber (1 and up) of a table with these points. */
    public static byte[] encode(int type, int instance, String tableName, int blockNumber, List<CcnPoint> tablePoints) {
        int blockCount = Math.max(1, (tablePoints.size() + POINTS_PER_BLOCK - 1) / POINTS_PER_BLOCK);
        int from = Math.min(tablePoints.size(), (blockNumber - 1) * POINTS_PER_BLOCK);
        int to = Math.min(tablePoints.size(), from + POINTS_PER_BLOCK);
        CcnMessage.Writer out = new CcnMessage.Writer().u16(type).u8(instance).text(tableName).u8(blockNumber).u8(blockCount)
                .u8(to - from);
        for (CcnPoint point : tablePoints.subList(from, to))
            point.write(out);
        return out.toByteArray();
    }

    public CcnBuffer getBuffer() {
        return new CcnBuffer(data);
    }

    public int getType() {
        return type;
    }

    public int getInstance() {
        return instance;
    }

    public String getTableName() {
        return tableName;
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public List<CcnPoint> getPoints() {
        return points;
    }

    /** The block decoded: its header, then one line per point. */
    public String showBlockDetail() {
        StringBuilder text = new StringBuilder();
        text.append("Table ").append(tableName).append(" type 0x").append(Integer.toHexString(type).toUpperCase())
                .append(" instance ").append(instance).append(", block ").append(blockNumber).append(" of ").append(blockCount)
                .append(", ").append(points.size()).append(" points");
        for (CcnPoint point : points) {
            text.append("\r\n  ").append(point.getName()).append(" \"").append(point.getDescription()).append("\" = ")
                    .append(point.getValue(true)).append(" [").append(point.getLowLimit()).append(" .. ")
                    .append(point.getHighLimit()).append("]");
            if (point.isForcible())
                text.append(" var ").append(point.getVarNumber()).append(point.isForced() ? " forced" : "");
        }
        return text.toString();
    }
}
