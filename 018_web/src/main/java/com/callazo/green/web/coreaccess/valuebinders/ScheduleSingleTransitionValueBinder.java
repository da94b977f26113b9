/*
 * Binds a single schedule transition time. Reading returns the association's attribute from its
 * node. Writing either sets that attribute, or, when the association uses the node's value, stores
 * the new time and then reorders all sibling transitions by time. During that reorder it renumbers
 * their sort values from zero and deletes the earlier of any two transitions with the same time.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ScheduleSingleTransitionValueBinder extends ValueBinder {
    private static final CJTrace trace = new CJTrace(ScheduleSingleTransitionValueBinder.class);

  	public ScheduleSingleTransitionValueBinder(){
  	}

  	/**
  	 * Returns the raw text of the attribute named by the association; no time parsing happens
  	 * here.
  	 */
  	public String getValue(Association assoc) {
		CoreAssociation coreAssoc = (CoreAssociation) assoc;
		return coreAssoc.getNode().getAttribute(coreAssoc.getAttribute());
	}

  	/**
  	 * Requires a PrimitiveAssociation. The node's parent holds the full set of transitions that
  	 * are reordered after a value change.
  	 */
  	public void setValue(Association assoc, String value) {
    	PrimitiveAssociation primAssoc = (PrimitiveAssociation) assoc;
		if (primAssoc.usesValueAttr()){
    		primAssoc.getNode().setValueString(value);

			// must resort all transitions, since any of them may be jumbled
			List children = primAssoc.getNode().getParent().getChildren();
			TimeValueComparer comparer = new TimeValueComparer();
			// Collections.sort is stable, so transitions with equal times keep their existing
			// relative order, and that order decides which duplicate is dropped below.
			Collections.sort(children, comparer);

			ArrayList deleteList = new ArrayList();
			int sortval = 0;
			CoreTimeNode previous = null;
			// Example: times 08:00, 12:00, 08:00 sort to 08:00, 08:00, 12:00. The first 08:00 is
			// queued for deletion and the sort values become 0, 1, 2, so the survivors keep 1 and
			// 2. On the first pass previous is null and compares as unequal.
			for (Iterator iter = children.iterator(); iter.hasNext();) {
                CoreTimeNode current = (CoreTimeNode)iter.next();
				if (comparer.compare(current, previous) == 0) {
					// drop the earlier of two transitions with the same time
					deleteList.add(previous);
				}
				previous = current;
				current.setSort(sortval);
				sortval++;
			}

			// Deletion runs only after every transition has been renumbered. Any exception from a
			// delete is ignored, leaving that node in place.
			for (Iterator iter = deleteList.iterator(); iter.hasNext();) {
				try {
					CoreNode node = (CoreNode) iter.next();
					node.delete();
				} catch (Exception e2) {
				}
			}
		}else{
    		try{
    			primAssoc.getNode().setAttribute(primAssoc.getAttribute(),value);
    		}catch (CJDataValueException e){
				trace.error("Attribute named "+primAssoc.getAttribute().getKey()+" value not set for node at "+primAssoc.getNode().getFullPath());
    		}
    	}
    }


    /**
     * Orders CoreTimeNode values by hour, minute, second, then hundredths, with null before any
     * node.
     */
    static class TimeValueComparer implements Comparator {
        private int compareElement(int time1, int time2) {
            if(time1>time2)
                return 1;
            else if(time1<time2)
                return -1;
            else
                return 0;
        }

        public int compare(Object o1, Object o2) {

            try {
                int compVal = 0;

                // compares two transition times; null sorts first

                if (o1 == o2) {
                    compVal = 0;
                } else if (o1 == null) {
                    compVal = -1;
                } else if (o2 == null) {
                    compVal = 1;
                } else {
                    CJTimeContent t1 =((CoreTimeNode)o1).getValue();
                    CJTimeContent t2 =((CoreTimeNode)o2).getValue();

                    compVal = compareElement(t1.hour, t2.hour);
                    if (compVal == 0) {
                        compVal = compareElement(t1.minute, t2.minute);
                        if (compVal == 0) {
                            compVal = compareElement(t1.second, t2.second);
                            if (compVal == 0) {
                                compVal = compareElement(t1.hundred, t2.hundred);
                            }
                        }

                    }
                }

                return compVal;
            } catch (CJDataValueException ex) {
                // An unreadable time value surfaces as an unchecked exception, which aborts the
                // Collections.sort call in setValue.
                throw new RuntimeException("An error occured in " +
                    "ScheduleSingleTransitionValueBinder while comparing a " +
                    "schedule's transition times: " + ex.toString());
            }
        }

        public TimeValueComparer() {}
    }

}
