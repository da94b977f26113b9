/*
 * Holds the shared state of one equipment item in a project: quantity, type, version, a metric
 * flag, and a user-written sequence of operation and point list. These user-written parts are kept
 * apart from what getSequenceOfOperation and getPoints return. Once setProject runs, the item
 * takes its connection and metric setting from that project. Its move methods reorder it within
 * the project's equipment list. User points are split by type index into hardware and software
 * groups, and the version is compared with a fixed minimum to flag the item as deprecated.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.connection.SalConnection;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public abstract class EquipmentBase extends Instance
{
   protected int quantity = 1;
   protected Project project;
   protected String typeDisplayName;
   protected String type;
   /**
    * Built during construction, before setProject or setConnection can run, and marked
    * user-defined by the constructor; each setUserSequenceOfOperation overload replaces this
    * object rather than editing it.
    */
   protected SequenceOfOperation userSequence = new SequenceOfOperation(getConnection());
   protected PointList userPointList;
   private boolean isMetric;
   private String version;
   private SalConnection connection;

   public EquipmentBase()
   {
      userSequence.setUserDefined(true);
      userPointList = new PointList();
   }

   /**
    * The project must be non-null because its settings are read at once; the metric flag is copied
    * now, so later changes to the project's settings are not seen until setProject runs again,
    * though setMetric can override it.
    */
   public void setProject(Project project)
   {
      this.project = project;
      isMetric = project.getSettings().isMetric();
   }
   
   public Project getProject()
   {
      return project;
   }

   public SalConnection getConnection()
   {
      // A project's connection takes precedence; the one stored by setConnection is returned only
      // while no project is set.
      if (project != null)
      {
         return project.getConnection();
      }
      return connection;
   }

   public void setConnection(SalConnection connection)
   {
      this.connection = connection;
   }

   public boolean isMetric()
   {
      return isMetric;
   }

   public void setMetric(boolean metric)
   {
      isMetric = metric;
   }

   public String getType()
   {
      return type;
   }

   public void setType(String type)
   {
      this.type = type;
   }

   public int getQuantity()
   {
      return quantity;
   }

   public void setQuantity(int quantity)
   {
      this.quantity = quantity;
   }

   public String getTypeDisplayName()
   {
      return typeDisplayName;
   }

   protected void setTypeDisplayName(String typeDisplayName)
   {
      this.typeDisplayName = typeDisplayName;
   }

   public SequenceOfOperation getSequenceOfOperation()
   {
      return null;
   }

   public PointList getPoints()
   {
      return null;
   }

   @java.lang.Override
   public boolean canMoveUp()
   {
      if (project != null)
      {
         List parentList = project.getEquipmentList();
         int indexOfOurWrapper = parentList.indexOf(this);

         // An index above zero means the item is in the list and not first; not found (-1), first
         // place (0) and having no project all give false.
         if (indexOfOurWrapper > 0)
         {
            return true;
         }
      }

      return false;
   }

   @java.lang.Override
   public boolean moveUp()
   {
      if (canMoveUp())
      {
         List parentList = project.getEquipmentList();
         int indexOfOurWrapper = parentList.indexOf(this);

         //the wrapper must have an object so there is no reason to check for object here.
         parentList.remove(this);
         // Removing first shifts later items down, so index - 1 is the slot just before the old
         // position: with [A, B, C] and this as C at 2, removal leaves [A, B] and inserting at 1
         // gives [A, C, B].
         parentList.add(indexOfOurWrapper - 1, this);
         return true;
      }
      else
      {
         return false;
      }
   }

   @java.lang.Override
   public boolean canMoveDown()
   {
      if (project != null)
      {
         List parentList = project.getEquipmentList();
         int indexOfOurWrapper = parentList.indexOf(this);
         int listCount = parentList.size();

         if (indexOfOurWrapper < (listCount - 1))
         {
            return true;
         }
      }

      return false;
   }

   @java.lang.Override
   public boolean moveDown()
   {
      if (canMoveDown())
      {
         List parentList = project.getEquipmentList();
         int indexOfOurWrapper = parentList.indexOf(this);

         //the wrapper must have an object so there is no reason to check for object here.
         parentList.remove(this);
         // After removal the follower has moved into the old index, so inserting at index + 1 puts
         // this item after it: [A, B, C] with A at 0 becomes [B, C], then [B, A, C].
         parentList.add(indexOfOurWrapper + 1, this);
         return true;
      }
      else
      {
         return false;
      }
   }

   public boolean isPredefined()
   {
      return true;
   }

   public boolean hasUserSequenceOfOperation()
   {
      return !userSequence.isEmpty();
   }

   public SequenceOfOperation getUserSequenceOfOperation()
   {
      return userSequence;
   }

   public void setUserSequenceOfOperation(Element sequenceElement)
   {
      // dom4j's createCopy makes a deep copy, so later edits to the caller's element do not reach
      // the stored sequence.
      Element newSequenceElement = sequenceElement.createCopy();
      userSequence = new SequenceOfOperation(getConnection());
      userSequence.setUserDefined(true);
      userSequence.setSequence(newSequenceElement);
   }

   public void setUserSequenceOfOperation(String rawHtml)
   {
      // A null input skips the XHTML conversion and is handed on as null.
      String xhtml = rawHtml;
      if (rawHtml != null)
      {
         xhtml = StringUtility.getStringAsXHtml(rawHtml);
      }

      userSequence = new SequenceOfOperation(getConnection());
      userSequence.setUserDefined(true);
      userSequence.addCustomSequenceText(xhtml);
   }

   public void setUserSequenceOfOperation(SequenceOfOperation sequenceOfOperation)
   {
      // Stores the given object as is; unlike the other overloads it does not build a new sequence
      // or mark it user-defined.
      userSequence = sequenceOfOperation;
   }

   public boolean hasUserPoints()
   {
      return userPointList.getSize() > 0;
   }

   public PointList getUserPoints()
   {
      return userPointList;
   }

   public PointList getUserHardwarePoints() throws Exception
   {
      Iterator pointIterator = getUserPoints().iterator();
      PointList hardwarePoints = new PointList();
      while (pointIterator.hasNext())
      {
         Point point = (Point)pointIterator.next();

         // Index 3 is kept here, index 4 goes only to the software list, and indexes below 0 or
         // above 5 appear in neither list.
         int typeIndex = point.getTypeIndex();

         // hardware point types occupy indexes 0 to 3
         if (typeIndex < 4 && typeIndex > -1)
         {
            hardwarePoints.addPoint(point);
         }
      }
      return hardwarePoints;
   }

   public void setUserPoints(PointList points)
   {
      userPointList = points;
   }

   public PointList getUserSoftwarePoints() throws Exception
   {
      Iterator pointIterator = getUserPoints().iterator();
      PointList softwarePoints = new PointList();
      while (pointIterator.hasNext())
      {
         Point point = (Point)pointIterator.next();

         int typeIndex = point.getTypeIndex();

         // software point types occupy indexes 4 and 5
         if (typeIndex < 6 && typeIndex > 3)
         {
            softwarePoints.addPoint(point);
         }
      }
      return softwarePoints;
   }

   public String getVersion()
   {
      return version;
   }

   public void setVersion(String version)
   {
      this.version = version;
   }

   public boolean isDeprecated()
   {
      EquipmentVersionHandler currentVersionHandler = new EquipmentVersionHandler(version);
      EquipmentVersionHandler minimumVersionHandler = new EquipmentVersionHandler("20040922");

      // The item counts as deprecated only when EquipmentVersionHandler orders its version
      // strictly below the fixed minimum; an equal version is not deprecated.
      return currentVersionHandler.compareTo(minimumVersionHandler) < 0;
   }
}
