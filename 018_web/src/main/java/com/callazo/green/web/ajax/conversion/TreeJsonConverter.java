/*
 * Converts a tree-shaped XML element into JSON text built by hand and returns that text as a CDATA
 * node. The payload entry point takes the payload's canonical element and passes it to
 * convert(Element), which writes the root object, a TREENODE array through treenode2Json, an
 * optional TREEERROR array through error2Json, and then the root's own attributes. error2Json
 * calls treenode2Json again for each error's nested nodes. All of these methods append to one
 * instance buffer, so one instance must not run two conversions at the same time.
 */
package com.callazo.green.web.ajax.conversion;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.payload.MessagePayload;

import java.io.File;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentSource;
import org.dom4j.tree.FlyweightCDATA;

public class TreeJsonConverter implements PayloadConverter
{
		private static final CJTrace trace = new CJTrace(TreeJsonConverter.class);

        private static final String myTransformerRealtivePath = "/xmlfiles/xsl/ui-independent/messages/treeJson.xsl";

        /**
         * Shared output buffer for convert, treenode2Json and error2Json; each convert call clears
         * it and then refills it.
         */
        StringBuffer treeJsonString = new StringBuffer();
        
        public Node convert(MessagePayload payloadToConvert, String formKey) throws PayloadConversionException
        {
        	// The canonical payload must be an Element, or this cast throws ClassCastException;
        	// formKey plays no part in the result.
        	Element treeElement = (Element)payloadToConvert.getCanonicalPayload();
        	return convert(treeElement);
        }

        // Builds the JSON text by hand and wraps it in a CDATA node.
        public Node convert(Element treeElement)
        {
        	// Clearing the buffer stops a previous conversion's text from ending up in front of
        	// this one.
        	treeJsonString.setLength(0);

        	// Opens {"NAME":{ with the root's element name; for example, a root TREE holding one
        	// TREENODE with id="a" and no CONTENT gives
        	// {"TREE":{"TREENODE":[{"id":"a","CONTENT":{}}]}}.
        	treeJsonString.append("{\"");
        	treeJsonString.append(treeElement.getName());
        	treeJsonString.append("\":{");
        	// The TREENODE key is always written, even as [] when there are no nodes, so every
        	// later entry can safely begin with a comma.
        	treenode2Json(treeElement.elements("TREENODE"));

        	// The TREEERROR key appears only when at least one TREEERROR child exists; this method
        	// writes the brackets and error2Json writes the objects inside them.
        	if(treeElement.elements("TREEERROR").size() > 0)
        	{
        		treeJsonString.append(",");
        		treeJsonString.append("\"TREEERROR\":[");
        		error2Json(treeElement.elements("TREEERROR"));
        		treeJsonString.append("]");
        	}

        	// Root attributes come after the arrays as string members, each preceded by a comma;
        	// only the values pass through CJIO.js, and the names are written as they stand.
        	List treeElementAttrs = treeElement.attributes(); 
        	Iterator attrIter = treeElementAttrs.iterator();
        	while (attrIter.hasNext())
        	{
        		Attribute treeElementAttr = (Attribute)attrIter.next();
        		treeJsonString.append(",");
        		treeJsonString.append("\"");
     			treeJsonString.append(treeElementAttr.getName());
        		treeJsonString.append("\":\"");
     			treeJsonString.append(CJIO.js(treeElementAttr.getValue()));
        		treeJsonString.append("\"");

        	}

        	// need to handle possible BLANKNODEDATA element

        	treeJsonString.append("}}");

        	// Wrapping the JSON as CDATA lets the caller attach it to an XML element as a Node.
        	FlyweightCDATA treeJsonCDATA = new FlyweightCDATA(treeJsonString.toString());

           	return treeJsonCDATA;
        }
        
        /**
         * Writes "TREENODE":[...] with one object per element, holding the element's attributes
         * plus a CONTENT object keyed by each CONTENT child's key attribute; commas go only
         * between entries.
         */
        private void treenode2Json(List treenodeElementList)
        {
        	treeJsonString.append("\"TREENODE\":[");
        	Iterator elemIter = treenodeElementList.iterator();
           	while (elemIter.hasNext())
        	{
        		Element treeNodeElement = (Element)elemIter.next();
        		treeJsonString.append("{");
            	List treeNodeElementAttrs = treeNodeElement.attributes(); 
            	Iterator attrIter = treeNodeElementAttrs.iterator();
            	while (attrIter.hasNext())
            	{
            		Attribute treeNodeElementAttr = (Attribute)attrIter.next();
            		treeJsonString.append("\"");
         			treeJsonString.append(treeNodeElementAttr.getName());
            		treeJsonString.append("\":\"");
         			treeJsonString.append(CJIO.js(treeNodeElementAttr.getValue()));
            		treeJsonString.append("\"");
            		// The comma after every attribute is valid because the "CONTENT" key always
            		// follows it.
            		treeJsonString.append(",");

            	}
            	// need to handle possible BLANKNODEDATA element
            	
            	treeJsonString.append("\"CONTENT\":{");
            	List contentElements = treeNodeElement.elements("CONTENT");
            	Iterator contentElemIter = contentElements.iterator();
            	while (contentElemIter.hasNext())
            	{
            		Element contentElement = (Element)contentElemIter.next();
            		// CONTENT children need key and value attributes, or getValue/getName throws
            		// NullPointerException; editable is optional, and two children with the same
            		// key are both written.
            		Attribute keyAttr = contentElement.attribute("key");
            		Attribute editAttr = contentElement.attribute("editable");
            		Attribute valAttr = contentElement.attribute("value");
            		
            		treeJsonString.append("\"");
            		treeJsonString.append(CJIO.js(keyAttr.getValue()));
            		treeJsonString.append("\":{");
            		// editable is written before value, with a trailing comma, because value
            		// always follows; for example, key="k" editable="y" value="v" becomes
            		// "k":{"editable":"y","value":"v"}.
            		if(editAttr != null)
            		{
            			treeJsonString.append("\"");
            			treeJsonString.append(editAttr.getName());
             			treeJsonString.append("\":\"");
             			treeJsonString.append(CJIO.js(editAttr.getValue()));
             			treeJsonString.append("\",");
            		}
        			treeJsonString.append("\"");
        			treeJsonString.append(valAttr.getName());
         			treeJsonString.append("\":\"");
         			treeJsonString.append(CJIO.js(valAttr.getValue()));
         			treeJsonString.append("\"}");
            		if(contentElemIter.hasNext())
            		{
            			treeJsonString.append(",");
            		}
           		}
            	treeJsonString.append("}");
            	treeJsonString.append("}");
        		if(elemIter.hasNext())
        		{
        			treeJsonString.append(",");
        		}
        	}
        	treeJsonString.append("]");
        }

        /**
         * Writes one object per TREEERROR element: its attributes, followed by that element's own
         * TREENODE array, for example {"code":"x","TREENODE":[]}.
         */
        private void error2Json(List errorElementList )
        {
        	Iterator elemIter = errorElementList.iterator();
           	while (elemIter.hasNext())
        	{
        		Element errorNodeElement = (Element)elemIter.next();
        		treeJsonString.append("{");
            	List errorNodeElementAttrs = errorNodeElement.attributes(); 
            	Iterator attrIter = errorNodeElementAttrs.iterator();
            	while (attrIter.hasNext())
            	{
            		Attribute errorNodeElementAttr = (Attribute)attrIter.next();
            		treeJsonString.append("\"");
         			treeJsonString.append(errorNodeElementAttr.getName());
            		treeJsonString.append("\":\"");
         			treeJsonString.append(CJIO.js(errorNodeElementAttr.getValue()));
            		treeJsonString.append("\"");
            		// This trailing comma is safe because treenode2Json always writes its
            		// "TREENODE" key next.
            		treeJsonString.append(",");

            	}

            	List treeNodeElementList = errorNodeElement.elements("TREENODE");
            	treenode2Json(treeNodeElementList);

            	treeJsonString.append("}");

        		if(elemIter.hasNext())
        		{
        			treeJsonString.append(",");
        		}
        	}
       }
       
       private Element donotuse(MessagePayload payloadToConvert) throws PayloadConversionException
       {
    	   Transformer transformer = null;

    	   try
           {
               TransformerFactory factory = TransformerFactory.newInstance();
               transformer = factory.newTransformer(
                 new StreamSource(new File(CJProduct.getBaseDir(),myTransformerRealtivePath)));
           }
           catch (Exception e)
           {
               throw new PayloadConversionException("Could not initalize the transformer for payload conversion",e);
           }

           DocumentSource source = new DocumentSource(payloadToConvert.getContentRoot());

           StringWriter  treeJsonStringDestination = new StringWriter();

           StreamResult result = new StreamResult(treeJsonStringDestination);

           try
           {
               transformer.transform(source, result);
               treeJsonStringDestination.toString();
           }
           catch (TransformerException e)
           {
               throw new PayloadConversionException("Could not perform transform of payload content",e);
           }

           return null;
       }
}
