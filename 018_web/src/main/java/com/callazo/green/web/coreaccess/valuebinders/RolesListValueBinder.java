package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Binds a comma-separated list of role names to the reference children of the association's node.
 * Each child's TARGET points at a role under /trees/config/roles.
 */
public final class RolesListValueBinder extends ValueBinder {
	Pattern splitter = Pattern.compile(",");
	
	private static final CJTrace trace = new CJTrace(RolesListValueBinder.class);

	public void setValue(Association assoc, String value) {
		CoreAssociation cAssoc = (CoreAssociation)assoc;
		String[] memberArray = new String[0];
		if (value!=null && value.length()>0) {
			// Splits on bare commas without trimming, so "a, b" yields "a" and " b". Pattern.split
			// drops trailing empty strings, so "a,," gives just "a". A null or empty value leaves
			// the list empty, which removes every reference.
			memberArray = splitter.split(value);
		}
		List newList = new ArrayList();
		for(int i =0; i<memberArray.length; i++){
			newList.add(memberArray[i]);
		}
		syncronize(newList, cAssoc.getNode(), "/trees/config/roles");
	}

	public String getValue(Association assoc) throws CoreExpressionException{

		try{
			CoreAssociation cAssoc = (CoreAssociation)assoc;
			StringBuffer memberString = new StringBuffer();
			// Names are joined in sorted-child order with no trailing comma, e.g. "admin,guest",
			// the same format setValue splits.
			for(Iterator iterator = cAssoc.getNode().getSortedChildren().iterator(); iterator.hasNext(); ) {
				CoreNode coreNode = (CoreNode)iterator.next();
				memberString.append(coreNode.getCoreNodeAttribute(CoreNode.TARGET).getReferenceName());
				if(iterator.hasNext())
					memberString.append(",");
			}
			return memberString.toString();
		}
		catch(CoreNotFoundException e){
			throw new CoreExpressionException("Could not evaluate TARGET", e);
		}
	}
	
	/**
	 * Traverses the children of currentList, if they have a target attribute that ends with
	 * "/targetName" then return it.  Otherwise return null
	 *
	 * @param   currentList  the node to traverse
	 * @param   targetName   the name to look for
	 * @return  the referencing node or null if not found
	 */
	private CoreNode getReferenceToTarget(CoreNode currentList, String targetName) {
		Iterator iter = currentList.getChildren().iterator();
		while (iter.hasNext()) {
			CoreNode node = (CoreNode)iter.next();
			// Matching is by the "/name" suffix, and the first match in child order wins.
			if (node.getAttribute(CoreNode.TARGET).endsWith("/" + targetName)) {
				return node;
			}
		}
		return null;
  	}
	
	/**
	 * Makes the references under currentList match the selected names, adding
	 * missing references and deleting ones that are no longer selected.
	 *
	 * @param  newList      the selected target names
	 * @param  currentList  the node holding the references
	 * @param  target       expression for the node listing all possible targets
	 */
	private void syncronize(List newList, CoreNode currentList, String target) {
		try {
			CoreNode fullList = currentList.evalToNode(target);

			// Only roles under the full list are considered. Selected names with no such role are
			// ignored, and references to anything outside it are neither added nor removed.
			for (Iterator iterator = fullList.getSortedChildren().iterator(); iterator.hasNext();) {
				CoreNode targetNode = (CoreNode)iterator.next();
				String targetName = targetNode.getReferenceName();
				CoreNode refToTarget = getReferenceToTarget(currentList, targetName);
				if (!newList.contains(targetName)) {
					// There is a node that is not selected any longer
					if (refToTarget != null) {
						// delete the reference since it is there
						refToTarget.delete();
					}
				} else {
					// value is being selected
					if (refToTarget == null) {
						// There is no reference to the target, and it was 
						// selected, so add one
						addNewRef(currentList, fullList.getFullPath(), targetName);
					}
				}
			}
		
		} catch (CJException e) {
			// Failures are logged, not thrown, so changes made before the error remain.
			trace.error("Could not syncronize the list "+newList, e);
		}
	}

	/**
	* Add a new reference node to the selected node in the tree.
	*
	* @param  listNode   the node to add the reference to
	* @param  targetPath path of the node holding the targets
	* @param  targetName name of the target to reference
	*/
	private void addNewRef(CoreNode listNode, String targetPath, String targetName) throws CJDataValueException {
		CoreNode cloneNode = null;
		CoreNode defNode;
		try {
			// The node's DEFINITION must have exactly one child, which is the template cloned for
			// each new reference.
			defNode = listNode.getCoreNodeAttribute(CoreNode.DEFINITION);
		} catch (CoreNotFoundException coreNotFound) {
			throw new CJRuntimeException("No set definition was found, cannot create a new node.");
		}

		if (defNode == null) {
			trace.error("No setdefintion was found, cannot create a new node.");
			throw new CJRuntimeException("No setdefintion was found, cannot create a new node.");
		}
		List listElements = defNode.getSortedChildren();

		if (listElements.size() != 1) {
			trace.error("Definition for \"" + listNode.getFullPath() + "\" must have only one child");
			throw new CJRuntimeException("Definition for \"" + listNode.getFullPath() + "\" must have at least one child");
		}

		cloneNode = (CoreNode) listElements.get(0);

		// With a null name the template's own reference name is used.
		if (targetName == null) {
			targetName = cloneNode.getReferenceName();
		}

		// The reference name is made unique under listNode, while TARGET keeps the plain name. For
		// example, path "P" and name "admin" give TARGET "P/admin", which is later found by its
		// "/admin" suffix.
		String cloneRefName = listNode.makeUniqueRefName(targetName);
		RefName.validate(cloneRefName);

		CoreNode newNode = cloneNode.clone(listNode, cloneRefName);
		newNode.setAttribute(CoreNode.TARGET, targetPath + "/" + targetName);

	}

		
}
