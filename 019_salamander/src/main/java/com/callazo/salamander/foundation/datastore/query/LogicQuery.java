package com.callazo.salamander.foundation.datastore.query;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LogicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

/**
 * This Query will provide the following query functionality for specific
 * logic items in Salamander ;
 * - List of Logic Points ( required data type, index type, and option )
 * - List of Custom Reference names from logic 
 */
@SuppressWarnings("rawtypes")
public class LogicQuery
{
	/**
	 * Returns a list of LogicPointDef objects asociated with a specific option.
	 * NOTE: This method always returns an empty List.
	 *
 * @param iceId
	 * @param optionId
   * @param salCrossDatabase 	 
 * @return List of LogicPointDef objects asociated with a specific option.
	 */
	public static List getLogicPoints(String iceId, String optionId, SALCrossDatabase salCrossDatabase)
	{
		// Always empty; callers get a new list they may modify.
		List logicPointList=new Vector();

		return logicPointList;
	}

	/**
	 * Return all of the Logic Items asociated with a particular library ice
	 * @param equipmentReferenceName - Equipment reference name
	 * @param equipmentMajorVersion - major version
	 * @param equipmentMinorVersion - minor version
	 * @param iceReferenceName - ice reference anme
	 * @return a List of LogicDef objects
	 */
@SuppressWarnings("unchecked")
public static List<LogicDef> getICELogic(String equipmentReferenceName, String equipmentMajorVersion,
																			          String equipmentMinorVersion, String iceReferenceName,
                                                SALCrossDatabase salCrossDatabase)
	{
		List<LogicDef> logicDefs = new ArrayList<LogicDef>();

		//Get the current ice definition
		ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(salCrossDatabase, iceReferenceName, equipmentReferenceName,
                                                          equipmentMajorVersion, equipmentMinorVersion);
		
		// When no ice matches the name and version, the result is an empty list, never null.
		if (iceDef != null)
      logicDefs = LogicMapper.findByICEID(salCrossDatabase, iceDef.getID());

		return logicDefs;
	}

	/**
	 * This method will return the Logic as an xml Element for a LogicDef object 
	 * @param logicDef - LogicDef object with logic in it 
	 * @return XML Element with the logic or null if the logic can't be found
	 * @throws Exception if there is a problem
	 */
	public static Element getLogic(LogicDef logicDef) throws Exception
	{
    Element logicElement = null;

    if (logicDef != null)
    {
      // The bytes are decoded with the platform default charset.
      String logicString = new String(logicDef.getData());
		  logicElement = Dom4JUtility.convertStringToElement(logicString);
    }

		return logicElement;
	}

	/**
	 * This method will return a list of String names of custom microblock reference names
	 * in a specified Logic.
   * Update: This will always return an empty list at the moment.
	 * @param logicDef - LogicDef object with logic in it
	 * @return List of String names of custom microblock reference names in an ICE's logic.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getCustomRefNames(LogicDef logicDef)
	{
		// Always empty, so getExpressionValidationJS emits no entries and validateExpression
		// always returns false.
		List<String> customReferenceNames = new ArrayList<String>();

		return customReferenceNames;
	}

	/**
	 * This method will return a list of String names of custom microblock reference names
	 * in a specified Logic.
   * Update: This will always return an empty list at the moment.
	 * @param optionDef - OptionDef object with the logic in it
	 * @return List of String names of custom microblock reference names in an ICE's logic.
	 */
	@SuppressWarnings("unchecked")
	public static List getCustomRefNames(OptionDef optionDef)
	{
    // Get the logic from the option
    return getCustomRefNames(optionDef.getLogicDef());
	}

  /**
   * This method will return the Location names of the properties
   * given the microblock name and the description.
   * Update: This will always return an empty list at the moment.
	 * @param logicDef - LogicDef object with the logic in it 
   * @param mbRefName - name of the in-line microblock
   * @param salCrossDatabase
	 * @return List of String names of the location names for the properties
	 * @throws Exception if there is a problem
   */
  public static List getMicroblockProperties(LogicDef logicDef, String mbRefName, SALCrossDatabase salCrossDatabase) throws Exception
  {
    List propertyList = new ArrayList();

    return propertyList;
  }

	/**
	 * This method is used for creating the JavaScript used in the CheckObject
	 * method of the view files.  This will contain the buidling of an expression
	 * list used by the method and the rest of the method.
   * Note: This will always build an empty expression list at the moment.
	 * @param iceDef - ICEDef object with the logic in it
	 * @param salCrossDatabase
	 * @return javascript for the CheckObject method
	 */
  public static String getExpressionValidationJS(ICEDef iceDef, SALCrossDatabase salCrossDatabase)
  {
    // Builds script of this shape: a reference ref1 at index 0 with properties p and q gives
    // expressionList[0] = new Object(), its referenceName 'ref1', propertyList = new Array( 2 ),
    // then propertyList[0] = 'p' and propertyList[1] = 'q'.
    StringBuffer javaScriptBuffer = new StringBuffer("expressionList = new Array();\n");
    // One counter across all logic definitions keeps indices continuous, so entries from option
    // logic follow those of the ice logic without gaps.
    int expressionIndex = 0;

    // The ice's own logic comes first, then each option's logic in getOptions order; options
    // without logic are skipped. iceDef must not be null.
    List<LogicDef> logicDefList = new ArrayList<LogicDef>();

    // Get the logic from the ice
    if (iceDef.getLogic() != null)
      logicDefList.add(iceDef.getLogic());

    List<OptionDef> optionList = iceDef.getOptions();

    for (OptionDef optionDef : optionList)
      if (optionDef.getLogicDef() != null)
        logicDefList.add(optionDef.getLogicDef());

    for (LogicDef logicDef : logicDefList)
    {
      // A failure in one logic definition is ignored and the remaining definitions are still
      // processed.
      try
      {
        List refNames = getCustomRefNames(logicDef);

        if (refNames != null)
        {
          for (int i = 0; i < refNames.size(); i++)
          {
            String refName = (String)refNames.get(i);
            javaScriptBuffer.append("expressionList[" + expressionIndex + "] = new Object();\n");
            javaScriptBuffer.append("expressionList[" + expressionIndex + "].referenceName = '" + refName + "';\n");
            List properties = getMicroblockProperties(logicDef, refName, salCrossDatabase);
            javaScriptBuffer.append("expressionList[" + expressionIndex + "].propertyList = new Array( " + properties.size() + " );\n");

            for (int j = 0; j < properties.size(); j++)
              javaScriptBuffer.append("expressionList[" + expressionIndex + "].propertyList[" + j + "] = '" + properties.get(j) + "';\n");

            expressionIndex++;
          }
        }
      }
      catch (Exception e) {}
    }

    return javaScriptBuffer.toString();
  }
  
  /**
   * Checks whether an expression of the form "referenceName/property" names a known
   * microblock property in the logic of the ice or its options.
   * @param iceDef - ICEDef object with the logic in it
   * @param expression - expression to check
   * @param salCrossDatabase
   * @return true if the expression is valid, false otherwise
   */
  public static boolean validateExpression(ICEDef iceDef, String expression, SALCrossDatabase salCrossDatabase)
  {
    // The limit of 2 splits only at the first slash: "ref1/a/b" gives "ref1" and "a/b". With no
    // slash there is one segment, so reading segments[1] throws, the catch below swallows it and
    // the result stays false.
    String[] segments = expression.split("/", 2);

    boolean foundRefName = false;
    boolean foundProperty = false;

    List<LogicDef> logicDefList = new ArrayList<LogicDef>();

    // Get the logic from the ice
    if (iceDef.getLogic() != null)
      logicDefList.add(iceDef.getLogic());

    List<OptionDef> optionList = iceDef.getOptions();

    for (OptionDef optionDef : optionList)
      if (optionDef.getLogicDef() != null)
        logicDefList.add(optionDef.getLogicDef());

    for (LogicDef logicDef : logicDefList)
    {
      try
      {
        List refNames = getCustomRefNames(logicDef);

        if (refNames != null)
        {
          // Once a reference matches, foundRefName stays true. Only the first logic definition
          // containing that reference is checked for the property; later definitions are not
          // searched.
          for (Iterator iterator = refNames.iterator(); iterator.hasNext() & !foundRefName;)
          {
            if (segments[0].equalsIgnoreCase((String)iterator.next()))
            {
              foundRefName = true;

              List properties = getMicroblockProperties(logicDef, segments[0], salCrossDatabase);

              for (Iterator propetyIterator = properties.iterator(); propetyIterator.hasNext() & !foundProperty;)
              {
                // Property names are compared ignoring case, as are reference names above.
                if (segments[1].equalsIgnoreCase((String)propetyIterator.next()))
                  foundProperty = true;
              }
            }
          }
        }
      }
      catch (Exception e) {}
    }

    return foundProperty;
  }


}
