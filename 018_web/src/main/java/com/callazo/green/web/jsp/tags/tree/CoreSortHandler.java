/*
 * Produces a per-entry sort key for tree content and reports which attribute changes should
 * refresh it. getData uses one of three schemes. The first is display-name based, with a
 * MAC-address prefix or a one-letter prefix for some node types. The second is a zero-padded type
 * rank followed by the display name. The third is the node's own sort attribute. isChangeImportant
 * makes the same useDisplayName/usePointSort decision, so refresh triggers match the key in use.
 * The watched expressions are fixed at construction, and the device MAC is watched only when
 * SimpleNetTree is supported.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.utility.MicroblockComparator;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.List;

public class CoreSortHandler implements ContentHandler
{
	private static final CJTrace trace = new CJTrace(CoreSortHandler.class);
	/**
	 * These attribute keys are compared with equals in isChangeImportant.
	 */
	private DataAttribute sort = CoreDataAttribute.create(CoreNode.SORT);
	private DataAttribute display = CoreDataAttribute.create(CoreNode.DISPLAY_NAME);
	private DataAttribute mac = CoreDataAttribute.create(CoreNode.MAC_ADDRESS);
	/**
	 * Stays "sort" unless the one-argument constructor supplies another key.
	 */
	private String key = "sort";
	List expressions;

	public CoreSortHandler()
	{
		super();
		expressions = new ArrayList();
		expressions.add(new DataExpression("", sort));
		expressions.add(new DataExpression("", display));
		if(Feature.SimpleNetTree.isSupported())
		{
			// "~device" is the same relative path getData queries for the MAC prefix, so changes
			// to the linked device's MAC are watched.
			expressions.add(new DataExpression("~device",mac));
		}
	}

	public CoreSortHandler(String key)
	{
		super();
		this.key = key;
		expressions = new ArrayList();
		expressions.add(new DataExpression("", sort));
		expressions.add(new DataExpression("", display));
		if(Feature.SimpleNetTree.isSupported())
		{
			expressions.add(new DataExpression("~device",mac));
		}
	}

	public String getKey()
	{
		return key;
	}

	public boolean isEditable(DataEntry entry)
	{
		return false;
	}

	public Object getData(DataEntry entry, Item ancestor)
	{
		if(entry instanceof CoreDataEntry)
		{
			CoreDataEntry cde = (CoreDataEntry)entry;
			// This is checked before usePointSort, so an entry that satisfies both gets the
			// display-name scheme.
			if(useDisplayName(cde))
			{
				Short type = (Short) entry.getAttribute(CoreDataAttribute.create(CoreNode.NODE_TYPE));
				// With SimpleNetTree supported and node type 207 or 204, the key is "<mac>
				// <display name>"; for example, MAC 12 and display "Fan" give "12 Fan". A device
				// whose parent has BACNET_IP media gives "". A CJException falls through to the
				// plain display-name cases.
				if(Feature.SimpleNetTree.isSupported() && type != null && (type == 207 || type == 204))
				{
					try
					{
						DataEntry deviceEntry = entry.getDataAccessLayer().queryByRelativePath(entry, "~device");
						DataEntry mediaEntry = entry.getDataAccessLayer().getParent(deviceEntry);
						MediaType mediaType = MediaType.fromString((String)mediaEntry.getAttribute(CoreDataAttribute.create(CoreNode.MEDIA_TYPE)));
						if(mediaType == MediaType.BACNET_IP)
							return "";
						String address = String.valueOf(deviceEntry.getAttribute(CoreDataAttribute.create(CoreNode.MAC_ADDRESS)));
						return address + " " + entry.getAttribute(display);
					}
					catch(CJException e)
					{
						//ignore any exception - if cannot get the parent or equipment, return the display name instead
					}
				}
				// The "a" prefix makes type 75 entries sort before type 31 entries ("b") when the
				// keys compare as strings.
				if (type != null && type == 75)
					return "a" + entry.getAttribute(display);
				if (type != null && type == 31)
					return "b" + entry.getAttribute(display);
				return entry.getAttribute(display);
			}
			else if (usePointSort(cde))
			{
				// Virtual entries are ranked by the node they point to. Padding to three digits
				// makes rank 7 give "007Pump", 42 give "042Pump" and 150 give "150Pump", so string
				// order matches numeric rank.
				int result = MicroblockComparator.getTypeSort(cde.getCoreNode());
				if (cde.isVirtual())
				{
					result = MicroblockComparator.getTypeSort(((CoreDataEntry)cde.getVirtualEntry()).getCoreNode());
				}
				// zero-pad the type sort to three digits
				StringBuffer sortKey = new StringBuffer();
				if (result < 100)
					sortKey.append("0");
				if (result < 10)
					sortKey.append("0");
				return sortKey.append(result).append(entry.getAttribute(display)).toString();
			}
		}
		// Used for entries that are not CoreDataEntry and for those matching neither scheme.
		// String.valueOf turns the attribute value, whatever its type, into text.
		return String.valueOf(entry.getAttribute(sort));
	}

	public void setData(DataEntry entry, Object data) throws CJException
	{

	}

	public List getChangeExpressions(DataEntry entry)
	{
		return expressions;
	}

	public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged)
	{
		if(entry instanceof CoreDataEntry)
		{
			CoreDataEntry cde = (CoreDataEntry)entry;
			// Both the display-name and type-rank keys end in the display name, so display and MAC
			// changes matter for them. Otherwise only the sort attribute does.
			if(useDisplayName(cde) || usePointSort(cde))
				return (attributeChanged.equals(display) || attributeChanged.equals(mac));
			else
				return attributeChanged.equals(sort);

		}
		return false;
	}

	/**
	 * Returns true when the parent of the resolved node is in category 8192, or is in category
	 * 1048576 and has a grandparent with LAST_SCAN. A missing parent or grandparent gives false.
	 */
	private boolean usePointSort(CoreDataEntry entry)
	{
		if (entry.isVirtual())
		{
			entry = (CoreDataEntry) entry.getVirtualEntry();
		}

		if (entry.getCoreNode().getParent() != null)
		{
			CoreNode parent = entry.getCoreNode().getParent();
			if (parent.isInCategory(8192))
				return true;
			if (parent.isInCategory(1048576))
			{
				if (parent.getParent() == null)
					return false;
				return parent.getParent().hasAttribute(CoreNode.LAST_SCAN);
			}
		}
		return false;
	}


	private boolean useDisplayName(CoreDataEntry entry)
	{
		// Non-virtual nodes in category 2048 and tree 4 use display names without any further
		// check.
		boolean filtersTree = entry.getCoreNode().isInCategory(2048) && entry.getCoreNode().isInTree(4) && !entry.isVirtual();
		if(filtersTree)
			return true;

		if(Feature.SortedNetworkTree.isSupported())
		{

			// If resolving the node throws CoreNodeDeletedException, the flag stays false and the
			// method returns false.
			boolean isNetworkTree = false;
			try
			{
				CoreDataEntry nodeInNetowrk = entry;
				if(nodeInNetowrk.isVirtual())
				{
					nodeInNetowrk = (CoreDataEntry)entry.getVirtualEntry();
				}
				isNetworkTree = (nodeInNetowrk.getCoreNode().isInCategory(32) &&
						nodeInNetowrk.getCoreNode().getTreeType() == 2);
			}
			catch(CoreNodeDeletedException e)
			{

			}
			if(isNetworkTree)
			{

				// These checks use the entry's own node, not the resolved virtual target used for
				// the network-tree test.
				return entry.getCoreNode().isInCategory(4096) ||
						entry.getCoreNode().isInCategory(8192) ||
						entry.getCoreNode().getNodeType() == 202 ||
						entry.getCoreNode().getNodeType() == 300 ||
						entry.getCoreNode().getNodeType() == 600 ||
						entry.getCoreNode().getNodeType() == 105;
			}
		}
		return false;
	}
}
