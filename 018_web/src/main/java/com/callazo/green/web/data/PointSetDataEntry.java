/*
 * Builds grouping entries that sit between a device CoreNode and its child points, one group per
 * Type, each holding only the children that the Type's NodeFilter accepts. Groups are never
 * stored. Each is identified by a path of the form "-pointset/<parent id>=<type name>", which
 * getSimulatedEntry parses back into an entry by looking up the parent through the access layer.
 * hasSimulatedChildren decides which parents are grouped, getSimulatedChildren lists the non-empty
 * groups in Type declaration order, and getSimulatedParent maps a point to its group. The display
 * name comes from a definitions node keyed by the Type's bacnetType, with a localized "Other"
 * label for the last Type.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;
import com.callazo.green.web.coreaccess.nodefilters.NodeTypeFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PointSetDataEntry implements DataEntry
{
  public static final String POINTSET_PREFIX = "-pointset";

  /**
   * getAttribute and hasAttribute compare incoming attributes against these keys with equals.
   */
  private static final DataAttribute sort = CoreDataAttribute.create(CoreNode.SORT);
  private static final DataAttribute display = CoreDataAttribute.create(CoreNode.DISPLAY_NAME);
  private static final DataAttribute icon = CoreDataAttribute.create(CoreNode.ALT_ICON);
  private static final DataAttribute nodeType = CoreDataAttribute.create(CoreNode.NODE_TYPE);
  CoreDataEntry parentEquipment;
  DataAccessLayer accessLayer;
  Type type;
  String path;

  /**
   * Declaration order matters: getSimulatedParent picks the first Type whose filter accepts a
   * point, and getSimulatedChildren returns groups in this order. Each constant pairs a node-type
   * filter with the key used to find its display name.
   */
  private enum Type
  {
    ai  (new NodeTypeFilter(246), 0),
    ao  (new NodeTypeFilter(247), 1),
    av  (new NodeTypeFilter(248), 2),
    bi  (new NodeTypeFilter(249), 3),
    bo  (new NodeTypeFilter(250), 4),
    bv  (new NodeTypeFilter(251), 5),
    cal (new NodeTypeFilter(257), 6),
    cmd (new NodeTypeFilter(258), 7),
    dev (new NodeTypeFilter(259), 8),
    ee  (new NodeTypeFilter(260), 9),
    fil (new NodeTypeFilter(261), 10),
    grp (new NodeTypeFilter(262), 11),
    lop (new NodeTypeFilter(263), 12),
    msi (new NodeTypeFilter(217), 13),
    mso (new NodeTypeFilter(218), 14),
    nc  (new NodeTypeFilter(264), 15),
    prg (new NodeTypeFilter(265), 16),
    sch (new NodeTypeFilter(266), 17),
    avg (new NodeTypeFilter(267), 18),
    msv (new NodeTypeFilter(219), 19),
    trn (new NodeTypeFilter(252), 20),
    acc (new NodeTypeFilter(283), 23),
    pc  (new NodeTypeFilter(284), 24),
    btb (new NodeTypeFilter(271), 768),  // 0x300
    stv (new NodeTypeFilter(290), 29),
    lc  (new NodeTypeFilter(291), 28),
    el  (new NodeTypeFilter(292), 25),
    tlm (new NodeTypeFilter(293), 27),

    /**
     * A bacnetType of -1 is the value getAttribute treats as the localized "Other" label instead
     * of doing a definitions lookup.
     */
    zzz (new NodeTypeFilter(210), -1); // dummy place holder to make sure that 'Other' is always the last in the list

    NodeFilter filter;
    int bacnetType;

    private Type(NodeFilter filter, int bacnetType)
    {
      this.filter = filter;
      this.bacnetType = bacnetType;
    }
  }

  private PointSetDataEntry(CoreDataEntry parentEquipment, Type type)
  {
    this.parentEquipment = parentEquipment;
    accessLayer = parentEquipment.getDataAccessLayer();
    this.type = type;
    // Example: parent id 42 and Type bi give "-pointset/42=bi"; getSimulatedEntry, equals and
    // hashCode all depend on this exact format.
    path = POINTSET_PREFIX+"/"+parentEquipment.getId()+"="+type.name();
  }


  // Get the pseudo parent of the specified point.  This is assumed to
  // be a BACnet point in a discovered device.
  public static DataEntry getSimulatedParent(CoreDataEntry point, CoreDataEntry parentEquipment)
  {
    // Falls back to the real parent itself when no Type filter accepts the point.
    for (Type type : Type.values())
    {
      if(type.filter.allowNode(point.getCoreNode()))
      {
        return new PointSetDataEntry(parentEquipment, type);
      }
    }
    return parentEquipment;
    }

  public static boolean hasSimulatedChildren(DataEntry parent)
  {
    if(parent instanceof CoreDataEntry)
    {
      CoreNode node = ((CoreDataEntry)parent).getCoreNode();

      if(node.getParent() ==null)
        return false;

      // Both conditions must hold: the node type equals 253 and the parent carries LAST_SCAN. The
      // null check above keeps a root node from reaching getParent() here.
      boolean isDriver = node.getNodeType() == 253;
      boolean isDiscoveredDevice = node.getParent().hasAttribute(CoreNode.LAST_SCAN);

      return isDriver && isDiscoveredDevice;
    }

    return false;
  }

  /**
   * Builds one candidate per Type and keeps those with at least one matching child; with
   * bailOnFirstChild set it returns after the first, which works as a quick non-empty test. The
   * entry must be a CoreDataEntry or the cast throws ClassCastException. Each candidate rescans
   * the parent's children.
   */
  public static List<DataEntry> getSimulatedChildren(DataEntry entry, boolean bailOnFirstChild)
  {
    CoreDataEntry equip = (CoreDataEntry)entry;
    List<DataEntry> children =  new ArrayList<DataEntry>();
    for (Type type : Type.values())
    {
      PointSetDataEntry pointSet = new PointSetDataEntry(equip, type);
      if(pointSet.hasTrueChildren())
      {
        children.add(pointSet);
        if(bailOnFirstChild)
          return children;
      }
    }

    return children;
  }


  /**
   * Group 1 is the parent id, which has no dots, and group 2 is the type name after '='. Because
   * find() is used, the prefix may appear anywhere in the path.
   */
  private static  Pattern entryPathParser = Pattern.compile(POINTSET_PREFIX+"/([^.]+)[=](.+)");

  public static DataEntry getSimulatedEntry(String path,
                                            CoreDataAccessLayer accessLayer) throws DataEntryNotFoundException
  {
    Matcher matcher = entryPathParser.matcher(path);
    if(!matcher.find())
    {
      System.out.println("match failed: "+path);
      throw new DataEntryNotFoundException(path);
    }
    String type = matcher.group(2);
    // Example: "-pointset/42=bi" yields id 42 and Type bi. A non-numeric id throws
    // NumberFormatException and an unknown type name throws IllegalArgumentException from valueOf;
    // neither becomes DataEntryNotFoundException.
    CoreDataEntry eqEntry = (CoreDataEntry)accessLayer.queryById(Long.parseLong(matcher.group(1)));

    return new PointSetDataEntry(eqEntry, Type.valueOf(type));
  }

  public CoreDataEntry getTrueParent()
  {
    return parentEquipment;
  }

  /**
   * Filters the parent's sorted children, so the result keeps that order; it is recomputed on
   * every call, including each display-name lookup.
   */
  public List<CoreNode> getTrueChildren()
  {
    List coreChildren = getTrueParent().getCoreNode().getSortedChildren();
    List children = new ArrayList(coreChildren.size());

    for (Object child : coreChildren)
    {
      CoreNode childNode = (CoreNode)child;
      if(type.filter.allowNode(childNode))
        children.add(childNode);
    }
    return children;
  }

  public boolean hasTrueChildren()
  {
    return getTrueChildren().size() > 0;
  }

  /**
   * Only four attributes answer. Sort returns the type name, and node type returns a fixed short
   * shared by every group; anything else returns null.
   */
  public Object getAttribute(DataAttribute attribute)
  {
    if(attribute.equals(sort))
    {
      return type.name();
    }
    else if(attribute.equals(icon))
    {
      return "/_common/lvl5/skin/graphics/type/point_group.gif";
    }
    else if(attribute.equals(nodeType))
    {
      return (short) 506;
    }
    else if(attribute.equals(display))
    {
      try
      {
        DataEntry node = accessLayer.queryByPath("/defs/bacnet/ashrae/datatypes/bacnetobjecttype");
        String key = String.valueOf(type.bacnetType);

        // Only zzz has bacnetType -1. It reads the owning session operator's locale to look up
        // "Other", which gives a label such as "Other (3)", where 3 is the count of matching
        // children.
        if("-1".equalsIgnoreCase(key))
        {
          Locale locale = getTrueParent().getCoreNode().getSession().getOperator().getUserLocale();
          PropertyResource pr = new PropertyResource(locale, "database");
          return pr.lookup("Other") + " (" + getTrueChildren().size() + ')';
        }

        // Finds the definitions child whose KEY equals the bacnetType as a decimal string (Type bi
        // gives "3"), then appends the child count, as in "Name (5)". A CJException from either
        // lookup makes the display name null.
        CoreNode bacnetObjTypeNode = ((CoreDataEntry)node).getCoreNode().getChildByAttribute(CoreNode.KEY, String.valueOf(type.bacnetType), true);

        return bacnetObjTypeNode.getDisplayName()+" ("+getTrueChildren().size()+')';
      }
      catch (CJException e)
      {
        return null;
      }
    }
    return null;
  }

  /**
   * The entry is its own id; equals and hashCode derive from the path, so two entries built for
   * the same parent and Type compare equal.
   */
  public Object getId()
  {
    return this;
  }

  public String getPath()
  {
    return path;
  }

  /**
   * Reports only sort and display, although getAttribute also returns values for icon and node
   * type.
   */
  public boolean hasAttribute(DataAttribute attribute)
  {
    return attribute.equals(sort) || attribute.equals(display);
  }

  public boolean isVirtual()
  {
    return false;
  }

  public void setAttribute(DataAttribute attribute, Object value) throws CJException
  {
    // can't set from the point grouping 
  }

  public DataEntry getVirtualEntry()
  {
    return null;
  }

  public DataAccessLayer getDataAccessLayer()
  {
    return accessLayer;
  }


  public boolean equals(Object obj)
  {
    if(obj instanceof PointSetDataEntry)
      return getPath().equals(((PointSetDataEntry)obj).getPath());

    return false;
  }

  public String toString()
  {
    return "PointSetDataEntry: "+getPath();
  }

  /**
   * Hashes toString(), which is the path behind a fixed prefix, so it agrees with the path-based
   * equals.
   */
  public int hashCode()
  {
    return toString().hashCode();
  }
}
