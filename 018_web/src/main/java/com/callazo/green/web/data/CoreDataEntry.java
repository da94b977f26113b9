/*
 * Adapts a CoreNode to the DataEntry interface, resolving each DataAttribute in one of three ways:
 * a shared table of Transformers computed from the node (sort, node type, value string, node-type
 * name, icon URL), a ChangeProperty read from the node, or a plain NodeAttribute. getAttribute,
 * hasAttribute and setAttribute all consult the special-value table first, so those attributes can
 * be read here but are not written. Writes reach the node only when the operator holds edit
 * privilege, and reference-name writes are checked before they are applied. Identity, equality and
 * hashing follow the node's database id.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.pagebuilders.Icon;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Transformer;

public class CoreDataEntry implements DataEntry
{
  private static final CJTrace trace = new CJTrace(CoreDataEntry.class);
  private CoreNode node;
  private DataAccessLayer dataAccess;

  public CoreDataEntry(CoreNode node, CoreDataAccessLayer dataAccess)
  {
    this.node = node;
    this.dataAccess = dataAccess;
  }

  @Override
  public DataAccessLayer getDataAccessLayer()
  {
    return dataAccess;
  }

  public Object getId()
  {
    return node.getDbidObject();
  }

  public String getPath()
  {
    return node.getPath();
  }

  /**
   * The checks run in a fixed order, so a special-value Transformer wins over the attribute's own
   * value; an attribute whose value is neither a ChangeProperty nor a NodeAttribute reads as null.
   */
  public Object getAttribute(DataAttribute attribute)
  {
    if (hasSpecialValue(attribute))
    {
      return getSpecialValue(attribute);
    }
    else if (attribute.getValue() instanceof ChangeProperty)
    {
      return ((ChangeProperty)attribute.getValue()).getProperty(node);
    }
    else if (attribute.getValue() instanceof NodeAttribute)
    {
      return node.getAttribute((NodeAttribute)attribute.getValue());
    }

    return null;
  }

  public boolean hasAttribute(DataAttribute attribute)
  {
    // A ChangeProperty is present when the node has its value, as getAttribute reads it. Any
    // other attribute with no transformer must wrap a NodeAttribute, otherwise the cast throws
    // ClassCastException.
    return hasSpecialValue(attribute)
        || (attribute.getValue() instanceof ChangeProperty
            ? ((ChangeProperty)attribute.getValue()).getProperty(node) != null
            : node.hasAttribute((NodeAttribute)attribute.getValue()));
  }

  /**
   * The lookup depends on DataAttribute equals and hashCode matching the keys that
   * CoreDataAttribute.create built in the static block.
   */
  protected boolean hasSpecialValue(DataAttribute attribute)
  {
    return specialValues.containsKey(attribute);
  }

  protected Object getSpecialValue(DataAttribute attribute)
  {
    // Callers must check hasSpecialValue first, because a missing key yields a null transformer
    // here.
    Transformer transformer = (Transformer)specialValues.get(attribute);

    return transformer.transform(node);
  }

  public CoreNode getCoreNode()
  {
    return node;
  }

  public boolean isVirtual()
  {
    return false;
  }

  public DataEntry getVirtualEntry()
  {
    return null;
  }

  /**
   * Shared table mapping an attribute key to a Transformer that takes the CoreNode and returns the
   * computed value; the static block builds it once for all instances.
   */
  private static final Map specialValues;

  static
  {
    HashMap temp = new HashMap();
    Transformer sort = new Transformer()
    {
      public Object transform(Object o)
      {
        return ((CoreNode)o).getSort();
      }
    };
    temp.put(CoreDataAttribute.create(CoreNodeConstants.SORT), sort);

    Transformer nodeType = new Transformer()
    {
      public Object transform(Object o)
      {
        return ((CoreNode)o).getNodeType();
      }
    };
    temp.put(CoreDataAttribute.create(CoreNodeConstants.NODE_TYPE), nodeType);

    Transformer value = new Transformer()
    {
      public Object transform(Object o)
      {
        return ((CoreNode)o).getValueString();
      }
    };
    temp.put(CoreDataAttribute.create(CoreNodeConstants.VALUE), value);

    Transformer nodeTypeString = new Transformer()
    {
      public Object transform(Object o)
      {
        return NodeType.toString(((CoreNode)o).getNodeType());
      }
    };
    temp.put("node-type-string", nodeTypeString);

    
    Transformer iconUrl = new Transformer()
    {
      public Object transform(Object o)
      {
        return Icon.getIconUrl((CoreNode)o);
      }
    };
    temp.put(CoreDataAttribute.create(CoreNodeConstants.ALT_ICON), iconUrl);

    // The wrapper keeps the shared static table from being changed after class initialization.
    specialValues = Collections.unmodifiableMap(temp);

  }

  @Override
  public void setAttribute(DataAttribute attribute, Object value) throws CJException
  {
    // Privilege is checked only for NodeAttribute values; returning early leaves the node
    // unchanged and raises no exception to the caller.
    if(attribute.getValue() instanceof NodeAttribute && !getCoreNode().hasEditPriv((NodeAttribute)attribute.getValue()))
    {
      // no edit privilege: the edit is silently skipped
      return;
    }

    // Special-value and ChangeProperty attributes are computed from the node, so writes to them
    // are ignored.
    if(specialValues.containsKey(attribute) ||
       (attribute.getValue() instanceof ChangeProperty))
    {
      // these shouldn't ever be set in this model
    }
    else
    {
      // Reference names take their own path: validateReferenceName may throw before
      // setReferenceName runs, which leaves the current name in place.
      if(attribute.getValue().equals(CoreNode.REFERENCE_NAME))
      {
        // do name check before attempting
        validateReferenceName(getCoreNode(), value.toString());

        getCoreNode().setReferenceName(value.toString());
      }
      else
      {
        // Every other value is stored as its toString() form, so a null value throws
        // NullPointerException before anything is written.
        getCoreNode().setAttribute((NodeAttribute)attribute.getValue(), value.toString());
      }
    }


  }


  /**
   * Skips every check when the new name matches the current one ignoring case. Otherwise
   * RefName.validate runs first, then the name is resolved globally or among the parent's
   * children. A CJException from that lookup is rethrown as CJDataValueException with a
   * duplicate-name message, and a lookup that returns normally lets the write go ahead.
   */
  protected void validateReferenceName(CoreNode node, String value) throws CJDataValueException
  {
    if(!node.getReferenceName().equalsIgnoreCase(value))
    {
      RefName.validate(value);
      try
      {
        if(RefName.isGlobal(value))
        {
          node.evalToNode(value);
        }
        else
        {
          node.getParent().getChild(value);
        }
      }
      catch (CJException e)
      {
        throw new CJDataValueException("Duplicate reference name: "+value);
      }
    }
  }

  public String toString()
  {
    return getPath();
  }

  /**
   * Equal to any DataEntry of any class whose id is equal; hashCode uses the same id, so the two
   * stay consistent.
   */
  public boolean equals(Object obj)
  {
    if(obj instanceof DataEntry)
    {
      return getId().equals(((DataEntry)obj).getId());
    }

    return false;
  }

  public int hashCode()
  {
    return getId().hashCode();
  }
}
