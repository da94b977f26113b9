package com.callazo.salamander.foundation.datastore.query;

import com.callazo.green.common.CJVConstants;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.salamander.common.CJVUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.SalamanderZipStreamInputterInteraction;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This Query will provide the following query functionality pertaining to graphics in Salamander:
 * - List of custom references (from CJV)
 *
 */
@SuppressWarnings("rawtypes")
public class GraphicQuery extends CJVConstants
{
  public static final String CJV_FILE_NAME = "source.cjv";

	/**
	 * This method will return a list of String names of custom microblock reference names in a Graphic file.
	 * @param graphicDef
	 * @return List of String names of custom microblock reference names in an Graphic.
   */
	public static List<String> getCustomRefNames(GraphicDef graphicDef)
	{
		// Names are collected in xpath order and compared ignoring case, so the first spelling
		// seen is kept and later variants are dropped. Empty names are skipped.
		List<String> referenceNames=new ArrayList<String>();

		try
		{
      // Any failure from here on is printed and the names gathered so far are returned, so a
      // graphic that cannot be read gives an empty list.
      Element root = getCJVFromGraphic(graphicDef);
      Element screenElement = CJVUtility.getScreenElement(root);

			if (screenElement != null)
			{
        // Get the expressions
        // For referenceNames 
        String[] xpaths = loadXpathExpressions();

        for (int i = 0; i < xpaths.length; i++)
        {
          List expressionList = screenElement.selectNodes(xpaths[i]);

          Iterator expressionIterator = expressionList.iterator();
   
          while (expressionIterator.hasNext())
          {

            Node attributeNode = (Node)expressionIterator.next();

            String expression = CJVUtility.getMicroblockNameFromExpression(attributeNode.getStringValue());
            
            boolean found = false;
            
            // Stops scanning once a match is found. Both operands are free of side effects, so the
            // non-short-circuit & only costs an extra check.
            for (Iterator refNameIterator = referenceNames.iterator(); refNameIterator.hasNext() & !found;)
            {
              String savedExpression = (String)refNameIterator.next();
              if (savedExpression.equalsIgnoreCase(expression))
                found = true;
            }

            if ( !found & !"".equalsIgnoreCase(expression))
              referenceNames.add(expression);
          }
        }
			}
	  }
		catch (Exception e)
	  {e.printStackTrace();}

		return referenceNames;
	}

  /**
   * Each path selects the non-empty values of one attribute: expression, microblock,
   * logistat-microblock, auto-expression and hand-expression.
   */
  private static String[] loadXpathExpressions()
  {
    String expression = "//*[@expression!= '']/@expression";
    String microblock = "//*[@microblock!= '']/@microblock";
    String logistat = "//*[@logistat-microblock!= '']/@logistat-microblock";
    String auto = "//*[@auto-expression!= '']/@auto-expression";
    String hand = "//*[@hand-expression!= '']/@hand-expression";

    String[] xpaths = {expression, microblock, logistat, auto, hand};

    return xpaths;
  }

	/**
	 * Returns the graphic definition data as an xml Element for a graphic.
	 * @param graphicDef - Graphic definition data with XML file. 
	 * @return Returns the XML file as an xml Element.
	 * @throws Exception if there is a problem
	 */
  public static Element getCJVFromGraphic(GraphicDef graphicDef) throws Exception
	{    
    Element cjvRoot = null;

    // A null definition gives null rather than an exception.
    if (graphicDef != null)
    {
      ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(graphicDef.getData()));
      SecureSignedZipStreamDataInputter dataInputter = new SecureSignedZipStreamDataInputter( zipInputStream, new SalamanderZipStreamInputterInteraction());   
      // The graphic data is a signed zip; only its source.cjv entry is parsed.
      cjvRoot = Dom4JUtility.loadXMLDocument(dataInputter.getInputStream("source.cjv").inputStream);
      zipInputStream.close();
    }

    return cjvRoot;
	}
}
