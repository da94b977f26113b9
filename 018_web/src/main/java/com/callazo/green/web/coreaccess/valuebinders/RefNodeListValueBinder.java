/*
 * Binds a comma-separated list of node dbids to a container node whose children are reference
 * nodes, each pointing at its target through the TARGET attribute. getValue reads the targets of
 * the sorted children and joins their dbids. setValue parses the string and calls syncronize,
 * which creates a reference for each new dbid by cloning the container definition's single
 * template child and deletes references whose dbid is gone. Children whose target cannot be
 * resolved are logged and left out of both the value and the comparison.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class RefNodeListValueBinder extends ValueBinder
{
    Pattern splitter = Pattern.compile(",");
    private static final CJTrace trace = new CJTrace(RefNodeListValueBinder.class);
    protected String sourceList = "/trees/config/roles";

    @Override
    public void setValue(Association assoc, String value)
    {
        CoreAssociation cAssoc = (CoreAssociation)assoc;
        String[] memberArray = new String[0];
        // A null or empty value yields an empty list, so syncronize removes every existing
        // reference.
        if ((value != null) && (value.length() > 0))
        {
            memberArray = splitter.split(value);   
        }
            
        List newList = new ArrayList();
        
        for (int i = 0; i < memberArray.length; i++)
        {
            // Each piece must be a bare decimal number: Long.parseLong throws
            // NumberFormatException on pieces such as " 2" in "1, 2" or the empty piece in "1,,2".
            long dbid = Long.parseLong(memberArray[i]);
            newList.add(Long.valueOf(dbid));
        }    
        syncronize(newList, cAssoc.getNode());
    }
    
    @Override
    public String  getValue(Association assoc) throws CoreExpressionException
    {
        CoreAssociation cAssoc = (CoreAssociation)assoc;
        
        StringBuffer memberString = new StringBuffer();
        
        List dbidList = getTargetDbidList(cAssoc.getNode().getSortedChildren());
        Iterator iterator = dbidList.iterator();
        
        while (iterator.hasNext())
        {
            Long targetDbid = (Long)iterator.next();
            // For example, children targeting dbids 7 and 12 give "7,12", and no children give an
            // empty string.
            memberString.append(targetDbid);
            if (iterator.hasNext())
            {
                memberString.append(",");
            }
        }
        
        return memberString.toString();
    }
    
    public List getTargetDbidList(List refList)
    {
        List list = new ArrayList();
        
        Iterator iterator = refList.iterator();
        
        while (iterator.hasNext())
        {
            try
            {
                CoreNode coreNode = (CoreNode)iterator.next();
                
                Long dbid = coreNode.getCoreNodeAttribute(CoreNode.TARGET).getDbidObject();
                list.add(dbid);
            }
            catch (CoreNotFoundException e)
            {
                // A child whose target lookup throws is skipped, so the returned list can be
                // shorter than refList.
                trace.error("Could not find target, not including it in the list", e);
            }
        }
        return list;
    }
    
    
    protected void syncronize(List newList, CoreNode listContainer)
    {
        try
        {
            // currentList is read once before any additions, so a dbid repeated in newList is
            // added once per occurrence; only membership is tested, so order does not matter.
            List currentList =
                    getTargetDbidList(listContainer.getChildren());
            Iterator iterator = newList.iterator();
            while (iterator.hasNext())
            {
                Long dbid = (Long)iterator.next();
                
                if (!currentList.contains(dbid))
                {
                    // add new ref
                    addNewRef(listContainer, dbid);
                }
            }

            // Removal compares against the original currentList, so references created by the
            // first loop are not revisited.
            Iterator currentIterator = currentList.iterator();
            while (currentIterator.hasNext())
            {
                Long dbid = (Long)currentIterator.next();
                
                if (!newList.contains(dbid))
                {
                    // remove ref no longer in the list
                    deleteRef(listContainer, dbid);
                }
            }
        }
        catch (CJException e)
        {
            trace.error("Could not syncronize the list " + newList, e);
            // Any CJException, including one from addNewRef, is logged and rethrown unchecked,
            // ending the sync at that point.
            throw new IllegalStateException("Could not syncronize the list " + newList, e);
        }
    }
    
    private void deleteRef(CoreNode listNode, Long dbid)
    {
        try
        {
            // The reference to delete is found by matching its TARGET attribute against the
            // target's path, not by dbid; a CoreDatabaseException is only logged, and the caller's
            // loop continues.
            CoreNode target = listNode.getSession().getNode(dbid);
            listNode.getChildByAttribute(CoreNode.TARGET, target.getPath(), true).delete();
        }
        catch (CoreDatabaseException e)
        {
            trace.error("Could not delete reference from list", e);
        }
    }
    
    private void addNewRef(CoreNode listNode, Long dbid) throws CJDataValueException
    {
        CoreNode cloneNode = null;
        CoreNode defNode;
        try 
        {
            // The container's DEFINITION attribute supplies the template used for new reference
            // nodes.
            defNode = listNode.getCoreNodeAttribute(CoreNode.DEFINITION);
        }
        catch (CoreNotFoundException coreNotFound)
        {
            throw new CJDataValueException("No set definition was found, cannot create a new node.");
        }
        
        if (defNode == null)
        {
            trace.error("No setdefintion was found, cannot create a new node.");
            throw new CJDataValueException("No setdefintion was found, cannot create a new node.");
        }
        else
        {
            List listElements = defNode.getSortedChildren();

            // Exactly one template child is required; zero or several both abort with
            // CJDataValueException.
            if (listElements.size() !=  1)
            {
                trace.error("Definition for \"" + listNode.getFullPath() + "\" must have only one child");
                throw new CJDataValueException("Definition for \"" + listNode.getFullPath() + "\" must have at least one child");
            }

            cloneNode = (CoreNode)listElements.get(0);
            
            
            try
            {
                CoreNode target = listNode.getSession().getNode(dbid);
                String targetName = target.getReferenceName();
                // Falls back to the template's own reference name when the target has none;
                // makeUniqueRefName then derives a name for the new node under listNode.
                if (targetName == null)
                {
                    targetName = cloneNode.getReferenceName();
                }
                String cloneRefName = listNode.makeUniqueRefName(targetName);

                RefName.validate(cloneRefName);

                CoreNode newNode = cloneNode.clone(listNode, cloneRefName);
                // Setting TARGET to the target's path is what getTargetDbidList later reads back
                // as this dbid.
                newNode.setAttribute(CoreNode.TARGET, target.getPath());
            }
            catch (CoreNotFoundException e)
            {
                // A dbid with no matching node is logged and skipped, so the rest of the sync goes
                // on.
                trace.error("Could not add target", e);
            }
        }
    }
}
