package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A system document the operator may download: a file of one kind (CJFileType) and the address the
 * download servlet serves it at. A file is ASSIGNED to a location when it is named after the location
 * (its reference name) or is the control program of the location's equipment; the other files of the
 * kind are AVAILABLE.
 */
public class DownloadFileInfo {
    /** The download servlet (see web.xml). */
    public static final String SERVLET = "/_common/servlet/lvl5/downloadsystemdocuments";

    public enum Status { ASSIGNED, AVAILABLE }

    private final File file;
    private final CJFileType fileType;
    private final int wbsId;

    private DownloadFileInfo(File file, CJFileType fileType, int wbsId) {
        this.file = file;
        this.fileType = fileType;
        this.wbsId = wbsId;
    }

    public static DownloadFileInfo create(File file, CJFileType fileType, int wbsId, CoreNode location) {
        return new DownloadFileInfo(file, fileType, wbsId);
    }

    /**
     * The files of the kind (its name) by their status at the location; the AVAILABLE list is filled only when
     * withAvailable is set.
     */
    public static Map<Status, List<DownloadFileInfo>> retrieveFiles(String type, boolean withAvailable, int wbsId, CoreNode location) throws CJException {
        CJFileType fileType = CJFileType.getType(type);
        Map<Status, List<DownloadFileInfo>> result = new EnumMap<Status, List<DownloadFileInfo>>(Status.class);
        result.put(Status.ASSIGNED, new ArrayList<DownloadFileInfo>());
        result.put(Status.AVAILABLE, new ArrayList<DownloadFileInfo>());
        String program = null;
        if (fileType == CJFileType.program) {
            try {
                CoreNode equipment = location == null ? null : location.findMyEquipment();
                if (equipment instanceof CoreEquipmentNode)
                    program = ((CoreEquipmentNode) equipment).getDefinitionName();
            } catch (CoreNotFoundException e) {
                // no equipment at or above the location
            }
        }
        for (File file : fileType.getHelper().findAvailable()) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            boolean assigned = location != null && base.equalsIgnoreCase(location.getReferenceName())
                    || program != null && program.equals(fileType.getHelper().createStringFromFile(file));
            if (assigned)
                result.get(Status.ASSIGNED).add(new DownloadFileInfo(file, fileType, wbsId));
            else if (withAvailable)
                result.get(Status.AVAILABLE).add(new DownloadFileInfo(file, fileType, wbsId));
        }
        return result;
    }

    /** The content type by the file's extension; binary when it is not a text or XML kind. */
    public String getContentType() {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".csv"))
            return "text/csv";
        if (name.endsWith(".xml") || name.endsWith(".erl") || name.endsWith(".reportdesign"))
            return "text/xml";
        if (name.endsWith(".zip"))
            return "application/zip";
        return "application/octet-stream";
    }

    /** The address the download servlet serves the file at (plain parameter names, which it takes too). */
    public String getDownloadUrl() {
        return SERVLET + "?wbs=" + wbsId + "&type=" + fileType.name()
                + "&path=" + CJIO.urlQuery(fileType.getHelper().createStringFromFile(file));
    }
}
