/*
 * Turns a list of link definitions into a "links" element with one "link" child per entry. Each
 * child carries the linked ICE's reference name and the link type. A null list returns null, while
 * an empty list returns an empty "links" element.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class LinkExporter implements DataStoreConstants {

	/**
	 * The list is raw: any entry that is not a LinkDef throws ClassCastException at the cast. A
	 * link whose target ICE is null throws NullPointerException when its reference name is read.
	 */
	public Element export(List linkList, ExportSettings exportSettings) {

		Element linkRoot = null;

		if (linkList != null) {
			linkRoot = Dom4JUtility.createDocument("links");
			Iterator linkIterator = linkList.iterator();
			while (linkIterator.hasNext()) {

				LinkDef linkDef = (LinkDef) linkIterator.next();

				String type = linkDef.getType();
				ICEDef iceDef = linkDef.getLinkTo();
				String referenceName = iceDef.getReferenceName();

				Element linkElement = linkRoot.addElement("link");
				linkElement.addAttribute("reference_name", referenceName);
				linkElement.addAttribute("type", type);
			}
		}

		return linkRoot;
	}
}
