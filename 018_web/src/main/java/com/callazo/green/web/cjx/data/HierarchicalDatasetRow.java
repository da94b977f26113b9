package com.callazo.green.web.cjx.data;

import com.callazo.green.web.cjx.CellNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

/**
 * The HierarchicalDatasetRow class provides a set of builder methods for modifying the row element nodes in the DOM
 * (document object model) of the HierarchicalDataset. The row's state is kept in the dom4j element of the underlying
 * HierarchicalDatasetNode.
 *
 */

@SuppressWarnings("unchecked")
public class HierarchicalDatasetRow extends HierarchicalDatasetNode {

	//
	// Hierarchical dataset object search and fetch methods...
	//

	/**
	 * Provide direct access to the HierarchicalDatasetCell Object owned by the row with the corresponding id
	 * parameter value.
	 *
	 * @param cellId The unique cell id that this row owns in it's collection of nested child cells.
	 * @return a HierarchicalDatasetCell Object reference.
	 * @throws CellNotFoundException if this row does not contain a child by that id.
	 */
	public HierarchicalDatasetCell getCell(String cellId) throws CellNotFoundException {
		// Children are searched in document order and ids are compared ignoring case, so "Temp"
		// finds a child with id "temp"; the first match wins.
		Element valueElement = null;

		Iterator iter = getElement().elementIterator(HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString());
		while (iter.hasNext()) {
			Element el = (Element) iter.next();

			// Only value children are checked here, so nested tables are skipped, and each is expected
			// to carry an id attribute.
			Attribute att = el.attribute("id");
			if (att.getValue().equalsIgnoreCase(cellId)) {
				valueElement = el;
				break;
			}
		}

		if (valueElement == null) {
			throw new CellNotFoundException(cellId);
		} else {
			// The element's user data holds the node object that wraps it; the cast assumes the
			// matched child is a cell element.
			return (HierarchicalDatasetCell) valueElement.getData();
		}
	}

	/**
	 * Generate a list of the HierarchicalDatasetCell Objects (nested under this HDS row Object) and return it to the
	 * caller.
	 *
	 * @return a collection of HierarchicalDatasetCell Objects contained by this HDS row.
	 */
	public List<HierarchicalDatasetCell> getCells() {
		// Only children named as value elements are collected, so nested tables appended to this
		// row are left out. The result is a new list in document order; changing it does not
		// change the row.
		List cells = this.getElement().elements(HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString());
		List<HierarchicalDatasetCell> hdscells = new ArrayList<HierarchicalDatasetCell>(cells.size());
		for (Object cell : cells) {
			Element valueElement = (Element) cell;
			hdscells.add((HierarchicalDatasetCell) valueElement.getData());
		}
		return hdscells;
	}

	/**
	 * Provide direct access to an embedded HDS table indexed by this row under a specific cell. Return this value to the
	 * caller based on the parameter value.
	 *
	 * @param cellId The unique cell id that this row owns in it's collection of nested child tables.
	 * @return a HierarchicalDatasetTable Object reference, or null if this row does not contain a child table by that
	 *         id.
	 */
	public HierarchicalDatasetTable findNestedTable(String cellId) {
		// Only direct table children are searched and the id must match exactly, case included,
		// unlike getCell. A null id is bound as the string "null".
		String xpathStrExpression = HierarchicalDatasetDescriptor.TABLE_ELEMENT + "[@"
				+ HierarchicalDatasetDescriptor.ID_ATTR + "=$cellId]";
		// the id is bound as an XPath variable so it cannot alter the expression
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("cellId", String.valueOf(cellId));
		XPath xpathSelector = DocumentHelper.createXPath(xpathStrExpression, variables);
		Element valueElement = (Element) xpathSelector.selectSingleNode(this.getElement());
		return valueElement != null ? (HierarchicalDatasetTable) valueElement.getData() : null;
	}

	/**
	 * If this row has a child 'cell' (element) with an `id` attribute that matches the `cellId` parameter value, provide
	 * direct access to the LinearHdsMapEntry that is wrapping the associated child cell Object reference, then provide
	 * the LinearHdsMapEntry Object reference to the caller.
	 *
	 * @param cellId The unique value that this row owns in it's collection of nested child cells.
	 * @return Linear map entry reference associated with the parameter's cell Object, or null if the row does not
	 *         contain the specified child cell.
	 */
	public LinearHdsMapEntry getLinearMapEntryByIdOfChild(String cellId) {
		LinearHdsMapEntry mapEntry = null;

		// Same lookup as findNestedTable but for value children: direct children only, exact
		// case-sensitive id, and a null id bound as "null".
		String xpathStrExpression = HierarchicalDatasetDescriptor.VALUE_ELEMENT + "[@"
				+ HierarchicalDatasetDescriptor.ID_ATTR + "=$cellId]";
		// the id is bound as an XPath variable so it cannot alter the expression
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("cellId", String.valueOf(cellId));
		XPath xpathSelector = DocumentHelper.createXPath(xpathStrExpression, variables);
		Element valueElement = (Element) xpathSelector.selectSingleNode(this.getElement());

		if (valueElement != null) {
			// The mapping comes from the matched child's node object; a row without that child
			// yields null.
			mapEntry = ((HierarchicalDatasetNode) valueElement.getData()).getDataSourceMapping();
		}

		return mapEntry;
	}

	//
	// constructor...
	//

	protected HierarchicalDatasetRow(HierarchicalDataset owner) {
		super(owner, HierarchicalDatasetDescriptor.ROW_ELEMENT.toString());
	}

	/**
	 * Kept only on this object and never written to the dom element, unlike the clone id
	 * attribute.
	 */
	private boolean clone = false;

	//
	// Attribute Accessors:
	//

	public boolean isClone()
	{
		return clone;
	}

	public HierarchicalDatasetRow setClone(boolean clone)
	{
		this.clone = clone;
		return this;
	}

	/**
	 * A public property which takes a string representing a unique ID for this HierarchicalDatasetRow object. The ID
	 * value becomes an attribute in the dom4j element representing this row.
	 *
	 * @param id A unique id for this row.
	 * @return The current HierarchicalDatasetRow object so that the builder methods can be chained together.
	 */
	public HierarchicalDatasetRow setId(String id) {
		// dom4j replaces an existing attribute of the same name, so calling this again overwrites
		// the id.
		domElement.addAttribute(HierarchicalDatasetDescriptor.ID_ATTR.toString(), id);
		return this;
	}

	/**
	 * A public property which provides the ID of this row. The row ID should be unique within the parent HierarchicalDataset
	 * Object.
	 *
	 * @return A unique row id String.
	 */
	public String getId() {
		return domElement.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
	}

	/**
	 * A public property which takes a string representing a unique CLONE-ID for this HierarchicalDatasetRow object. The Clone-ID value becomes
	 * an attribute in the dom4j element representing this row.
	 *
	 * @param id A unique clone id for this row.
	 * @return The current HierarchicalDatasetRow object so that the builder methods can be chained together.
	 */
	public HierarchicalDatasetRow setCloneId(String id) {
		domElement.addAttribute(HierarchicalDatasetDescriptor.CLONEID_ATTR.toString(), id);
		return this;
	}

	/**
	 * A public property which provides the CLONE-ID of this row. The row CLONE-ID should be unique within the parent HierarchicalDataset Object.
	 *
	 * @return A unique row CLONE-ID String.
	 */
	public String getCloneId() {
		return domElement.attributeValue(HierarchicalDatasetDescriptor.CLONEID_ATTR.toString());
	}

	public HierarchicalDatasetRow setSelectable(boolean selectable) {
		// Only the non-default false state is stored; isSelectable reads a missing attribute as
		// selectable.
		super.setAttributeIfFalseRemoveIfTrue(HierarchicalDatasetDescriptor.SELECTABLE_ATTR.toString(), selectable);
		return this;
	}

	public boolean isSelectable() {
		// default value for selectable is not present.  If not present, item is selectable.
		String value = domElement.attributeValue(HierarchicalDatasetDescriptor.SELECTABLE_ATTR.toString());
		// Any value other than exactly "false", including "FALSE", counts as selectable.
		return !("false".equals(value));
	}

	public HierarchicalDatasetRow setDelayed(boolean isDelayed) {
		// Always written as "true" or "false", so once set the attribute stays present.
		domElement.addAttribute(HierarchicalDatasetDescriptor.DELAYED_ATTR.toString(), Boolean.toString(isDelayed));
		return this;
	}

	/**
	 * Holds the id of the row that precedes this one; the table sets it on append and rewrites it
	 * on sort.
	 */
	public HierarchicalDatasetRow setSibling(String nodeId) {
		domElement.addAttribute(HierarchicalDatasetDescriptor.SIBLING_ATTR.toString(), nodeId);
		return this;
	}

	public boolean getDelayed() {
		String isDelayed = domElement.attributeValue(HierarchicalDatasetDescriptor.DELAYED_ATTR.toString());
		// A missing attribute or any value other than exactly "true" reads as not delayed.
		return isDelayed == null ? false : "true".equals(isDelayed);
	}

	public HierarchicalDatasetRow setReadOnly(boolean isReadonly) {
		domElement.addAttribute(HierarchicalDatasetDescriptor.READONLY_ATTR.toString(), Boolean.toString(isReadonly));
		return this;
	}

	public boolean getReadOnly() {
		String isReadonly = domElement.attributeValue(HierarchicalDatasetDescriptor.READONLY_ATTR.toString());
		// Same rule as getDelayed: only exactly "true" means read-only.
		return isReadonly == null ? false : "true".equals(isReadonly);
	}

	public HierarchicalDatasetRow setAction(HierarchicalDatasetDescriptor.ActionConstant actionType) {
		// Only ADD and DELETE are stored; NONE or any other constant becomes null, which clears
		// the attribute so getAction reports NONE.
		if (actionType != null && !actionType.equals(HierarchicalDatasetDescriptor.ADD)
				&& !actionType.equals(HierarchicalDatasetDescriptor.DELETE)) {
			actionType = null;
		}
		if (actionType == null) {
			super.setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.ACTION.toString(), null);
		} else {
			super.setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.ACTION.toString(), actionType.toString());
		}
		return this;
	}

	public HierarchicalDatasetDescriptor.ActionConstant getAction() {
		String action = domElement.attributeValue(HierarchicalDatasetDescriptor.ACTION.toString());
		// A missing attribute and any unrecognised stored text both map to NONE.
		if (action == null) {
			return HierarchicalDatasetDescriptor.NONE;
		}
		if (action.equals(HierarchicalDatasetDescriptor.ADD.toString())) {
			return HierarchicalDatasetDescriptor.ADD;
		}
		if (action.equals(HierarchicalDatasetDescriptor.DELETE.toString())) {
			return HierarchicalDatasetDescriptor.DELETE;
		}
		return HierarchicalDatasetDescriptor.NONE;
	}

	/**
	 * A public builder method used to insert the parameter cell Object into this row (in the HierarchicalDataset Object
	 * dom element). This method causes the parameter cell Object to be added the end (insertion order) of any other
	 * cells previously appended into this row.
	 *
	 * @param aCell A reference to a pre-built HierarchicalDatasetCell object. Appended to the end of the current row.
	 * @return The current HierarchicalDatasetRow object so that the builder methods can be chained together.
	 */
	public HierarchicalDatasetRow append(HierarchicalDatasetCell aCell) {
		// dom4j will not add an element that already has a parent, so the cell must not yet belong
		// to another row or table.
		domElement.add(aCell.getElement());
		return this;
	}

	/**
	 * A public builder method used to insert the parameter table Object into this row (in the HierarchicalDataset Object
	 * dom element). This method causes the parameter table Object to be added the end (insertion order) of any other
	 * cells previously appended into this row.
	 *
	 * @param aTable A reference to a pre-built HierarchicalDatasetTable object. Appended to the end of the current row.
	 * @return The current HierarchicalDatasetRow object so that the builder methods can be chained together.
	 */
	public HierarchicalDatasetRow append(HierarchicalDatasetTable aTable) {
		// The table element goes into the same row element as the cells, which is why getCells
		// filters by element name and findNestedTable matches only table elements.
		domElement.add(aTable.getElement());
		return this;
	}

	/**
	 * Insert the second parameter Object into the current list hierarchy context. The value of the second parameter 'cell'
	 * Object will be added 'after' the first parameter 'cell' Object.
	 *
	 * @param appendAfterMe A reference to a pre-built HierarchicalDatasetCell Object.
	 * @param appendMe      A reference to a pre-built HierarchicalDatasetCell Object.
	 * @return The current HierarchicalDatasetRow Object.
	 */
	public HierarchicalDatasetRow appendAfter(HierarchicalDatasetCell appendAfterMe, HierarchicalDatasetCell appendMe) {
		super.appendAfter(appendAfterMe, appendMe);
		return this;
	}
}
