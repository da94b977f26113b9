/*
 * Edits a multistate text, where each line names one state, by splitting it into one StateText row
 * per line and joining the rows back into a single string. Both constructors and updateStates hand
 * the text to MultistateUtility.breakIntoLines, whose callback builds or reuses a row for each
 * line along with its enabled flag and extra info. Rows are kept in order, numbered from 1, in
 * stateTextFields, and adding or deleting only ever touches the end of that list, so row positions
 * and line numbers stay aligned. buildResults turns the rows back into newline-separated text plus
 * a matching array of enabled flags, and validate checks the row count and that at least one state
 * has text.
 */
package com.callazo.logicbuilder.foundation.displayedfields.multistate;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorCode;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.DisplayNameField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.HardCodedEnumerationEditorField;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BasicMultistateTextEditor implements MultistateTextEditor<BasicMultistateTextEditor.StateText>
{   
   //***********************************************************************
   // Public Enums
   //***********************************************************************
   public static enum Error implements ErrorCode
   {
      /**
       * Returned by validate when there are more rows than maximumNumberOfLines.
       */
      TooManyStates      
   }
   
   
   //***********************************************************************
   // Public Inner Classes
   //***********************************************************************
   public class StateText extends BasicPropertiesEditor implements MultistateTextEditor.StateText
   {
      //**********************************************************
      // Attributes
      //**********************************************************
      private int lineNumber;
      /**
       * Every row's field is created with isEditable true by the outer class, so it starts out
       * editable whatever the editor's own editable flag says.
       */
      private BasicBooleanEditorField isStateEnabledField;
      private StateTextField baseTextField;
      private HardCodedEnumerationEditorField<MultistateExtraInfo> multistateExtraField;

      
      //**********************************************************
      // Constructors
      //**********************************************************
      private StateText(boolean isEditable, int lineNumber, boolean isEnabled, String baseText, MultistateExtraInfo multistateExtra)
      {
         super(isEditable);

         // The 1-based position of this row; buildResults uses it as the text for a blank state
         // and toString shows it.
         this.lineNumber = lineNumber;
      
         baseTextField = new StateTextField(isEditable);
         baseTextField.initialize(baseText, this);               

         multistateExtraField = new HardCodedEnumerationEditorField<MultistateExtraInfo>(isEditable, MultistateExtraInfo.values());
         // Set from the enum value itself rather than from its display text, and
         // setValueFromInternalValue in update works the same way.
         multistateExtraField.initializeFromInternalValue(multistateExtra, this);
         
         isStateEnabledField = new BasicBooleanEditorField(isEditable);         
         isStateEnabledField.initialize(isEnabled, this);            
      }
      
      /**
       * Called from updateStates to load a new line into an existing row, so its field objects are
       * kept and only their values change; the line number is not changed.
       */
      public void update(boolean isEnabled, String baseText, MultistateExtraInfo multistateExtra)
      {         
         baseTextField.setValue(baseText);
         isStateEnabledField.setValue(isEnabled);            
         multistateExtraField.setValueFromInternalValue(multistateExtra);
      }
      
      
      //**********************************************************
      // Public Methods
      //**********************************************************
      public int getLineNumber()
      {
         return lineNumber;
      }
      
      
      public boolean isStateEnabled()
      {
         return isStateEnabledField.getValue();
      }
       
      
      public String getBaseText()
      {
         return baseTextField.getValue();
      }
      
      
      public BooleanEditorField getStateEnabledField()
      {
         return isStateEnabledField;
      }
      
      
      public StateTextField getBaseTextField()
      {
         return baseTextField;
      }
      
      
      public HardCodedEnumerationEditorField<MultistateExtraInfo> getMultistateExtraField()
      {
         return multistateExtraField;
      }
      
      
      @Override
      public void setEditable(boolean isEditable)
      {
         // If this editor reports that it is not enabled, the three fields keep their current
         // enabled state and the request is ignored.
         if ( !isEnabled() )
            return;
         
         baseTextField.setEnabled(isEditable);
         multistateExtraField.setEnabled(isEditable);
         isStateEnabledField.setEnabled(isEditable);
      }
      
      
      //***********************************************************************
      // Overridden Methods of Object Class
      //***********************************************************************
      @Override
      public String toString()
      {
         String result = lineNumber + ": '" + baseTextField.getValue() + "'";
         
         if ( multistateExtraField.getValueOfCurrentChoice() != MultistateExtraInfo.None )
         {
            result += " " + multistateExtraField.getValueOfCurrentChoice().toString();
         }
         
         return result;
      }

      
      public boolean isNonBlank()
      {
         // Whitespace-only text counts as blank, the same test hasAtLeastOneStateDefined uses.
         return ( baseTextField.getValue().trim().equals("") ) ? false : true;
      }
      
   } // End of StateText class
   
   
   //**********************************************************
   // Public Classes
   //**********************************************************   
   public class StateTextField extends DisplayNameField
   {      
      //**********************************************************
      // Constructors
      //**********************************************************
      private StateTextField(boolean isEnabled)
      {
         super("State Text", isEnabled);
      }
      

      protected DisplayNameValidator createDisplayNameValidator()
      {
         return new DisplayNameValidator(getFieldName(), false);
      }

      
      //**********************************************************
      // Public Methods
      //**********************************************************
      public void setValueAndUpdateAllUIs(String newValue)
      {
         // Sets the value through setValueInternal with false; unlike setValue, the name says
         // every attached UI is refreshed.
         setValueInternal(newValue, false);         
      }

   } // End of StateTextField class
   

   //**********************************************************
   // Constants
   //**********************************************************
   public static final String FAULT = ";fault";
   public static final String ALARM = ";alarm";
   
   
   //**********************************************************
   // Attributes
   //**********************************************************
   private List<BasicMultistateTextEditor.StateText> stateTextFields = new ArrayList<StateText>();
   
   private boolean isEditable;
   private boolean hasEnabledStateOption;
   private int maximumNumberOfLines;

   
   //**********************************************************
   // Constructors
   //**********************************************************
   public BasicMultistateTextEditor(boolean isEditable, String allMultistateText, int maximumNumberOfLines)
   {
      // No enabled array is passed, so every state is enabled and hasEnabledStateOption is false.
      this(isEditable, allMultistateText, null, maximumNumberOfLines);
   }      
          
   public BasicMultistateTextEditor(boolean isEditable, String allMultistateText, boolean[] enabledStates, int maximumNumberOfLines)
   {
      this.isEditable = isEditable;
      this.maximumNumberOfLines = maximumNumberOfLines;
      // Only a non-null enabled array at construction turns the option on; updateStates never
      // changes this flag.
      this.hasEnabledStateOption = (enabledStates != null);
      
      parseMultistateText(allMultistateText, enabledStates);
   }   

   
   //***********************************************************************
   // Private Methods
   //***********************************************************************
   private void parseMultistateText(String allMultistateText, final boolean[] enabledStates) 
   {            
      // The callback's lineNumber is 1-based, so line n reads enabledStates[n - 1]; lines past the
      // end of the array, or every line when it is null, default to enabled. Parsing does not
      // apply maximumNumberOfLines, so a longer text gives more rows and validate then reports
      // TooManyStates.
      MultistateUtility.breakIntoLines(allMultistateText, new MultistateUtility.BreakInteraction()
      {
         @Override
         public boolean processSingleLine(String singleLine, int lineNumber, int totalLines, MultistateExtraInfo multistateExtra)
         {            
            int enabledIndex = lineNumber - 1;
            boolean isEnabled = true;
            
            if( enabledStates != null && enabledIndex < enabledStates.length )
               isEnabled = enabledStates[enabledIndex];

            stateTextFields.add( new BasicMultistateTextEditor.StateText(true, lineNumber, isEnabled, singleLine, multistateExtra) );
            return true;
         }         
      });
      
      // Empty or unparseable text still yields one blank, enabled row, so the list is never empty
      // after construction.
      if( stateTextFields.isEmpty() )
      {
         stateTextFields.add( new BasicMultistateTextEditor.StateText(true, 1, true, "", MultistateExtraInfo.None) );
      }
   }


   //**********************************************************
   // Public Methods
   //**********************************************************
   public int getSize()
   {
      return stateTextFields.size();
   }


   public BasicMultistateTextEditor.StateText getStateText(int index)
   {
      // An out-of-range index returns null instead of throwing.
      if( index >= 0 && index < stateTextFields.size() )
         return stateTextFields.get(index);
      else
         return null;
   }                     
   

   public List<BasicMultistateTextEditor.StateText> getStateTextFields()
   {
      // A read-only view of the live list: callers see later adds, deletes and updates but cannot
      // change the list through it.
      return Collections.unmodifiableList(stateTextFields);
   }
   
   
   public int getMaximumNumberOfLines()
   {
      return maximumNumberOfLines;
   }
   
   
   public void setMaximumNumberOfLines(int maximumNumberOfLines)
   {
      // Existing rows are not trimmed; a lower maximum only makes validate fail and blocks
      // canAddNewBlankState.
      this.maximumNumberOfLines = maximumNumberOfLines;
   }
   
   
   public boolean hasEnabledStateOption()
   {
      return hasEnabledStateOption;
   }



   public Results buildResults()
   {      
      StringBuilder text = new StringBuilder();
      // One flag per row in the same order, so flag i belongs to line i + 1 of the joined text.
      boolean[] enabledFlags = new boolean[stateTextFields.size()];
      
      for(int index=0; index<stateTextFields.size(); index++)
      {
         BasicMultistateTextEditor.StateText stateText = stateTextFields.get(index);         
         String baseText = getSingleStateResultText(stateText);

         text.append(baseText);
         
         MultistateExtraInfo multistateExtraInfo = stateText.getMultistateExtraField().getValueOfCurrentChoice();
         
         // Extra info such as an alarm or fault marker is appended straight after the state text,
         // with no separator.
         if( multistateExtraInfo != MultistateExtraInfo.None )
            text.append( multistateExtraInfo.getTypeText() );
         
         if( index + 1 < stateTextFields.size() )
            text.append('\n');
         
         enabledFlags[index] = stateText.isStateEnabled();
      }
      
      return new Results(text.toString(), enabledFlags);
   }
   
   
   /**
    * By default, if a state is blank, then the text will be the state number.
    * 
    * @param stateText
    * @return
    */
   protected String getSingleStateResultText(BasicMultistateTextEditor.StateText stateText)
   {
      String baseText = stateText.getBaseText();

      if( baseText.trim().equals("") )
      {
         if( allowsBlankStates() )
         {
            baseText = "";
         }
         else
         {
            baseText = Integer.toString(stateText.lineNumber);
         }
      }
      
      return baseText;
   }
   
   
   protected boolean allowsBlankStates()
   {
      // Subclasses can return true so that blank rows stay empty in buildResults rather than being
      // filled with their line number.
      return false;
   }


   
   public class Results
   {
      private String multistateText;
      private boolean[] isEnabled;

      public Results(String multistateText, boolean[] enabled)
      {
         this.multistateText = multistateText;
         this.isEnabled = enabled;
      }
      
      public String getMultistateText()
      {
         return multistateText;
      }
      
      public boolean[] getEnabled()
      {
         return isEnabled;
      }
      
      public String toString()
      {
         return multistateText + " " + Arrays.toString(isEnabled);
      }               
      
   } // End of inner class

   
   //**********************************************************
   // MultistateTextEditor Methods
   //**********************************************************
   public EditorFieldError validate()
   {
      // The count check comes first, so a text with too many rows reports TooManyStates even when
      // every row is blank.
      if( stateTextFields.size() > maximumNumberOfLines )
      {
         return new BasicEditorFieldError("You can have a maximum of " + maximumNumberOfLines + " states.",
               Error.TooManyStates);
      }
      
      // A subclass can turn off the non-blank requirement by overriding requiresOneStateDefined.
      if( requiresOneStateDefined() && !hasAtLeastOneStateDefined() )
      {
         return new BasicEditorFieldError("You must define at least one state.");
      }

      return null;      
   }
   
   
   protected boolean requiresOneStateDefined()
   {
      return true;
   }
   

    public boolean hasAtLeastOneStateDefined()
   {
      boolean hasAtLeastOneStateDefined = false;
      
      Iterator<StateText> iterator = stateTextFields.iterator();
      
      // Stops at the first row whose trimmed text is not empty, so rows after it are not read.
      while( iterator.hasNext() && !hasAtLeastOneStateDefined )
      {
         StateText stateText = iterator.next();
         
         if( !stateText.baseTextField.getValue().trim().equals("") )
         {
            hasAtLeastOneStateDefined = true;
         }
      }

      return hasAtLeastOneStateDefined;
   }

    
    @Override
    public StateText addNewBlankState()
    {
       // Wrap this delegate method with canAddNewBlankState().
       if( !canAddNewBlankState() ) 
          return null;
       
       // The check above refuses to add a row once the maximum is reached or when the editor is
       // not editable, and returns null in that case.
       return addNewBlankStateInternal();
    }
    
    
    StateText addNewBlankStateInternal()
    {
       int lineNumber = stateTextFields.size() + 1;
       
       StateText stateText = new StateText(true, lineNumber, true, Integer.toString(lineNumber), MultistateExtraInfo.None);
       stateTextFields.add(stateText);
       
       return stateText;
    }

    
    /**
     * This method is for synchronization purposes only.
     * 
     * @return StateText
     */
    protected StateText createStateTextForSynchronization()
    {
       // Goes straight to addNewBlankStateInternal, so neither the maximum nor the editable flag
       // is checked here.
       return addNewBlankStateInternal();
    }
    
    
    @Override
    public boolean canAddNewBlankState()
    {
       return stateTextFields.size() < maximumNumberOfLines && isEditable;        
    }

    
    @Override
    public void deleteLastState()
    {
       // Only the last row is removed, which keeps the line numbers of the remaining rows equal to
       // their positions.
       if( canDeleteLastState() )
          stateTextFields.remove(stateTextFields.size() - 1);
    }
    
    
    @Override
    public boolean canDeleteLastState()
    {
       // At least one row must always remain, which matches parsing, where an empty text still
       // gets one row.
       return stateTextFields.size() > 1 && isEditable;
    }


   public void updateStates(String multistateText)
   {
      updateStates(multistateText, null);
   }


   protected void updateStates(String allMultistateText, final boolean[] enabledStates)
   {
      // Keeps a copy of the old rows before the list is cleared, so the callback can reuse them by
      // position.
      final List<StateText> previousStateTextFields = new ArrayList<StateText>( stateTextFields);      
      stateTextFields.clear();
      
      MultistateUtility.breakIntoLines(allMultistateText, new MultistateUtility.BreakInteraction()
      {
         @Override
         public boolean processSingleLine(String singleLine, int lineNumber, int totalLines, MultistateExtraInfo multistateExtra)
         {
            boolean isEnabled = true;
            
            int enabledIndex = lineNumber - 1;            
            if ( enabledStates != null && enabledIndex < enabledStates.length )
               isEnabled = enabledStates[enabledIndex];
            
            // Reuse the previous state for this line when one exists
            if ( previousStateTextFields.size() < lineNumber )
            {
               // Lines beyond the old row count get new rows; old rows beyond the new line count
               // are dropped when the callback returns.
               stateTextFields.add( new BasicMultistateTextEditor.StateText(true, lineNumber, isEnabled, singleLine, multistateExtra) );
            }
            else
            {
               StateText stateText = previousStateTextFields.get(lineNumber-1);
               stateText.update(isEnabled, singleLine, multistateExtra);
               stateTextFields.add(stateText);               
            }
            return true;
         }         
      });
      
      // As in construction, an empty text leaves one blank, enabled row, so deleteLastState and
      // getStateText(0) always have a row to work on.
      if( stateTextFields.isEmpty() )
      {
         stateTextFields.add( new BasicMultistateTextEditor.StateText(true, 1, true, "", MultistateExtraInfo.None) );
      }
   }   

   
} // End of Class
