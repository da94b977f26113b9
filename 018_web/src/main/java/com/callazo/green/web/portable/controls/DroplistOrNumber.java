package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

/**
 * Look at the type at the end of the path.  If it is a number display a numeric input. If
 * it is an enum, display a droplist.
 *
 */
public class DroplistOrNumber extends DataControl
{
    private CJTrace trace = new CJTrace(DroplistOrNumber.class);
    /**
     * Both delegates are built up front and given the same attributes, so whichever one execute
     * picks already has its expression and options.
     */
    private Droplist droplist = new Droplist();
	private Number number = new Number();
   

    public void setAttributes(Attributes attrs)
    {
        super.setAttributes(attrs);
		this.droplist.setAttributes(attrs);
		this.number.setAttributes(attrs);
    }

    public String getName()
    {
        return "DroplistOrNumber";
    }

    /**
     * This method ask the renderer to prepare any data needed by the controls display method
     * that requires access to the values of the data source.
     * @param user smallText user session
     */
    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        super.execute(user);

		try
		{
			// Look up the child node named by the expression
			CoreNode node = user.getAssociator().getNode();
			// primname is used as the child name under the associator's current node. A missing
			// child throws CoreNotFoundException, which is reported as error 3026.
			CoreNode childNode = node.getChild(primname);

			// 409 is the node type of an enumerated value
			if (childNode.getNodeType() == 409)
			{
				// Make a Droplist
				this.droplist.execute(markupFormatter,  user);
				// The delegate's result is copied. updaterId is taken only when the delegate is
				// editable, otherwise it is left as it was.
				this.editable = this.droplist.isEditable();
				this.value = this.droplist.getValue();
				if (this.editable)
					this.updaterId = this.droplist.getUpdaterId();
			}
			else
			{
				// Make a number
				this.number.execute(markupFormatter,user);
				this.editable = this.number.isEditable();
				this.value = this.number.getValue();
				if (this.editable)
					this.updaterId = this.number.getUpdaterId();
			}
		}
		catch(CoreNotFoundException cnfex)
		{
			// Droplist failure code
	        this.droplist = null; //cause garbage collection
			this.number = null; //cause garbage collection
	        if(trace.on)
	        {
	            trace.error("--Error : Invalid Control ["+ this.getName() +"] : Set definition error "
	                        +" Could not find set definition for droplist "
	                        +"--");
	        }
	        reportError(3026,"",user);
		}
	    finally
	    {
	        // Both delegates are released after any outcome, so this instance supports a single
	        // execute.
	        this.droplist = null; //cause garbage collection
			this.number = null; //cause garbage collection
	    }
    }
}
