package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A file that gives pages to a location's action set (a view, a JSP), with the pages it gives
 * (ActionInfo). In the core a location's action set holds one file node (node type 47, its value
 * the file's path below the webroot) per file, and below it one node (type 48) per page with the
 * attributes action, actioncategory, actioninstance, facet, displayname, uitype, default, hidden
 * and disabled, its value the page's URL. A file node of a servlet's path has the attribute isservlet.
 */
public abstract class ActionSetFileInfo {
    /** What a file is: a page file, a reference to instance definitions, or an equipment's file. */
    public enum ProcessType {
        JSP, ACTION, EQUIPMENT
    }

    public static final ProcessType TYPE_JSP = ProcessType.JSP;
    public static final ProcessType TYPE_ACTION = ProcessType.ACTION;
    public static final ProcessType TYPE_EQUIPMENT = ProcessType.EQUIPMENT;

    static final short FILE_NODE_TYPE = 47;
    static final short ACTION_INFO_NODE_TYPE = 48;
    static final NodeAttribute UI_TYPE = NodeAttribute.lookup("uitype");

    protected File file;
    /** Whether the path names a servlet rather than a file (it need not exist). */
    protected boolean servlet;
    private List<ActionInfo> actionInfo = new ArrayList<ActionInfo>();
    private boolean downloadable;

    /** The file; null when the entry has none. */
    public File getFile() {
        return file;
    }

    /** The pages the file gives (ActionInfo), in order. */
    public List getActionInfo() {
        return actionInfo;
    }

    protected void setActionInfo(List infos) {
        actionInfo = new ArrayList<ActionInfo>();
        for (Object o : infos) {
            ActionInfo info = (ActionInfo) o;
            info.setFileInfo(this);
            actionInfo.add(info);
        }
    }

    /** Whether the file is also downloaded to the location's controller (a touch screen view). */
    public boolean isDownloadable() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    /** Only page files can be made downloadable. */
    public boolean canEditDownloadable() {
        return getType() == TYPE_JSP;
    }

    public boolean canRemove() {
        return true;
    }

    /** A phantom entry stands for a page whose file is not there. */
    public boolean isPhantom() {
        return file != null && !file.exists();
    }

    /** The UI types the file has pages for, comma-separated. */
    public String getSupportedUiString() {
        Set<String> types = new LinkedHashSet<String>();
        for (ActionInfo info : actionInfo) {
            if (info.getUiType() != null)
                types.add(info.getUiType());
        }
        return String.join(",", types);
    }

    /** The file's path below the webroot, with '/' separators. */
    public String getNameRelativeToRoot() {
        return relativeToWebroot(file);
    }

    public abstract String getNameRelativeToHomeDirectory();

    public abstract ProcessType getType();

    /** Makes the pages of the file (a compiled view) when they are not made yet. */
    public abstract void generateDisplay() throws PageNotMadeException;

    /** The node of the page below the action set node. */
    public abstract CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode actionSet) throws CoreNotFoundException;

    /** Reads the file's pages again. */
    public abstract void refresh() throws CJInvalidFileException;

    /** Writes the entry into its file node and its page nodes. */
    public abstract void updateFileNode(CoreNode fileNode) throws CJInvalidFileException;

    static String relativeToWebroot(File file) {
        if (file == null)
            return null;
        String root = CJProduct.getWebrootDir().getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.startsWith(root))
            path = path.substring(root.length());
        path = path.replace(File.separatorChar, '/');
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /** The entry of a file node of an action set. */
    public static ActionSetFileInfo getFileInfo(CoreNode fileNode) {
        ActionSetFileInfo info = fileNode.hasAttribute(CoreNodeConstants.DEFINITION) ? new FacetFileInfo(fileNode) : new NodeFileInfo(fileNode);
        info.setDownloadable(fileNode.getBooleanAttribute(CoreNodeConstants.DOWNLOADABLE));
        return info;
    }

    /**
     * The entry of a file: a view file (".view") of the views folder (see ViewFileInfo), else a
     * page file (see getFileInfo(File, boolean)).
     * @throws CJInvalidFileException when the file is not there or a view file is no bundle
     */
    public static ActionSetFileInfo getFileInfo(File file) throws CJInvalidFileException {
        if (file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".view"))
            return new ViewFileInfo(file);
        return getFileInfo(file, false);
    }

    /**
     * The entry of a page file below the webroot, with one page for it (in the lvl5 UI).
     * @param isServlet whether the path names a servlet rather than a file (it need not exist)
     * @throws CJInvalidFileException when the file is not there
     */
    public static ActionSetFileInfo getFileInfo(File file, boolean isServlet) throws CJInvalidFileException {
        if (!isServlet && !file.exists())
            throw new CJInvalidFileException("No file " + file);
        return new PageFileInfo(file, isServlet);
    }

    /** A page file given by its path. */
    static class PageFileInfo extends ActionSetFileInfo {
        PageFileInfo(File file, boolean isServlet) {
            this.file = file;
            this.servlet = isServlet;
            String url = relativeToWebroot(file);
            ActionInfo info = isServlet ? new ServletActionInfo(null, null, null, null, url, false, "lvl5")
                    : new JspActionInfo(null, null, null, null, url, false, "lvl5");
            setActionInfo(Collections.singletonList(info));
        }

        public String getNameRelativeToHomeDirectory() {
            return getNameRelativeToRoot();
        }

        public ProcessType getType() {
            return TYPE_JSP;
        }

        public void generateDisplay() {
        }

        public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode actionSet) throws CoreNotFoundException {
            return NodeFileInfo.findInfoNode(actionSet, getNameRelativeToRoot(), actionInfo);
        }

        public void refresh() throws CJInvalidFileException {
            if (!servlet && !file.exists())
                throw new CJInvalidFileException("No file " + file);
        }

        public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException {
            NodeFileInfo.writeFileNode(fileNode, this);
        }
    }

    /** The entry of a file node. */
    static class NodeFileInfo extends ActionSetFileInfo {
        private final String path;

        NodeFileInfo(CoreNode fileNode) {
            path = fileNode.getValueString();
            file = new File(CJProduct.getWebrootDir(), path);
            servlet = fileNode.getBooleanAttribute(CoreNodeConstants.IS_SERVLET);
            setActionInfo(readInfos(fileNode));
        }

        public String getNameRelativeToHomeDirectory() {
            return path;
        }

        public ProcessType getType() {
            return TYPE_JSP;
        }

        public void generateDisplay() throws PageNotMadeException {
            if (!servlet && !file.exists())
                throw new PageNotMadeException("No file " + file);
        }

        public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode actionSet) throws CoreNotFoundException {
            return findInfoNode(actionSet, path, actionInfo);
        }

        public void refresh() throws CJInvalidFileException {
            if (!servlet && !file.exists())
                throw new CJInvalidFileException("No file " + file);
        }

        public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException {
            writeFileNode(fileNode, this);
        }

        static List<ActionInfo> readInfos(CoreNode fileNode) {
            List<ActionInfo> infos = new ArrayList<ActionInfo>();
            boolean servlet = fileNode.getBooleanAttribute(CoreNodeConstants.IS_SERVLET);
            for (CoreNode n : fileNode.getSortedChildren()) {
                if (n.getNodeType() != ACTION_INFO_NODE_TYPE)
                    continue;
                String url = n.getValueString();
                String action = n.getAttribute(CoreNodeConstants.ACTION), category = n.getAttribute(CoreNodeConstants.ACTION_CATEGORY),
                        instance = n.getAttribute(CoreNodeConstants.ACTION_INSTANCE), facet = n.getAttribute(CoreNodeConstants.FACET),
                        baseUrl = url.isEmpty() ? null : url, uiType = n.getAttribute(UI_TYPE);
                boolean isDefault = n.getBooleanAttribute(CoreNodeConstants.DEFAULT);
                ActionInfo info = servlet ? new ServletActionInfo(action, category, instance, facet, baseUrl, isDefault, uiType)
                        : new JspActionInfo(action, category, instance, facet, baseUrl, isDefault, uiType);
                if (n.hasAttribute(CoreNodeConstants.DISPLAY_NAME))
                    info.setDisplayName(n.getDisplayName());
                info.setHidden(n.getBooleanAttribute(CoreNodeConstants.HIDDEN));
                info.setDisabled(n.getBooleanAttribute(CoreNodeConstants.DISABLED));
                infos.add(info);
            }
            return infos;
        }

        /** The page node of the info in the file node of the path. */
        static CoreNode findInfoNode(CoreNode actionSet, String path, ActionInfo actionInfo) throws CoreNotFoundException {
            for (CoreNode fileNode : actionSet.getChildrenByType(FILE_NODE_TYPE)) {
                if (!fileNode.getValueString().equals(path))
                    continue;
                for (CoreNode n : fileNode.getChildrenByType(ACTION_INFO_NODE_TYPE)) {
                    if (same(n.getAttribute(CoreNodeConstants.ACTION), actionInfo.getAction())
                            && same(n.getAttribute(CoreNodeConstants.ACTION_INSTANCE), actionInfo.getActionInstance())
                            && same(n.getAttribute(CoreNodeConstants.FACET), actionInfo.getFacet())
                            && same(n.getAttribute(UI_TYPE), actionInfo.getUiType()))
                        return n;
                }
            }
            throw new CoreNotFoundException("No page node for " + actionInfo + " in " + actionSet.getPath());
        }

        private static boolean same(String a, String b) {
            return a == null ? b == null || b.isEmpty() : a.equals(b == null ? "" : b);
        }

        static void writeFileNode(CoreNode fileNode, ActionSetFileInfo fileInfo) throws CJInvalidFileException {
            try {
                fileNode.setValueString(fileInfo.getNameRelativeToRoot());
                fileNode.setBooleanAttribute(CoreNodeConstants.DOWNLOADABLE, fileInfo.isDownloadable());
                fileNode.setBooleanAttribute(CoreNodeConstants.IS_SERVLET, fileInfo.servlet);
                // the page nodes are kept (pages watch them), in read order
                List<CoreNode> old = CoreNodeUtility.sort(fileNode.getChildrenByType(ACTION_INFO_NODE_TYPE));
                int i = 0;
                for (Object o : fileInfo.getActionInfo()) {
                    ActionInfo info = (ActionInfo) o;
                    CoreNode n = i < old.size() ? old.get(i) : fileNode.createChild(ACTION_INFO_NODE_TYPE, fileNode.makeUniqueRefName("page" + i));
                    i++;
                    n.setValueString(info.getBaseUrl() == null ? "" : info.getBaseUrl());
                    set(n, CoreNodeConstants.ACTION, info.getAction());
                    set(n, CoreNodeConstants.ACTION_CATEGORY, info.getActionCategory());
                    set(n, CoreNodeConstants.ACTION_INSTANCE, info.getActionInstance());
                    set(n, CoreNodeConstants.FACET, info.getFacet());
                    set(n, UI_TYPE, info.getUiType());
                    if (info.get(ActionInfo.DISPLAY_NAME) != null)
                        n.setDisplayName(info.get(ActionInfo.DISPLAY_NAME));
                    n.setBooleanAttribute(CoreNodeConstants.DEFAULT, info.isDefault());
                    n.setBooleanAttribute(CoreNodeConstants.HIDDEN, info.isHidden());
                    n.setBooleanAttribute(CoreNodeConstants.DISABLED, info.isDisabled() && info.getBaseUrl() != null);
                }
                for (; i < old.size(); i++)
                    old.get(i).delete();
            } catch (com.callazo.green.core.data.CoreDatabaseException e) {
                throw new CJInvalidFileException("Cannot write the file node " + fileNode.getPath() + ": " + e.getMessage());
            }
        }

        private static void set(CoreNode n, NodeAttribute attribute, String value) throws CJInvalidFileException {
            try {
                if (value != null)
                    n.setAttribute(attribute, value);
                else
                    com.callazo.green.core.database.CoreDatabaseServer.removeNode(n.getPath() + "/~" + attribute.getKey());
            } catch (com.callazo.green.common.CJException e) {
                throw new CJInvalidFileException("Cannot set " + attribute.getKey() + " of " + n.getPath() + ": " + e.getMessage());
            }
        }
    }
}
