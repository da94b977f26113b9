package com.callazo.green.web.cjx.transaction;

import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.UserDataElement;
import org.xml.sax.SAXException;

/**
 * Changes are held in linearChangeList. The document root is kept empty except while toString or
 * prettyPrint briefly re-adds them under the object's lock.
 */
public class XmlChangeSet {

	// An XML representation of a set changes
	private Document xmlDocumentOfHdsChanges = null;
	// Changes per XML document
	private ArrayList linearChangeList = new ArrayList();
	// the tableID of the changes
	private String tableId = null;

	// This is a larger representation of the
	// set of changes applied to a Hierachical Dataset,
	// made of operations of type add, update, delete.
	public XmlChangeSet(String stringifiedXmlOfChanges){
		initializeChangeSet(stringifiedXmlOfChanges);
	}

	public XmlChangeSet(String stringifiedXmlOfChanges, String tableId){
		// The XML is parsed first, so the tableId given here replaces whatever id the root
		// carried.
		initializeChangeSet(stringifiedXmlOfChanges);
		// If a tableId is provided we stomp
		// the one that's defined in the XML
		// data.
		this.tableId = tableId;
	}

	public void initializeChangeSet(String stringifiedXmlOfChanges){
		try {
		//Hopefully a simple thing to request changes for a table with no changes defined
			if((stringifiedXmlOfChanges == null) || (stringifiedXmlOfChanges.length() < 1))
				stringifiedXmlOfChanges = "<CHANGES id=\""+tableId+"\"/>";

			// External entities are never resolved
			SAXReader reader = new SAXReader();
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(SAXException e){
				e.printStackTrace();
			}
			// On a parse failure the exception is only printed. The change list keeps its prior
			// state, and a fresh object gets an empty CHANGES document.
			xmlDocumentOfHdsChanges  = reader.read(new StringReader(stringifiedXmlOfChanges));
			linearChangeList.clear();

			// A missing id attribute gives an empty tableId, never null.
			tableId = xmlDocumentOfHdsChanges.getRootElement().attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
			if(tableId == null) tableId = "";

			// Only direct row children of the root become changes. deconstitute then drops every
			// other child.
			List childNodeNodes = xmlDocumentOfHdsChanges.getRootElement().elements(HierarchicalDatasetDescriptor.ROW_ELEMENT.toString());
			for(Iterator childNodeNodesIterator = childNodeNodes.iterator();childNodeNodesIterator.hasNext();){
				XmlChange nextChange = xmlChangeFactory((Element)childNodeNodesIterator.next());
				if(nextChange != null) addChange(nextChange);
			}
			deconstitute();
		}
		catch(DocumentException e){
			e.printStackTrace();
			if(xmlDocumentOfHdsChanges == null)
				xmlDocumentOfHdsChanges = DocumentHelper.createDocument(new  UserDataElement("CHANGES"));
		}

	}

	private XmlChange xmlChangeFactory(Element changeNode){
		XmlChange nextChangeTransaction = null;
		String action = changeNode.attributeValue(HierarchicalDatasetDescriptor.ACTION.toString());
		// A missing or empty action, or "updated", means update. Any other unknown action yields
		// null, which is skipped and not stored.
		if((action == null) || (action.length() == 0) || (action.equalsIgnoreCase("updated"))){
			nextChangeTransaction =  new OperationUpdate(changeNode);
		}
		else if(action.equalsIgnoreCase(HierarchicalDatasetDescriptor.ADD.toString())){
			nextChangeTransaction =  new OperationAdd(changeNode);
		}
		else if(action.equalsIgnoreCase(HierarchicalDatasetDescriptor.DELETE.toString())){
			nextChangeTransaction =  new OperationDelete(changeNode);
		}
		return nextChangeTransaction;
	}

	/**
	 * The root carries no id attribute and tableId stays null.
	 */
	public XmlChangeSet(){
	    xmlDocumentOfHdsChanges = DocumentHelper.createDocument(new  UserDataElement("CHANGES"));
	}

	public XmlChangeSet addChange(XmlChange newChange){
		linearChangeList.add(newChange);
		return this;
	}

	/**
	 * This must always be followed by deconstitute under the same lock, or a later call appends
	 * every change element a second time.
	 */
	private void reconstitute(){
		for(Iterator listOfChangesIterator = linearChangeList.iterator();listOfChangesIterator.hasNext();){
			xmlDocumentOfHdsChanges.getRootElement().add(((XmlChange)listOfChangesIterator.next()).getChangeRootElement());
		}
	}

	/*
	 * Clears the document's content; the changes stay in the linear list.
	 */
	private void deconstitute(){
		xmlDocumentOfHdsChanges.getRootElement().clearContent();
	}

	public String toString(){
		String retVal = null;
		synchronized(this){
			reconstitute();
			retVal = xmlDocumentOfHdsChanges.asXML();
			deconstitute();
		}
		return retVal;
	}

	public void prettyPrint(OutputStream out) throws IOException{
        OutputFormat outformat = OutputFormat.createPrettyPrint();
        // Keeps whitespace inside text values as given.
        outformat.setTrimText(false);
        XMLWriter writer = new XMLWriter(out, outformat);
		synchronized(this){
			reconstitute();
			try {
				writer.write( xmlDocumentOfHdsChanges );
			}
			finally {
				deconstitute();
			}
		}
		writer.flush();
	}

	/**
	 * ArrayList iterators are fail-fast, so calling addChange while iterating throws
	 * ConcurrentModificationException.
	 */
	public Iterator getLinearChangeListIterator(){
		return linearChangeList.iterator();
	}

	public String getTableId(){
		return tableId;
	}
	
	public int numberOfChanges(){
		return linearChangeList.size();
	}

}
