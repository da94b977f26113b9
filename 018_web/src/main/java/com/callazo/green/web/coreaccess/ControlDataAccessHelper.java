package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.cjx.CjxAssociation;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionNodeSupplier;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers the primitives, set definitions and data islands of a page's controls with the
 * page's associator, reporting failures as numbered errors, and makes value binders from the
 * names the pages give.
 */
public class ControlDataAccessHelper {

    /** an expression could not be registered: {0} the expression, {1} why */
    static final int ERROR_REGISTRATION = 3007;

    /**
     * The limits and resolution a number entered for a primitive must keep (null: no limit).
     */
    public static class NumberRestrictions {
        public final String primitiveMaximum;
        public final String primitiveMinimum;
        public final String primitiveResNum;
        public final String primitiveResDenom;
        public final String primitiveResTolerance;
        public final String primitivePrecision;

        public NumberRestrictions(String maximum, String minimum, String resNum, String resDenom,
                                  String resTolerance, String precision) {
            primitiveMaximum = maximum;
            primitiveMinimum = minimum;
            primitiveResNum = resNum;
            primitiveResDenom = resDenom;
            primitiveResTolerance = resTolerance;
            primitivePrecision = precision;
        }
    }

    /**
     * The limits and resolution a number entered as the node's value must keep. The store keeps
     * none with a node (its hidden children hold no limits), so a node's value has no limit.
     */
    public NumberRestrictions getNumberRestrictions(CoreNode node) {
        return new NumberRestrictions(null, null, null, null, null, null);
    }

    private static final Pattern TERM = Pattern.compile("\\$([^$]+)\\$");

    /**
     * @return the control kind of a value's data type (see DataType)
     */
    public String getPrimitiveType(short dataType) {
        switch (dataType) {
            case 1:
                return "PrimitiveBoolean";
            case 2:
                return "PrimitiveBitString";
            case 3:
            case 4:
            case 5:
            case 6:
                return "PrimitiveNumber";
            case 7:
                return "PrimitiveOctetString";
            case 9:
                return "PrimitiveEnum";
            case 10:
                return "PrimitiveDate";
            case 11:
                return "PrimitiveTime";
            case 12:
                return "PrimitiveBacnetOID";
            default:
                return "PrimitiveString";
        }
    }

    /**
     * @return the control kind of a data type given as an int (see getPrimitiveType(short))
     */
    public String getPrimitiveType(int dataType) {
        return getPrimitiveType((short) dataType);
    }

    /**
     * @return the id a primitive's set definition is registered under
     */
    public static String generateSetDefId(SingleValuedAssociation assoc) {
        return "setdef_" + assoc.getId();
    }

    private static CJPrimitiveRegistrationException failure(String expression, Exception e) {
        return new CJPrimitiveRegistrationException(ERROR_REGISTRATION, new String[]{expression, String.valueOf(e.getMessage())});
    }

    /**
     * Registers the primitive primitiveName of the block (a name starting with '/' is absolute).
     */
    public Association registerNewPrimitive(PrimitiveAssociator primBinder, String blockName, String primitiveName,
                                            String primitiveId, ValueBinder binder, boolean forceUniqueId)
            throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
        String refName = primitiveName;
        if (blockName != null && primitiveName != null && !primitiveName.startsWith("/")) {
            refName = blockName + "/" + primitiveName;
        }
        return registerHelper(primBinder, refName, primitiveId, binder, forceUniqueId);
    }

    public SingleValuedAssociation registerHelper(PrimitiveAssociator primBinder, String refName, String primitiveId,
                                                  ValueBinder binder, boolean forceUniqueId)
            throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
        try {
            return primBinder.register(primitiveId, refName, binder, forceUniqueId);
        } catch (PrimitiveAssociator.SkipExpression e) {
            throw e;
        } catch (CoreExpressionException | PrimitiveAssociator.DuplicateId | PrimitiveAssociator.NotAccessible e) {
            throw failure(refName, e);
        }
    }

    public CjxAssociation registerCjxAssociation(PrimitiveAssociator primBinder, String primitiveId, ValueBinder binder)
            throws CJPrimitiveRegistrationException {
        try {
            return primBinder.registerCjx(primBinder, primitiveId, binder);
        } catch (PrimitiveAssociator.DuplicateId e) {
            throw failure(primitiveId, e);
        }
    }

    public SetDefinitionAssociation registerSetDefinition(PrimitiveAssociator primBinder, String expression,
                                                          SetDefinitionValueBinder valueBinder, String setDefId)
            throws CJPrimitiveRegistrationException {
        try {
            return primBinder.registerSetDefinition(expression, valueBinder, setDefId);
        } catch (CoreExpressionException | PrimitiveAssociator.NotAccessible e) {
            throw failure(expression, e);
        }
    }

    /**
     * Registers the set definition of a primitive: the one its binder supplies, else the
     * definition ("~definition") of its node. The primitive is added to the users of the set.
     */
    public SetDefinitionAssociation registerSetDefinition(PrimitiveAssociator primBinder, SingleValuedAssociation originalPrimReg,
                                                          SetDefinitionValueBinder valueBinder, String setdefid)
            throws CJPrimitiveRegistrationException {
        if (setdefid == null) {
            setdefid = generateSetDefId(originalPrimReg);
        }
        SetDefinitionAssociation setDef;
        if (originalPrimReg.getValueBinder() instanceof SetDefinitionNodeSupplier) {
            CoreNode defNode = ((SetDefinitionNodeSupplier) originalPrimReg.getValueBinder())
                    .getSetDefinitionNode(originalPrimReg, primBinder.getNode());
            setDef = primBinder.registerSetDefinition(defNode, valueBinder, setdefid);
        } else if (originalPrimReg instanceof CoreAssociation) {
            try {
                CoreNode defNode = ((CoreAssociation) originalPrimReg).getNode().evalToNode("~definition");
                setDef = primBinder.registerSetDefinition(defNode, valueBinder, setdefid);
            } catch (CoreExpressionException e) {
                throw failure(originalPrimReg.getExpression() + "/~definition", e);
            }
        } else {
            setDef = registerSetDefinition(primBinder, originalPrimReg.getExpression() + "/~definition", valueBinder, setdefid);
        }
        setDef.addWhoUses(originalPrimReg);
        return setDef;
    }

    /**
     * Registers an expression over primitives: each "$path$" term is registered as a primitive
     * and becomes a dependant of the expression's association.
     */
    public Association registerExpressionPrimitive(PrimitiveAssociator primBinder, String primitiveId, String expression,
                                                   ValueBinder binder)
            throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
        ExpressionAssociation assoc = new ExpressionAssociation(
                primitiveId != null ? primitiveId : primBinder.getNextPrimitiveId(), expression);
        Matcher terms = TERM.matcher(expression);
        while (terms.find()) {
            assoc.addDependant(registerHelper(primBinder, terms.group(1), null, binder, false).getId());
        }
        primBinder.addAssociation(assoc);
        return assoc;
    }

    private static Object create(String commaSeperatedString)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        String[] parts = commaSeperatedString.split(",");
        String className = parts[0].trim();
        if (className.indexOf('.') < 0) {
            className = ValueBinder.DEFAULT_PACKAGE + "." + className;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].trim();
            types[i] = String.class;
        }
        Constructor<?> constructor;
        try {
            constructor = Class.forName(className).getConstructor(types);
        } catch (NoSuchMethodException e) {
            // a binder taking its arguments as one String[] (e.g. ConnectionStateValueBinder)
            return Class.forName(className).getConstructor(String[].class).newInstance((Object) args);
        }
        return constructor.newInstance((Object[]) args);
    }

    /**
     * Makes a value binder from "ClassName,argument,...": the class (in the value binders'
     * package unless qualified) made with its constructor of as many String arguments, else with
     * its constructor of one String[].
     */
    public ValueBinder createValueBinder(String commaSeperatedString)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException, ClassCastException {
        return (ValueBinder) create(commaSeperatedString);
    }

    public SetDefinitionValueBinder createSetDefinitionValueBinder(String commaSeperatedString)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException, ClassCastException {
        return (SetDefinitionValueBinder) create(commaSeperatedString);
    }
}
