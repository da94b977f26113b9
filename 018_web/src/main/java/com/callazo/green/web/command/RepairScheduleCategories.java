package com.callazo.green.web.command;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Command that repairs schedule categories by recreating the Boolean and
 * Multi-State categories with a default value and allowed values.
 */
public class RepairScheduleCategories extends AbstractCommand
{
    private static final CJTrace trace = new CJTrace(RepairScheduleCategories.class);
    private static final String ALLOWED_VALUE_PATTERN_PATH = "/_common/lvl5/graphics/patterns/";

    @Override
    public int execute()
    {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;
        PropertyResource langResource = new PropertyResource(thisContext.wbs.getOperator().getUserLocale(), "main");

        if (!CJProduct.doesUploadSchedules())
        {
            if (trace.general)
                trace.error("deleteschedulecategories not supported by this product");

            String msg = CJIO.js(langResource.lookup("Unknown_command") + ":\"" + "repairschedulecategories" + "\"");
            thisContext.list.addItem(new JscriptSimple("parent.main.popup(\"" + msg + "\")"));
            return 1;
        }

        // Retrieve the base Schedule Category node
        CoreNode schedCatBase;
        try {
            schedCatBase = ScheduleCategory.getScheduleCategoryBase(thisContext.session);

            // Check if schedule categories were already repaired earlier.
            if (areCategoriesRepaired(schedCatBase)) {
                thisContext.list.addItem(new JscriptSimple("parent.main.popup(\"" + CJIO.js(langResource.lookup("Command_already_completed")) + "\")"));
                return 2;
            }

            // If need to repair schedule categories, then repair it
            repairCategories(schedCatBase);

            thisContext.session.commit();
        }
        catch (CJException e) {
            if (trace.general)
                trace.error("could not repair schedule categories in database; upload is required");
            thisContext.wbs.notifyUserOfError(2000, "could not repair schedule categories; upload is required");
            return 2;
        }

        thisContext.list.addItem(new JscriptSimple("parent.main.popup(\"Field Assistant schedule categories repaired.\")"));
        return 0;
    }

    /**
     * Creates a new boolean schedule category
     */
    private void createBooleanSchedCat(String catId, CoreNode schedCatBase) throws CoreExpressionException, CoreNotFoundException, CJDataValueException
    {
        // Clone the boolean cat node and set it new referencename and key to be catId
        CoreNode boolSchedCatClone = schedCatBase.getSession().getRoot().evalToNode("/defs/core/faScheduleCategories/boolcat");
        CoreNode boolSchedCat = boolSchedCatClone.clone(schedCatBase, catId);
        boolSchedCat.setAttribute(CoreNode.KEY, catId);
    }

    /**
     * Creates a new mult-state schedule category
     */
    private void createMultiStateSchedCat(String catId, CoreNode schedCatBase) throws CoreExpressionException, CoreNotFoundException, CJDataValueException
    {
        // Clone the multi-cat node and set it new referencename and key to be catId
        CoreNode multiStateSchedCatClone = schedCatBase.getSession().getRoot().evalToNode("/defs/core/faScheduleCategories/multistatecat");
        CoreNode multiStateCat = multiStateSchedCatClone.clone(schedCatBase, catId);
        multiStateCat.setAttribute(CoreNode.KEY, catId);
    }

    /**
     * Check if all the schedule categories are repaired. The check looks at the
     * events of the weekly default schedule and requires that each category is
     * Boolean with default value "false" or Multi-State with default value "0".
     * @return true if repaired; false otherwise. 
     */
    private boolean areCategoriesRepaired(CoreNode schedCatBase) {
        boolean retVal = true;

        // If there are no children at all, categories are considered okay.
        if (schedCatBase.getChildren().size() > 0)
        {
            for (CoreNode schedCat : schedCatBase.getChildren())
            {
                try 
                {
                    ScheduleCategory category = new ScheduleCategory(schedCat);

                    // Check default schedule events
                    for (Object levelObj : category.getLevels())
                    {
                        CoreNode levelNode = (CoreNode) levelObj;

                        if (!"weekly".equalsIgnoreCase(levelNode.getReferenceName()))
                            continue;

                        for (CoreNode timeNode : levelNode.getChild("defaultSchedule").getChildren())
                        {
                            String timeDef = timeNode.getAttribute(CoreNodeConstants.DEFINITION);
                            if (timeDef == null || ("").equals(timeDef))
                            {
                                retVal = false;
                                break;
                            }
                        }

                        // only the first weekly level is checked
                        break;
                    }
                    
                    int catType = category.getAllowedType();
                    String defaultValue = category.getDefaultValueNode().getValueString();

                    if (catType == 401) {
                        if (!"false".equalsIgnoreCase(defaultValue)) {
                            retVal = false;
                            break;
                        }
                    }
                    else if (catType == 409) {
                        if (!"0".equalsIgnoreCase(defaultValue)) {
                            retVal = false;
                            break;
                        }
                    }
                    else {
                        retVal = false;
                        break;
                    }
                    
                }
                catch (CJException e)
                {
                    retVal = false;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Repairs schedule categories. All existing categories are deleted and the
     * Boolean and Multi-State ones are recreated.
     */
    private void repairCategories(CoreNode schedCatBase) throws CJException
    {
        if (schedCatBase.getChildren().size() > 0)
        {
            List<String> catIds = new ArrayList<String>();
            List<Short> catTypes = new ArrayList<Short>();
            
            for (CoreNode schedCat : schedCatBase.getChildren())
            {
                ScheduleCategory category = new ScheduleCategory(schedCat);
                catIds.add(category.getReferenceName());
                catTypes.add(category.getAllowedType());
                schedCat.delete();
            }
            
            schedCatBase.getSession().commit();
            
            for (int i = 0; i < catIds.size(); i++)
            {
                String newRefName = catIds.get(i);
                short newType = catTypes.get(i);
                if (newType == 401)
                {
                    createBooleanSchedCat(newRefName, schedCatBase);
                    ScheduleCategory newCategory = new ScheduleCategory(schedCatBase.getSession(), newRefName);
                    setDefaultValueInSchedCategory(newCategory, "false");
                }
                else if (newType == 409) 
                {
                    createMultiStateSchedCat(newRefName, schedCatBase);
                    ScheduleCategory newCategory = new ScheduleCategory(schedCatBase.getSession(), newRefName);
                    setDefaultValueInSchedCategory(newCategory, "0");
                }
                else 
                {
                    if (trace.general)
                        trace.error("Unexpected type of schedule category (" + newType + ") found. " +
                                    "Can repair only Boolean and Multi-State types. Schedule Category deleted."); 
                }
                
            }
        }
    }
    
    /**
     * Sets a default value in a newly repaired schedule category. 
     * If the current default value differs from schedDefaultValue, the default
     * value reference is pointed to the allowed value that has value = schedDefaultValue.
     */
    private void setDefaultValueInSchedCategory(ScheduleCategory cat, String schedDefaultValue) throws CJException
    {
        // Get the allowed value node that has attribute value = schedDefaultValue
        CoreNode defaultValueNode = cat.getDefaultValueNode();
        
        if (!defaultValueNode.getValueString().equals(schedDefaultValue))
        {
            CoreNode allowedValueNode = getAllowedValueNode(cat, defaultValueNode.getSession(), schedDefaultValue);
            cat.getDefaultValueRef().setAttribute(CoreNode.TARGET, "~parent/allowedValues/" + allowedValueNode.getReferenceName());
        }
    }

    /**
     * Gets the allowed value node that has attribute value = value, if not found then create a 
     * new allowed value node with value for the value, displayName, key attributes of this
     * node and retrieve it.
     */
    private CoreNode getAllowedValueNode(ScheduleCategory cat, CoreDataSession session, String value) throws CJException
    {
        CoreNode allowedValuesBase = ScheduleCategory.getScheduleCategoryBase(session).
                                        getChild(cat.getReferenceName()).getChild("allowedValues");

        CoreNode valNode;
        boolean hasAllowedValueNode = allowedValuesBase.hasChildByAttribute(CoreNode.VALUE, String.valueOf(value));
        if (hasAllowedValueNode)
        {
            valNode = allowedValuesBase.getChildByAttribute(CoreNode.VALUE, String.valueOf(value));
        }
        else
        {
            // add the new allowed value node for multistate schedule category
            valNode = addAllowedValueToMultiStateCat(session, allowedValuesBase, value);
        }

        return valNode;
    }

    /**
     * Adds a new allowed value node to a multi-state schedule category. 
     */
    private CoreNode addAllowedValueToMultiStateCat(CoreDataSession session, CoreNode allowedValuesBase, String value) throws CJException
    {
        CoreNode allowedValueClone = session.getRoot().evalToNode("/defs/core/scheduleClones/allowedClone/newms");
        CoreNode newValue = allowedValueClone.clone(allowedValuesBase, "val" + value);
        newValue.setAttribute(CoreNode.KEY, String.valueOf(value));
        newValue.setAttribute(CoreNode.VALUE, value);
        newValue.setAttribute(CoreNode.DISPLAY_NAME, String.valueOf(value));
        String url = getAllowedValuePatternForValue(value);
        newValue.setAttribute(CoreNode.URL, url);
        return newValue;
    }

    /**
     * The purpose of this method is to load a pattern for a given allowed value. This
     * method will load pattern files provided with FA and associate a different pattern
     * for each of the allowed values.
     * 
     * The pattern loading and association logic assumes that the files (pattern files) are already 
     * loaded in the /_common/lvl5/graphics/patterns directory of the webroot.
     * 
     * @param value Schedule event type assignment.
     * 
     * @return  a string relative reference to the retrieved pattern file. If no pattern files are
     *          found, the method returns "none" for the background image value. 
     */
    private String getAllowedValuePatternForValue(String value) 
    {
        final String PATTERN_DIR = "/_common/lvl5/graphics/patterns/";
        
        int multiStateVal;

        File patternFilesDir = new File(CJProduct.getWebrootDir(), PATTERN_DIR);
        File []patternFiles = patternFilesDir.listFiles();

        multiStateVal = Integer.parseInt(value);

        if (patternFiles != null && patternFiles.length > 0)
        { 
            // The file list must be sorted by filename to make sure to use the files 
            // in the same order during multi-state schedule category creation.
            Arrays.sort(patternFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2)
                {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            File patternFile = patternFiles[multiStateVal % patternFiles.length];
            String relativePath = FileHelper.getRelativePath(CJProduct.getWebrootDir(), patternFile);
            return "/" + relativePath.replace("\\", "/");
        }

        return "none"; 
    }

}
