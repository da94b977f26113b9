/*
 * Builds one AcroForm check-box or radio-button group on a stamped PDF from a lead JavaText item
 * and every other unused check or radio item that has the same form name.
 * Add_Form_Field_Check_Radio makes the parent field and calls Get_Kid_Check_Radio_Field once per
 * widget. That helper shifts the item's box by the page's ax/ay offsets, styles the widget and
 * sets form_used_flag, the shared state that stops an item from joining two groups. The parent is
 * added once, as an annotation on the lead item's page, and the method reports "1" or an error
 * text.
 */
package zalnelix;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfBorderDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;

public class FillPage_New_Check_Radio_Field
{								//!!!! AcroForm Stuff Group 
    
      /**
       * Source of the per-page offsets and rotations, the Texts array scanned for group members,
       * and the token helper that attaches actions. Both methods dereference it, so it must be set
       * through the FillPage constructor before either method is called.
       */
      FillPage parentFillPage;
      
      public FillPage_New_Check_Radio_Field()
      {
      }            
      public FillPage_New_Check_Radio_Field(FillPage fillPage )
      {
         parentFillPage = fillPage;
      }            
      
      /**
       * Returns "1" on success, or "Error Message:" followed by the exception message, so callers
       * must inspect the string. javaText is the group's lead item: its name, value, flags,
       * tooltip and action apply to the whole group.
       */
      public String Add_Form_Field_Check_Radio(PdfStamper stamp, JavaText javaText)
         {
            try{
     
               PdfWriter writer = stamp.getWriter();
               int   index       = javaText.pageIndexNumber;
               int   flagRadio   = 0;//% -----  0=check 1 = Radio
               // The group is built as radio buttons only for a type 102 item that may not be left
               // unchecked. Every other item, including a 102 item that allows unchecking, becomes
               // a check box.
               if((javaText.textType==102) && (javaText.form_button_allow_unchecked==0))  flagRadio = 1;
       
               float ax                  = parentFillPage.m_page_ax[index];
               float ay                  = parentFillPage.m_page_ay[index];
                 
               int   pageRotate          = parentFillPage.m_page_rotate[index];
                     
              float x1 = javaText.x1 + ax;
              float y1 = javaText.y1 + ay;
              float x2 = javaText.x2 + ax;
              float y2 = javaText.y2 + ay;
            
              float dx = x2 -x1;
              float dy = y1 -y2;  
              float da = Math.min(dx, dy);
            
                // This call marks javaText as used, so the scan below skips it and it is added to
                // the parent only once. If it fails it throws, carrying the cause into the catch.
                RadioCheckField bt = Get_Kid_Check_Radio_Field( writer,  javaText);
                PdfFormField field     = null;
                if(flagRadio==0)
                  {								//Get_Kid_Check_Field & convert to Field
                    field = bt.getCheckField();
                    field.remove(PdfName.T);	//!!!! Fields, especially those with the same name, should have no partial name (/T).
                  }
                else
                  {
                    field = bt.getRadioField();
                  }
                // pageIndexNumber indexes the zero-based page arrays, while PDF page numbers start
                // at 1, hence the +1 here and when the annotation is added.
                field.setPlaceInPage(javaText.pageIndexNumber + 1);
                parentFillPage.token.SetPdfFieldAction(field, javaText.action_string, writer);
            
                PdfFormField topField = null;				//!!!! Top Field
                if(flagRadio==0)
                { 
                  // The check-box parent is a bare field that carries only the name; each check
                  // kid has had its /T removed and so inherits this name.
                  topField = PdfFormField.createCheckBox( writer );
                  topField.setFieldName(javaText.form_name);
                }
                else
                {
                  // The radio parent is derived from the lead widget, which was given form_name as
                  // its field name. The arguments are the library's noToggleToOff=false and
                  // radiosInUnison=true.
                  topField = bt.getRadioGroup(false, true);
                }
                int options = 0;
                if(javaText.form_op_readonly==1)  options |= PdfFormField.FF_READ_ONLY;
                if(javaText.form_op_required==1)  options |= PdfFormField.FF_REQUIRED;
                // Flags are written only when read-only or required is requested.
                if(options > 0)  topField.setFieldFlags(options);  
                // The group value is stored as a PDF name. The widget whose textString equals
                // form_CheckAllValue is the one built checked, so /V and that widget's on state
                // agree.
                topField.setValueAsName(javaText.form_CheckAllValue);
                topField.addKid(field);
                if(javaText.form_tooltip.length() > 0)   topField.put(PdfName.TU, new PdfString(javaText.form_tooltip));
         
                // Scans every text item for unused 101 or 102 items whose form_name matches
                // exactly (case-sensitive compareTo), on any page. The lead item was marked used
                // above, so it is not added twice. Types are not filtered by flagRadio, so an item
                // of either type joins the group in the group's kind. A null form_name on a
                // scanned item throws and ends in the error return.
                for (int i = 0; i < parentFillPage.textCount; i++)
                {
                    JavaText jt = parentFillPage.Texts[i];
                    if (    (jt.textType == 101) || (jt.textType == 102)   )
                    {
                        if((jt.form_used_flag==0) )
                         if(jt.form_name.compareTo(javaText.form_name)==0)
                         {
                            // A member that fails to build is left out, as in the other groups, so
                            // the members already marked used still reach the page.
                            RadioCheckField bjt  = null;
                            try { bjt = Get_Kid_Check_Radio_Field( writer,   jt); }
                            catch (RuntimeException e1) { continue; }
                            PdfFormField fieldKid = null;
                            if(flagRadio==0)
                            {
                               fieldKid = bjt.getCheckField();
                               fieldKid.remove(PdfName.T);
                            }
                            else
                            {
                               fieldKid = bjt.getRadioField();
                            }
                            // Each kid is placed on its own item's page, but every kid takes the
                            // lead item's action_string.
                            fieldKid.setPlaceInPage(jt.pageIndexNumber + 1);
                            parentFillPage.token.SetPdfFieldAction(fieldKid, javaText.action_string, writer); 
                            topField.addKid(fieldKid);
                        }
                        
                    }
                }
         
                // Only the parent needs adding, because the kids hang under it through addKid. Any
                // exception before this line adds nothing, but items already built stay marked
                // used.
                stamp.addAnnotation(topField, javaText.pageIndexNumber + 1);
               
                return "1";
            }
            catch (Exception e)
            {
                
                return "Error Message:" + e.getMessage();
            }
            
           
       
       
       
         }// end of Add_Form_Field_Check_Radio
     
     
        /**
         * Builds one widget for javaText in page space and sets form_used_flag to 1 as a side
         * effect; on any exception it throws a RuntimeException that carries the cause.
         */
        RadioCheckField Get_Kid_Check_Radio_Field(PdfWriter writer, JavaText javaText)
        {
            
            try
              {
            
                     int   index       = javaText.pageIndexNumber;
            
                     float ax                  = parentFillPage.m_page_ax[index];
                     float ay                  = parentFillPage.m_page_ay[index];
                         
                     int   pageRotate          = parentFillPage.m_page_rotate[index];
                         
            
                    float x1 = javaText.x1 + ax;
                    float y1 = javaText.y1 + ay;
                    float x2 = javaText.x2 + ax;
                    float y2 = javaText.y2 + ay;
            
                    // Example: with ax=ay=0 and x1=10, y1=50, x2=30, y2=40, y1 is the upper edge
                    // and y2 the lower, so dx=20, dy=10 and da=10.
                    float dx = x2 - x1;
                    float dy = y1 - y2;
                    float da = Math.min(dx, dy);
              // Create a RadioCheckField with the PdfWriter 
                
                String formname       = null;
                // Type 102 widgets carry form_name, which the caller's getRadioGroup uses for the
                // radio parent. Other widgets are built unnamed.
                if(javaText.textType==102)  formname = javaText.form_name;
                
                // The rectangle runs from lower-left (x1,y2) to upper-right (x2,y1), and
                // textString is passed as the widget's on value.
                WangRadioCheckField bt = new WangRadioCheckField(writer, new Rectangle(x1, y2, x2, y1),  formname, javaText.textString);
            
              // Set the checked state based on the JavaText value
              if ( javaText.textString.compareTo(  javaText.form_CheckAllValue) == 0)
              {
                  bt.setChecked(true);
              }
              else
              {
                  bt.setChecked(false);
              }
            
              // Maps check_draw_shape to a check type: 0 or below gives 3, 1→1, 2→2, 3→5, 4→4,
              // 5→6. Any larger code is taken as the character to draw, with type 3.
              if (javaText.check_draw_shape <= 0)
              {
                  bt.setCheckType(3);
              }
              else if (javaText.check_draw_shape == 1)
              {
                  bt.setCheckType(1);
              }
              else if (javaText.check_draw_shape == 2)
              {
                //% -to make X  square choose return 2---- have to treat this specially
                  bt.setCheckType(2);
              }
              else if (javaText.check_draw_shape == 3)
              { bt.setCheckType(5);
              }
              else if (javaText.check_draw_shape == 4)
              {
                  bt.setCheckType(4);
              }
              else if (javaText.check_draw_shape == 5)
              {
                  bt.setCheckType(6);
              }
              else
              {
                bt.SetWangShapeChar("" + ((char)javaText.check_draw_shape) );
                  bt.setCheckType(3); //..... Wingings char- Font Symbol
              }
            
              // Shape 2 gets a solid border in the item color, one tenth of the smaller box side
              // wide: 1.0 for a 20 by 10 box. It comes before the border_size block, so an
              // explicit border still overrides its width, color and style.
              if (javaText.check_draw_shape == 2)
              {
                  bt.setBorderStyle(PdfBorderDictionary.STYLE_SOLID);
                  bt.setBorderColor(javaText.color);
                  bt.setBorderWidth(da * 0.1f);
          
              }
            
              // Set other properties from the JavaText instance
              if (javaText.color_white_out != null)
              {
                bt.setBackgroundColor(javaText.color_white_out);
              }
              // A border is drawn only when border_size is positive. border_style 0–4 picks solid,
              // dashed, beveled, inset or underline, and any other code falls back to solid.
              if (javaText.border_size > 0)
              {
                bt.setBorderWidth(javaText.border_size);
                bt.setBorderColor(javaText.color_border);
                if (javaText.border_style == 0)
                    bt.setBorderStyle(PdfBorderDictionary.STYLE_SOLID);
                else if (javaText.border_style == 1)
                    bt.setBorderStyle(PdfBorderDictionary.STYLE_DASHED);
                else if (javaText.border_style == 2)
                    bt.setBorderStyle(PdfBorderDictionary.STYLE_BEVELED);
                else if (javaText.border_style == 3)
                    bt.setBorderStyle(PdfBorderDictionary.STYLE_INSET);
                else if (javaText.border_style == 4)
                    bt.setBorderStyle(PdfBorderDictionary.STYLE_UNDERLINE);
                else
                    bt.setBorderStyle(PdfBorderDictionary.STYLE_SOLID);
              }
              bt.setTextColor(javaText.color);
              bt.setFontSize(javaText.fontSize);
              // Only the item's own rotation is applied here, whereas the combo and list widgets
              // also add the page rotation.
              bt.setRotation((int) javaText.rotate_deg);
            
              // Codes 0 to 3 pass straight through as the library's visibility values; any other
              // code leaves the default.
              if (javaText.form_visible == 0)
                    bt.setVisibility(0);
              else if (javaText.form_visible == 1)
                  bt.setVisibility(1);
              else if (javaText.form_visible == 2)
                  bt.setVisibility(2);
              else if (javaText.form_visible == 3)
                  bt.setVisibility(3);
             
              
              
              // Set only after every setter has succeeded, so an item whose build throws stays
              // unused and can be picked up by a later scan.
              javaText.form_used_flag = 1;  
              
              
              return bt ;
             
              }
              catch(Exception e2)
              {
                 // Wrapping the failure in an unchecked exception lets the lead call fall into the
                 // caller's catch and lets the scan skip a single member.
                 throw new RuntimeException(e2);
              }
        }

         
      
      
}
