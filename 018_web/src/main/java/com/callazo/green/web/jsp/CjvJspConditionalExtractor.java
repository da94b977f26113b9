/*
 * Collects conditional blocks for a JSP page, each keyed by its expression string and holding
 * lists of target ids for the true and false outcomes, and writes them out through TagConditional.
 * addObject merges an incoming conditional with those already held. An identical expression
 * receives the union of targets. Otherwise ids shared with existing objects, on the same side or
 * on opposite sides, are moved out of both objects into new conditionals whose expressions join
 * the two with && and !. Objects left with no targets are dropped. Callers add every conditional
 * first and then call write, which follows the table's key order rather than insertion order.
 */
package com.callazo.green.web.jsp;

import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.web.jsp.tags.TagConditional;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.PageContext;

public class CjvJspConditionalExtractor
{
    /**
     * The key is always the stored object's expression. A null expression cannot be stored,
     * because Hashtable rejects null keys.
     */
    private final Hashtable<String, ConditionalObject> conditionalHash = new Hashtable<String, ConditionalObject>();

    public boolean hasConditionals()
    {
        return !conditionalHash.isEmpty();
    }

    public int getNumberOfConditionals()
    {
       return conditionalHash.keySet().size();
    }

    public void addObject(String blockName, String primId, String controlId,
                          String script, String exp, String trueString, String falseString)
    {
        ConditionalObject newObject = new ConditionalObject(blockName, primId, controlId, script, exp, trueString, falseString);

        // The first object is stored even if it has no targets, since this path skips the
        // emptiness check.
        if (!hasConditionals())
        {
            // Very easy--just add this to the hash since it is empty
            conditionalHash.put(newObject.expression, newObject);
        } else
        {
            // We have a hash list--see if we already have an identical expression
            ConditionalObject conditionalObject = conditionalHash.get(exp);
            // Matching is on the exact text, so "a" and "(a)" are treated as different
            // expressions.
            if (conditionalObject == null)
            {
                // This is the case that we don't have this expression already in the hash list
                // Here, we will add to the conditionalList by creating expressions out of the
                // existing expressions

                // First, find any objects that have common nodes in the true and false lists
                List<ConditionalObject> commonObjects = findCommonObjects(newObject);
                // Then, find any objects that swap nodes between the true and false lists
                List<ConditionalObject> disjointObjects = findDisjointObjects(newObject);

                // Example: "a" holds true [x, y] and the new "b" has true [x]. Afterwards "a"
                // keeps [y], "(a) && (b)" holds [x], and "b" is dropped because it is left empty.
                if ((commonObjects.size() == 0) && (disjointObjects.size() == 0))
                {
                    // No modifications needed -- just add it
                    addNonEmptyObject(newObject);
                } else
                {
                    // Build a new conditional that encompasses these, but modify them so they aren't used again
                    List<ConditionalObject> list = newObject.createExtraConditionals(commonObjects, disjointObjects);

                    // Add the modified common objects
                    for (ConditionalObject commonObject : commonObjects)
                    {
                        // Putting an object back under its own expression replaces the entry, or
                        // removes it when every target was moved out.
                        addNonEmptyObject(commonObject);
                    }
                    // Add the modified disjoint objects
                    for (ConditionalObject disjointObject : disjointObjects)
                    {
                        addNonEmptyObject(disjointObject);
                    }
                    // Add the original object
                    addNonEmptyObject(newObject);

                    // Finally, add all of the new combined objects
                    for (ConditionalObject combinedObject : list)
                    {
                        addNonEmptyObject(combinedObject);
                    }
                }
            } else
            {
                // Here, there already exists an object with the same expression. We
                // can simply modify this object and apply the union of the true/false
                // sets to the existing objects true/false sets. This is the easiest case.
                conditionalObject.union(newObject);
                // Put it back in the hash to keep the list up-to-date
                conditionalHash.put(conditionalObject.expression, conditionalObject);
            }
        }
    }

    public void write(Writer out, PageContext pageContext)
    {
        Enumeration<String> stringEnumeration = conditionalHash.keys();
        while (stringEnumeration.hasMoreElements())
        {
            // The value is re-read from the table; write adds or removes nothing itself.
            String keyExpression = stringEnumeration.nextElement();
            ConditionalObject conditionalObject = conditionalHash.get(keyExpression);
            if (conditionalObject != null)
            {
                conditionalObject.write(out, pageContext);
            }
        }
    }

    /**
     * Non-empty objects replace any entry with the same expression, empty ones remove it, and null
     * is ignored.
     */
    private void addNonEmptyObject(ConditionalObject newObject)
    {
        if (newObject != null)
        {
            if (!newObject.isEmpty())
            {
                conditionalHash.put(newObject.expression, newObject);
            } else
            {
                // Object is empty -- remove from list if exists
                if (conditionalHash.get(newObject.expression) != null)
                {
                    conditionalHash.remove(newObject.expression);
                }
            }
        }
    }

    /**
     * The full table is scanned, so one object can appear in both this list and the disjoint list.
     */
    private List<ConditionalObject> findCommonObjects(ConditionalObject newObject)
    {
        List<ConditionalObject> objects = new ArrayList<ConditionalObject>();
        if (hasConditionals())
        {
            Enumeration<String> keysEnum = conditionalHash.keys();
            while (keysEnum.hasMoreElements())
            {
                String key = keysEnum.nextElement();
                ConditionalObject obj = conditionalHash.get(key);
                if (obj.hasCommonTargets(newObject))
                {
                    objects.add(obj);
                }
            }
        }
        return objects;
    }

    private List<ConditionalObject> findDisjointObjects(ConditionalObject newObject)
    {
        List<ConditionalObject> objects = new ArrayList<ConditionalObject>();
        if (hasConditionals())
        {
            Enumeration<String> keysEnum = conditionalHash.keys();
            while (keysEnum.hasMoreElements())
            {
                String key = keysEnum.nextElement();
                ConditionalObject obj = conditionalHash.get(key);
                if (obj.hasDisjointTargets(newObject))
                {
                    objects.add(obj);
                }
            }
        }
        return objects;
    }

    ConditionalObject getConditional(String exp)
    {
        return conditionalHash.get(exp);
    }

    /**
     * Inner class, so each instance belongs to its extractor. Its target lists are changed in
     * place by the merge methods.
     */
    public class ConditionalObject
    {
        String blockname;
        String primid;
        String controlid;
        String script;
        String expression;

        /**
         * Ids in these lists are compared with String.equals, exactly as createList produced them.
         */
        List<String> trueTargets;
        List<String> falseTargets;

        public ConditionalObject(String blockname, String primid, String controlid,
                                 String script, String exp, String trueString, String falseString)
        {
            this.blockname = blockname;
            this.primid = primid;
            this.controlid = controlid;
            this.script = script;
            this.expression = exp;
            this.trueTargets = createList(trueString);
            this.falseTargets = createList(falseString);
        }

        private ConditionalObject(String blockname, String primid, String controlid,
                                  String script, String exp, List<String> trueList, List<String> falseList)
        {
            this.blockname = blockname;
            this.primid = primid;
            this.controlid = controlid;
            this.script = script;
            this.expression = exp;
            // The given lists are stored as they are, so the new object owns the lists passed in.
            this.trueTargets = (trueList != null) ? trueList : new ArrayList<String>();
            this.falseTargets = (falseList != null) ? falseList : new ArrayList<String>();
        }

        /**
         * All whitespace inside a token is removed, not just at the ends, and so is the &#10;
         * entity. Empty tokens are dropped and duplicates are kept. Example: " a , b&#10;,, c d"
         * gives [a, b, cd]. Null or empty input gives an empty list.
         */
        private List<String> createList(String listString)
        {
            List<String> list = new ArrayList<String>();
            if ((listString != null) && (listString.length() > 0))
            {
                StringTokenizer tokenizer = new StringTokenizer(listString, ",");
                while (tokenizer.hasMoreTokens())
                {
                    String token = tokenizer.nextToken();
                    token = token.replaceAll("\\s+", "");
                    token = token.replaceAll("&#10;", "");
                    if (!("".equalsIgnoreCase(token)))
                    {
                        list.add(token);
                    }
                }
            }
            return list;
        }

        public boolean isEmpty()
        {
            // An object with no targets on either side is the signal for addNonEmptyObject to drop
            // it.
            return trueTargets.isEmpty() && falseTargets.isEmpty();
        }

        /**
         * True when any id is on the same side in both objects, checking true ids first and then
         * false ids.
         */
        public boolean hasCommonTargets(ConditionalObject obj)
        {
            boolean retVal = false;

            for (String target : trueTargets)
            {
                if (obj.trueTargets.contains(target))
                {
                    retVal = true;
                    break;
                }
            }

            if (!retVal)
            {
                for (String target : falseTargets)
                {
                    if (obj.falseTargets.contains(target))
                    {
                        retVal = true;
                        break;
                    }
                }
            }

            return retVal;
        }

        /**
         * True when any id is true in one object and false in the other.
         */
        public boolean hasDisjointTargets(ConditionalObject obj)
        {
            boolean retVal = false;

            for (String target : trueTargets)
            {
                if (obj.falseTargets.contains(target))
                {
                    retVal = true;
                    break;
                }
            }

            if (!retVal)
            {
                for (String target : falseTargets)
                {
                    if (obj.trueTargets.contains(target))
                    {
                        retVal = true;
                        break;
                    }
                }
            }

            return retVal;
        }

        public List<ConditionalObject> createExtraConditionals(List<ConditionalObject> combinedObjects,
                                                               List<ConditionalObject> disjointObjects)
        {
            List<ConditionalObject> list = new ArrayList<ConditionalObject>();

            // With neither list non-empty the result is empty, and addObject never calls it in
            // that case.
            if ((combinedObjects.size() > 0) && (disjointObjects.size() == 0))
            {
                list.addAll(createCommonConditionals(combinedObjects));
                
            } else if ((combinedObjects.size() == 0) && (disjointObjects.size() > 0))
            {
                list.addAll(createDisjointConditionals(disjointObjects));

            } else if ((combinedObjects.size() > 0) && (disjointObjects.size() > 0))
            {
                list.addAll(createCommonConditionals(combinedObjects));
                list.addAll(createDisjointConditionals(disjointObjects));
            }

            return list;
        }

        private List<ConditionalObject> createCommonConditionals(List<ConditionalObject> objs)
        {
            List<ConditionalObject> list = new ArrayList<ConditionalObject>();
            for (ConditionalObject obj : objs)
            {
                // The check is repeated because earlier iterations may already have taken the
                // shared ids out of this object's lists.
                if (hasCommonTargets(obj))
                {
                    // Example: obj "a" and this "b" give "(a) && (b)" for ids true in both, and
                    // "!(a) && !(b)" for ids false in both.
                    String commonExp1 = "(" + obj.expression + ") && (" + this.expression + ")";
                    String commonExp2 = "!(" + obj.expression + ") && !(" + this.expression + ")";
                    List<String> commonTrueList = new ArrayList<String>();
                    // The loop runs over a copy because the original list loses entries inside it.
                    List<String> workingList = new ArrayList<String>(this.trueTargets);
                    for (String target : workingList)
                    {
                        if (obj.trueTargets.contains(target))
                        {
                            this.trueTargets.remove(target);
                            obj.trueTargets.remove(target);
                            commonTrueList.add(target);
                        }
                    }
                    List<String> commonFalseList = new ArrayList<String>();
                    workingList = new ArrayList<String>(this.falseTargets);
                    for (String target : workingList)
                    {
                        if (obj.falseTargets.contains(target))
                        {
                            this.falseTargets.remove(target);
                            obj.falseTargets.remove(target);
                            commonFalseList.add(target);
                        }
                    }

                    // The shared true ids go to commonExp1, and the shared false ids become the
                    // true targets of commonExp2.
                    if (commonTrueList.size() > 0)
                    {
                        // Combined objects have no block name, primitive id, control id or script,
                        // so they are written with null for those values.
                        list.add(new ConditionalObject(null, null, null,
                                                       null, commonExp1, commonTrueList, new ArrayList<String>()));
                    }
                    if (commonFalseList.size() > 0)
                    {
                        list.add(new ConditionalObject(null, null, null,
                                                       null, commonExp2, commonFalseList, new ArrayList<String>()));
                    }
                }
            }
            return list;
        }

        private List<ConditionalObject> createDisjointConditionals(List<ConditionalObject> objs)
        {
            List<ConditionalObject> list = new ArrayList<ConditionalObject>();
            for (ConditionalObject disjointObject : objs)
            {
                String expression1 = disjointObject.expression;
                String expression2 = this.expression;
                List<String> newTargets = new ArrayList<String>();
                // The expressions are combined whole, a leading '!' included: each is wrapped in
                // its own parentheses, so a negated one keeps its meaning.
                buildDisjointConditionalObjects(disjointObject, list, expression1, expression2, newTargets);
            }
            return list;
        }

        private void buildDisjointConditionalObjects(ConditionalObject disjointObject,
                                                     List<ConditionalObject> list, String expression1,
                                                     String expression2, List<String> newTrueTargets)
        {
            // An id that is false here but true in the other object shows only when the other
            // expression holds and this one does not. Example: existing "a" true [x] and new "b"
            // false [x] give "(a) && !(b)" true [x].
            List<String> targetsToSearch = new ArrayList<String>(this.falseTargets);
            List<String> listToSearch = new ArrayList<String>(disjointObject.trueTargets);

            newTrueTargets.clear();
            for (String target : targetsToSearch)
            {
                if (listToSearch.contains(target))
                {
                    this.falseTargets.remove(target);
                    disjointObject.trueTargets.remove(target);
                    newTrueTargets.add(target);
                }
            }
            String combinedExpression = new StringBuilder("(").append(expression1).append(") ")
                    .append("&& !(").append(expression2).append(")").toString();
            // This is added even with no ids; addObject then passes it through addNonEmptyObject,
            // which drops it.
            list.add(new ConditionalObject(null, null, null, null,
                                           combinedExpression, newTrueTargets, new ArrayList<String>()));

            targetsToSearch = new ArrayList<String>(this.trueTargets);
            listToSearch = new ArrayList<String>(disjointObject.falseTargets);

            // A fresh list is needed because the previous one now belongs to the object added
            // above, so clearing it would empty that object.
            newTrueTargets = new ArrayList<String>();
            for (String target : targetsToSearch)
            {
                if (listToSearch.contains(target))
                {
                    this.trueTargets.remove(target);
                    disjointObject.falseTargets.remove(target);
                    newTrueTargets.add(target);
                }
            }

            // The reverse case: an id true here but false in the other object shows only when this
            // expression holds and the other does not.
            combinedExpression = new StringBuilder("!(").append(expression1).append(") ")
                    .append("&& (").append(expression2).append(")").toString();
            list.add(new ConditionalObject(null, null, null, null,
                                           combinedExpression, newTrueTargets, new ArrayList<String>()));
        }

        public void union(ConditionalObject obj)
        {
            // With different expressions nothing changes.
            if (expression.equals(obj.expression))
            {
                // If (and only if) these represent exactly the same condition, then
                // we can apply the union of their targets to the true and false lists
                List<String> workingList = new ArrayList<String>(obj.trueTargets);
                for (String target : workingList)
                {
                    // Ids already present are skipped, and new ones are appended in their original
                    // order.
                    if (!this.trueTargets.contains(target))
                    {
                        this.trueTargets.add(target);
                    }
                }
                workingList = new ArrayList<String>(obj.falseTargets);
                for (String target : workingList)
                {
                    if (!this.falseTargets.contains(target))
                    {
                        this.falseTargets.add(target);
                    }
                }
            }
        }

        public void write(Writer out, PageContext pageContext)
        {
            try
            {
                // An empty target list is passed as null, not as an empty string.
                TagConditional.create(blockname, expression,
                                      getTrueTargetsAsString(), getFalseTargetsAsString(),
                                      controlid, out, pageContext);

            } catch (Exception e)
            {
                // Failures are logged with code 3000 and not rethrown, so the extractor's write
                // continues with the remaining objects.
                ErrorManager.logCriticalError(3000, e.getMessage());
            }
        }

        private String getTrueTargetsAsString()
        {
            return getTargetsAsString(trueTargets);
        }

        private String getFalseTargetsAsString()
        {
            return getTargetsAsString(falseTargets);
        }

        private String getTargetsAsString(List<String> targets)
        {
            // Example: [x, y] gives "x, y"; an empty list gives null.
            String retVal = null;
            if (targets.size() > 0)
            {
                StringBuilder builder = new StringBuilder();
                for (String target : targets)
                {
                    if (builder.length() > 0)
                    {
                        builder.append(", ");
                    }
                    builder.append(target);
                }
                retVal = builder.toString();
            }
            return retVal;
        }
    }
}
