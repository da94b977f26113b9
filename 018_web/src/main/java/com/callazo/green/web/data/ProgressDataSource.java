package com.callazo.green.web.data;

import com.callazo.green.common.CJIO;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The one-row table of a page's progress: percentage, message and phase of the running process,
 * whether an error happened, and the counts of imported and not imported devices. Hands the
 * browser the whole row, or the row when it changed since the browser last got it.
 */
public class ProgressDataSource {
    private final String id;
    private final boolean selectable;
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private String sent;

    public ProgressDataSource(String id, boolean selectable) {
        this.id = id;
        this.selectable = selectable;
        setProgress(0, "", "");
        setError(false);
        setImportedDeviceCount(0);
        setDeviceCount(0);
    }

    public synchronized void setProgress(float percentage, String message, String phase) {
        values.put("Percent", String.valueOf(Math.round(percentage)));
        values.put("Message", message != null ? message : "");
        values.put("Phase", phase != null ? phase : "");
    }

    public synchronized void setError(boolean error) {
        values.put("Error", String.valueOf(error));
    }

    public synchronized void setImportedDeviceCount(int count) {
        values.put("ImportedDeviceCount", String.valueOf(count));
    }

    public synchronized void setDeviceCount(int count) {
        values.put("DeviceCount", String.valueOf(count));
    }

    public synchronized String getDataString() {
        sent = row();
        return "<TABLE id=\"" + CJIO.xml(id) + "\" selectable=\"" + selectable + "\"><ROW id=\"" + CJIO.xml(id) + "\">" + sent + "</ROW></TABLE>";
    }

    /** The row when it changed since the browser last got it; the browser has it now. */
    public synchronized XmlChangeSet getChangesAndClear() {
        String now = row();
        StringBuilder xml = new StringBuilder("<CHANGES id=\"" + CJIO.xml(id) + "\">");
        if (!now.equals(sent))
            xml.append("<ROW id=\"").append(CJIO.xml(id)).append("\" action=\"updated\">").append(now).append("</ROW>");
        sent = now;
        return new XmlChangeSet(xml.append("</CHANGES>").toString());
    }

    private String row() {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet())
            xml.append("<VALUE id=\"").append(value.getKey()).append("\">").append(CJIO.xml(value.getValue())).append("</VALUE>");
        return xml.toString();
    }
}
