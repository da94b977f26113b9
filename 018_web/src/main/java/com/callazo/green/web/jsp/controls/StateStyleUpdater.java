/*
 * Collects the data points a control is bound to and reports one on/off state for them (locked,
 * forced, alarmed or faded), both as a boolean computed now and as a client-side expression
 * string. Each StateType constant carries a Details strategy that decides which points qualify,
 * reads their current state and builds their expression. addAssociationMicroblocks must run first:
 * it fills the updater's set of accepted points, and hasState, getState, createExpressionString
 * and generateUpdateCode all read that set. The locked strategy splits CMnet equipment, served
 * through MicroblockAdapter objects, from BACnet-style points read as child nodes of the point's
 * parent.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CMnetPointUtility;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNode.ExpInfo;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.field.WireTracer;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ExpressionAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StateStyleUpdater extends AbstractUpdater {

    /**
     * Each constant builds its Details once, when the enum is initialised, so every updater of the
     * same type shares that instance. The Details classes have no fields, so the sharing carries
     * no per-control data.
     */
    public enum StateType {
        locked(new LockedDetails()),
        forced(new ForcedDetails()),
        alarmed(new AlarmedDetails()),
        faded(new FadedDetails());

        /**
         * The updater reads this field directly as stateType.details instead of calling
         * getDetails.
         */
        protected Details details;

        StateType(Details details) {
            this.details = details;
        }

        public Details getDetails() {
            return details;
        }
    }


    private String controlid;
    /**
     * The only constructor overwrites this default with its argument.
     */
    private StateType stateType = StateType.locked;

    /**
     * A set, so an ExpInfo reached twice (say, bound directly and also as a dependant of an
     * expression) is kept once, as judged by ExpInfo's equals and hashCode. HashSet order is
     * unspecified, so the order of terms in createExpressionString may vary, which does not change
     * an OR.
     */
    private Set<ExpInfo> infoList = new HashSet<ExpInfo>();

    public StateStyleUpdater(String controlid, StateType stateType) {
        this.controlid = controlid;
        this.stateType = stateType;
    }

    public String getControlId() {
        return controlid;
    }

    @Override
    public void generateUpdateCode(@SuppressWarnings("unused") Association assoc, Writer writer) throws CJDataValueException {
        try {
            writer.write("\n\rwindow.updateControlState(\""); //$NON-NLS-1$
            writer.write(controlid);
            writer.write("\", \""); //$NON-NLS-1$
            writer.write(stateType.toString());
            writer.write("\", "); //$NON-NLS-1$
            writer.write(String.valueOf(getState()));
            writer.write(");"); //$NON-NLS-1$
        } catch (IOException ex) {
            throw new CJDataValueException("Could not write to the writer provided: " + ex);
        }
    }

    @Override
    public String formatValueForCore(String value) throws CJDataValueException {
        return value;
    }

    /**
     * A primitive association is offered directly. For an expression association each dependant id
     * is looked up in the binder, and only ids that resolve to primitive associations are offered.
     * A lookup returning null fails instanceof and is skipped. Any other association kind adds
     * nothing.
     */
    public void addAssociationMicroblocks(Association primAssociation, PrimitiveBinder primBinder) {
        if (primAssociation instanceof PrimitiveAssociation) {
            addMicroblock((PrimitiveAssociation) primAssociation);
        } else if (primAssociation instanceof ExpressionAssociation) {
            Iterator iterator = ((ExpressionAssociation) primAssociation).getDependants().iterator();
            while (iterator.hasNext()) {
                String primId = (String) iterator.next();
                Association assoc = primBinder.getAssociationById(primId);
                if (assoc instanceof PrimitiveAssociation) {
                    addMicroblock((PrimitiveAssociation) assoc);
                }
            }
        }
    }

    /**
     * The strategy of this updater's state type decides whether the point is kept. Rejected points
     * are dropped without notice.
     */
    private void addMicroblock(PrimitiveAssociation primAssoc) {
        if (stateType.details.isMicroblockStateable(primAssoc.getExpInfo())) {
            infoList.add(primAssoc.getExpInfo());
        }
    }

    public boolean hasState() {
        return !infoList.isEmpty();
    }

    /**
     * ORs the state of every accepted point, so one locked point out of three gives true and an
     * empty set gives false. The |= does not short-circuit, so every point is read each time.
     */
    public boolean getState() {
        boolean state = false;

        for (ExpInfo expInfo : infoList) {
            state |= stateType.details.getMicroblockState(expInfo);
        }

        return state;
    }

    /**
     * Wraps each point's expression in parentheses and joins them with ||. For two points this
     * gives (a)||(b). An empty set gives an empty string.
     */
    public String createExpressionString() {
        StringBuffer expression = new StringBuffer();

        for (ExpInfo expInfo : infoList) {
            if (expression.length() > 0) {
                expression.append("||");
            }

            expression.append("(");
            expression.append(stateType.details.createMicroblockExpression(expInfo));
            expression.append(")");
        }

        return expression.toString();
    }

    /**
     * The updater calls getMicroblockState and createMicroblockExpression only for points that
     * isMicroblockStateable accepted when they were added.
     */
    public static interface Details {
        boolean isMicroblockStateable(ExpInfo expInfo);

        boolean getMicroblockState(ExpInfo expInfo);

        String createMicroblockExpression(ExpInfo expInfo);
    }

    private static class LockedDetails implements Details {

        /**
         * A direct locked child wins. Only node types 243 and 244 fall back to input/locked, and
         * every other node without a direct child gives null.
         */
        private CoreNode getLockedNode(CoreNode microblock) {
            if (microblock.hasChild("locked")) {
                return microblock.getExpectedChild("locked");
            }

            if (microblock.getNodeType() == 243 ||
                    microblock.getNodeType() == 244) {
                return microblock.getExpectedChild("input").getExpectedChild("locked");
            }

            return null;
        }


        /**
         * The walk starts at the node's parent while lastChild holds the node itself. For a node y
         * under status/x/y, x becomes lastChild when the loop meets status, and ~parameters is
         * evaluated from x. With no status ancestor the loop ends on a null parent and null is
         * returned.
         */
        private CoreNode getCMnetMicroblock(ExpInfo expression) throws CoreExpressionException {
            // for an fsp attribute the microblock is the fsp parameter;
            // otherwise it is found through the ancestor just below the "status" node
            if (expression.node.getReferenceName().equals("fsp")) {
                return expression.node.getParent().evalToNode("~parameters/fsp");
            } else {
                CoreNode parent = expression.node.getParent();
                CoreNode lastChild = expression.node;
                while (parent != null) {
                    if (parent.getReferenceName().equals("status"))
                        break;
                    lastChild = parent;
                    parent = parent.getParent();
                }
                if (parent != null) {
                    return lastChild.evalToNode("~parameters");
                } else {
                    return null;
                }
            }
        }

        /**
         * Any equipment that is not a CoreCMnetEquipmentNode, or a node with no equipment
         * (CoreNotFoundException), counts as not CMnet.
         */
        private boolean isCMnetEquipment(ExpInfo expression) {
            CoreEquipmentNode equipment = null;
            boolean CMEquipment = false;
            try {
                equipment = (CoreEquipmentNode) expression.node.findMyEquipment();
                if (equipment instanceof CoreCMnetEquipmentNode)
                    CMEquipment = true;
            } catch (CoreNotFoundException e) {
            }
            return CMEquipment;
        }

        /**
         * Finds the point's microblock, lists all CMnet points and alerts of its equipment and
         * returns the adapter whose node equals that microblock. It gives null when no microblock
         * is found, when no adapter matches, or when a CJException is raised.
         */
        private MicroblockAdapter getCmnetAdpater(ExpInfo expression) {
            try {
                List<MicroblockAdapter> adapters = null;
                CoreNode microblock = getCMnetMicroblock(expression);
                if (microblock == null) {
                    return null;
                }
                adapters = CMnetPointUtility.findCMnetPointsAndAlerts(
                        (CoreCMnetEquipmentNode) microblock.findMyEquipment());
                for (MicroblockAdapter adp : adapters) {
                    if (microblock.equals(adp.getNode())) {
                        return adp;
                    }
                }
            } catch (CJException ex) {
                return null;
            }
            return null;
        }

        /**
         * CMnet points qualify only when their name is a CMnet value name and an adapter with a
         * non-null locked value exists. Every other CMnet point is refused without trying the
         * BACnet checks. Other points need a present_value or current_value attribute, locked
         * support and a locked node found under the parent.
         */
        public boolean isMicroblockStateable(ExpInfo expression) {

            if (isCMnetEquipment(expression)) {
                if (isCMnetValue(expression)) {
                    MicroblockAdapter adp = getCmnetAdpater(expression);
                    if (adp != null) {
                        return (adp.getLockedValue() != null);
                    }
                }
                return false;
            }
            CoreNode microblock = expression.node.getParent();

            return isBacNetValue(expression) &&
                    isLockedSupported(microblock) &&
                    getLockedNode(microblock) != null;
        }

        /**
         * A readable locked_support child decides, and an unreadable one counts as false. Without
         * that child, support is inferred only from a direct locked child, so input/locked alone
         * does not count here.
         */
        private boolean isLockedSupported(CoreNode microblock) {
            boolean retVal = false;
            if (microblock.hasChild("locked_support")) {
                CoreNode lockedSupportNode = microblock.getExpectedChild("locked_support");
                try {
                    retVal = lockedSupportNode.asBoolean().getValue();
                } catch (CJDataValueException e) {
                    retVal = false;
                }
            } else {
                retVal = microblock.hasChild("locked"); // we don't know for sure, but if it has locked pp states, it might support it
            }
            return retVal;
        }

        /**
         * The CMnet branch reads the adapter's locked flag, and CMnet points that are not value
         * names stay false. Otherwise the point is locked only when support holds and the locked
         * node's value string is exactly "true". The null check on lockedSupportNode covers
         * support inferred from a locked child when no locked_support child exists.
         */
        public boolean getMicroblockState(ExpInfo expression) {
            boolean retVal = false;
            if (isCMnetEquipment(expression)) {
                if (isCMnetValue(expression)) {
                    MicroblockAdapter adp = getCmnetAdpater(expression);
                    retVal = adp.getLocked();
                }
            } else {
                CoreNode microblock = expression.node.getParent();
                CoreNode lockedNode = getLockedNode(microblock);
                CoreNode lockedSupportNode = null;

                if (isLockedSupported(microblock)) {
                    lockedSupportNode = microblock.hasChild("locked_support") ?
                            microblock.getExpectedChild("locked_support") : null;
                    if (lockedSupportNode == null) {
                        retVal = lockedNode != null && "true".equals(lockedNode.getValueString());
                    } else {
                        try {
                            boolean hasLockedSupport = lockedSupportNode.asBoolean().getValue();
                            if (hasLockedSupport) {
                                retVal = lockedNode != null && "true".equals(lockedNode.getValueString());
                            } else {
                                retVal = false;
                            }
                        } catch (CJDataValueException e) {
                            retVal = false;
                        }
                    }
                }
            }
            return retVal;
        }

        /**
         * For node types 243 and 244 with path /a/b this gives $/a/b/input/locked$==true.
         * Otherwise the locked node's string form is placed between the $ markers.
         */
        public String createMicroblockExpression(ExpInfo expression) {
            if (isCMnetEquipment(expression))
                return " "; // locked state doesn't work for cmnet - put in a dummy expression
            CoreNode microblock = expression.node.getParent();
            String pointPath = microblock.getPath();
            if (microblock.getNodeType() == 243 ||
                    microblock.getNodeType() == 244) {
                return "$" + pointPath + "/input/locked$==true";
            } else {
                return "$" + getLockedNode(microblock) + "$==true";
            }
        }
    }

    private static class FadedDetails implements Details {

        /**
         * Any point bound by its VALUE attribute qualifies, whatever its name.
         */
        public boolean isMicroblockStateable(ExpInfo expression) {

            return (expression.attribute == CoreNode.VALUE);

        }

        /**
         * The result of findRelevantTrend is not used. Only whether it throws matters, so the
         * state is false only when an access string without "par" exists and a trend is found
         * without error.
         */
        public boolean getMicroblockState(ExpInfo expression) {

            String access = expression.node.getAccessString();

            if (access != null && !access.contains("par")) {
                try {
                    WireTracer tracer = WireTracer.createWireTracer(expression.node);
                    tracer.findRelevantTrend(expression.node);

                } catch (CJException ex) {
                    // if we get there, there is no trend logging this node
                    return true;
                }
            } else {
                // the point is a parameter or has no access string, so it is not trended
                return true;
            }

            return false;
        }

        /**
         * Faded adds no client-side expression. Its state reaches the page only through the
         * boolean written by generateUpdateCode.
         */
        public String createMicroblockExpression(@SuppressWarnings("unused") ExpInfo expression) {
            return "";
        }
    }

    private static class ForcedDetails implements Details {
        /**
         * The point must be a BACnet value whose parent has a force_status child.
         */
        public boolean isMicroblockStateable(ExpInfo expression) {
            CoreNode microblock = expression.node.getParent();

            return isBacNetValue(expression) && getForceStatusNode(microblock) != null;
        }

        private CoreNode getForceStatusNode(CoreNode microblock) {
            if (microblock.hasChild("force_status")) {
                return microblock.getExpectedChild("force_status");
            }

            return null;
        }

        /**
         * Forced when force_status is none of "0", "255" or "254" and the error child reads "0".
         * For example, force_status "3" with error "0" gives true, while force_status "255" gives
         * false. getExpectedChild is used for error, so the parent is assumed to have one.
         */
        public boolean getMicroblockState(ExpInfo expression) {
            CoreNode microblock = expression.node.getParent();
            CoreNode forceStatusNode = getForceStatusNode(microblock);

            if (forceStatusNode != null) {
                String value = forceStatusNode.getValueString();

                String error = microblock.getExpectedChild("error").getValueString();

                return !"0".equals(value) &&
                        !"255".equals(value) &&
                        !"254".equals(value) &&
                        "0".equals(error);
            }

            return false;
        }

        /**
         * Encodes the same four tests as getMicroblockState, joined with &&, against the parent's
         * path.
         */
        public String createMicroblockExpression(ExpInfo expression) {
            CoreNode microblock = expression.node.getParent();
            String pointPath = microblock.getPath();

            return "$" + pointPath + "/force_status$!=0"
                    + " && $" + pointPath + "/force_status$!=255"
                    + " && $" + pointPath + "/force_status$!=254"
                    + " && $" + pointPath + "/error$==0";
        }
    }

    private static class AlarmedDetails implements Details {
        /**
         * Only the presence of status_flags is checked here. The nodes read later are not checked.
         */
        public boolean isMicroblockStateable(ExpInfo expression) {
            CoreNode microblock = expression.node.getParent();

            return isBacNetValue(expression) && microblock.hasChild("status_flags");
        }

        /**
         * && binds tighter than ||, so the result is (in_alarm and to_offnormal) or fault. If any
         * of the three paths fails to evaluate, the catch returns false, even when fault alone
         * would be true.
         */
        public boolean getMicroblockState(ExpInfo expression) {
            CoreNode microblock = expression.node.getParent();

            try {
                CoreNode offNormal = microblock.evalToNode("event_enable/to_offnormal");
                CoreNode inAlarm = microblock.evalToNode("status_flags/in_alarm");
                CoreNode inFault = microblock.evalToNode("status_flags/fault");

                return "true".equals(inAlarm.getValueString()) && "true".equals(offNormal.getValueString()) || "true".equals(inFault.getValueString());
            } catch (CoreExpressionException ex) {
                return false;
            }
        }

        /**
         * The evaluation only probes whether to_offnormal exists. If it does, the full
         * alarm-or-fault expression is built; if not, only the fault test is used.
         */
        public String createMicroblockExpression(ExpInfo expression) {
            CoreNode microblock = expression.node.getParent();
            String pointPath = microblock.getPath();

            try {
                microblock.evalToNode("event_enable/to_offnormal");
                return "($" + pointPath + "/event_enable/to_offnormal$==true&&$" + pointPath + "/status_flags/in_alarm$==true)||$" + pointPath + "/status_flags/fault$==true";
            } catch (CoreExpressionException ex) {
                return "$" + pointPath + "/status_flags/fault$==true";
            }
        }
    }

    /**
     * Accepts only the VALUE attribute of a node named present_value or current_value.
     */
    private static boolean isBacNetValue(ExpInfo expression) {
        final String referenceName = expression.node.getReferenceName();
        return expression.attribute == CoreNode.VALUE
                && (referenceName.equals("present_value")
                || referenceName.equals("current_value"));
    }

    /**
     * The listed names are the CMnet value points. fsp is also the one name that
     * getCMnetMicroblock resolves through ~parameters/fsp.
     */
    private static boolean isCMnetValue(ExpInfo expression) {
        final String referenceName = expression.node.getReferenceName();
        return expression.attribute == CoreNode.VALUE
                && (referenceName.equals("val")
                || referenceName.equals("onof")
                || referenceName.equals("disp")
                || referenceName.equals("zone")
                || referenceName.equals("sadj")
                || referenceName.equals("timr")
                || referenceName.equals("fsp"));
    }
}
