/*
 * Builds one AcroForm combo-box or list-box field on a stamped PDF and gives it a widget for every
 * unused combo or list item that shares its form name. Add_Form_Field_TextField creates the named
 * parent with its choices, value, flags, tooltip and action. It then scans FillPage's Texts and
 * calls Get_Kid_Combo_List_Field for each match; that helper builds a widget in page space and
 * sets form_used_flag so the item is not reused. The parent is added once, as an annotation on the
 * lead item's page, and the method returns "1" or an error text.
 */
package zalnelix;

import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfBorderDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

public class FillPage_New_Combo_List_Field
{								//!!!! AcroForm Stuff Group 
    
      /**
       * Supplies page offsets, rotations, the Texts array, the font and the action helper. It must
       * be set through the FillPage constructor before any method is called.
       */
      FillPage parentFillPage;
      
      public FillPage_New_Combo_List_Field()
      {
      }            
       
      
      public FillPage_New_Combo_List_Field(FillPage fillPage )
      {
         parentFillPage = fillPage;
      }            
      
       /**
        * Builds a choice field rather than a text field: type 103 becomes a combo and any other
        * type a list. It returns "1" or "Error Message:" plus the exception message and never
        * throws.
        */
       public String   Add_Form_Field_TextField(  PdfStamper   stamp, JavaText javaText)
       {
          try{
        
          PdfWriter writer = stamp.getWriter();
        
          // Pairs each display item with its export value as [export, display], sized by the item
          // count, so an exports array shorter than the items throws. Example: items {"Yes","No"}
          // and exports {"Y","N"} give {{"Y","Yes"},{"N","No"}}.
          String[][] strs=new String[javaText.GetComboItems().length][2];
          for (int j = 0; j < javaText.GetComboItems().length; j++) 
          {
             strs[j][0] = javaText.GetComboExports()[j];
             strs[j][1] = javaText.GetComboItems()[j];
          }
          boolean editflag = false;
          if (javaText.form_combo_edit == 1)  editflag = true;
        
          PdfFormField field = null;
          if (javaText.textType == 103)
          {
              // editflag lets the user type a value that is not in the list, and the final 0 is
              // the top visible index.
              field = PdfFormField.createCombo(writer, editflag, strs, 0); 
          }          
          else
          {
              field = PdfFormField.createList(writer, strs, 0);
          }
        
          field.setFieldName(javaText.form_name);
          field.setValueAsString(javaText.textString);
          if (javaText.form_tooltip.length() > 0)
              field.put(PdfName.TU, new PdfString(javaText.form_tooltip));
        
          int options = 0;
          if(javaText.form_op_readonly==1)   options |= PdfFormField.FF_READ_ONLY;
          if(javaText.form_op_required==1)  options |= PdfFormField.FF_REQUIRED;
          
         
         
        
          // Unlike the check and radio group, flags are written here even when neither option is
          // set.
          field.setFieldFlags(options);  
          parentFillPage.token.SetPdfFieldAction(field ,javaText.action_string,writer  ) ;
                  
          // Creating the parent does not mark javaText used, so this scan also finds javaText and
          // builds its widget here. It does the same for every unused 103 or 104 item with exactly
          // the same name, on any page.
          for (int i = 0; i < parentFillPage.textCount; i++)
                {
                    JavaText jt = parentFillPage.Texts[i];
                    if (    (jt.textType == 103 ) || (jt.textType == 104)
                        )
                    {
                        
                        if ((jt.form_used_flag == 0)  )
                         if(jt.form_name.compareTo(javaText.form_name)==0)
                         {
                            PdfFormField fieldKid = Get_Kid_Combo_List_Field(writer,jt);
                            // A null kid means its build failed; it is left out, and the other
                            // kids still join the field.
                            if(fieldKid!=null)
                            {
                               fieldKid.setPlaceInPage(jt.pageIndexNumber + 1);
                               // Every kid takes the lead item's action, as in the check and radio
                               // groups.
                               parentFillPage.token.SetPdfFieldAction(fieldKid ,javaText.action_string,writer  ) ;    
                               field.addKid(fieldKid);
                            }
                        }
                    }
                }
       
          stamp.addAnnotation(field, javaText.pageIndexNumber + 1);
        
           
          
 
          return "1";
          }
          catch(Exception e)
          {
              return  "Error Message:" + e.getMessage();
          }
       }// end of  Add_Form_Field_TextField
       
      
        PdfFormField  Get_Kid_Combo_List_Field(PdfWriter writer, JavaText javaText)
        {
            try{
              int   index       = javaText.pageIndexNumber;
              float ax                  = parentFillPage.m_page_ax[index];
              float ay                  = parentFillPage.m_page_ay[index];
              int   pageRotate          = parentFillPage.m_page_rotate[index];
        
              float x1 = javaText.x1 + ax;
              float y1 = javaText.y1 + ay;
              float x2 = javaText.x2 + ax;
              float y2 = javaText.y2 + ay;
               
              // The widget is unnamed because the name lives on the parent. The rectangle runs
              // from lower-left (x1,y2) to upper-right (x2,y1) after the page's ax/ay shift.
              TextField  app = new TextField(writer, new Rectangle(x1, y2, x2, y1), null);
              
              
              
              app.setText(javaText.textString);
              app.setChoices(javaText.GetComboItems());//!!!Display items
              app.setChoiceExports(javaText.GetComboExports());// export values
              // Starts with no selection, then selects each index whose display item equals
              // textString, so with duplicates the last match wins. For example, items
              // {"A","B","A"} with text "A" select index 2.
              app.setChoiceSelection(-1);  
              for (int i = 0; i < javaText.GetComboItems().length; i++)   
                  if(javaText.GetComboItems()[i].compareTo(javaText.textString)==0) app.setChoiceSelection(i);  
             
              
              
              // The font from the token helper is applied only when one is returned; otherwise the
              // library default stays.
              BaseFont bf = parentFillPage.token.GetAdobeFormFont(javaText, parentFillPage);  
              if(bf!=null) app.setFont( bf );
              app.setFontSize(javaText.fontSize);
              app.setTextColor(javaText.color);
        
              // textAlign 1 centers and 2 right-aligns; every other code left-aligns.
              if (javaText.textAlign == 1)  app.setAlignment(Element.ALIGN_CENTER);
              else if (javaText.textAlign == 2)  app.setAlignment(Element.ALIGN_RIGHT);
              else   app.setAlignment(Element.ALIGN_LEFT);
        
              // The page rotation is added to the item's own, and one full turn is taken off once:
              // 270 + 180 = 450 becomes 90.
              int rot  = (int)(javaText.rotate_deg +pageRotate);
              if(rot>=360)   rot = rot-360;  
              app.setRotation( rot  );
               
              
              // Codes 0 to 3 map to the library's visibility constants; other codes keep the
              // default.
              if (javaText.form_visible == 0)
                  app.setVisibility(TextField.VISIBLE);
              else if (javaText.form_visible == 1)
                  app.setVisibility(TextField.HIDDEN);
              else if (javaText.form_visible == 2)
                  app.setVisibility(TextField.VISIBLE_BUT_DOES_NOT_PRINT);
              else if (javaText.form_visible == 3)
                  app.setVisibility(TextField.HIDDEN_BUT_PRINTABLE);
              
        
        
             if (javaText.color_white_out != null)     app.setBackgroundColor(javaText.color_white_out);
             // A border is drawn only when border_size is positive. Styles 0–4 are solid, dashed,
             // beveled, inset and underline, and any other code is solid.
             if (javaText.border_size > 0)
              {
                  app.setBorderWidth(javaText.border_size);
                  app.setBorderColor(javaText.color_border);
                  if (javaText.border_style == 0)  app.setBorderStyle(PdfBorderDictionary.STYLE_SOLID);
                  else if (javaText.border_style == 1)  app.setBorderStyle(PdfBorderDictionary.STYLE_DASHED);
                  else if (javaText.border_style == 2)   app.setBorderStyle(PdfBorderDictionary.STYLE_BEVELED);
                  else if (javaText.border_style == 3)  app.setBorderStyle(PdfBorderDictionary.STYLE_INSET);
                  else if (javaText.border_style == 4)   app.setBorderStyle(PdfBorderDictionary.STYLE_UNDERLINE);
                  else  app.setBorderStyle(PdfBorderDictionary.STYLE_SOLID);
              }
              
             
              // The item is marked used here, so it is built at most once. Each widget's kind
              // follows its own type (103 combo, anything else list), not the parent's type.
              javaText.form_used_flag = 1; 
              if (javaText.textType == 103)   return app.getComboField();
              else  return app.getListField();
              
           }
           catch(Exception e)
           {
               
              // Any failure yields null, which the caller skips.
              return null;
           }
        } // end of  Get_Kid_Combo_List_Field
         
      
      
}
