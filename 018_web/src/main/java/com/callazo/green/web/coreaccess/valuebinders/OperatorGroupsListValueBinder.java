package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Designed to handle relationship between the operator group/members
 */
public final class OperatorGroupsListValueBinder
    extends ValueBinder {

    /**
     * Splits on every comma with no trimming, so spaces stay part of a group name. String.split
     * drops trailing empty strings, so "a,b," gives two names.
     */
    Pattern splitter = Pattern.compile(",");

    private static final CJTrace trace = new CJTrace(OperatorGroupsListValueBinder.class);

    /**
     * Makes the operator named by the Association a member of exactly the operator groups
     * listed in the comma separated value.
     *
     * @param assoc - the Association describing which attribute to use
     * @param value - comma separated list of operator group reference names
     * @throws com.callazo.green.common.CJException - can wrap and rethrow DataModel exceptions
     */
    public void setValue(Association assoc, String value)
        throws CJException {
        CoreAssociation cAssoc = (CoreAssociation)assoc;
        // Only the reference-name association drives group membership. Any other attribute is
        // ignored without error.
        if (cAssoc.getAttribute() != CoreNode.REFERENCE_NAME) {
            return;
        }

        // The operator is identified by its reference name, which is also the suffix matched
        // against member targets.
        String operatorName = cAssoc.getNode().getAttribute(cAssoc.getAttribute());

        // A null or empty value leaves this empty, which removes the operator from every group.
        String[] memberArray = new String[0];

        if (value != null && value.length() > 0) {
            memberArray = splitter.split(value);
        }

        List memberValue = new ArrayList();
        for (int i = 0; i < memberArray.length; i++) {
            memberValue.add(memberArray[i]);
        }

        CoreNode operatorGroups = cAssoc.getNode().evalToNode("/trees/config/operator_groups");
        syncronizeMembersWithOperator(memberValue, operatorGroups, operatorName);
    }


    /**
     * @param assoc - the Association describing which attribute to use
     * @return - comma separated list of the operator groups that contain the operator
     * @throws com.callazo.green.core.data.CoreExpressionException
     */
    public String getValue(Association assoc)
        throws CoreExpressionException {
        CoreAssociation cAssoc = (CoreAssociation)assoc;
        String operatorName = cAssoc.getNode().getAttribute(cAssoc.getAttribute());
        List memberNodes = findMembersWithOperator(cAssoc.getNode(), operatorName);
        StringBuffer memberString = new StringBuffer();
        for (Iterator iterator = memberNodes.iterator(); iterator.hasNext();) {
            CoreNode coreNode = (CoreNode)iterator.next();
            memberString.append(coreNode.getAttribute(cAssoc.getAttribute()));
            if (iterator.hasNext()) {
                memberString.append(",");
            }
        }

        return memberString.toString();
    }


    /**
     * Groups come back in sorted order, so getValue lists them in a stable order. An expression
     * failure is only traced, and whatever groups were found before it are returned.
     */
    private List findMembersWithOperator(CoreNode node, String operatorName) {
        List membersWithOperator = new ArrayList();

        try {
            CoreNode operatorGroups = node.evalToNode("/trees/config/operator_groups");
            for (Iterator iterator = operatorGroups.getSortedChildren().iterator(); iterator.hasNext();) {
                CoreNode operatorGroup = (CoreNode)iterator.next();
                CoreNode members = operatorGroup.getExpectedChild("members");

                // This lookup can also delete member entries that have no target, so even a read
                // may write to the database.
                CoreNode refToOperator = getReferenceToOperator(members, operatorName);
                if (refToOperator != null) {
                    membersWithOperator.add(operatorGroup);
                }
            }
        } catch (CoreExpressionException e) {
            trace.error("Could not find the operator groups that contain " + operatorName, e);
        }

        return membersWithOperator;
    }


    /**
     * Returns the first member whose target ends in "/" + operatorName, or null. Members without a
     * target are queued for deletion. Members after the match are not examined, so later bad
     * entries wait for a later call.
     */
    private CoreNode getReferenceToOperator(CoreNode members, String operatorName) {
        CoreNode refNode = null;

        // Some prodbug might have allowed us to get into a state where there are bad entries in this list
        // don't fail the request, correct the list, and continue.
        // these nodes cannot be deleted during iteration
        List<CoreNode> removalList = new ArrayList<CoreNode>();

        for (Iterator iter = members.getChildren().iterator(); iter.hasNext();) {
            CoreNode node = (CoreNode)iter.next();
            String targetString = node.getAttribute(CoreNode.TARGET);
            if (targetString == null) {
                removalList.add(node);
                continue;
            }

            // Suffix match: operator "bob" matches "/trees/config/operators/operatorlist/bob", and
            // equally any other target ending in "/bob".
            if (targetString.endsWith("/" + operatorName)) {
                refNode = node;
                break;
            }
        }

        // now remove anything listed in removal list
        deleteInvalidMembers(removalList);
        return refNode;
    }

    /**
     * All bad entries are deleted in one separate session and committed together. The session is
     * closed on every path, and nothing happens for an empty list.
     */
    private void deleteInvalidMembers(List<CoreNode> removalList) {
        if (removalList.size() > 0) {
            CoreDataSession removingSession = null;
            String refName = null;
            try {
                // A separate session is used because the members list is still being iterated in
                // the caller's session.
                removingSession = CoreDataSession.open(1);
                for (CoreNode inNode : removalList) {
                    refName = inNode.getReferenceName();
                    refName = deleteMemberNode(removingSession, inNode);
                }
                removingSession.commit();
                CJProduct.logFault("operator groups list corrupted - list successfully repaired");
                removingSession.logInfo(3000, "operator groups list corrupted - list successfully repaired");
            } catch (CoreDatabaseException e) {
                // A failure is logged, and the fault is reported as an unsuccessful repair.
                processRemovalException(removingSession, refName, e);
            } finally {
                if (removingSession != null) {
                    removingSession.close();
                    removingSession = null;
                }
            }
        }
    }

    /**
     * The reference name is read before deletion so it can go into messages. The node is deleted
     * through its counterpart in the removing session, not through the caller's node.
     */
    private String deleteMemberNode(CoreDataSession removingSession, CoreNode inNode) throws CoreDatabaseException {
        String refName;
        refName = inNode.getReferenceName();

        // see if we can get the node via dbid from the new session
        CoreNode outNode = removingSession.getCorrespondingCoreNode(inNode);

        outNode.delete();
        return refName;
    }

    private void processRemovalException(CoreDataSession removingSession, String refName, CoreDatabaseException e) {
        // A null session means the session could not be opened, so there is no session log to
        // write to.
        if (removingSession == null) {
            trace.error("Could not create core data session to remove node", e);
        } else if (e instanceof CoreNotFoundException) {
            trace.error("Could not find node (reference name" + refName + ") in session to delete", e);
            removingSession.logError(3000, "Could not find node (reference name" + refName + ") in session to delete");
        } else {
            trace.error("Could not delete node (reference name" + refName + ")", e);
            removingSession.logError(3000, "Could not delete node (reference name" + refName + ")");
        }

        CJProduct.logFault("operator groups list corrupted - list repair unsuccessful");
    }


    /**
     * Each group is brought into line: a group not named in memberList loses the operator, and a
     * named group without the operator gains one.
     */
    private void syncronizeMembersWithOperator(List memberList, CoreNode operatorGroups, String operatorName)
        throws CJException {

        try {
            // now, if the member list element has a reference to the operator, but is not
            // in the list, delete it.
            // or if the operator isnt in a 'member' list, and it is in memberList, add it in
            for (Iterator iterator = operatorGroups.getSortedChildren().iterator(); iterator.hasNext();) {
                CoreNode operatorGroup = (CoreNode)iterator.next();
                CoreNode members = operatorGroup.getExpectedChild("members");
                CoreNode refToOperator = getReferenceToOperator(members, operatorName);
                String groupName = operatorGroup.getReferenceName();
                // Membership is an exact, case-sensitive match on the group's reference name.
                // Names in memberList that match no group are ignored.
                if (!memberList.contains(groupName)) {
                    // this group is no longer in memberList, so delete the operator.
                    if (refToOperator != null) {
                        refToOperator.delete();
                    }
                } else {
                    // this member is in member list, if it is not in members, add an entry
                    if (refToOperator == null) {
                        // not already in members list, add it in
                        addNewOperator(members, operatorName);
                    }
                }
            }
        } catch (CJException e) {
            // A failure stops the remaining groups. Changes already made to earlier groups stay.
            trace.error("Could not find the operator groups that contain " + operatorName, e);
            throw e;
        }
    }


    /**
     * Adds a member by cloning the single template child of the members node's definition.
     */
    private void addNewOperator(CoreNode members, String operRefName)
        throws CJDataValueException {
        CoreNode defNode;
        CoreNode cloneNode = null;

        try {
            defNode = members.getCoreNodeAttribute(CoreNode.DEFINITION);
        } catch (CoreNotFoundException coreNotFound) {
            throw new CJRuntimeException("No set definition was found, cannot create a new node.");
        }

        if (defNode == null) {
            trace.error("No setdefintion was found, cannot create a new node.");
            throw new CJRuntimeException("No setdefintion was found, cannot create a new node.");
        } else {
            List listElements = defNode.getSortedChildren();
            // Exactly one template child is required. Zero or several children throw.
            if (listElements.size() != 1) {
                trace.error("Definition for \"" + members.getFullPath() + "\" must have only one child");
                throw new CJRuntimeException(
                    "Definition for \"" + members.getFullPath() + "\" must have at least one child");
            }

            // Fetch the first child to clone
            cloneNode = (CoreNode)listElements.get(0);
        }

        // With no operator name, the template's own reference name is used for both the clone name
        // and the target.
        if (operRefName == null) {
            // Use the refname in the definition set
            operRefName = cloneNode.getReferenceName();
        }

        // The clone's name may differ from operRefName if that name is taken. The target below
        // still ends in operRefName, which is what getReferenceToOperator matches on.
        String cloneRefName = members.makeUniqueRefName(operRefName);

        RefName.validate(cloneRefName);

        CoreNode newNode = cloneNode.clone(members, cloneRefName);

        // The target must end in "/" + operRefName for later lookups to find this member.
        newNode.setAttribute(CoreNode.TARGET, "/trees/config/operators/operatorlist/" + operRefName);
    }
}
