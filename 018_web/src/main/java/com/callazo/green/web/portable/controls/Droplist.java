package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.NoSetDefinitionException;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.coreaccess.valuebinders.SetDefValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

/**
 * The Droplist Control Renderer.<P>
 * This is a droplist list formatter.
 */
public class Droplist extends DataControl
{
    private static final CJTrace trace = new CJTrace(Droplist.class);
    /**
     * These are attribute names that are resolved to NodeAttribute in createSetDefAssociation. A
     * null name leaves that attribute null on the binder.
     */
    private String attribnamedisplay;
    private String attribnamekey;
    private SetDefinitionValueBinder setdefValueBinderObject;
    private String setdef;

    /**
     * Constructor
     */
    public Droplist() {
        super();
    }

    /**
     * Set the set definition expression string to be used by this control.
     * @param setDef The xpath expression to the set definition
     */
    public void setSetDef(String setDef) { this.setdef = setDef; }

    /**
     * Construction-time setting of this control.
     * @param attrs list of construction time attributes for this control.
     */
    public void setAttributes(Attributes attrs)
    {
        super.setAttributes(attrs);

        this.attribnamedisplay = attrs.getValue("attribnamedisplay");
        this.attribnamekey = attrs.getValue("attribnamekey");
        String sd = attrs.getValue("setdefvaluebinder");
        if (sd != null)
        {
            try
            {
                // A failure here leaves the binder null, and createSetDefAssociation then falls
                // back to a SetDefValueBinder.
                setdefValueBinderObject = dataAccessHelper.createSetDefinitionValueBinder(sd);
            } catch (Exception ex)
            {
                if(trace.on)
                {
                    trace.error("--Error : Invalid Control ["+ getName() +"] : Could not create set definition value binder ["
                                + sd +"] : "+ ex +"--");
                }
            }
        }
        // This overwrites any earlier setSetDef call. When absent, the set definition is resolved
        // from the base association instead.
        this.setdef = attrs.getValue("setdef");    
    }

    /**
     * Get the name of the control that this renderer represents.
     * @return String the control name
     */
     public String getName()
     {
         return "Droplist";
     }

    /**
     * This method ask the renderer to prepare any data needed by the controls display method
     * that requires access to the values of the data source.
     * @param user smallText user session
     */
    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        super.execute(user);
        user.getAssociator().setmakeFresh(false);
        PrimitiveAssociation assoc = this.retrieveAssociation(user);
        if(assoc == null)
        {
            return;
        }
        try
        {
            // If building the set definition association throws, no updater or value is set, and
            // the catch blocks report error 3026 with an empty path.
            ListFormatter lFormatter = new ListFormatter(
                    this.createSetDefAssociation(assoc,user.getAssociator()));
            WapUpdater updater = new WapUpdater(lFormatter);
            assoc.addUpdater(updater);
            this.updaterId = updater.getId();
            // Editable only if the attribute asked for it, the association is writable and no
            // change reason is required.
            this.editable &= (assoc.isWritable() && !requiresChangeReason(assoc));
            this.value = retrieveValue(assoc, updater);

        }catch (CJPrimitiveRegistrationException ex)
        {
            if(trace.on)
            {
                trace.error("--Error : Invalid Control ["+ getName() +"] : Set definition error "+"--");
            }
            this.reportError(3026,"",user);
        }catch (NoSetDefinitionException nsdex)
        {
            if(trace.on)
            {
                trace.error("--Error : Invalid Control ["+ getName() +"] : Set definition error "
                            +" Could not find set definition for droplist "
                            +"--");
            }
            this.reportError(3026,"",user);
        }

    }

    private SetDefinitionAssociation createSetDefAssociation(PrimitiveAssociation baseAssoc
                                    , PrimitiveAssociator primAssociator)
            throws CJPrimitiveRegistrationException
    {
        SetDefinitionAssociation setDefRegistered = null;
        NodeAttribute k,d;
        k=null;
        if(attribnamekey != null)
        {
            k = NodeAttribute.lookup(this.attribnamekey);
        }
        d=null;
        if(attribnamedisplay!=null)
        {
            d = NodeAttribute.lookup(this.attribnamedisplay);            
        }

        // if we do not hav a defined setdef value binder object, assume this is the route we want to go
        if (setdefValueBinderObject == null)
            setdefValueBinderObject = new SetDefValueBinder();


        // The key and display attributes are set again on every call and may be null.
        setdefValueBinderObject.setAttributeForKey(k);
        setdefValueBinderObject.setAttributeForDisplay(d);

        // Without a setdef expression the set definition comes from the base association;
        // otherwise it comes from the setdef expression.
        if (setdef == null)
            setDefRegistered = dataAccessHelper.registerSetDefinition(primAssociator
                                    , baseAssoc, setdefValueBinderObject, null);
        else
            setDefRegistered = dataAccessHelper.registerSetDefinition(primAssociator
                                    , this.setdef, setdefValueBinderObject, null);

        return setDefRegistered;
    }

}
