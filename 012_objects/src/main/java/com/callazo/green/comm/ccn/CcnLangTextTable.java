package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;

/**
 * A language text table of a CCN device: the texts the device shows, one point per text (its
 * value), in positions from 0.
 */
public class CcnLangTextTable extends CcnTable {
    public static final int TYPE = 0x91;

    CcnLangTextTable(CcnServiceHelper helper, int bus, int element, int type, int instance, String name) {
        super(helper, bus, element, type, instance, name);
    }

    /** The texts from position on, at most size of them. @throws CJException when the table cannot be read */
    public List<String> getTextList(int position, int size) throws CJException {
        uploadTable();
        List<String> texts = new ArrayList<String>();
        List<CcnPoint> points = getPoints();
        for (int i = Math.max(0, position); i < points.size() && texts.size() < size; i++)
            texts.add(points.get(i).getValue());
        return texts;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getName());
        List<CcnPoint> points = getPoints();
        for (int i = 0; i < points.size(); i++)
            text.append("\r\n  ").append(i).append(": ").append(points.get(i).getValue());
        return text.toString();
    }
}
