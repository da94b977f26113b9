package com.callazo.stubs.viewrenderer;

import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.salamander.common.renderer.ViewCreatorInteraction;
import com.callazo.salamander.common.renderer.ViewEntity;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.common.renderer.ViewSaveInteraction;
import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.project.Equipment;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * STAND-IN for the view/graphics engine the renderer drives through ViewRendererAPI (the host's
 * view builder), which exists nowhere in this tree. It keeps one view in memory and writes it as a
 * signed view file (a zip): "source.cjv" (the view as XML: type, size, creator, lock, the
 * permissions stamped on it, its symbols, text controls, embedded equipment selections, BACview
 * content and alarms), "preview.png" (the view's size, white, with a grey box for each symbol and
 * text control), each added symbol under "symbols/", and "equipment_selections.xml". It draws no
 * real graphics and compiles no logic. Symbols are stacked top to bottom in the order added; a
 * symbol that is itself a view file gives its size from its "target-resolution".
 */
public class StandInViewRenderer implements ViewRendererAPI {

    public static final String SOURCE_ENTRY = "source.cjv";
    public static final String PREVIEW_ENTRY = "preview.png";
    public static final String EQUIPMENT_ENTRY = "equipment_selections.xml";
    /** The size of a view set to fit beside the navigation tree, and of one without it. */
    public static final Dimension WITH_NAVIGATION_TREE = new Dimension(746, 626);
    public static final Dimension WITHOUT_NAVIGATION_TREE = new Dimension(1000, 626);
    private static final Dimension DEFAULT_SYMBOL_SIZE = new Dimension(100, 50);

    private View view;

    /** The view being built, or null. */
    private static class View {
        ViewType type;
        String creator;
        boolean locked;
        Dimension size = new Dimension(WITH_NAVIGATION_TREE);
        final List<Entity> entities = new ArrayList<Entity>();
        final Map<String, byte[]> symbolFiles = new LinkedHashMap<String, byte[]>();
        Element equipmentXml;
        Element bacviewContent;
        final List<GenericBacviewAlarm> alarms = new ArrayList<GenericBacviewAlarm>();
        String vendors;
        String authorId;
        String permissions;
        int nextY;
    }

    /** One symbol or text control of the view. */
    private static class Entity implements ViewEntity {
        final String type;
        final String name;
        final String referenceName;
        final Rectangle extents;
        final Dimension pageSize;
        boolean markForDelete;
        boolean movable = true;

        Entity(String type, String name, String referenceName, Rectangle extents, Dimension pageSize) {
            this.type = type;
            this.name = name;
            this.referenceName = referenceName;
            this.extents = extents;
            this.pageSize = pageSize;
        }

        public Rectangle getExtents() {
            return new Rectangle(extents);
        }

        public int getEntityPosition() {
            return extents.y;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getReferenceName() {
            return referenceName;
        }

        public boolean isMarkForDelete() {
            return markForDelete;
        }

        public void markForDelete(boolean markForDelete) {
            this.markForDelete = markForDelete;
        }

        public void setIsMoveable(boolean isMoveable) {
            this.movable = isMoveable;
        }

        public boolean isMovable() {
            return movable;
        }

        public void setLocation(int x, int y) {
            extents.setLocation(x, y);
        }

        public Dimension getPageSize() {
            return new Dimension(pageSize);
        }
    }

    public String getWebrootLocation() {
        return System.getProperty("java.io.tmpdir");
    }

    public boolean initialize() {
        return true;
    }

    public boolean stop() {
        view = null;
        return true;
    }

    public boolean createNewView(ViewCreatorInteraction viewCreatorInteraction) {
        view = new View();
        view.type = viewCreatorInteraction.requestedViewType();
        view.creator = viewCreatorInteraction.getViewCreator();
        view.locked = viewCreatorInteraction.viewIsLockedFromUser();
        return true;
    }

    public boolean addSymbolToActiveView(InputStream symbolInputStream, Locale locale) {
        if (view == null || symbolInputStream == null) {
            return false;
        }
        try {
            byte[] bytes = symbolInputStream.readAllBytes();
            if (bytes.length == 0) {
                return false;
            }
            Element source = readSource(bytes);
            Dimension size = new Dimension(DEFAULT_SYMBOL_SIZE);
            String name = "symbol" + (view.symbolFiles.size() + 1);
            if (source != null) {
                Element resolution = findTargetResolution(source);
                if (resolution != null) {
                    size = new Dimension(Integer.parseInt(resolution.attributeValue("width")), Integer.parseInt(resolution.attributeValue("height")));
                }
                if (source.attributeValue("name") != null) {
                    name = source.attributeValue("name");
                }
            }
            String entry = "symbols/" + (view.symbolFiles.size() + 1) + ".view";
            view.symbolFiles.put(entry, bytes);
            view.entities.add(new Entity("symbol", name, entry, new Rectangle(0, view.nextY, size.width, size.height), view.size));
            view.nextY += size.height;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public boolean saveView(ViewSaveInteraction viewSaveInteraction, boolean recompileLogic, String languageCode,
                            boolean synchronousSave, boolean isCreatingFromSymbol) {
        if (view == null) {
            return false;
        }
        File file = new File(viewSaveInteraction.getSavePath());
        if (file.exists() && !file.canWrite()) {
            viewSaveInteraction.warnUserFileIsReadOnly(file);
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                SecureSignedZipStreamDataOutputter outputter = new SecureSignedZipStreamDataOutputter(zip);
                outputter.writeEntry(SOURCE_ENTRY, toSource(viewSaveInteraction.getLastEditedByFlag()).asXML().getBytes(StandardCharsets.UTF_8));
                outputter.writeEntry(PREVIEW_ENTRY, drawPreview());
                if (view.equipmentXml != null) {
                    outputter.writeEntry(EQUIPMENT_ENTRY, view.equipmentXml.asXML().getBytes(StandardCharsets.UTF_8));
                }
                for (Map.Entry<String, byte[]> symbol : view.symbolFiles.entrySet()) {
                    outputter.writeEntry(symbol.getKey(), symbol.getValue());
                }
                outputter.close();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes.toByteArray());
            }
            return true;
        } catch (IOException e) {
            viewSaveInteraction.notifySaveFailed(file);
            return false;
        }
    }

    private Element toSource(String lastEditedBy) {
        Element source = DocumentHelper.createElement("view");
        source.addAttribute("type", String.valueOf(view.type));
        source.addAttribute("creator", view.creator);
        source.addAttribute("last_edited_by", lastEditedBy);
        source.addAttribute("locked", Boolean.toString(view.locked));
        Element resolution = source.addElement("target-resolution");
        resolution.addAttribute("width", Integer.toString(view.size.width));
        resolution.addAttribute("height", Integer.toString(view.size.height));
        Element permissions = source.addElement("permissions");
        permissions.addAttribute("vendors", view.vendors);
        permissions.addAttribute("author", view.authorId);
        permissions.addAttribute("granted", view.permissions);
        for (Entity entity : view.entities) {
            if (entity.markForDelete) {
                continue;
            }
            Element element = source.addElement(entity.type);
            element.addAttribute("name", entity.name);
            element.addAttribute("entry", entity.type.equals("symbol") ? entity.referenceName : null);
            element.addAttribute("x", Integer.toString(entity.extents.x));
            element.addAttribute("y", Integer.toString(entity.extents.y));
            element.addAttribute("width", Integer.toString(entity.extents.width));
            element.addAttribute("height", Integer.toString(entity.extents.height));
            if (entity.type.equals("text")) {
                element.setText(entity.referenceName);
            }
        }
        if (view.equipmentXml != null) {
            source.add(view.equipmentXml.createCopy());
        }
        if (view.bacviewContent != null) {
            source.addElement("bacview").add(view.bacviewContent.createCopy());
        }
        for (GenericBacviewAlarm alarm : view.alarms) {
            Element element = source.addElement("alarm");
            element.addAttribute("id", alarm.getAlarmID());
            element.addAttribute("description", alarm.getDescription());
            element.addAttribute("horn", Boolean.toString(alarm.useHorn()));
        }
        return source;
    }

    private byte[] drawPreview() throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, view.size.width), Math.max(1, view.size.height), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.GRAY);
        for (Entity entity : view.entities) {
            if (!entity.markForDelete) {
                graphics.drawRect(entity.extents.x, entity.extents.y, entity.extents.width - 1, entity.extents.height - 1);
            }
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public boolean closeView() {
        view = null;
        return true;
    }

    public void embedEquipmentXml(Equipment equipment) {
        if (view != null) {
            view.equipmentXml = equipment.toXML();
        }
    }

    public void setPermissions(SupportedVendors supportedVendor, PermissionsId permissionsId, Permissions permissions) {
        if (view != null) {
            view.vendors = supportedVendor == null ? "" : supportedVendor.toString();
            view.authorId = permissionsId == null ? "" : permissionsId.toString();
            view.permissions = permissions == null ? "" : permissions.toString();
        }
    }

    /**
     * Opens a view file (or any symbol file) as the active view: a view file brings its type,
     * size, creator and symbols back; any other file becomes the view's only symbol.
     */
    public boolean openView(File fileToOpen, String locale, ViewType openAs) {
        byte[] bytes;
        try (InputStream in = new FileInputStream(fileToOpen)) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            return false;
        }
        view = new View();
        view.type = openAs;
        Element source = readSource(bytes);
        if (source == null) {
            return addSymbolToActiveView(new ByteArrayInputStream(bytes), null);
        }
        view.creator = source.attributeValue("creator");
        view.locked = Boolean.parseBoolean(source.attributeValue("locked"));
        Element resolution = findTargetResolution(source);
        if (resolution != null) {
            view.size = new Dimension(Integer.parseInt(resolution.attributeValue("width")), Integer.parseInt(resolution.attributeValue("height")));
        }
        Map<String, byte[]> entries = readEntries(bytes);
        for (Object node : source.elements()) {
            Element element = (Element) node;
            boolean isSymbol = element.getName().equals("symbol");
            if (!isSymbol && !element.getName().equals("text")) {
                continue;
            }
            Rectangle extents = new Rectangle(Integer.parseInt(element.attributeValue("x")), Integer.parseInt(element.attributeValue("y")),
                    Integer.parseInt(element.attributeValue("width")), Integer.parseInt(element.attributeValue("height")));
            String reference = isSymbol ? element.attributeValue("entry") : element.getText();
            view.entities.add(new Entity(element.getName(), element.attributeValue("name"), reference, extents, view.size));
            if (isSymbol && entries.containsKey(reference)) {
                view.symbolFiles.put(reference, entries.get(reference));
            }
            view.nextY = Math.max(view.nextY, extents.y + extents.height);
        }
        return true;
    }

    public List<ViewEntity> getViewEntities() {
        return view == null ? new ArrayList<ViewEntity>() : new ArrayList<ViewEntity>(view.entities);
    }

    public boolean setViewSizeWithNavigationTree(ViewType viewType) {
        return setViewSize(viewType, WITH_NAVIGATION_TREE.width, WITH_NAVIGATION_TREE.height);
    }

    public boolean setViewSizeWithoutNavigationTree(ViewType viewType) {
        return setViewSize(viewType, WITHOUT_NAVIGATION_TREE.width, WITHOUT_NAVIGATION_TREE.height);
    }

    public boolean setViewSize(ViewType viewType, int width, int height) {
        if (view == null || width <= 0 || height <= 0) {
            return false;
        }
        view.size.setSize(width, height);
        return true;
    }

    public void addContentToBacview(InputStream content) throws Exception {
        if (view == null) {
            throw new IllegalStateException("No view is open");
        }
        view.bacviewContent = DocumentHelper.parseText(new String(content.readAllBytes(), StandardCharsets.UTF_8)).getRootElement();
    }

    public Rectangle createTextControl(Point location, String label) {
        return createSingleLineTextControl(location, label, null, null);
    }

    public Rectangle createSingleLineTextControl(Point location, String label, String textColor, String fontSize) {
        int size = fontSize == null ? 12 : parseSize(fontSize);
        Rectangle bounds = new Rectangle(location.x, location.y, Math.max(1, label.length()) * size * 6 / 10, size + size / 2);
        if (view != null) {
            view.entities.add(new Entity("text", "text" + (view.entities.size() + 1), label, new Rectangle(bounds), view.size));
        }
        return bounds;
    }

    private static int parseSize(String fontSize) {
        try {
            return Integer.parseInt(fontSize.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 12;
        }
    }

    public Rectangle createSingleLineTextControlWithLink(Point location, String label, String textColor, String fontSize,
                                                         String linkLabel, String linkReference) {
        return createSingleLineTextControl(location, label, textColor, fontSize);
    }

    public boolean addSingleAlarmToActiveBacview(GenericBacviewAlarm genericBacviewAlarm) {
        if (view == null) {
            return false;
        }
        view.alarms.add(genericBacviewAlarm);
        return true;
    }

    public boolean addListOfAlarmsToActiveBacview(List<GenericBacviewAlarm> genericBacviewAlarms) {
        if (view == null) {
            return false;
        }
        view.alarms.addAll(genericBacviewAlarms);
        return true;
    }

    public List<String> getImagePaths() {
        return new ArrayList<String>();
    }

    /** There is no user interface to show. */
    public void showUI() {
    }

    private static Map<String, byte[]> readEntries(byte[] bytes) {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        } catch (IOException e) {
            entries.clear();
        }
        return entries;
    }

    /** The "source.cjv" of a view file, or null when the bytes are no view file. */
    private static Element readSource(byte[] bytes) {
        byte[] source = readEntries(bytes).get(SOURCE_ENTRY);
        if (source == null) {
            return null;
        }
        try {
            return DocumentHelper.parseText(new String(source, StandardCharsets.UTF_8)).getRootElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static Element findTargetResolution(Element source) {
        for (Object node : source.selectNodes("//*[local-name()='target-resolution']")) {
            return (Element) node;
        }
        return null;
    }
}
