package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Section;

import java.util.Iterator;
import java.util.List;

// if any selected 'Related Work' product section references
//		a product section that is not furnished and is not installed within this said
//		project then flags
public class RelatedWorkMismatch implements Rule {

    /**
     * Unselected related sections are skipped. The method returns true at the first selected
     * section whose number is a mismatch for the project's format setting.
     */
    public boolean evaluate(Project project) {

		boolean			isCSI2004 = project.getSettings ().isCsi2004Format ();
		ProjectQuery	projectQuery = new ProjectQuery(project);

		RelatedSections	relatedSections = project.getRelatedSections ();

        //		Collect related product section list
        List	relatedProductSections = relatedSections.getSections (project.getSpecVersion (), true);

        // Only sections for the project's spec version are listed. With none selected, the result
        // is false.
        for (Iterator iterator = relatedProductSections.iterator (); iterator.hasNext ();)
        {
            Section	relatedSection = (Section)iterator.next ();

			if (relatedSection.isSelected ())
			{
				String	sectionNumber = relatedSection.getSectionNumber ();

				if (projectQuery.isSectionNumberMismatch (isCSI2004, sectionNumber))
					return (true);
			}
		}

		return (false);
    }
}
