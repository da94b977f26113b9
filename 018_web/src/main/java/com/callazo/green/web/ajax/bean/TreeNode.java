/*
 * Carries one tree item change between the server and the page as plain properties. The server
 * fills it through the setters and addContent. A message from the page is folded in with
 * setValues, which overwrites only the properties whose names appear in the map and leaves the
 * other fields and the contents list as they were. The text fields and Boolean behaviours start as
 * null, and the two primitive flags start as false.
 */
package com.callazo.green.web.ajax.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A change of a tree item sent to the page (see TreeFamily): the action (add, update, move,
 * delete), the tree and item ids, the item's view parent and preceding sibling, its contents, and
 * its behaviours (null where unset). A message the page sent is read back with setValues.
 */
public class TreeNode {

    private String action;
    private String treeid;
    private String id;
    private String parentId;
    private String preceeding_sibling;
    private String replacing;
    /**
     * haschildren and do_it are primitives, so unlike the behaviours below they can never be unset
     * and read false until set.
     */
    private boolean haschildren;
    private boolean do_it;
    private Boolean selectable;
    private Boolean disabled;
    private Boolean deletable;
    private Boolean dragable;
    private Boolean kidable;
    private Boolean editable;
    private Boolean visible;
    private Boolean autoExpand;
    /**
     * Made once and never replaced, and neither a setter nor setValues touches it, so contents
     * grow only through addContent or through the list that getContents hands out.
     */
    private final List<Content> contents = new ArrayList<Content>();

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTreeid() {
        return treeid;
    }

    public void setTreeid(String treeid) {
        this.treeid = treeid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPreceeding_sibling() {
        return preceeding_sibling;
    }

    public void setPreceeding_sibling(String preceeding_sibling) {
        this.preceeding_sibling = preceeding_sibling;
    }

    public String getReplacing() {
        return replacing;
    }

    public void setReplacing(String replacing) {
        this.replacing = replacing;
    }

    public boolean isHaschildren() {
        return haschildren;
    }

    public void setHaschildren(boolean haschildren) {
        this.haschildren = haschildren;
    }

    public boolean isDo_it() {
        return do_it;
    }

    public void setDo_it(boolean do_it) {
        this.do_it = do_it;
    }

    public Boolean getSelectable() {
        return selectable;
    }

    public void setSelectable(Boolean selectable) {
        this.selectable = selectable;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Boolean getDeletable() {
        return deletable;
    }

    public void setDeletable(Boolean deletable) {
        this.deletable = deletable;
    }

    public Boolean getDragable() {
        return dragable;
    }

    public void setDragable(Boolean dragable) {
        this.dragable = dragable;
    }

    public Boolean getKidable() {
        return kidable;
    }

    public void setKidable(Boolean kidable) {
        this.kidable = kidable;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getAutoExpand() {
        return autoExpand;
    }

    public void setAutoExpand(Boolean autoExpand) {
        this.autoExpand = autoExpand;
    }

    /**
     * Returns the field itself rather than a copy, so adding to or clearing the returned list
     * changes this node's contents.
     */
    public List<Content> getContents() {
        return contents;
    }

    public void addContent(Content content) {
        contents.add(content);
    }

    /**
     * Takes the values of a message the page sent, by the names of the properties (texts; the
     * yes/no ones "true" or "false"); other names are left.
     */
    public void setValues(Map values) {
        // Each line is independent, so their order does not matter. A key missing from the map, or
        // mapped to null, keeps the current value, so a message can never reset a property to
        // null.
        action = text(values, "action", action);
        treeid = text(values, "treeid", treeid);
        id = text(values, "id", id);
        parentId = text(values, "parentId", parentId);
        // Map lookups use exactly these names, which match the field spellings, so the page must
        // send preceeding_sibling and dragable as written here.
        preceeding_sibling = text(values, "preceeding_sibling", preceeding_sibling);
        replacing = text(values, "replacing", replacing);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a present key
        // holding "yes" or "1" sets false rather than leaving the flag alone.
        if (values.get("haschildren") != null) haschildren = Boolean.parseBoolean(values.get("haschildren").toString());
        if (values.get("do_it") != null) do_it = Boolean.parseBoolean(values.get("do_it").toString());
        selectable = flag(values, "selectable", selectable);
        disabled = flag(values, "disabled", disabled);
        deletable = flag(values, "deletable", deletable);
        dragable = flag(values, "dragable", dragable);
        kidable = flag(values, "kidable", kidable);
        editable = flag(values, "editable", editable);
        visible = flag(values, "visible", visible);
        autoExpand = flag(values, "autoExpand", autoExpand);
    }

    /**
     * Uses toString of whatever object the map holds, so a number 7 becomes the text "7".
     */
    private static String text(Map values, String name, String current) {
        Object value = values.get(name);
        return value == null ? current : value.toString();
    }

    /**
     * Boolean.valueOf(String) never returns null, so once the key is present the behaviour is set:
     * "TRUE" gives true and "on" gives false.
     */
    private static Boolean flag(Map values, String name, Boolean current) {
        Object value = values.get(name);
        return value == null ? current : Boolean.valueOf(value.toString());
    }
}
