package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.web.util.AbstractContentList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The script items sent to a desktop browser page. An item that has an insert order
 * (JscriptMsg.hasInsertOrder) goes before the first item already listed that it must precede
 * (JscriptMsg.insertBefore), the others go to the end.
 */
public class JscriptMsgList implements AbstractContentList {

    private final List<JscriptMsg> items = new ArrayList<JscriptMsg>();

    /**
     * Null items are dropped; an item must be a JscriptMsg.
     */
    @Override
    public void addItem(Object item) {
        if (item != null) {
            add((JscriptMsg) item);
        }
    }

    public void add(JscriptMsg item) {
        if (item.hasInsertOrder()) {
            for (int i = 0; i < items.size(); i++) {
                if (item.insertBefore(items.get(i).getClass())) {
                    items.add(i, item);
                    return;
                }
            }
        }
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    @Override
    public void write(PrintWriter out) {
        for (JscriptMsg item : items) {
            item.encodeHtml(out);
        }
    }

    /**
     * @return the items as they are written
     */
    @Override
    public String toString() {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        write(out);
        out.flush();
        return text.toString();
    }
}
