package com.callazo.green.web.servlets;

import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents the state of a system object at a defined point in time.
 * To do this, it stores a Location and index of the currently viewed item.
 */
public class CJPageContext
{

    private Location location;
    private int startIndex;
    private String overridePage;
    private String currentTreeName;
    /**
     * Never holds null values; setLocationParameter removes the key instead.
     */
    private Map<String, String> locationParameters = new HashMap<String, String>();
    /**
     * Parallel lists: the name at index i goes with the value at index i. Both stay null until the
     * first addExtraParameter.
     */
    private List<String> additionalParams;
    private List<String> additionalParamValues;
    private boolean backflag;
    /**
     * Set to true only by the external-URL constructor.
     */
    private boolean external = false;

    /**
     * Creates a new instance of CJPageContext. This context stores
     * the location information for a node and the index of the
     * currently viewed results if the current page is a list view
     * like a folder or results from a query.
     * @param pLocation The location of the node this context is for.
     * @param pStartIndex The startIndex for queried results.
     * @param pOverridePage If the display context uses the default view, this
     *                      is null. Otherwise, it contains the url
     *                      of the other view.
     */
    public CJPageContext(Location pLocation, int pStartIndex, String pOverridePage)
    {
        location = pLocation;
        setStartIndex(pStartIndex);
        setBackFlag(false);
        overridePage = pOverridePage;
        currentTreeName = "";
    }

   /**
    * Use for tree page context
    * @param pLocation The location of the node this context is for.
    * @param pOverridePage The url of the alternate view, or null.
    * @param pCurrentTreeName The name of the current tree.
    */
    public CJPageContext(Location pLocation, String pOverridePage, String pCurrentTreeName)
   {
        // startIndex keeps its default of 0 here.
        location = pLocation;
        setBackFlag(false);
        overridePage = pOverridePage;
        currentTreeName = pCurrentTreeName;
   }

    /**
     * Creates a context for an external page, which has no location.
     * The context is marked as external.
     * @param pExternalUrl The url of the external page.
     */
    public CJPageContext(String pExternalUrl)
   {
        // An external context has no location and a null tree name, so getResolvedUrl must return
        // before it touches the location.
        location = null;
        setBackFlag(false);
        overridePage = pExternalUrl;
        currentTreeName = null;
        external = true;
   }

    /**
     * The back flag, the external flag and the extra parameters are not compared, so contexts that
     * differ only in those count as equal. NavigationHistoryManager.push uses this to skip
     * repeated pages.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof CJPageContext)
        {
            CJPageContext c = (CJPageContext)obj;
            if (c != null && compareObjects(location, c.location)
                    && compareObjects(currentTreeName, c.currentTreeName) && compareObjects(overridePage, c.overridePage)
                    && startIndex == c.startIndex && locationParameters.equals(c.locationParameters))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private boolean compareObjects(Object o1, Object o2)
    {
        if (o1 == null && o2 == null)
        {
            return true;
        }
        else if (o1 != null && o1.equals(o2))
        {
            return true;
        }
        return false;
    }

    /**
     * Gets the location of the node this context is for.
     * @return The Location for this node.
     */
    public Location getLocationObject()
    {
        return location;
    }

    public boolean getBackFlag()
    {
        return backflag;
    }

    public void setBackFlag(boolean newStatus)
    {
        backflag = newStatus;
    }

    /**
     * Returns the start index for node queries.
     * @return The starting index for queries.
     */
    public int getStartIndex()
    {
        return startIndex;
    }

    /**
     * Sets the start index for queries.
     * @param newIndex The new starting index.
     */
    public void setStartIndex(int newIndex)
    {
        startIndex = newIndex;
    }

    /**
     * Returns the servlet for handling the page.
     * @return The URL for the page.
     */
    public String getAltUrl()
    {
        return overridePage;
    }

    /**
     * Returns if the page supports any type of customized display.
     * @return True if the page has a customized display, false if it uses the default.
     */
    public boolean hasAltUrl()
    {
        if (overridePage == null)
            return false;
        return true;
    }

    /**
     * Gets the returnLocation formatted similar to a querystring.
     * @return The querystring to continue on from the current page.
     */
    public String getResolvedUrl()
    {
        if (isExternal())
        {
            return getAltUrl();
        }
        // Example: location encoding L, alt url "/x", start index 20, extra a=1 gives
        // "L&page=/x&&newindex=20&a=1". Location parameters follow in HashMap order, and no value
        // is URL-encoded here.
        StringBuilder returnLocation = new StringBuilder(LocationRequest.encodeLocationUri(getLocationObject())+"&");
        if (hasAltUrl())
        {
            returnLocation.append("page").append("=").append(getAltUrl()).append("&");
        }
        returnLocation.append("&").append("newindex").append("=").append(getStartIndex());
        for (String key : locationParameters.keySet())
        {
            returnLocation.append("&").append(key).append("=").append(locationParameters.get(key));
        }
        if (hasAdditionalParameters())
        {
            List addImpParamList = getAddedParamListWithValues();
            for (int i=0; i<addImpParamList.size();i++)
            {
                returnLocation.append("&").append((String)addImpParamList.get(i));
            }

        }
        return returnLocation.toString();

    }

    /**
     * Extra parameters are kept only for the two WAP servlets. For options, only the first entry
     * starting with "optiontype" is kept; for detail, all entries are kept. Location parameters
     * are always appended.
     */
    public String getUrlParametersForStorage()
    {
        String parameters = "";
        if(hasAdditionalParameters() && "/_common/servlet/wap/options".equals(getAltUrl()) )
        {
             List paramValuesList = getAddedParamListWithValues();
             for( Iterator iterator = paramValuesList.iterator(); iterator.hasNext(); )
             {
                 String paramValue = (String)iterator.next();
                 // The match runs on the "name=value" string, so any parameter whose name begins
                 // with optiontype matches.
                 if( paramValue.startsWith("optiontype") )
                 {
                     parameters += "?"+paramValue;
                     break;
                 }
             }
        }
        else if( hasAdditionalParameters() && "/_common/servlet/wap/detail".equals(getAltUrl()) )
        {
            List paramValuesList = getAddedParamListWithValues();
            int i = 0;
            for( Iterator iterator = paramValuesList.iterator(); iterator.hasNext(); )
            {
                String paramValue = (String)iterator.next();
                // Example: detail with a=1, b=2 and location parameter t=x gives "?a=1&b=2&t=x".
                parameters += (i++ == 0 ? "?" : "&") + paramValue;
             }
        }

        for (String key : locationParameters.keySet()) {
            if (parameters.length() > 0) {
                parameters += "&";
            } else {
                parameters += "?";
            }
            parameters += key + "=" + locationParameters.get(key);
        }
        return parameters;
    }

    /**
     * Returns the resolved url of this context.
     * @return The info in a String format.
     */
    public String toString()
    {
        return getResolvedUrl();
    }


    /**
     * Builds the list of extra parameter and value pairs for additional
     * parameters that should be remember on reverting back as the last
     * step in the history.
     * @param param The parameter to add.
     * @param value the value for the parameter.
     */
    public void addExtraParameter(String param, String value)
    {

        // Both lists are created together so their indices stay aligned.
        if (additionalParams == null)
        {
            additionalParams = new ArrayList<String>(5);
            additionalParamValues = new ArrayList<String>(5);
        }
        additionalParams.add(param);
        additionalParamValues.add(value);
    }

    /**
     * Replaces an existing extra parameter with a new value.
     * The old parameter and value are discarded, and new parameters are added to the end.
     * If the parameter does not already exist, then it is added to the list of extra
     * parameters with the given value.
     * @param param The key for the desired parameter.
     * @param newValue The new value for the parameter.
     */
    public void replaceExtraParameter(String param, String newValue)
    {
        if (additionalParams == null)
            addExtraParameter(param, newValue);
        else
        {
            // Every occurrence is removed, including duplicates added by addExtraParameter. The
            // single new pair then goes last, which moves it to the end of the resolved URL.
            int index = additionalParams.indexOf(param);
            while (index > -1)
            {
                additionalParams.remove(index);
                additionalParamValues.remove(index);
                index = additionalParams.indexOf(param);
            }
            additionalParams.add(param);
            additionalParamValues.add(newValue);
        }
    }

    /**
     * Returns true if this object has any additional parameters.
     * @return True if this object has additional parameters, false otherwise.
     */
    private boolean hasAdditionalParameters()
    {
        return additionalParams != null && additionalParams.size() > 0;
    }

    /**
     * Gets a list of strings that are param=value formated for all of the
     * additional parameters of this object.
     * @return The list of formatted parameters.
     */
    private List getAddedParamListWithValues()
    {
      // Callers check hasAdditionalParameters first, because additionalParams may still be null.
      int listSize = additionalParams.size();
      List results = new ArrayList<String>(listSize);
      for (int i=0; i<listSize;i++)
      {
         results.add(additionalParams.get(i)+"="+additionalParamValues.get(i));
      }
      return results;
    }

    public void setLocationParameter(String param, String value)
    {
        if (value == null)
            locationParameters.remove(param);
        else
            locationParameters.put(param, value);

    }

    /**
     * Returns the live map. Changes to it affect equals and both URL builders.
     */
    public Map getLocationParameters()
    {
        return locationParameters;
    }

    public String getCurrentTreeName()
    {
        return currentTreeName;
    }

    public void setCurrentTreeName(String currentTreeName)
    {
        this.currentTreeName = currentTreeName;
    }

    /**
     * Tells whether this context was created for an external page.
     * @return True if this context is for an external page.
     */
    public boolean isExternal()
   {
        return external;
   }
}
