package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ExpressionParser;
import com.callazo.green.common.ui.GIFUtils.GIFImage;
import com.callazo.green.common.ui.GIFUtils.GIFInputStream;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.controls.StateStyleUpdater;
import com.callazo.green.web.servlets.lvl5.colormap.ColorChange;
import com.callazo.green.web.servlets.lvl5.colormap.PNGUtils.PngIndexProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/** 
 * Displays the "Color Map" control.
 */
public class TagColorMap extends TagBase
{                                                                               
    private static final CJTrace trace = new CJTrace(TagColorMap.class);
    
    private String theimg;
    private String width;
    private String height;
    private String usemap;
    private String mapinfo;
    private String usecolor;
    private String processvalue; // possible function to process map data        

    /**
     * Describes a single color setting for an HTML image map.
     */
    public static class ColorMapItem
    {
        final private ColorChange colorChange;
        private String            blockName;
        private String            primitiveName;
        private String            primitiveId;
        private int               isExpression = -1; // 0 - no, 1 - yes, -1 - not tested yet

        /**
         * Constructs an object from the parameters.
         */
        public ColorMapItem(String blockName,
                            String primitiveName,
                            String primitiveId,
                            ColorChange colorChange)
        {
            this.blockName = blockName;
            this.primitiveName = primitiveName;
            this.primitiveId = primitiveId;
            this.colorChange = colorChange;
        }

        /**
         * Gets the {@code blockName}.
         */
        public String getBlockName()
        {
            return blockName;
        }

        /**
         * Gets the {@code primitiveName}.
         */
        public String getPrimitiveName()
        {
            return primitiveName;
        }

        /**
         * Gets the {@code primitiveId}.
         */
        public String getPrimitiveId()
        {
            return primitiveId;
        }

        /**
         * Gets the {@code colorChange}.
         */
        public ColorChange getColorChange()
        {
            return colorChange;
        }

        /**
         * Sets the {@code blockName}.
         * @param block	the block name.
         */
        public void setBlockName(String block)
        {
            this.blockName = block;
        }

        /**
         * Sets the {@code primitiveName}.
         * This method also resets {@code isExpression}, which means that
         * {@code usesExpression} will have to recompute its value.
         * @param primname	the primitive name.
         */
        public void setPrimitiveName(String primname)
        {
            this.primitiveName = primname;
            isExpression = -1;
        }

        /**
         * Sets the {@code primitiveId}.
         * @param primid	the primitive ID.
         */
        public void setPrimitiveId(String primid)
        {
            this.primitiveId = primid;
        }

        /**
         * Indicates whether {@code primitiveName} contains an expression.
         */
        public boolean usesExpression()
        {
            // The parse result is cached in isExpression. Only setPrimitiveName clears the cache,
            // since the block name and ID do not feed the test.
            if ( isExpression == 0 )
                return false;
            if ( isExpression == 1 )
                return true;
            if ( ExpressionParser.doesPathContainExpressions(primitiveName) )
            {
                isExpression = 1;
                return true;
            }
            else
            {
                isExpression = 0;
                return false;
            }
        }

        /*
         *  (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            return blockName + "," +
                   primitiveName + "," +
                   primitiveId + "," +
                   colorChange;
        }
    }
    
    /** 
     * Constructs a TagColorMap.
     */
    public TagColorMap()
    {
        setControlinfo( "colormap" );
    }
    
    // These are the "setters and getters" to support JSP page tag property setting.
    /**
     * Sets theimg.
     * @param value the value of theimg.
     */
    public void setTheimg( String value )
    {
        theimg = processImagePath( value );
    }
    
    /**
     * Sets width.
     * @param value the value of width.
     */
    public void setWidth( String value )
    {
        width = value;
    }
    
    /**
     * Sets height.
     * @param value the value of height.
     */
    public void setHeight( String value )
    {
        height = value;
    }
    
    /**
     * Sets usemap.
     * @param value	the value of usemap.
     */
    public void setUsemap( String value )
    {
        usemap = value;
    }
    
    /**
     * Sets mapinfo.
     * @param value the value of mapinfo.
     */
    public void setMapinfo( String value )
    {
        mapinfo = value;
    }

    /**
     * Sets usecolor.
     * @param value the value of usecolor.
     */
    public void setUsecolor( String value )
    {
        usecolor = value;
    }
    
    /**
     * Sets processvalue.
     * @param value the value of processvalue.
     */
    public void setProcessvalue( String value )
    {
        processvalue = value;
    }
    
    /**
     * Gets theimg.
     * @return theimg
     */
    public String getTheimg()
    {
        return theimg;
    }
    
    /**
     * Gets width.
     * @return width
     */
    public String getWidth()
    {
        return width;
    }
    
    /**
     * Gets height.
     * @return height
     */
    public String getHeight()
    {
        return height;
    }
    
    /**
     * Gets usemap.
     * @return usemap
     */
    public String getUsemap()
    {
        return usemap;
    }
    
    /**
     * Gets mapinfo.
     * @return mapinfo
     */
    public String getMapinfo()
    {
        return mapinfo;
    }
    
    /**
     * Gets usecolor.
     * @return usecolor
     */
    public String getUsecolor()
    {
        return usecolor;
    }
    
    /**
     * Gets processvalue.
     * @return processvalue
     */
    public String getProcessvalue()
    {
        return processvalue;
    }
    
    /**
     * Processes the image path.
     * @param origPath	the path to be processed.
     * @return the processed path.
     */
    private String processImagePath(String origPath)
    {
        // Null, empty and absolute paths are returned unchanged. Anything else is resolved against
        // the directory of the requested page.
        if ( (origPath == null) || (origPath.length() < 1) || (origPath.charAt(0) == '/') )
            return origPath;
        
        // A leading "./" adds nothing to a relative path, so it is dropped before joining.
        if ( (origPath.length() > 1) && (origPath.charAt(0) == '.') && (origPath.charAt(1) == '/') )
        {
            origPath = origPath.substring(2);
        }
        
        // This runs from setTheimg, so pageContext must already be set when the attribute is
        // assigned, as the JSP tag life cycle does.
        String basepath = ((HttpServletRequest) pageContext.getRequest()).getRequestURI();

        // Drops the page name, leaving the directory of the request URI.
        basepath = basepath.substring(0, basepath.lastIndexOf('/'));

        int newEnd = basepath.lastIndexOf('/');

        // Each pass removes one "../" from the front and one directory from basepath. With URI
        // "/a/b/page.jsp" and "../img/x.gif" the result is "/a/img/x.gif". Once basepath has no
        // '/' left, further "../" segments stay in the result.
        while ( origPath.startsWith("../") && (newEnd != -1) )
        {
            basepath = basepath.substring(0, newEnd);

            origPath = origPath.substring(3);

            newEnd = basepath.lastIndexOf('/');
        }

        return basepath + "/" + origPath;
    }
    
    /**
     * Creates and returns an array of individual color map items.
     * @return an array of color map items.
     */
    protected ColorMapItem[] getColorMapItems()
    {

        // Each ';'-separated mapinfo item has the form name,id,color. Items whose color is empty
        // or "null" are skipped, and malformed items are logged and skipped. Any failure still
        // returns the array built so far.
        ColorMapItem[] itemArray = new ColorMapItem[0];

        try
        {
            // verify if the mapinfo has been set at all
            if ( mapinfo != null )
            {
                StringTokenizer maptokens = new StringTokenizer(mapinfo, ";");

                if ( trace.verbose) trace.info("Found " + maptokens.countTokens() + " items in the mapinfo attribute");

                // Identical item strings collapse into one key, and key iteration order is
                // unspecified, so the array order need not follow mapinfo.
                Map itemHash = new HashMap();

                while ( maptokens.hasMoreTokens() )
                {
                    // put in null as the value because we aren't really going to use 
                    // the map -- it is really being used like most people would use
                    // an array of string tokenized versions of mapinfo.
                    itemHash.put((String) maptokens.nextElement(), null);
                }

                if ( trace.verbose ) trace.info("itemHash has " + itemHash.size() + " entries");

                // since the value will always be null, we only use the keys.
                Set iter = itemHash.keySet();

                int i = 0;

                // Sized for every distinct item. Skipped items leave null slots at the end, which
                // getMapping turns into error messages.
                itemArray = new ColorMapItem[itemHash.size()];

                int lastpos = 0;

                int nextpos = 0;

                String primname = null;

                String primid = null;

                int tildeAddr = 0;

                for ( Iterator iter1 = iter.iterator(); iter1.hasNext(); )
                {
                    String itemString = (String) iter1.next();

                    try
                    {
                        lastpos = 0;
                        nextpos = itemString.indexOf(",");

                        // An item that starts with a comma has an empty name, which is later
                        // turned into null.
                        if ( lastpos == nextpos )
                        {
                            primname = "";
                        }
                        else
                        {
                            // this next bit takes care of the (possibly multiple) occurences of "~addr" 
                            // present in a primitive's value that is actually an expression with multiple primitives
                            tildeAddr = itemString.indexOf("~addr",lastpos);
                            // An expression name contains "~addr" followed by three commas of its
                            // own, and the fourth comma after it ends the name. For
                            // "p~addr,a,b,c,7,X" the name is "p~addr,a,b,c", the ID is "7" and the
                            // color field is "X".
                            if (tildeAddr != -1)
                            {
                                boolean foundPrimname = false;
                                while ( !foundPrimname )
                                {
                                    // overlook all the commas
                                    tildeAddr = itemString.indexOf(",",tildeAddr);
                                    tildeAddr = itemString.indexOf(",",tildeAddr + 1);
                                    tildeAddr = itemString.indexOf(",",tildeAddr + 1);
                                    // this is the end position of the primitive name
                                    nextpos = itemString.indexOf(",",tildeAddr + 1);
                                    // Searching again from the third comma lets a later "~addr"
                                    // extend the name by another group of three commas.
                                    tildeAddr = itemString.indexOf("~addr",tildeAddr);
                                    if ( tildeAddr == -1 )
                                        foundPrimname = true;
                                    else
                                        // this is the position where the next addr is, and the next primname is one after that
                                        nextpos = itemString.indexOf(",",tildeAddr);
                                }
                            }
                            primname = itemString.substring(lastpos, nextpos);
                        }

                        lastpos = nextpos + 1;
                        nextpos = itemString.indexOf(",", lastpos);

                        // An item with fewer than two commas makes indexOf return -1 here, so
                        // substring throws and the catch below skips that item.
                        primid = itemString.substring(lastpos, nextpos);

                        lastpos = nextpos + 1;
                        nextpos = itemString.indexOf(",", lastpos);

                        // The color field is the whole rest of the item, so it may itself contain
                        // commas.
                        String indexString = itemString.substring(lastpos);

                        // add this item to our array only in a valid format
                        if ( !(indexString.equals("null") || indexString.equals("")) )
                        {
                            // The literal "null" and the empty string both mean absent, so
                            // getMapping can tell an ID-only item from a named one.
                            if ( primname == null || primname.equals("null") || primname.equals(""))
                            	primname = null;
                            if ( primid == null || primid.equals("null") || primid.equals(""))
                            	primid = null;
                            // Items from mapinfo carry no block name. The color index is left
                            // unset until the image is read below.
                            itemArray[i] = new ColorMapItem(
                                    null    ,
                                    primname,
                                    primid  ,
                                    new ColorChange(indexString, null));
                            i++;
                        }
                    }
                    catch (Exception e)
                    {
                        trace.error("problem adding colormapitem: " + e.toString());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            trace.error("problem creating colormap: " + ex.toString());
        }

        // Now get the indexes of the selected colors. This requires reading through the image in its entirety.
        List colorChanges = new ArrayList(itemArray.length);

        // Null slots from skipped items are left out.
        for (int i = 0; i < itemArray.length; i++)
        {
            if (itemArray[i] != null)
                colorChanges.add(itemArray[i].getColorChange());
        }

            // The image type is chosen by file suffix, ignoring case. For any other suffix no
            // index is looked up. theimg must be set by this point.
            if(getTheimg().toLowerCase().endsWith("gif"))
            {
                setGifIndexes(getTheimg(), colorChanges);
            }
            else if(getTheimg().toLowerCase().endsWith("png"))
            {
                setPngIndexes(getTheimg(), colorChanges);
            }

        return itemArray;
    }

    /* (non-Javadoc)
     * @see com.callazo.green.web.jsp.tags.TagBase#setParameters(java.util.Hashtable)
     */
    public void setParameters(Hashtable params)
    {
        super.setParameters(params);
    }

    /* (non-Javadoc)
     * @see com.callazo.green.web.jsp.tags.TagBase#generateCode_lvl5(java.io.Writer, com.callazo.green.web.coreaccess.PrimitiveBinder)
     */
    protected void generateCode_lvl5(Writer writer,
                                     PrimitiveBinder primBinder)
    {
        
        // the HTML image map is used here, modeled on an image with the same name 
        // (including case sensitivity -- a limitation of HTML) given the parameter usemap.

        String htmlImageMap = null;    // image HTML code
        String mapping = null;
        ArrayList errorList = new ArrayList();
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);
        // determine if ColorMap control should be called
        if ( !CJProduct.doesColorMapControl() )
        {
            // old-fashioned image
            builder.append("<img style=\"position:relative; border:0;\" src=\""+
                    theimg+"\" useMap=\"#"+usemap+"\" ");
            if (width != null)
            {
                builder.append("width=\""+width+"\" ");
            }
            if (height != null)
            {
                builder.append("height=\""+height+"\" ");
            }
            builder.append("/>");
            // Returning here skips getColorMapItems, so the image file is never read in this mode.
            return;
        }
        builder.beginScript();
        // scan primitives
        ColorMapItem[] itemArray = getColorMapItems();
        // getMapping appends primitive definitions through the builder, so the script block must
        // already be open, and the definitions come before the control that refers to them.
        mapping = this.getMapping(itemArray, errorList, builder, primBinder);

        // Generate the javascript to construct the ControlColorMap.

        // Define the control.
        // The usecolor is not passed to the control.
        String controlid = getControlid();
        builder.beginControl(controlid, "ControlColorMap");
        htmlImageMap = JavaScriptCodeBuilder.buildIcon(theimg, width, height);
        builder.addParameterNoComma(htmlImageMap, false);
        builder.addParameter(mapping, false);
        builder.addParameter(usemap, true);
        builder.addParameter(processvalue, false);
        builder.endControl(controlid);

        // Errors are written after the control is defined, with each sub-error on its own indented
        // line under message 3024.
        if ( !errorList.isEmpty() )
        {
            StringBuffer errorMessage = new StringBuffer(tagHelper.getErrorMsgText(3024, new String[]{getTheimg()}));
            for (Iterator iter = errorList.iterator(); iter.hasNext(); )
            {
                // indent the sub-errors...they are less important
                errorMessage.append("\n    ");
                errorMessage.append((String) iter.next());
            }
            builder.invalidValueError(errorMessage.toString());
        }

        // End of Javascript code.
        builder.endScript();
    }

    /**
     * Sets index values for PNG image.
     * @param imageName the image name.
     * @param colorChanges the details of the required color changes.
     */
    private void setPngIndexes(String imageName,
                               List colorChanges)
    {
        InputStream inStream = null;
        try
        {
            final PngIndexProcessor processor = new PngIndexProcessor();
            processor.setColorChanges(colorChanges);

            // setTheimg has already resolved theimg to a path from the web root, so it is appended
            // to the web root directory.
            inStream = new FileInputStream(CJProduct.getWebrootDir() + imageName);
            // getMapping later reads the index from the same ColorChange objects held by the
            // items.
            processor.processImage(inStream, null);
        }
        catch (IOException e)
        {
            // A missing or unreadable image is only logged, and the affected indexes stay as they
            // were.
            trace.error("Error processing image " + imageName, e);
        }
        finally
        {
            try
            {
                if(inStream != null)
                    inStream.close();
            }
            catch (IOException ignored)
            {            }
        }
    }

    /**
     * Sets the index values for the GIF image.
     * @param imageName the image name.
     * @param colorChanges the details of the required color changes.
     */
    private void setGifIndexes(String imageName,
                               List colorChanges)
    {
        GIFInputStream gis = null;
        try
        {
            File imageFile = new File(CJProduct.getWebrootDir() + imageName);
            gis = new GIFInputStream(new FileInputStream(imageFile));
            GIFImage  gi = new GIFImage(gis, false);
            for (Object colorObj : colorChanges)
            {
                ColorChange  colorChange = (ColorChange)colorObj;
                // An index that is already set is kept. Only colors without one are looked up in
                // the image.
                if (!colorChange.hasIndex())
                    colorChange.setIndex(gi.getIndexOfColor(colorChange.getOldColor()));
            }
        }
        catch (IOException e)
        {
            trace.error("Error processing image " + imageName, e);
        }
        finally
        {
            try
            {
                if(gis != null)
                    gis.close();
            }
            catch (IOException ignored)
            {            }
        }
    }

    /**
     * Returns the map.
     * @param itemArray            the array of items from which to generate the map.
     * @param errorList            the list that collects error messages.
     * @param builder            the builder with which to build the map.
     * @param primBinder        the binder with which to bind primitives.
     * @return the mapping.
     */
    private String getMapping(ColorMapItem[] itemArray,
                              ArrayList errorList,
                              JavaScriptCodeBuilder builder,
                              PrimitiveBinder primBinder)
    {
        // The result is a flat JavaScript array of index/ID pairs. With indexes 3 and 5, where
        // only the first item binds to "p1", it reads ["3", "p1", "5", null].
        StringBuffer mapping = new StringBuffer("[");
        int i = 0;
        String idOfPrimitive = null;
        SingleValuedAssociation primAssociation = null;
        if (itemArray != null)
        {
            for (i = 0; i < itemArray.length; i++)
            {
                // Reset so that a failed registration leaves this item unbound.
                idOfPrimitive = null;
                primAssociation = null;
                // Null slots come from skipped mapinfo items. Each one adds an error message but
                // no pair.
                if (itemArray[i] == null)
                {
                    errorList.add(tagHelper.getErrorMsgText(3023, null));
                }
                else
                {
                    // check to see if we have been supplied primitive information
                    if ( itemArray[i].primitiveName == null &&
                         itemArray[i].primitiveId != null )
                    {
                        // use the already-provided primid
                        idOfPrimitive = itemArray[i].primitiveId;
                    }
                    else
                    {
                        // we have a block/primitive name
                        if (itemArray[i].usesExpression())
                        {
                            try
                            {
                                // Expressions are registered through the builder, which writes
                                // their definitions itself.
                                primAssociation =
                                    builder.appendPrimitiveExpression(primBinder                ,
                                                                      itemArray[i].blockName    ,
                                                                      itemArray[i].primitiveName,
                                                                      null);
                        
                                idOfPrimitive = primAssociation.getId();
                            }
                            catch (CJPrimitiveRegistrationException e)
                            {
                                errorList.add(tagHelper.getErrorMsgText(e.getErrorNumber(),
                                                                  e.getErrorMessageParameters()));
                            }
                            catch (PrimitiveAssociator.SkipExpression ignored)
                            {
                                // just leave idOfPrimitive set to null.
                            }
                            // Runs whether or not registration succeeded, closing the script block
                            // after every expression item.
                            builder.endScript();
                            builder.beginScript();
                        }
                        else
                        {
                            try
                            {
                                // Plain names are registered first and then defined in JavaScript
                                // by addPrimitive, which returns null for types it cannot
                                // represent.
                                primAssociation = registerItemAsPrimitive(itemArray[i],
                                                                          primBinder);
                                idOfPrimitive = addPrimitive(primAssociation, builder, primBinder);
                            }
                            catch (CJPrimitiveRegistrationException e)
                            {
                                errorList.add(tagHelper.getErrorMsgText(e.getErrorNumber(),
                                                                  e.getErrorMessageParameters()));
                            }
                            catch (PrimitiveAssociator.SkipExpression ignored)
                            {
                                // just leave idOfPrimitive set to null.
                            }
                        }
                    }

                    if ( i > 0 )
                        mapping.append(", ");
                    
                    int colorIndex = itemArray[i].getColorChange().getIndex();

                    // Unbound items and values judged invalid still keep their index, paired with
                    // null.
                    if ( idOfPrimitive != null && isValueValid(primAssociation, primBinder))
                    {
                        mapping.append("\"");
                        mapping.append(colorIndex);
                        mapping.append("\", \"");
                        mapping.append(idOfPrimitive);
                        mapping.append("\"");
                    }
                    else
                    {
                        // un-bound or invalid values map to null
                        mapping.append("\"");
                        mapping.append(colorIndex);
                        mapping.append("\", null");
                    }
                }
            }
        }

        mapping.append("]");
        return mapping.toString();
    }

    /**
     * Is the bound value valid?
     * @param primAssociation    the association with the value to be validated.
     * @param primBinder        the binder for this page.
     * @return true iff the value is valid in the context of the page.
     */
    private boolean isValueValid(SingleValuedAssociation primAssociation,
                                 PrimitiveBinder primBinder)
    {
        // A value can be invalid only while the time machine is running, and then it is invalid
        // when its microblocks turn the faded state on. A null association is always valid.
        if (getUserSession().isTimeMachineStarted() && primAssociation != null)
        {
            final StateStyleUpdater  fadedUpdater = new StateStyleUpdater(this.getUpdateid(), StateStyleUpdater.StateType.faded);
            fadedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
            return (fadedUpdater.getState() == false);
        }
        return true;
    }

    /**
     * Registers the item's primitive, preferring its "~color" child.
     */
    private SingleValuedAssociation registerItemAsPrimitive(ColorMapItem item,
                                                            PrimitiveBinder primBinder) throws 
                                                            CJPrimitiveRegistrationException, 
                                                            PrimitiveAssociator.SkipExpression
    {
        SingleValuedAssociation primAssociation;
        try
        {
            // The "~color" child is tried first. Any registration error falls back to the
            // primitive itself, and errors from that second attempt reach the caller.
            primAssociation =
                tagHelper.registerPrimitive(primBinder, item.blockName, item.primitiveName + "/~color"   , item.primitiveId, null);
        }
        catch (CJPrimitiveRegistrationException prex)
        {
            primAssociation =
                tagHelper.registerPrimitive(primBinder, item.blockName, item.primitiveName, item.primitiveId, null);
        }
        catch (PrimitiveAssociator.SkipExpression e)
        {
            throw new PrimitiveAssociator.SkipExpression(e.getMessage());
        }
        
        return primAssociation;
    }

    /**
     * Appends the JavaScript definition of the primitive and returns its ID,
     * or null if the primitive type cannot be represented.
     */
    private String addPrimitive(SingleValuedAssociation primAssociation,
                                JavaScriptCodeBuilder builder,
                                PrimitiveBinder primBinder)
                                throws CJPrimitiveRegistrationException
    {
        String idOfPrimitive = null;
        String primType = builder.getPrimitiveType(primAssociation.getValueType());
        // Enums need a set definition. A failure to register one propagates, and the item ends up
        // unbound.
        if (primType == "PrimitiveEnum")
        {
            SetDefinitionAssociation setDefReg =
                tagHelper.registerSetDefinition(primBinder, primAssociation, null, null);
            builder.appendPrimitiveEnum(primAssociation, setDefReg);
        }
        else if (primType == "PrimitiveBoolean")
        {
            // a set definition is optional here
            try
            {
                SetDefinitionAssociation setDefReg =
                    tagHelper.registerSetDefinition(primBinder, primAssociation, null, null);
                builder.appendPrimitiveSetDefinition(setDefReg);
            }
            catch (CJPrimitiveRegistrationException e)
            {
                // This is fine, just continue to register the primitive as a boolean.
            }
            builder.appendPrimitiveBoolean(primAssociation);
        }
        else if (primType == "PrimitiveNumber")
        {
            builder.appendPrimitiveNumber(primAssociation);
        }
        else if (primType == "PrimitiveString")
        {
            builder.appendPrimitiveCharStr(primAssociation);
        }
        else
        {
            // This is a primitive cannot be represented by JavaScript -- do not register.
            return null;
        }
        // Ends the statement written by the append call above. The early return for unsupported
        // types writes nothing.
        builder.append(";\n");
        idOfPrimitive = primAssociation.getId();
        return idOfPrimitive;
    }

    /* (non-Javadoc)
     * @see com.callazo.green.web.jsp.tags.TagBase#doRelease()
     */
    protected void doRelease()
    {
        // Clears every attribute so that a reused tag instance does not carry values into its next
        // use.
        theimg     = null;
        width      = null;
        height     = null;
        usemap     = null;
        mapinfo    = null;
        usecolor   = null;
        processvalue = null;
    }
}
