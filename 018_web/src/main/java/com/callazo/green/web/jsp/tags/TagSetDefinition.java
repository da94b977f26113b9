package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.valuebinders.SetDefValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.Writer;
import java.util.List;

/**
 * The various attributes we might have available for building up a Set Defintion, and the logic for
 * constructing a SetDefinitionValueBinder object to be used to build the JavaScriptCode
 */

public class TagSetDefinition extends TagBase
{
    /**
         * Tracer.
         */
        private static final CJTrace trace = new CJTrace(TagSetDefinition.class);


    private String attribnamekey; //Name of attribute that is used as the key in the setDefinition
    private String attribnamedisplay; //Name of attribute that is used for the display in the screen
    private String allowedvalues;
    private String setdefvaluebinder;
    private List alternatedata;

    public void setAttribnamekey(String attribName){ this.attribnamekey = attribName;}
    public void setAttribnamedisplay(String attribname){this.attribnamedisplay = attribname;}
    public void setAllowedvalues(String listofvalues){this.allowedvalues = listofvalues;}
    public void setSetdefvaluebinder(String setdefBinder){this.setdefvaluebinder = setdefBinder;}
    public void setAlternatedata(List listofdata){this.alternatedata = listofdata;}

    public String getAttribnamekey(){ return this.attribnamekey;}
    public String getAttribnamedisplay(){return this.attribnamedisplay;}
    public String getAllowedvalues(){return this.allowedvalues;}
    public String getSetdefvaluebinder(){return this.setdefvaluebinder;}
    public List getAlternatedata(){return this.alternatedata;}


    @Override
    protected void doRelease()
    {
        attribnamekey = null;
        attribnamedisplay = null;
        allowedvalues = null;
        alternatedata = null;
    }

    /**
     * Needs primname or alternatedata. When alternatedata is present it is used and primname is
     * ignored.
     */
    @Override
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder)
    {
        String mPrimitiveRefName = null;
        SetDefinitionAssociation primReg = null;
        
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder( writer );

        //cache Commonly used attributes in local variables
        String blockname            = getBlockname();
        String primname             = getPrimname();
        String primid               = getPrimid();
        List keyValuePairs = getAlternatedata();

         //We are expecting some data to pass into the JavaScriptBuilder's
        //appendX methods if it is valid
        if (primname == null && keyValuePairs == null)
        {
            builder.beginScript();
            String msg = "Set Definition error - neither primname or alternatedata attributes were supplied" ;
            if (trace.on) trace.error( msg );
            // Both sources missing: error 3031 is written inside its own script block and nothing
            // else is generated.
            builder.invalidValueError(tagHelper.getErrorMsgText(3031, null));
            builder.endScript();
            return;
        }



            builder.beginScript();
        // The earlier check guarantees primname is non-null here, so a reference name is always
        // built.
        if(keyValuePairs == null) //just get the single instance
        {
            if (primname != null)
            {
                if (blockname != null)
                {
                    // For example, blockname "b1" and primname "p" give "b1/p".
                    mPrimitiveRefName = blockname + "/" + primname;
                }
                else
                {
                    mPrimitiveRefName = primname;
                }
            }
            try
            {
                if (mPrimitiveRefName != null)
                    primReg = tagHelper.registerSetDefinition( primBinder, mPrimitiveRefName, getSetDefBinder(), primid );
            }
            catch (CJPrimitiveRegistrationException e)
            {
                builder.invalidValueError( tagHelper.getErrorMsgText( e.getErrorNumber(), e.getErrorMessageParameters() ) );
                builder.endScript();
                return;
            }
            builder.appendPrimitiveSetDefinition( primReg );

            
            
        }
        else
        {
            // Custom key/value data bypasses primitive registration entirely.
            builder.appendCustomSetDef(keyValuePairs, primid);
        }

        builder.endScript();
    }

    /**
     * Builds the named binder if possible, else a SetDefValueBinder. In both cases the key
     * attribute, display attribute and allowed-values rule come from this tag.
     */
    private SetDefinitionValueBinder getSetDefBinder()
    {
        SetDefinitionValueBinder setDefBinder = null;
        if(setdefvaluebinder != null && !setdefvaluebinder.equals(""))
        {
            // A name without a dot is taken as a class in the valuebinders package. For example,
            // "MyBinder" becomes "com.callazo.green.web.coreaccess.valuebinders.MyBinder". The
            // field keeps the qualified name, so later calls do not prefix it again.
            if(setdefvaluebinder.indexOf('.') == -1)
            {
                setdefvaluebinder = "com.callazo.green.web.coreaccess.valuebinders." + setdefvaluebinder;
            }
            try
            {
                setDefBinder = tagHelper.createSetDefinitionValueBinder(setdefvaluebinder);
            }
            catch (Exception e) {
                // Any creation failure falls back to the default binder below.
                setDefBinder = null;
            }
        }
        if(setDefBinder == null)
        {
            setDefBinder = new SetDefValueBinder(NodeAttribute.lookup(attribnamekey),
        NodeAttribute.lookup(attribnamedisplay), allowedvalues);
        }
        else
        {
            setDefBinder.setAttributeForKey(NodeAttribute.lookup(attribnamekey));
            setDefBinder.setAttributeForDisplay(NodeAttribute.lookup(attribnamedisplay));
            setDefBinder.setAllowedRuleString(allowedvalues);
        }

        return setDefBinder;
    }
}
