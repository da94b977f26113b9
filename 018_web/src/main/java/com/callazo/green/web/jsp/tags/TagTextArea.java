/*
 * Renders a text-area control bound to a string primitive by filling a parameter array and passing
 * it through two templates. Generation first registers the primitive and stores its rendered value
 * as primitive code. It then expands the ControlTextArea template into control code, and finally
 * expands Basic_JS from the same array straight to the page. The template engineers are static and
 * built once from the templates, so every instance shares them.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ExpressionParser;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class TagTextArea extends TagBase
{
  /**
   * Tracer.
   */
  private static final CJTrace trace = new CJTrace( TagTextArea.class);

  /**
   * Registration accepts only primitives of type PrimitiveString.
   */
  private static Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList("PrimitiveString"));

  //Parameter indexes
  protected static final int INDEX_ROWS              =9;
  protected static final int INDEX_COLS              =10;
  protected static final int INDEX_WRAP              =11;
  protected static final int INDEX_SCROLLING         =12;
  protected static final int INDEX_CONTROL_CODE      =13;
  protected static final int INDEX_PRIMITIVE_CODE    =14;

  /**
   * Maps each parameter index to its template name; indexes 9 to 14 are filled here and the other
   * slots are left to BaseTagHelper.initBaseParamNames.
   */
  private static String[] paramNames = new String[15];
  static
  {
     BaseTagHelper.initBaseParamNames(paramNames);
      paramNames[INDEX_ROWS]="rows";
      paramNames[INDEX_COLS]="cols";
      paramNames[INDEX_WRAP]="wrap";
      paramNames[INDEX_SCROLLING]="scrolling";
      paramNames[INDEX_CONTROL_CODE]="controlcode";
      paramNames[INDEX_PRIMITIVE_CODE]="primitivecode";
  }

  /**
   * Created lazily on first generation and reused afterwards by every instance.
   */
  private static OutputEngineer jsEngineer, controlEngineer;

  public TagTextArea()
  {
      super();
      // The value array matches paramNames in length, so each setter's index lines up with a
      // template name.
      tagHelper.setParameterValueArray(new String[paramNames.length]);
  }

  public void setRows(String s) {  tagHelper.setParameter(INDEX_ROWS,s);   }

  public void setCols(String s) {  tagHelper.setParameter(INDEX_COLS, s);   }

  public void setWrap(String s){ tagHelper.setParameter(INDEX_WRAP, s); }

  /**
   * The scroll attribute is stored under the scrolling parameter name.
   */
  public void setScroll(String s){ tagHelper.setParameter(INDEX_SCROLLING, s); }

  public String getRows(){ return tagHelper.getParameter(INDEX_ROWS); }

  public String getCols() { return tagHelper.getParameter(INDEX_COLS); }

  public String getWrap(){ return tagHelper.getParameter(INDEX_WRAP);  }

  public String getScroll() { return tagHelper.getParameter(INDEX_SCROLLING); }

  private void setControlCode(String value)
  {
      tagHelper.setParameter(INDEX_CONTROL_CODE, value);
  }

  private void setPrimitiveCode(String value)
    {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, value);
    }
  @SuppressWarnings("unused")
  private String getControlCode()
  {
      return tagHelper.getParameter(INDEX_CONTROL_CODE);
  }

  @SuppressWarnings("unused")
  private String getPrimitiveCode()
    {
        return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);
    }




  @Override
  public void setParameters(@SuppressWarnings("rawtypes") Hashtable params) {
        // Missing keys store null in the matching slots; usercategory goes through the inherited
        // setter rather than a local index.
        super.setParameters(params);
        setRows((String)params.get("rows"));
        setCols((String)params.get("cols"));
        setWrap((String)params.get("wrap"));
        setScroll((String)params.get("scrolling"));
        setUsercategory((String)params.get("usercategory"));

  }

  @Override
  protected void doRelease() {
    
    tagHelper = null;
  }

    @Override
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) {

        SingleValuedAssociation primAssociation = null;

        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder( writer );


        //Initialize the primitive first
        try
        {
          // The association is checked against ALLOWED_TYPES, and the builder is passed along for
          // output during setup.
          primAssociation = this.tagHelper.setupSingleValuedAssociation(primBinder, ALLOWED_TYPES, builder);
        }
        catch (CJPrimitiveRegistrationException e)
        {
          // This failure is logged whether or not tracing is on, unlike the generic failure below,
          // and it ends generation before any template runs.
          trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);
          builder.beginScript();
          builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
          builder.endScript();
          return;
        } catch (PrimitiveAssociator.SkipExpression e) {
                // A skipped expression writes nothing at all, not even an empty script.
                return;
        }
       
        //Render the primitive so that it can be loaded when the javascript is included
        if( primAssociation != null  && ! ExpressionParser.doesPathContainExpressions(getPrimname()) )
        {
            // Primitive code is rendered into a buffer rather than the page so it can be placed
            // into the templates.
            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            primBuilder.appendPrimitiveCharStr( primAssociation );
            this.setPrimitiveCode( primWriter.toString() );
        }
        else
        {
            // A path with expressions or no association leaves the primitive code empty, which
            // also overwrites any value from an earlier run.
            this.setPrimitiveCode("");
        }


        //Generate the rendered control from its template
        try
        {
            // Each template is read only when its engineer is first created.
            if(controlEngineer==null)
                controlEngineer= new OutputEngineer(getTemplate("ControlTextArea"),paramNames);
            controlEngineer.setIsFunction(true);
            String controlCode  = controlEngineer.generateOutput(tagHelper.getParameterValueArray());

            // Control code must be stored before Basic_JS runs, since both templates read the same
            // parameter array.
            this.setControlCode(controlCode);

            //Write the control's JavaScript to the page
             if(jsEngineer==null)
                jsEngineer= new OutputEngineer(getTemplate("Basic_JS"),paramNames);
             // Unlike the control template, this one writes straight to the page writer.
             jsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
        }
        catch(OutputEngineeringException oee)
        {
            // Template errors report their own number; any other exception falls back to error
            // 3025 with the control info.
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
            builder.endScript();
        }
        catch(Exception ex)
        {
            builder.beginScript();
            String msg = "Failure in : " + this.getControlinfo() + "control - " + ex.toString();
            if (trace.on) trace.error( msg );
            builder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[] {this.getControlinfo()}));
            builder.endScript();
        }
    }

}
