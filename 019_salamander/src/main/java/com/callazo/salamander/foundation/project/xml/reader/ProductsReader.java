/*
 * Fills a Products object from a products XML element. execute first copies the element's
 * reference_name and name attributes onto the target. It then walks each direct section child,
 * creating a product section for it and adding every product child of that section as a section
 * child. One call to execute does all the work with the element and target given to the
 * constructor, and the element must not be null.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Section;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class ProductsReader implements Command, PDDConstants 
{
	private Element productsElement;
	private Products productsInstance;
	
	public ProductsReader(Element productsElement, Products productsInstance)
	{
		this.productsElement = productsElement;
		this.productsInstance = productsInstance;
	}
	
	/**
	 * The header attributes are set before any sections are added; a missing attribute is passed
	 * on as null.
	 */
	public void execute()  throws Exception
	{		
		this.productsInstance.setReferenceName(this.productsElement.attributeValue("reference_name"));
		this.productsInstance.setDisplayName(this.productsElement.attributeValue("name"));
				
		addSections();
	}
	
	private void addSections() throws Exception
	{
		// elements(name) returns only direct children in document order, so section elements
		// nested deeper are not read.
		List sectionElements = this.productsElement.elements("section");		
		Iterator sectionIterator = sectionElements.iterator();
		while (sectionIterator.hasNext())
		{	
			Element sectionElement = (Element) sectionIterator.next();
			String name = sectionElement.attributeValue("name");
			String sectionNumber = sectionElement.attributeValue("section_number");
			String version = sectionElement.attributeValue("version");
					
			//If version is null, set it to the default for PDD: 1995
			if(version == null){
				version = "1995";
			}
			
			// Both true flags are passed for every section read here, whatever the XML holds, and
			// the returned Section is the one its products are attached to.
			Section section = this.productsInstance.addProductSection(name, sectionNumber, 
					                                          true, true, version);
			
			// add all child elements
			List sectionChildElements = sectionElement.elements("product");
			Iterator sectionChildIterator = sectionChildElements.iterator();
			while (sectionChildIterator.hasNext())
			{
				Element sectionChildElement = (Element) sectionChildIterator.next();
				String productName = sectionChildElement.attributeValue("name");
				String referenceName = sectionChildElement.attributeValue("reference_name");
				// The element's text content is passed on together with its attribute values.
				String text = sectionChildElement.getText();
				boolean isSelected = Dom4JUtility.attributeValueAsBoolean(sectionChildElement, "is_selected");
				boolean isEditable = Dom4JUtility.attributeValueAsBoolean(sectionChildElement, "is_editable");
				boolean hasText = Dom4JUtility.attributeValueAsBoolean(sectionChildElement, "has_text");
				
				// Each product goes into the section just created, so products stay grouped under
				// their enclosing section element.
				section.addSectionChild(productName, referenceName, text, isSelected, isEditable, hasText);
			}			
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
