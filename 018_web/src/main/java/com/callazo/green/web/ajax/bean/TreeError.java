package com.callazo.green.web.ajax.bean;

import java.util.List;

/**
 * An error of a change the page asked of a tree, sent back with the change's messages (TreeNode):
 * its text, and whether the page may confirm the change (then the messages say to do it).
 */
public class TreeError {

    private boolean confirm;
    private String text;
    private List treeNodes;

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List getTreeNodes() {
        return treeNodes;
    }

    public void setTreeNodes(List treeNodes) {
        this.treeNodes = treeNodes;
    }
}
