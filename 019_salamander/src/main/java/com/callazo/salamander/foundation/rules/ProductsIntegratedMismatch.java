package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Product;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.ProjectQuery;
import com.callazo.salamander.foundation.project.Section;

import java.util.Iterator;
import java.util.List;

// if any selected 'Products Not Furnished Not Installed' product section references
//		a product section that is not furnished and is not installed within this said
//		project then flags
public class ProductsIntegratedMismatch implements Rule {

    public boolean evaluate(Project project) {

		// The format flag is read once and passed to every section number check.
		boolean			isCSI2004 = project.getSettings ().isCsi2004Format ();
		ProjectQuery	projectQuery = new ProjectQuery(project);

		Products		products = project.getProducts ("products_not_furnished_not_installed");

        //		Collect product section list
        List	productSections = products.getProductSections (project.getSpecVersion ());

        for (Iterator iterator = productSections.iterator (); iterator.hasNext ();)
        {
            Section	productSection = (Section)iterator.next ();

			String	sectionNumber = productSection.getSectionNumber ();

			for (Iterator iterator1 = productSection.getSectionChildren ().iterator (); iterator1.hasNext ();)
			{
				Product	product = (Product) iterator1.next ();

				// The section number comes from the parent section, so every selected child of one
				// section gets the same mismatch answer. The method returns at the first selected
				// product in a mismatched section.
				if (product.isSelected () && projectQuery.isSectionNumberMismatch (isCSI2004, sectionNumber))
					return (true);
			}
		}

		// Sections without any selected product never flag.
		return (false);
    }

}
