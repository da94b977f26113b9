package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.Closeable;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.ui.UserSessionScoped;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.CjxAssociation;
import com.callazo.green.web.coreaccess.commitprocessors.PostcommitProcessor;
import com.callazo.green.web.coreaccess.commitprocessors.PrecommitProcessor;
import com.callazo.green.web.coreaccess.valuebinders.CcnTableValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ConfigPageValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.FieldBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeSetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoPrivValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NullablePrimitiveValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.PrimitiveValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ReflectionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.timemachine.Timeline;
import com.callazo.green.web.timemachine.TimelineListener;
import com.callazo.green.web.tools.UpdateableAssignedViewSelectionDatasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Provides a strongly typed interface for registering node expressions, and
 * associates with a unique ID for internal reference using an expression that describes a
 * node and an associated attribute. The class provides functions
 * that operate on the expression in order to return or set the
 * attribute value. The default attribute operated on is to set the Value
 * string.
 *
 */
public class PrimitiveAssociator implements ContentSubmitManager {
    private static final CJTrace trace = new CJTrace(PrimitiveAssociator.class);

    private CoreDataSession cs;
    private CoreNode where;

    protected AssociationHashtable associations;
    private Hashtable beanValueBinders;

    /**
     * @return the skipEvalExprList
     */
    public ArrayList<String> getSkipEvalExprList() {
        // The live list is returned, so callers and addToSkipEvalExprList change what register
        // checks.
        return skipEvalExprList;
    }

    public void addToSkipEvalExprList(String node) {
        List skipEvalExprNodes = getSkipEvalExprList();
        // Duplicates are dropped. Each entry is a path prefix compared with the full node path in
        // register.
        if (!skipEvalExprNodes.contains(node)) {
            skipEvalExprNodes.add(node);
        }
    }

    /**
     * @param skipEvalExprList the skipEvalExprList to set
     */
    public void setSkipEvalExprList(ArrayList<String> skipEvalExprList) {
        this.skipEvalExprList = skipEvalExprList;
    }

    public static class DuplicateId extends CJException {
        public DuplicateId(String reason) {
            super(reason);
        }
    }

    public static class NotAccessible extends CJException {
        public NotAccessible(String reason) {
            super(reason);
        }
    }

    public static class IdNotFound extends CJException {
        public IdNotFound(String reason) {
            super(reason);
        }
    }

    public static class SkipExpression extends CJException {
        public SkipExpression(String reason) {
            super(reason);
        }
    }

    private ArrayList<String> skipEvalExprList = new ArrayList();

    private String primBaseName;
    private int primIdNum;
    private ValueBinder defaultValBinder = new PrimitiveValueBinder();
    private ValueBinder nullableValBinder = new NullablePrimitiveValueBinder();
    /**
     * This is the NUL character (code 0), not a null reference.
     */
    public char NULLCHAR = 0;
    private boolean forceReadOnly = false;

    public boolean getForceReadOnly() {
        return forceReadOnly;
    }

    public void setForceReadOnly(boolean force) {
        forceReadOnly = force;
    }

    private DataSession extraDataSession = null;
    private boolean makeFresh = true;

    public boolean getmakeFresh() {
        return makeFresh;
    }

    public void setmakeFresh(boolean value) {
        makeFresh = value;
    }

    protected boolean locationReloadable = false;

    public boolean isLocationReloadable() {
        return locationReloadable;
    }

    protected boolean locationDeleted = false;

    public boolean isLocationDeleted() {
        return locationDeleted;
    }

    protected boolean locationReloaded = false;

    public boolean isLocationReloaded() {
        return locationReloaded;
    }

    public boolean isActionSetChanged() {
        // The user session behind this node is assumed to be a PlatformUserSession. Any other type
        // throws ClassCastException.
        return ((PlatformUserSession) getNode().getSession().getUserSession()).getActionSetCache().isChanged();
    }

    public PrimitiveAssociator(CoreNode where) {
        if (trace.general) trace.info("PrimitiveAssociator constructed");

        cs = where.getSession();
        this.where = where;
        primBaseName = "prim_";
        primIdNum = 100;
        associations = new AssociationHashtable();
        beanValueBinders = new Hashtable();
        // Freshness limits come from core properties. They default to 5 * 60 = 300 for expiration
        // and 5 for the threshold.
        cs.setFreshnessLimits(Core.getIntProperty("primitivebinder.freshness.expiration", 5 * 60),
                Core.getIntProperty("primitivebinder.freshness.threshold", 5));
        // A read-only session makes every association registered later read-only. setForceReadOnly
        // can change this afterwards.
        forceReadOnly = cs.isReadonly();

        // The location is reloadable when the node is in either of two categories.
        locationReloadable = where.isInCategory(8192) || where.isInCategory(1048576);
    }

    TimelineListener timelineListener = new TimelineListener() {
        @Override
        public void timeChanged(Timeline timeline) {
        }

        @Override
        public void rangeChanged(Timeline timeline) {
        }

        @Override
        public void activeStateChanged(Timeline timeline) {
            // Only a change of active state marks the location as reloaded. Time and range changes
            // are ignored.
            locationReloaded = true;
        }
    };

    public TimelineListener getTimelineListener() {
        return timelineListener;
    }

    protected void addAssociation(Association assoc) {
        associations.put(assoc);
    }

    protected void removeAssociation(Association assoc) {
        associations.removeById(assoc.getId());
    }

    /**
     * register
     *
     * @param id         unique id of node expression
     * @param expression node operation expression
     * @param valueBinder specifies a valuebinder that overrides the default primitive value binder
     * @return SingleValuedAssociation that is stored in the Assoication Hashtable for the attribute
     * @throws CoreExpressionException
     * @throws DuplicateId
     * @throws NotAccessible
     */
    public SingleValuedAssociation register(String id, String expression, ValueBinder valueBinder, boolean forceUniqueId) throws CoreExpressionException, DuplicateId, NotAccessible, SkipExpression {
        CoreNode.ExpInfo expInfo = null;
        SingleValuedAssociation assoc;

        //If ValueBinder was passed in, use it, else check if a bean is associated with the expression
        if (valueBinder == null) {
            valueBinder = getBeanBinderForExpression(expression);
            if (valueBinder == null) {
                valueBinder = defaultValBinder;
            }
        }
        // The NoCoreNodeValueBinder type are not tied to Cores of the realm
        if (!(valueBinder instanceof NoCoreNodeValueBinder)) {
            //Check for skipped expression
            for (String expr : getSkipEvalExprList()) {
                //expr represents base node
                if ((where.toString() + "/" + expression).startsWith(expr)) {
                    throw new SkipExpression("Refers to child node of a hidden parent");
                }
            }
            expInfo = where.evalToExpInfo(expression);
            if (!expInfo.node.hasViewPriv()) {
                // Without view privilege, every binder is replaced, including one passed in by the
                // caller or found for a bean.
                valueBinder = new NoPrivValueBinder();
            } else if (expInfo.node.getBooleanAttribute(CoreNode.ALLOWNULL)) {
                // The nullable binder replaces only the default binder. An explicit or bean binder
                // is kept even when the node allows null.
                if (valueBinder == defaultValBinder)
                    valueBinder = nullableValBinder;
            }
        }
        // An existing association is reused only when its binder has exactly the same class as the
        // one resolved above, after the privilege and nullable substitutions. With a different
        // binder class, a second association with its own id is created for the same expression.
        // Passing forceUniqueId as true skips this lookup entirely.
        if (!forceUniqueId && (assoc = getAssociationByExpression(expression)) != null) {
            if (valueBinder.getClass() == assoc.getValueBinder().getClass()) {
                if (trace.verbose) trace.info("Expression \"" + expression + "\" ALREADY registered as \"" + assoc.getId() + "\"");
                //A match on exisitng class and valueBinder so return existing
                //This means an expression assumed to have a particular valueBinder
                //is assumed to use the same for all register.
                return assoc;
            }
        }
        // The id is assigned only after the reuse check. Returning an existing association
        // therefore neither consumes a generated number nor throws DuplicateId for the caller's
        // id.
        id = assignIdForThisAssociation(id);

        if (expInfo != null) {
            assoc = new PrimitiveAssociation(id, expInfo, valueBinder);
        } else {
            assoc = new SingleValuedAssociation(id, expression, valueBinder);
        }

        if (valueBinder instanceof NoCoreNodeValueBinder) {
            ((NoCoreNodeValueBinder) valueBinder).setupAssociation(assoc);
        }

        // With makeFresh, the value is read at registration time, so getLastValue below reflects
        // the node. Without it, the trace may show a stale or empty value.
        if (makeFresh) {
            assoc.getLatestValue();
        }

        // Read-only is applied before the association is stored, so it never appears writable in
        // the table.
        if (forceReadOnly) assoc.setReadOnly();

        if (trace.verbose) trace.info("Expression \"" + expression + "\" evals to \"" + assoc.getLastValue() + "\"");

        addAssociation(assoc);
        if (trace.verbose) trace.info("Expression \"" + expression + "\" registered as \"" + id + "\"");
        return assoc;
    }

    /**
     * Use this method to associate a bean attribute with a name to be referenced by expressions
     * in the register method.
     * @param prefix
     * @param targetObject
     * @param mapping
     */
    public void registerBean(String prefix, Object targetObject, String mapping) {
        beanValueBinders.put(prefix, new ReflectionValueBinder(prefix, targetObject, mapping));
    }

    /**
     * If an expression is not a core tree path but refers to a bean through a name associated with
     * the bean, this method returns the bean valueBinder.  Otherwise it will return null.
     * @param expression
     * @return ValueBinder associated with the targetObject at the mapping specified in the registerBean method
     *
     */
    private ValueBinder getBeanBinderForExpression(String expression) {
        // The bean key is the text before the first '/', or the whole expression when there is
        // none. For example, "myBean/field" looks up "myBean". A leading slash gives index 0, so
        // "/trees/x" is looked up as the whole string.
        String prefix = expression;
        int slashIndex = expression.indexOf('/');
        if (slashIndex > 0) prefix = expression.substring(0, slashIndex);
        return (ValueBinder) beanValueBinders.get(prefix);
    }

    //Utility method to ensure id is unique to this primitive associator
    private String assignIdForThisAssociation(String id) throws DuplicateId {
        // An explicit id must not be registered yet. A null id always gets a generated one.
        if (id != null) {
            if (getAssociationById(id) != null)
                throw new DuplicateId("Primitive ID \"" + id + "\" is already registered");
        } else {
            id = getNextPrimitiveId();
        }
        return id;
    }

    /**
     * register
     *
     * @param expression node operation expression
     * @return SingleValuedAssociation that is stored in the Hashtable for the attribute
     * @throws CoreExpressionException
     * @throws DuplicateId
     * @throws NotAccessible
     */
    public SingleValuedAssociation register(String expression) throws CoreExpressionException, DuplicateId, NotAccessible, SkipExpression {
        return register(null, expression, null, false);
    }

    /**
     * register
     *
     * @param id         unique id of node expression
     * @param expression node operation expression
     * @param valueBinder specifies a valuebinder that overrides the default primitive value binder
     * @return SingleValuedAssociation that is stored in the Hashtable for the attribute
     * @throws CoreExpressionException
     * @throws DuplicateId
     * @throws NotAccessible
     */
    public SingleValuedAssociation register(String id, String expression, ValueBinder valueBinder) throws CoreExpressionException, DuplicateId, NotAccessible, SkipExpression {
        return register(id, expression, valueBinder, false);
    }

    /**
     * Register the specified expression as a SetDefinitionValueBinder with a unique id generatted
     * by this primitive associator.
     *
     * @param expression expression referencing a node
     * @param valueBinder a value binder to operate on the setdef.
     * @param setdefid The id of the setdef
     * @return SetDefinitionAssoicator representing the setdef
     * @throws CoreExpressionException
     * @throws NotAccessible
     */
    public SetDefinitionAssociation registerSetDefinition(String expression, SetDefinitionValueBinder valueBinder, String setdefid) throws CoreExpressionException, NotAccessible {
        SetDefinitionAssociation assoc = null;

        if (valueBinder instanceof NoCoreNodeSetDefinitionValueBinder) {
            // Non-core set definitions are keyed by the raw expression text. An existing one is
            // returned as is, whatever setdefid is passed.
            assoc = (SetDefinitionAssociation) associations.getByExpression(expression);
            if (assoc == null) {
                assoc = new SingleValuedSetDefinitionAssociation(setdefid, expression, valueBinder);
                addAssociation((Association) assoc);
            }
        } else {

            //evaluate the expression to a CoreNode
            CoreNode.ExpInfo expInfo;
            try {
                expInfo = where.evalToExpInfo(expression);
            } catch (CoreExpressionException ex) {
                // Context is added to the exception, which is rethrown unchanged otherwise.
                ex.addInfo("Trying to register setdef expression  \"" + expression.toString() + "\" ");
                throw ex;
            }
            assoc = registerSetDefinition(expInfo.node, valueBinder, setdefid);
        }
        return assoc;
    }

    /**
     * Create and register a SetDefinitionAssociation for the node using the valueBinder.
     * If a setId is not specified, the next uniqueID for this PrimitiveAssociator is set
     * @param defNode the node that represents the setdef
     * @param valueBinder andvalue binder to operate on the set def
     * @param setdefid a setdefid to be used for this
     * @return a registered association of the desired type.
     */
    public SetDefinitionAssociation registerSetDefinition(CoreNode defNode, SetDefinitionValueBinder valueBinder, String setdefid) {
        if (valueBinder == null) {
            valueBinder = new SetDefValueBinder();
        }

        // The key combines the node and the binder. The same node with the same binder returns the
        // existing association, and a supplied setdefid is then ignored.
        String expression = CoreSetDefinitionAssociation.makeExpressionKey(defNode, valueBinder);
        SetDefinitionAssociation assoc = (SetDefinitionAssociation) associations.getByExpression(expression);
        if (assoc != null) {
            return assoc;
        }

        String id;
        if (setdefid == null) {
            id = getNextPrimitiveId();
        } else {
            id = setdefid;
        }

        // An ExpInfo is built by hand from the node. Its exp holds the composite key, so the table
        // can find the association by expression.
        CoreNode.ExpInfo tempExp = new BaseNode.BaseExpInfo();
        tempExp.node = defNode;
        tempExp.exp = expression;
        assoc = new CoreSetDefinitionAssociation(id, tempExp, valueBinder);

        addAssociation((Association) assoc);

        if (trace.verbose) trace.info("Expression \"" + tempExp.exp + "\" registered as \"" + id + "\"");

        return assoc;
    }

    /**
     * Register a CJXAssociation
     *
     * @param primBinder the PrimitiveAssociator reference
     * @param id the assoication ID
     * @param valueBinder thd value binder
     */

    public CjxAssociation registerCjx(PrimitiveAssociator primBinder, String id, ValueBinder valueBinder) throws PrimitiveAssociator.DuplicateId {
        CjxAssociation assoc = null;
        id = assignIdForThisAssociation(id);

        assoc = new CjxAssociation(id, valueBinder);
        if (valueBinder instanceof NoCoreNodeValueBinder) {
            ((NoCoreNodeValueBinder) valueBinder).setupAssociation(assoc);
        }

        addAssociation(assoc);

        return assoc;
    }

    public void unregisterId(String id) {
        removeAssociation(associations.getById(id));
    }

    /**
     * Evaluation or lookup failures are ignored. Only expressions that evaluate to a core node can
     * be removed this way.
     */
    public void unregisterExpression(String expression) {
        try {
            CoreNode.ExpInfo exp = where.evalToExpInfo(expression);
            removeAssociation(associations.getByExpression(PrimitiveAssociation.makeExpressionKey(exp)));
        } catch (Exception ex) {
        }
    }

    /**
     * Reregisters the specified id to evaluate a variant of the previously registered node expression.
     * The existing association for the id is unregistered and a new one is registered under the same id,
     * using the previous value binder.
     *
     * @param id unique id of previously registered node expression
     * @param expression reference node operation expression string
     * @return Association with the same id but with the contents of the refreshed expression.
     * @throws CoreExpressionException
     * @throws NotAccessible
     * @throws IdNotFound if the id is not found in the hashtable, or if an operation on the id fails.
     */
    public Association reRegister(String id, String expression) throws CoreExpressionException, NotAccessible, IdNotFound, SkipExpression {
        // Holding the table's monitor keeps the unregister and the re-register together against
        // other code that also synchronizes on associations.
        synchronized (associations) {
            Association assoc = getAssociationById(id);
            if (assoc == null) {
                throw new IdNotFound("id \"" + id + "\" does not exist unable to reRegister");
            }

            //Assume that the same value binder applies and unregister quickly
            unregisterId(id);
            Association regprim = null;
            try {
                // Any association that is not a PrimitiveAssociation is cast to
                // SetDefinitionAssociation. A different association type here throws
                // ClassCastException.
                if (assoc instanceof PrimitiveAssociation) {
                    regprim = register(id, expression, assoc.getValueBinder());
                } else // assume setdef
                {
                    regprim = (Association) registerSetDefinition(expression, ((SetDefinitionAssociation) assoc).getSetDefinitionValueBinder(), id);
                }
            } catch (DuplicateId diex) {
                throw new IdNotFound("Id failed to be unregistered before reregistering it");
            }
            if (trace.verbose) trace.info("Expression \"" + expression + "\" reRegistered as \"" + id + "\"");
            return regprim;
        }
    }

    /**
     * With no attribute, or the VALUE attribute, the node's own type is used. Any other attribute
     * reports its UI type.
     */
    public static int getExpNodeType(CoreNode.ExpInfo expInfo) {
        if (expInfo.attribute == null || expInfo.attribute == CoreNode.VALUE)
            return expInfo.node.getNodeType();
        else return expInfo.attribute.getUiType();
    }

    public void setDefaultValueBinder(ValueBinder newValBinder) {
        defaultValBinder = newValBinder;
    }

    public ValueBinder getDefaultValueBinder() {
        return defaultValBinder;
    }

    /**
     * getNode
     * convenience method returns the CoreNode associated with an expression
     *
     * @param expression CoreNode expression string
     * @return CoreNode associated with the expression
     */
    public CoreNode getNode(String expression) throws CoreExpressionException {
        CoreNode.ExpInfo expInfo;
        try {
            expInfo = where.evalToExpInfo(expression);
        } catch (CoreExpressionException ex) {
            ex.addInfo("Trying to locate expression  \"" + expression + "\" ");
            throw ex;
        }
        return expInfo.node;
    }

    /**
     * getNode
     * convenience method returns the CoreNode associated with an id
     *
     * @param id the PrimitiveId that associates with a Core Node
     * @return CoreNode associated with the id
     */
    public CoreNode getNodeById(String id) throws IdNotFound {
        Association assoc = getAssociationById(id);
        if (assoc == null)
            throw new IdNotFound("Prim Id " + id + " not registered");
        // The cast assumes the id maps to a core-backed association. Bean or CJX ids throw
        // ClassCastException.
        return ((CoreAssociation) assoc).getNode();
    }
    /**
     * Convenience method to test if an association exists for a particular ID
     *
     * @param id the association ID
     * @return true/false indicating if the specifed id exists
     */
    @Override
    public boolean hasAssociation(String id) {
        return getAssociationById(id) != null;
    }

    /**
     * getAssociationById
     *
     * @param id unique id of the expression
     * @return Association associated with the id or null if not registered
     */
    public Association getAssociationById(String id) {
        return associations.getById(id);
    }

    /**
     * getAssociationByExpression
     *
     * @param expression the referenc to a node operation
     * @return Association associated with the expression, or null if not registered
     */
    public SingleValuedAssociation getAssociationByExpression(String expression) {
        try {
            // The lookup is keyed by the evaluated expression. When evaluation fails, the raw text
            // is tried instead, which is how bean and other non-core associations are found.
            CoreNode.ExpInfo exp = where.evalToExpInfo(expression);
            return (PrimitiveAssociation) associations.getByExpression(PrimitiveAssociation.makeExpressionKey(exp));
        } catch (CoreExpressionException e) {
            SingleValuedAssociation assoc = (SingleValuedAssociation) associations.getByExpression(expression);             // may be using bean
            return assoc;
        }
    }

    /**
     * expressionEquals
     * convenience method tests if expression eqauls the value param
     *
     * @param expression node operation expression
     * @param value the Value to evaluate against.
     * @return boolean true if the expression's value equals value, false if not or if it cannot be read.
     */
    public boolean expressionEquals(String expression, String value) {
        try {
            SingleValuedAssociation assoc = getAssociationByExpression(expression);
            if (assoc == null) {
                // An unregistered expression gets a temporary association with a null id that is
                // never added to the table.
                assoc = new PrimitiveAssociation(null, where.evalToExpInfo(expression), defaultValBinder);
            }
            String assocValue = assoc.getLatestValue();
            // A null read counts as not equal, even when value is null. Any exception also gives
            // false.
            if (assocValue == null || !assocValue.equals(value)) {
                return false;
            }
        } catch (Exception e) {
            trace.error("Error in expressionEquals", e);
            return false;
        }
        return true;
    }

    /**
     * Get the value (or default value) for the specified expression.  If the expression has
     * associated with it a bean getter, the call is made to invoke the getter method on the
     * bean to determine the value.
     *
     * @param expression the node operation expression.
     * @param defaultVal the default value
     * @return the operation's value or if not found any value, the default value.
     */
    public String getExpressionValue(String expression, String defaultVal) {
        try {
            SingleValuedAssociation assoc = getAssociationByExpression(expression);
            if (assoc == null) {
                assoc = new PrimitiveAssociation(null, where.evalToExpInfo(expression), defaultValBinder);
            }
            String assocValue = assoc.getLatestValue();
            // A null read and any exception both yield defaultVal.
            if (assocValue == null) return defaultVal;
            else return assocValue;
        } catch (Exception e) {
            if (trace.general) trace.error("Error in expressionValue", e);
            return defaultVal;
        }
    }

    /**
     * getAssociations
     *
     * @return an Enumeration to get all of the registered associations
     */
    public Enumeration getAssociations() {
        return associations.elements();
    }

    /**
     * isRegisteredExpression
     *
     * @param expression calculates and tests a spec expression if it is registered with associator
     * @return boolean true if registered
     */
    public boolean isRegisteredExpression(String expression) {
        SingleValuedAssociation assoc = getAssociationByExpression(expression);
        return (assoc != null);
    }

    /**
     * isRegisteredId
     *
     * @param id the prim id  for test of its existence in the associator
     * @return boolean true if registered
     */
    public boolean isRegisteredId(String id) {
        Association assoc = getAssociationById(id);
        return (assoc != null);
    }

    /**
     * getRegisteredId
     *
     * @param expression the expression to get its uniquie id from associator
     * @return id an empty string if not registered, else the id assigned to the expression
     */
    public String getRegisteredId(String expression) {
        String id;
        SingleValuedAssociation assoc = getAssociationByExpression(expression);
        if (assoc == null) {
            // An unregistered expression gives an empty string, never null.
            id = "";
        } else {
            id = assoc.getId();
        }
        return id;
    }

    public String getNextPrimitiveId() {
        // Pre-increment from 100 means the first generated id is "prim_101", then "prim_102", and
        // so on.
        return (primBaseName + ++primIdNum);
    }

    @Override
    public boolean requiresChangeReason(String primId) {
        Association assoc = getAssociationById(primId);
        // PrimitiveAssociation is tested before SingleValuedAssociation because a
        // PrimitiveAssociation is also a SingleValuedAssociation. Reversing the order would send
        // core nodes into the binder branch.
        if (assoc instanceof PrimitiveAssociation) {
            CoreNode node = ((PrimitiveAssociation) assoc).getNode();
            if (node.getRequiresChangeReason() && isLoggingEnabled())
                return true;
        } else if (assoc instanceof SingleValuedAssociation) {
            if (assoc.getValueBinder() instanceof CcnTableValueBinder && isLoggingEnabled()) {
                return ((CcnTableValueBinder) assoc.getValueBinder()).requiresChangeReason();
            } else if (assoc.getValueBinder() instanceof ConfigPageValueBinder && isLoggingEnabled()) {
                return ((ConfigPageValueBinder) assoc.getValueBinder()).requiresChangeReason();
            }
        } else if (assoc instanceof CjxAssociation) {
            if (assoc.getValueBinder() instanceof UpdateableAssignedViewSelectionDatasource) {
                return ((UpdateableAssignedViewSelectionDatasource) assoc.getValueBinder()).requiresChangeReason();
            }
        }
        return false;
    }

    @Override
    public void setValue(String primId, String value) {
        // A value that is exactly one NULLCHAR is how a client sends null. It is converted before
        // the association sees it. validate applies the same rule.
        if (value != null && value.length() == 1 && NULLCHAR == value.charAt(0)) {
            if (trace.verbose)
                trace.info("The value recieved for " + primId + " is the null character, changing to \"null\".");
            value = null;
        }
        Association assoc = getAssociationById(primId);
        try {
            if (assoc == null) {
                if (trace.verbose) trace.error("Cannot find association for primID \"" + primId + "\"");
            } else {
                assoc.setValue(value);
            }
        } catch (CJDataValueException dvex) {
            if (assoc instanceof SingleValuedAssociation && assoc.getValueBinder() instanceof NoCoreNodeValueBinder) {
                cs.getUserSession().notifyUserOfError(3000, "Cannot set value for " + primId + "\"");
            }
            trace.error("Cannot set value for " + primId + "\"", dvex);
        }
    }

    @Override
    public boolean isFieldValueReadyForChange(String primId) {
        Association assoc = getAssociationById(primId);
        if (assoc == null) {
            if (trace.verbose)
                trace.error("Cannot find association for primID \"" + primId + "\" for pre-processing field check");
        } else {
            if (assoc.getValueBinder() instanceof FieldBinder && assoc instanceof CoreAssociation)
                return ((FieldBinder) assoc.getValueBinder()).isFieldValueReadyForChange((CoreAssociation) assoc);
        }
        // Unknown ids and non-field binders do not block the change.
        return true; // non field so we're good to proceed
    }

    @Override
    public ValidationDetails validate(String primId, String value) {
        if (value != null && value.length() == 1 && NULLCHAR == value.charAt(0)) {
            value = null;
        }
        Association assoc = getAssociationById(primId);
        if (assoc == null) {
            if (trace.verbose) trace.error("Cannot find association for primID \"" + primId + "\" for validation");
            // An unknown id yields null rather than validation details.
            return null;
        } else
            return assoc.validate(value);
    }

    List precommitProcessors = new ArrayList();

    public void addPrecommitProcessor(PrecommitProcessor processor) {
        precommitProcessors.add(processor);
    }

    /**
     * Processors run in the order they were added. One that throws stops the rest and prevents the
     * commit.
     */
    private void runPrecommitProcessors(CoreDataSession cs) {
        Iterator iterator = precommitProcessors.iterator();
        while (iterator.hasNext()) {
            PrecommitProcessor processor = (PrecommitProcessor) iterator.next();
            processor.process(cs);
        }
    }

    List postcommitProcessors = new ArrayList();

    public void addPostcommitProcessor(PostcommitProcessor processor) {
        postcommitProcessors.add(processor);
    }

    private void runPostcommitProcessors(CoreDataSession cs) {
        Iterator iterator = postcommitProcessors.iterator();
        while (iterator.hasNext()) {
            PostcommitProcessor processor = (PostcommitProcessor) iterator.next();
            processor.process(cs);
        }
    }

    /**
     * commit
     * <p/>
     * Calls the core session to commit edits to assoicated nodes.
     */
    @Override
    public void commit() {
        // The order is fixed: precommit processors, then the extra session, then the core session,
        // then postcommit processors. Postcommit processors run only if the core commit did not
        // throw. Any exception is traced and told to the user, as the changes were not saved.
        try {
            runPrecommitProcessors(cs);
            if (getExtraDataSession() != null)
                getExtraDataSession().commit(this);
            cs.commit();
            runPostcommitProcessors(cs);
        } catch (Exception e) {
            trace.error("An unknown error occured while trying to commit changes: ", e);
            cs.getUserSession().notifyUserOfError(3000, "The changes could not be saved: " + e.getMessage());
        }
    }

    /**
     * close
     * closes the primitive associator vector and core data session.
     */
    public void close() {
        if (trace.detail) trace.info("PrimitiveAssociator CLOSE");
        if (cs != null)
            cs.close();
        // After close, getCoreDataSession returns null and both isHealthy variants return false.
        cs = null;
        associations.clear();
        Collection beans = beanValueBinders.values();
        for (Object bean : beans) {
            // Beans scoped to the user session outlive this associator, so they are left open
            // here.
            if (bean instanceof Closeable && !(bean instanceof UserSessionScoped))  // do not attempt to close UserSessionScoped beans here
                ((Closeable) bean).close();
        }
        beanValueBinders.clear();
    }

    /**
     * getNode
     * @return reference to the node supplied at the time of construction of the primitive binder.
     */
    public CoreNode getNode() {
        return where;
    }

    /**
     * getCoreSession
     * @return reference to the coresession supplied at the time of construction of the primitive binder.
     */
    public CoreDataSession getCoreDataSession() {
        return cs;
    }

    /**
     * isHealthy
     * @param session owning the primitiveAssociator
     * @return boolean true if primitive associator core session is valid.
     */
    public boolean isHealthy(CoreDataSession expectedSession) {
        //If null coresession -- get out of here.
        if (cs == null)
            return false;

        //Verify that session test for is the session for this binder, to avoid confused comparisons for wrong session tests.
        if (cs != expectedSession && expectedSession != null) {
            if (trace.general) trace.error("PrimitiveAssociator check health of wrong session: binder session=" + cs + " test=" + expectedSession);
            return false;
        }

        return cs.isHealthy();
    }

    public boolean isHealthy() {
        //If null coresession -- get out of here.
        if (cs == null)
            return false;

        return cs.isHealthy();
    }
    @Override
    public void createAuditLog(UserSession user, String auditString, String auditReason) {
        AuditLog auditlog = AuditLog.beginTransaction(user.getOperator(), where, auditString, auditReason);
        // The audit log is attached to the core session, so the commit that follows runs under it.
        cs.setAuditLog(auditlog);
    }

    /**
     * create a simple audit log entry and save it to the audit log store
     *
     * @param user Auditing user
     * @param auditString Change description
     * @param details Additional details describing the change
     * @param reason Audit reason text for change
     */
    @Override
    public void createAuditLogEntry(UserSession user, String auditString, List<String> details, String reason) {
        // A null reason selects the overload without a reason argument.
        if (reason != null)
            AuditLog.logCommentWithDetails(user.getOperator(), where, auditString, details, reason);
        else
            AuditLog.logCommentWithDetails(user.getOperator(), where, auditString, details);
    }

    public void createAuditLog(UserSession user, String auditString) {
        // An empty reason is passed, not null.
        createAuditLog(user, auditString, "");

    }
    @Override
    public void setAuditEnabled(boolean fEnabled) {
        cs.setAuditEnabled(fEnabled);
    }

    @Override
    public String toString() {
        return associations.toString();
    }

    /**
     * Checks to see if audit logging is enabled on the Core
     *
     * @return true if audit logging is enabled
     */
    @Override
    public boolean isLoggingEnabled() {
        boolean loggingEnabled = false;
        try {
            // Logging counts as enabled if either the file or the database flag is exactly "true".
            // A failed lookup counts as disabled.
            loggingEnabled = "true".equals(where.evalToNode("/trees/config/system/auditlogging/auditlogfile/logenable").getValueString())
                    || "true".equals(where.evalToNode("/trees/config/system/auditlogging/auditlogdb/logenable").getValueString());
        } catch (CoreExpressionException nex) {
        }
        return loggingEnabled;
    }

    public void setExtraDataSession(DataSession dataSession) {
        extraDataSession = dataSession;
    }

    protected DataSession getExtraDataSession() {
        return extraDataSession;
    }
}
