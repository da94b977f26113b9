/*
 * Emits the script block for a primitive-bound tag. It first builds an optional set-definition
 * value binder from a class name. It then either registers the primitive and writes it, with or
 * without a set definition, or writes an expression accessor when the path holds expressions. The
 * setdefid and setdefvaluebinder attributes, set through the JSP setters, decide whether a set
 * definition is attached and which binder backs it. Every exit from the generation method closes
 * the script it opened.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ExpressionParser;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.Writer;

/**
 *
 * Common functionality regarding primitives is stored here.
 *
 */
public class TagPrimitive extends TagBase
{
    /**
     * Tracer.
     */
    private static final CJTrace trace = new CJTrace(TagPrimitive.class);

    /**
     * When non-null, the registered primitive is written together with a set definition registered
     * under this id; when null, only the plain primitive is written.
     */
    protected String setdefid;
    /**
     * Class name handed to tagHelper.createSetDefinitionValueBinder; a null or empty name means no
     * binder object is created.
     */
    protected String setdefvaluebinder;

    public void setSetdefid(String setdefid){this.setdefid = setdefid;}
    public void setSetdefvaluebinder(String setdefvaluebinder){this.setdefvaluebinder = setdefvaluebinder;}

    public String getSetdefid(){return this.setdefid;}
    public String getSetdefvaluebinder(){return this.setdefvaluebinder;}


    /**
     * Nothing is reset here, so setdefid and setdefvaluebinder keep their values after release.
     */
    @Override
    protected void doRelease()
    {

    }

    @Override
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder)
    {
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder( writer );

        //cache frequently used attribute values into local variables
        String blockname    = getBlockname();
        String primname     = getPrimname();
        String primid       = getPrimid();

        // The script is opened before the binder is created so that an error written on failure
        // lands inside it.
        builder.beginScript();
        SetDefinitionValueBinder setdefvaluebinderObject = null;
        try
        {
            setdefvaluebinderObject = createSetDefValueBinderObject();
        }
        catch(Exception e)
        {
            // A failed binder does not stop generation: error 3025 is written and the primitive is
            // still registered, with a null binder passed on if setdefid is set.
            String msg = "Failure in : " + this.getControlinfo() + "control - " + e.toString();
            if (trace.on) trace.error( msg );
            builder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[] {this.getControlinfo()}));
            setdefvaluebinderObject = null;
        }

        ValueBinder vb = this.getValuebinderObject();

        // Direct registration is chosen for a NoCoreNodeValueBinder whatever the path, or for any
        // path without expressions; a path with expressions and any other binder goes to the
        // accessor branch.
        if ( (vb != null && vb instanceof NoCoreNodeValueBinder) || ! ExpressionParser.doesPathContainExpressions(primname) )
        { /* Standard operation: a 'NoCoreNodeValueBinder' or a path without expressions is registered directly */
            SingleValuedAssociation primReg = null;
            try
            {
                primReg = tagHelper.registerPrimitive(primBinder, blockname, primname, primid, vb);
                // Only the exact string "false" makes the association read-only.
                if( this.getEditable().equals("false"))
                    primReg.setReadOnly();
                if(setdefid == null)
                    builder.appendAnyPrimitive(primReg, primBinder);
                else
                {
                    SetDefinitionAssociation setDefReg = tagHelper.registerSetDefinition(primBinder, primReg, setdefvaluebinderObject, setdefid);
                    builder.appendAnyPrimitiveWithSetDef(primReg, setDefReg);
                }

            }
            catch (CJPrimitiveRegistrationException e)
            {
                // A registration failure is reported with its own error number and parameters, and
                // the script is closed before returning so the output stays balanced.
                builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
                builder.endScript();
                return;
            }
            catch (PrimitiveAssociator.SkipExpression e) {
                // SkipExpression ends generation with no error text and only closes the script.
                builder.endScript();
                return;
            }
        }
        else
        {
            // Path contains expressions: use the complex expression value accessor built into the page
            try
            {
                builder.appendPrimitiveExpression(primBinder, blockname, primname, primid);
            }
            catch (CJPrimitiveRegistrationException e)
            {
                builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
                builder.endScript();
                return;
            }
            catch (PrimitiveAssociator.SkipExpression e) {
                builder.endScript();
                return;
            }
            // Editable is switched off only after the accessor was written; the error paths above
            // return before reaching this.
            this.setEditable("false"); // We can't edit complex expressions
        }
        builder.endScript();

    }

    private SetDefinitionValueBinder createSetDefValueBinderObject() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        SetDefinitionValueBinder setdefvaluebinderObject = null;
        // A null or empty name returns null without calling tagHelper.
        if(setdefvaluebinder != null && !setdefvaluebinder.isEmpty())
            try
            {
                setdefvaluebinderObject = tagHelper.createSetDefinitionValueBinder(setdefvaluebinder);
            }
            catch(Exception ex)
            {
                // Only the three declared checked exceptions are rethrown; any other exception is
                // printed and the method returns null.
                ex.printStackTrace();
                //Rethrow the checked exceptions declared by this method
                if(ex instanceof ClassNotFoundException)
                    throw (ClassNotFoundException)ex;
                else if(ex instanceof IllegalAccessException)
                    throw (IllegalAccessException)ex;
                else if(ex instanceof InstantiationException)
                    throw (InstantiationException)ex;
            }
        return setdefvaluebinderObject;
    }

}
