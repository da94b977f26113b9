/*
 * Renders the product list to XHTML: a new "products" document is filled by the foundation
 * ProductsWriter for the requested version and then transformed with products.xsl.
 */
package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.io.File;

import org.dom4j.Element;

public class ProductsWriter implements PDDConstants {

	
	public Element write(Products productsInstance, String version) throws Exception {
		Element xml = Dom4JUtility.createDocument("products");
		com.callazo.salamander.foundation.project.xml.writer.ProductsWriter writer = new com.callazo.salamander.foundation.project.xml.writer.ProductsWriter(xml, productsInstance);

		// The version must be set before execute, because execute is the call that writes the
		// document.
		writer.setVersionToWrite(version);
		writer.execute();
		String styleSheetPath = EquipmentBuilderDirectory.getStylesheetDirectory() + File.separator + "products.xsl";
		return BasicTransformer.transform(xml, styleSheetPath);
	}
}
