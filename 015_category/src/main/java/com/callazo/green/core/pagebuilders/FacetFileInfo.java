/*
 * Builds an action set entry from a file node: the node's value is the entry's path, its
 * definition attribute names the node that holds instance definitions, and its page infos are read
 * through NodeFileInfo. getInstanceDefNode resolves that definition path in a session and picks
 * the instance's child. updateFileNode writes the entry back the same way and then stores the
 * definition path again.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * An action set entry that refers to instance definitions instead of giving page files: its file
 * node's definition attribute names the node that holds one definition node (with its facets) per
 * action instance.
 */
public class FacetFileInfo extends ActionSetFileInfo {
    private final String definitionPath;
    private final String path;

    FacetFileInfo(CoreNode fileNode) {
        path = fileNode.getValueString();
        definitionPath = fileNode.getAttribute(CoreNodeConstants.DEFINITION);
        setActionInfo(NodeFileInfo.readInfos(fileNode));
    }

    /** The definition of the named action instance. */
    public CoreNode getInstanceDefNode(CoreDataSession session, String instanceName) throws CoreNotFoundException {
        try {
            // An integrity failure while resolving the definition path is rethrown as
            // CoreNotFoundException naming that path, so callers handle a single exception type.
            return session.getExpectedNode(definitionPath).getChild(instanceName);
        } catch (com.callazo.green.core.data.CoreIntegrityException e) {
            throw new CoreNotFoundException("No instance definitions at " + definitionPath);
        }
    }

    public String getNameRelativeToHomeDirectory() {
        return path;
    }

    @Override
    public String getNameRelativeToRoot() {
        return path;
    }

    @Override
    public boolean isPhantom() {
        return false;
    }

    public ProcessType getType() {
        return TYPE_ACTION;
    }

    public void generateDisplay() {
    }

    /**
     * The backing node is looked up under the action set by this entry's path.
     */
    public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode actionSet) throws CoreNotFoundException {
        return NodeFileInfo.findInfoNode(actionSet, path, actionInfo);
    }

    public void refresh() {
    }

    public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException {
        // The definition attribute is set after the shared write, so the node keeps pointing at
        // its definitions; a failure setting it becomes CJInvalidFileException.
        NodeFileInfo.writeFileNode(fileNode, this);
        try {
            fileNode.setAttribute(CoreNodeConstants.DEFINITION, definitionPath);
        } catch (com.callazo.green.common.CJException e) {
            throw new CJInvalidFileException(e.getMessage());
        }
    }
}
