/*
 * Adds one related section to a RelatedSections object for each direct section child of the given
 * element. Each entry gets the section's name, reference name, section number, selection and
 * editability flags, and a version. The element must be non-null, since execute reads from it
 * directly.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class RelatedSectionsReader implements Command, PDDConstants 
{
	Element relatedSectionsElement;
	RelatedSections sectionsInstance;
	
	public RelatedSectionsReader(Element relatedSectionsElement, 
			                      RelatedSections sectionsInstance)
	{
		this.relatedSectionsElement = relatedSectionsElement;
		this.sectionsInstance = sectionsInstance;
	}
	
	public void execute() throws Exception 
	{
		List sectionElements = this.relatedSectionsElement.elements("section");
		Iterator sectionIterator = sectionElements.iterator();
		
		while(sectionIterator.hasNext()){
			Element sectionElement = (Element) sectionIterator.next();
			String name = sectionElement.attributeValue("name");
			String referenceName = sectionElement.attributeValue("reference_name");
			String sectionNumber = sectionElement.attributeValue("section_number");
			String version = sectionElement.attributeValue("version");
			boolean isSelected = Dom4JUtility.attributeValueAsBoolean(sectionElement, "is_selected");
			boolean isEditable = Dom4JUtility.attributeValueAsBoolean(sectionElement, "is_editable");
			
			// A missing version depends on editability: an editable section gets user, and any
			// other section gets 1995.
			if(version == null){
				if(isEditable) {
					version = "user";
				} else {
					version = "1995";
				}
			}
			
			// Sections are added in document order, and no check for repeated names or reference
			// names is made here.
			this.sectionsInstance.addSection(name, referenceName, sectionNumber, isSelected, isEditable, version);			
		}		
	}

	public String getTitle()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}

	public String getErrorMessage()
	{
		return null;
	}
}
