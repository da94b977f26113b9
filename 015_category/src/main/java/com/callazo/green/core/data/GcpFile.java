package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A control program file as the core reads it into a definition (the store's own format: node
 * paths with their values, see CoreEquipmentNode.reloadDefinition). Besides its nodes it says how
 * its icon is named (the hidden child "~icondisplayname" of its top node) and where each
 * microblock is drawn on the logic page (the hidden child "~logicextents" of the microblock:
 * "x,y,width,height", several separated by ";").
 */
public class GcpFile {
    static final String ICON_DISPLAY_NAME = "~icondisplayname";
    static final String LOGIC_EXTENTS = "~logicextents";

    /** Where a microblock is drawn on the logic page. */
    public static class MBLogicExtents {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public MBLogicExtents(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** A microblock of the program with the places it is drawn at. */
    public static class MBImageInfo {
        private final String refName;
        private final List<MBLogicExtents> extents;

        public MBImageInfo(String refName, List<MBLogicExtents> extents) {
            this.refName = refName;
            this.extents = extents;
        }

        /** The microblock's reference name. */
        public String getRefName() {
            return refName;
        }

        public List<MBLogicExtents> getExtents() {
            return new ArrayList<MBLogicExtents>(extents);
        }
    }

    private final File file;
    private Map<String, String> nodes;

    /** The program file. */
    public GcpFile(File file) {
        this.file = file;
    }

    /**
     * @param isPath whether the name is the file's path; else it is the name of a program of the
     *               programs folder (with or without its extension .equipment or .logic)
     */
    public GcpFile(String name, boolean isPath) {
        this(isPath ? new File(name) : programFile(name));
    }

    /** The file of the program of the name in the programs folder. */
    static File programFile(String name) {
        for (String extension : new String[]{"", ".equipment", ".logic"}) {
            File candidate = CJFileType.program.getHelper().createFileFromString(name + extension);
            if (candidate.isFile())
                return candidate;
        }
        return CJFileType.program.getHelper().createFileFromString(name + ".equipment");
    }

    public File getFile() {
        return file;
    }

    /** The file's nodes, by path, read once. @throws CJException when the file cannot be read */
    private synchronized Map<String, String> nodes() throws CJException {
        if (nodes == null) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(file.toPath())) {
                props.load(in);
            } catch (IOException e) {
                throw new CJException("Cannot read the control program " + file + ": " + e.getMessage(), e);
            }
            Map<String, String> read = new TreeMap<String, String>();
            for (String key : props.stringPropertyNames())
                read.put(key, props.getProperty(key));
            nodes = read;
        }
        return nodes;
    }

    /** The name the program's icon is shown with; "" when it names none. @throws CJException when the file cannot be read */
    public String getIconDisplayName() throws CJException {
        String top = null;
        for (String path : nodes().keySet()) {
            if (!path.contains("/~") && (top == null || path.length() < top.length()))
                top = path;
        }
        String name = top == null ? null : nodes().get(top + "/" + ICON_DISPLAY_NAME);
        return name == null ? "" : name.trim();
    }

    /**
     * The microblocks drawn on the logic page, in path order.
     * @throws CJException when the file cannot be read or an extent is no four numbers
     */
    public List<MBImageInfo> getAllMBImageInfo() throws CJException {
        List<MBImageInfo> infos = new ArrayList<MBImageInfo>();
        String suffix = "/" + LOGIC_EXTENTS;
        for (Map.Entry<String, String> e : nodes().entrySet()) {
            if (!e.getKey().endsWith(suffix))
                continue;
            String node = e.getKey().substring(0, e.getKey().length() - suffix.length());
            List<MBLogicExtents> extents = new ArrayList<MBLogicExtents>();
            for (String item : e.getValue().split(";")) {
                if (item.trim().isEmpty())
                    continue;
                String[] n = item.split(",");
                try {
                    if (n.length != 4)
                        throw new NumberFormatException(item);
                    extents.add(new MBLogicExtents(Integer.parseInt(n[0].trim()), Integer.parseInt(n[1].trim()),
                            Integer.parseInt(n[2].trim()), Integer.parseInt(n[3].trim())));
                } catch (NumberFormatException ex) {
                    throw new CJException("The logic extents of " + node + " in " + file + " are no x,y,width,height: " + item);
                }
            }
            infos.add(new MBImageInfo(node.substring(node.lastIndexOf('/') + 1), Collections.unmodifiableList(extents)));
        }
        return infos;
    }
}
