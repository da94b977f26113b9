package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/*
 * Provides a Set Definition value binder in which child nodes of a node ref are filtered based on the reference name.
 * The array of reference names that are to be filtered is passed in when this class is instantiated.
 */

public class NameFilteredSetDefValueBinder extends SetDefValueBinder
{
    /**
     * Children whose reference name is in this list are excluded. An empty list means no
     * filtering.
     */
    List filterList = null;

    @SuppressWarnings({"unchecked"})
    public NameFilteredSetDefValueBinder(){
        filterList = new ArrayList();
    }

    @SuppressWarnings({"unchecked"})
    public NameFilteredSetDefValueBinder(String[] nodeRefNamesToFilter){
        // The list is fixed-size and backed by the caller's array, so later changes to that array
        // show through.
        filterList = Arrays.asList(nodeRefNamesToFilter);
    }

    @Override
    public List getChildren(SetDefinitionAssociation assoc)
    {
        List allChildren = super.getChildren(assoc);
        // Only the filtered path re-sorts. The unfiltered path returns children in the order super
        // gives them.
        if(filterList != null && filterList.size() != 0){
            return getFilteredChildren(allChildren);
        }
        return allChildren;
    }

    private List getFilteredChildren(List allChildren){
        List filteredChildren = new ArrayList(allChildren.size());
        for(Iterator iterator = allChildren.iterator(); iterator.hasNext();){
            CoreNode nextChild = (CoreNode)iterator.next();
            if(!filterList.contains(nextChild.getReferenceName())){
                filteredChildren.add(nextChild);
            }
        }
        CoreNode firstChild = null;
        // The first remaining child chooses the sort attribute. When none remain, null is passed.
        if(filteredChildren != null && filteredChildren.size() > 0){
            firstChild = (CoreNode)filteredChildren.get(0);
        }
        CoreNode.sortByAttribute(filteredChildren, getDefaultDisplayAttribute(firstChild));
        return filteredChildren;
    }

    /**
     * Counts the children at nodePath that survive the filter. Null filterValues counts all
     * children, and an invalid path gives 0.
     */
    public static int getFilteredChildrenListSize(String nodePath, String[] filterValues){
        int count = 0;
        NameFilteredSetDefValueBinder binder = null;
        if(filterValues != null){
            binder = new NameFilteredSetDefValueBinder(filterValues);
        }else{
            binder = new NameFilteredSetDefValueBinder();
        }
        try{
            // The path is evaluated from the root of the root session, not from any association.
            count = binder.getFilteredChildren(CoreDataSession.getRootSession().getRoot().evalToNode(nodePath).getChildren()).size();
        }catch(CoreExpressionException cee){
            //Do nothing, return 0 if the node path is not valid
        }
        return count;
    }
}
