/*
 * Renders a microblock string for a small-screen session by supplying output hooks to
 * MicroBlockStringParser, and toHTML returns that parser's getOutput result. The formatting hooks
 * emit bold tags, spaces around table cells and escaped '$' characters, while line breaks, tables,
 * rows, links and no-break sections emit nothing. For each primitive in the string,
 * generateControlCode builds a control tag, either from an explicit "control" parameter through
 * getControlByName or from the primitive's data type through getControlByType. It configures the
 * tag with the session, block name, primitive name and parameters, then appends the code the tag
 * writes.
 */
package com.callazo.green.web.jsp.wap;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.DataType;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.MicroBlockStringParser;
import com.callazo.green.web.jsp.tags.TagBACnetoid;
import com.callazo.green.web.jsp.tags.TagBase;
import com.callazo.green.web.jsp.tags.TagButton;
import com.callazo.green.web.jsp.tags.TagCharStr;
import com.callazo.green.web.jsp.tags.TagDate;
import com.callazo.green.web.jsp.tags.TagDroplist;
import com.callazo.green.web.jsp.tags.TagMinSec;
import com.callazo.green.web.jsp.tags.TagNumber;
import com.callazo.green.web.jsp.tags.TagOctetStr;
import com.callazo.green.web.jsp.tags.TagTextToggle;
import com.callazo.green.web.jsp.tags.TagTime;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.CharArrayWriter;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * This class represents a microblock string visible to the user along with any necessary
 * context to fill out the microblock controls.  After creating an instance the micro block
 * may be converted to HTML code using the toHTML() method.
 *
 */
public class WapMicroBlockContext extends
    MicroBlockStringParser {
  private static final CJTrace trace = new CJTrace(WapMicroBlockContext.class);

  /**
   * Supplies the current location against which primitive expressions are evaluated, and the UI
   * type used when escaping '$'.
   */
  private SmallTextUserSession userSession;
  private String blockName;
  /**
   * Passed to the constructor of every control tag created here.
   */
  private PageContext pageContext;

  public WapMicroBlockContext(SmallTextUserSession userSession, String blockName, String microBlockString,
      PageContext pageContext) {
    super(microBlockString);
    this.blockName = blockName;
    this.userSession = userSession;
    this.pageContext = pageContext;
  }

  public String getMicroBlockName() { return blockName; }

  protected CoreNode getLocation() {
    return userSession.getCurrentLocation();
  }

  public String toHTML() {
    return getOutput();
  }

  protected void beginBold(StringBuffer codeString) {
    codeString.append("<b>");
  }

  protected void endBold(StringBuffer codeString) {
    codeString.append("</b>");
  }

  protected void insertAll(StringBuffer codeString, char character) {
    codeString.append(character);
  }

  protected void insertCR(StringBuffer codeString) {
  }

  /**
   * Turns one primitive reference into control markup. If creating the control throws a
   * JspException, the error is logged and writer is still the empty one created above, so nothing
   * is appended for that primitive.
   */
  protected void generateControlCode(StringBuffer codeString, PrimitiveInfo primitiveInfo) {
    CharArrayWriter writer = new CharArrayWriter();
    String controlTypeName = (String)primitiveInfo.parameterList.get("control");
    if(trace.detail)
      trace.info("Found control with blockname=\"" + blockName + "\"and primname=\""
        + primitiveInfo.primitiveName + "\" The user specified the "
        + "\"" + controlTypeName + "\" " + "control.");
    try {
      if (controlTypeName != null)
      {
        // Removed so that the parameters handed to the tag no longer carry the control choice;
        // this changes the table held by the caller's PrimitiveInfo.
        primitiveInfo.parameterList.remove("control");
        writer = getControlByName(userSession, blockName, primitiveInfo.primitiveName, primitiveInfo.parameterList, controlTypeName);
      }
      else
      {
        writer = getControlByType(userSession, blockName, primitiveInfo.primitiveName, primitiveInfo.parameterList);
      }

    }
    catch (JspException ex)
    {
      trace.error("Trouble creating a control from the microblock context", ex);
    }
    codeString.append(writer.toString());
  }

  /**
   * Chooses the tag class by case-insensitive name; an unrecognised name is logged and yields an
   * empty writer rather than an exception.
   */
  public CharArrayWriter getControlByName(PlatformUserSession userSession, String blockName, String primitiveName,
      Hashtable parameterList, String controlType) throws JspException {

    TagBase tag = null;

    if(controlType.equalsIgnoreCase("button")) {
      tag = new TagButton(pageContext);
    }
    else if(controlType.equalsIgnoreCase("charstr")) {
      tag = new TagCharStr(pageContext);
    }
    else if(controlType.equalsIgnoreCase("date")) {
      tag = new TagDate(pageContext);
    }
    else if(controlType.equalsIgnoreCase("number")) {
      tag = new TagNumber(pageContext);
    }
    else if(controlType.equalsIgnoreCase("droplist")) {
      tag = new TagDroplist(pageContext);
    }
    else if(controlType.equalsIgnoreCase("bacnetoid")) {
      tag = new TagBACnetoid(pageContext);
    }
    else if(controlType.equalsIgnoreCase("octetstr")) {
      tag = new TagOctetStr(pageContext);
    }
    else if(controlType.equalsIgnoreCase("time")) {
      tag = new TagTime(pageContext);
    }
    else if(controlType.equalsIgnoreCase("minsec")) {
      tag = new TagMinSec(pageContext);
    }
    else if(controlType.equalsIgnoreCase("texttoggle")) {
      tag = new TagTextToggle(pageContext);
    }
    else {
      trace.error("Control type \"" + controlType + "\" is not valid");
      return new CharArrayWriter(0);
    }

    // The four setters run before generateCode so the tag has its parameters, session, block and
    // primitive when it writes.
    tag.setParameters(parameterList);
    tag.setUserSession(userSession);
    tag.setBlockname(blockName);
    tag.setPrimname(primitiveName);

    CharArrayWriter writer = new CharArrayWriter();

    tag.generateCode(writer);

    return writer;


  }
  
  /**
   * Builds the primitive expression from the block and primitive names, so block "b" and primitive
   * "p" give "b/p", and a null block uses the primitive name alone. The expression is evaluated
   * against the current location to get the node and its type. An evaluation failure is logged and
   * yields an empty writer.
   */
  public CharArrayWriter getControlByType(PlatformUserSession userSession, String blockName, String primitiveName, Hashtable parameterList) throws JspException {

    int nodeType = 0;
    TagBase tag = null;

    String primitiveExpression;
    if (blockName != null) {
        primitiveExpression = blockName + "/" + primitiveName;
    }
    else
    {
        primitiveExpression = primitiveName;
    }
    CoreNode.ExpInfo expInfo;
    try
    {
        expInfo = userSession.getCurrentLocation().evalToExpInfo(primitiveExpression);
        nodeType = PrimitiveBinder.getExpNodeType(expInfo);
    } catch(CoreExpressionException exception) {
      trace.error("Control not created", exception);
      return new CharArrayWriter(0);
    }

    // pick the control from the primitive's data type
    switch ( DataType.getDataType((short)nodeType) ) {
      case 1:{
          try {
            // A droplist is used when the node has a non-empty definition attribute or its
            // definition attribute node has a non-zero dbid; any exception during this check falls
            // back to a button.
            String anyString = expInfo.node.getAttribute( CoreNodeConstants.DEFINITION );
            if( !((anyString == null) || (anyString.length() <= 0)) ||
              expInfo.node.getCoreNodeAttribute( CoreNodeConstants.DEFINITION ).getDbid() != 0 ) {
              tag = new TagDroplist(pageContext);
            } else {
              tag = new TagButton( pageContext );
            }
          } catch( Exception ex ) {
              tag = new TagButton(pageContext);
          }
      } break;

      case 3: {
        // Within this data type, one specific node type gets a minute-second control and all
        // others use the number control.
        if( nodeType == 334 ){
          tag = new TagMinSec( pageContext );
        } else {
          tag = new TagNumber( pageContext );
        }
	  } break;

      case 4:
      case 5:
      case 6: {
        tag = new TagNumber( pageContext );
	  } break;

      case 7: {
        tag = new TagOctetStr( pageContext );
	  } break;

      case 8: {
        tag = new TagCharStr( pageContext );
	  } break;

      case 9: {
        tag = new TagDroplist( pageContext );
	  } break;

      case 10: {
        tag = new TagDate( pageContext );
	  } break;

      case 11: {
        tag = new TagTime( pageContext );
	  } break;

      case 12: {
        tag = new TagBACnetoid( pageContext );
	  } break;

      default: {
        tag = new TagCharStr( pageContext );
      }
    }

    tag.setParameters(parameterList);
    tag.setUserSession(userSession);
    tag.setBlockname(blockName);
    tag.setPrimname(primitiveName);

    CharArrayWriter writer = new CharArrayWriter();

    tag.generateCode(writer);

    return writer;
  }

  protected void startNormalText(StringBuffer codeString) {
  }

  protected void endNormalText(StringBuffer codeString) {
  }

  protected void insertCharacter(StringBuffer codeString, char character) {
    // '$' has a special meaning in WML, so it is escaped depending on the UI type
    if (character == '$' ) {
      // '$' is written as "$$" for the "wap" UI type and as "&dol;" for "html"; for any other UI
      // type nothing is written for it, and every other character is copied unchanged.
      if( userSession.getUIType().equals( "wap" ) ) {
        codeString.append( "$$" );
      } else if( userSession.getUIType().equals( "html" ) ) {
        codeString.append( "&dol;" );
      }// wap
    } else {
      codeString.append(character);
    }// $
  }

  protected void beginTable(StringBuffer codeString) {
  }

  protected void endTable(StringBuffer codeString) {
  }

  protected void beginTableRow(StringBuffer codeString) {
  }

  protected void endTableRow(StringBuffer codeString) {
  }

  /**
   * Table cells are set apart by spaces only, since the table and row hooks emit no markup.
   */
  protected void beginTableCell(StringBuffer codeString) {
    codeString.append(" ");
  }

  protected void endTableCell(StringBuffer codeString) {
    codeString.append(" ");
  }

  protected void beginNoBreak(StringBuffer codeString) {
  }

  protected void endNoBreak(StringBuffer codeString) {
  }

  protected void beginShowAll(StringBuffer codeString) {
  }

  protected void endShowAll(StringBuffer codeString) {
  }

  protected void beginLinkCode(StringBuffer codeString, LinkInfo linkInfo) {
  }

  protected void endLinkCode(StringBuffer codeString) {
  }
}
