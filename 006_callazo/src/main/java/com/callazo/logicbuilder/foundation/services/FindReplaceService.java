/*
 * Runs find and replace over displayed fields. search only wraps its arguments in a new
 * SearchEditor, whose criteria and compound undo memento replace then reads; replace rewrites each
 * matching searchable field through getNewValue and reports which fields actually changed. Before
 * any field is touched, the compound memento gets a localized description built from the find and
 * replace texts, so the undo step can be named.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.search.ReplaceCriteria;
import com.callazo.logicbuilder.foundation.search.SearchCriteria;
import com.callazo.logicbuilder.foundation.search.SearchMatch;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FindReplaceService
{
   private ServiceDirector serviceDirector;

   public FindReplaceService(ServiceDirector serviceDirector)
   {
      this.serviceDirector = serviceDirector;
   }

   /**
    * Receiver of a search's progress: its start, individual matches and completion.
    */
   public interface SearchInteraction
   {
      public void startedSearch();

      public void foundAMatch(SearchMatch searchMatch);

      public void searchComplete();
   }

   public SearchEditor search(LogicBlock logicBlock, SearchCriteria searchCriteria, SearchInteraction findReplaceInteraction, UndoList undoList, DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifier valueSetId)
   {
      // Computes no results itself; the returned SearchEditor receives every argument plus the
      // service director.
      return new SearchEditor(serviceDirector, findReplaceInteraction, logicBlock, searchCriteria, displayedFieldEditorInfo, undoList, valueSetId);
   }


   /**
    * Replaces, and returns list of replaced objects
    */
   public List<DisplayedField> replace(final SearchEditor searchEditor, List displayedFields, final ReplaceCriteria replaceCriteria, Modifiable modifiable)
   {
      List<DisplayedField> successfulReplacements = new ArrayList<>();

      // The list is raw, so each element is cast below; an element that is not a DisplayedField
      // throws ClassCastException.
      Iterator iterator = displayedFields.iterator();

      final SearchCriteria searchCriteria = searchEditor.getSearchCriteria();

      // The description is attached before any field is checked, so it is set even when nothing
      // ends up replaced.
      setDescription(searchEditor.getCompoundMemento(), searchCriteria, replaceCriteria);

      while (iterator.hasNext())
      {
         DisplayedField displayedField = (DisplayedField) iterator.next();

         if (displayedField.getEditorType().isSearchable())
         {
            // A field must be searchable and textually match the criteria before its value is
            // rewritten.
            if (searchCriteria.isTextuallyAMatch(displayedField))
            {
               String oldValue = displayedField.getValue();
               String newValue = getNewValue(searchCriteria, replaceCriteria, oldValue);

               // Fields whose text comes out unchanged are neither written nor reported, so the
               // returned list holds only real edits.
               if (!newValue.equals(oldValue))
               {
                  displayedField.setValue(newValue);

                  successfulReplacements.add(displayedField);
               }
            }
         }
      }

      if (successfulReplacements.size() != 0)
      {
         // The modified flag is raised only when at least one field changed.
         modifiable.setModified(true, 1);
      }

      return successfulReplacements;
   }

   private void setDescription(CompoundMemento compoundMemento, final SearchCriteria searchCriteria, final ReplaceCriteria replaceCriteria)
   {
      compoundMemento.setDescription
              (
                      new CompoundMemento.Description()
                      {
                         @Override
                         public String getDescription(LanguageInfo languageInfo)
                         {
                            // The text is looked up when the description is requested, with the
                            // find text and replacement as arguments 0 and 1, so it follows the
                            // language given at that time.
                            return languageInfo.getText("Replace-0-with-1", new Object[]{searchCriteria.getFindWhat(), replaceCriteria.getReplaceWithText()});
                         }
                      }
              );
   }


   /**
    * Replaces every non-overlapping occurrence from left to right. Example, case-sensitive, value
    * aXa, find a, replace bb: the match at 0 gives bbXa and the search resumes at 2; the match at
    * 3 gives bbXbb and resumes at 5; nothing more is found, so bbXbb is returned.
    */
   public String getNewValue(SearchCriteria searchCriteria, ReplaceCriteria replaceCriteria, String value)
   {
      String   searchValue = value;

      // Only the copy of the value is lowercased; the find text is compared as given, and
      // positions found in the copy are applied to the original value.
      if (!searchCriteria.isCaseSensitive())
      {
         searchValue = searchValue.toLowerCase();
      }

      String   searchedForText = searchCriteria.getFindWhat();


      int startingIndex;

      // Assigned at the end of each pass, before the loop update reads it.
      int      skipOverLastSearchIndex;

      // Resuming after the inserted text keeps a replacement that contains the find text, such as
      // a replaced with aa, from being matched again on every pass.
      for (startingIndex = searchValue.indexOf(searchedForText); startingIndex != -1; startingIndex = searchValue.indexOf(searchedForText, skipOverLastSearchIndex))
      {
         String   newValue = value.substring(0, startingIndex);

         newValue += replaceCriteria.getReplaceWithText();

         newValue += value.substring(startingIndex + searchedForText.length());

         value = newValue;

         // The searched copy is rebuilt from the new value each pass so later indexes refer to the
         // rewritten string.
         searchValue = value;

         if (!searchCriteria.isCaseSensitive())
         {
            searchValue = searchValue.toLowerCase();
         }

         // continue searching after the inserted replacement text
         skipOverLastSearchIndex = startingIndex + String.valueOf(replaceCriteria.getReplaceWithText()).length();
      }

      return value;
   }
}
