/*
 * Builds one page (facet) of an action instance, either from an addon Page or from a definition
 * CoreNode, and keeps its URL, disabled and hidden state in a wrapped ActionInfo. When no
 * ActionInfo is supplied, getDefaultActionInfo reads it from the JSP or servlet file under the web
 * root and fills it from the parent instance's names and this facet's name, so parent and name
 * must be set first. While the session's time machine is running, the constructors adjust the
 * hidden flag. Equality depends only on the wrapped ActionInfo.
 */
package com.callazo.green.web.actionset;

import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.JspActionInfo;
import com.callazo.green.core.pagebuilders.ServletActionInfo;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * A Facet represents one page of an action instance, such as "History" or "Properties".
 */
public class Facet
{
  private String displayName;
  private String name;
  private String hovertext;

  /**
   * Privilege number checked by hasViewPriv; 0 skips the check, and the definition-node
   * constructor falls back to 0 when PRIV_VIEW is missing.
   */
  private int viewPriv = 1000;

  private ActionInfo actionInfo;

  private ActionInstance parent;

  private boolean isServlet = false;

  public Facet(Page page, ActionInfo actionInfo, UserSession us)
  {
    this.name = page.getName();
    this.displayName = page.getDisplayName();
    this.hovertext = page.getHoverText();
    this.viewPriv = page.getViewPrivilege();
    this.actionInfo = actionInfo;
    // This sets the passed ActionInfo itself, and it can also unhide it: hidden becomes exactly
    // the opposite of whether the page is allowed in timelapse.
    if (isTimeMachineActive(us)) {
      this.actionInfo.setHidden(!page.isAllowedInTimelapse());
    }
  }

  public Facet(Page page, ActionInstance instance, UserSession us)
  {
    // Parent and name must be set before getDefaultActionInfo runs, because it copies the parent's
    // action, category and instance names and this facet's name into the info.
    parent = instance;
    this.name = page.getName();
    this.displayName = page.getDisplayName();
    this.hovertext = page.getHoverText();
    this.viewPriv = page.getViewPrivilege();
    // The page URL becomes the base URL, with the servlet, disabled and hidden flags all false.
    actionInfo = getDefaultActionInfo(page.getURL().toString(), false, false, false);
    if (isTimeMachineActive(us)) {
      this.actionInfo.setHidden(!page.isAllowedInTimelapse());

    }
  }

  /**
   * Creates a facet from its definition node.
   * @param facetDefNode the CoreNode that defines this action
   */

  Facet(ActionInfo info, CoreNode facetDefNode, ActionInstance actionInstance) {
    parent = actionInstance;

    displayName = facetDefNode.getDisplayName();
    hovertext = "";
    // Hover text stays "" unless the node has a key, which is then looked up in the HoverText
    // bundle for the operator's locale.
    if (facetDefNode.hasAttribute(CoreNode.HOVER_TEXT_KEY)) {
      PropertyResource pr = new PropertyResource(facetDefNode.getSession().getOperator().getUserLocale(), "HoverText"); // NON-NLS
      String key = facetDefNode.getAttribute(CoreNode.HOVER_TEXT_KEY);
      if (key != null)
        hovertext = pr.lookup(key);
    }
    name = facetDefNode.getReferenceName();
    // With no supplied info, the node's value string and its IS_SERVLET, DISABLED and HIDDEN
    // attributes build one.
    if (info == null) {
      info = getDefaultActionInfo(facetDefNode.getValueString(),
              facetDefNode.getBooleanAttribute(CoreNodeConstants.IS_SERVLET),
              facetDefNode.getBooleanAttribute(CoreNodeConstants.DISABLED),
              facetDefNode.getBooleanAttribute(CoreNodeConstants.HIDDEN));
    }
    // Unlike the Page constructors, time-machine mode here can only hide, never unhide.
    info.setHidden(isHiddenForTimeMachine(facetDefNode, info.isHidden()));

    // The servlet flag follows the info's type, so hasPath and doesBaseDocumentExist return true
    // for it.
    if (info instanceof ServletActionInfo)
      isServlet = true;
    viewPriv = facetDefNode.getIntAttribute(CoreNode.PRIV_VIEW, 0);
    // A supplied info with no base URL takes the node's value string.
    if (info.getBaseUrl() == null)
      info.setBaseUrl(facetDefNode.getValueString());
    actionInfo = info;
  }

  /**
   * Example: SHOW_IN_MODE "normal,tm" keeps the facet visible in time-machine mode, while a
   * missing attribute ("") hides it; an already hidden facet stays hidden.
   */
  private boolean isHiddenForTimeMachine(CoreNode facetDefNode, boolean isAlreadyHidden)
  {
    if (!isAlreadyHidden) {
      if (isTimeMachineActive(facetDefNode.getSession().getUserSession())) {
        boolean showInTimeMachineMode = facetDefNode.getAttribute(CoreNodeConstants.SHOW_IN_MODE, "").contains("tm");
        isAlreadyHidden = isAlreadyHidden || !showInTimeMachineMode;
      }
    }
    return isAlreadyHidden;
  }

  private boolean isTimeMachineActive(UserSession us)
  {
    // Sessions that are not WebBrowserSession never count as being in time-machine mode.
    if (us instanceof WebBrowserSession)
      return ((WebBrowserSession)us).isTimeMachineStarted();
    return false;
  }

  private ActionInfo getDefaultActionInfo(String baseUrl, boolean isServlet, boolean isDisabled, boolean isHidden)
  {
    try {
      String jspFilePath = baseUrl;
      // A null URL resolves to the web root directory itself, but the info keeps the null base
      // URL, so isDisabled reports true.
      if (jspFilePath == null)
        jspFilePath = "";
      ActionSetFileInfo jspFileInfo = ActionSetFileInfo.getFileInfo(
              new File(CJProduct.getWebrootDir(),
                      jspFilePath
              ), isServlet);
      // Only the first ActionInfo listed for the file is used.
      ActionInfo info = (ActionInfo) jspFileInfo.getActionInfo().get(0);
      info.setAction(parent.getParentActionCategory().getParentAction().getName());
      info.setActionCategory(parent.getParentActionCategory().getName());
      info.setActionInstance(parent.getName());
      info.setFacet(name);
      info.setBaseUrl(baseUrl);
      info.setDisabled(isDisabled);
      info.setHidden(isHidden);
      return info;
    } catch (CJInvalidFileException e) {
      // An invalid file yields a hidden placeholder info for the "lvl5" UI type instead of an
      // exception.
      ActionInfo info = new JspActionInfo(null, null, null, null, null, false, "lvl5");
      info.setHidden(true);
      return info;
    }
  }

  public String getDisplayName()
  {
    return displayName;
  }

  @NotNull
  public String getHoverText()
  {
    return hovertext==null?"":hovertext;
  }

  public String getName()
  {
    return name;
  }

  public boolean hasPath(){
    if (isServlet)
      return true;
    return actionInfo.getBaseUrl() != null;
  }

  public boolean doesBaseDocumentExist(UserSession us) {
    if (isServlet)
      return true;
    String action =  parent.getParentActionCategory().getParentAction().getName();
    if (action.equalsIgnoreCase("graphics") || action.equalsIgnoreCase("properties")) {
      // Only the graphics and properties actions check that the document exists for the operator
      // and UI type; all other actions report true.
      return actionInfo.checkActionInfoExistence(us.getOperator(), us.getUITypeString());
    }
    return true;
  }
  public String getBaseDocumentPath(){
    return actionInfo.getFileInfo().getNameRelativeToRoot();
  }

  public String getPath(UserSession us)
  {
    return actionInfo.getRelativeUri(us.getOperator(), us.getUITypeString());
  }

  public ActionInfo getActionInfo(){
      return actionInfo;
  }

  public boolean isDisabled()
  {
    // a facet without a base URL is disabled
    if (actionInfo.getBaseUrl() == null)
      return true;
    return actionInfo.isDisabled();
  }


  public boolean isHidden() {
    return actionInfo.isHidden();
  }

  
  /**
   * Check the privileges on this facet for the given node.
   * @param node the node to validate privileges for access to this faacet
   * @return true if has priv
   */
  public boolean hasViewPriv(CoreNode node) {
    // Zero means no privilege is required.
    if (viewPriv==0)
      return true;
    else
      return node.hasFuncPriv(viewPriv);
  }


  /**
   * Returns the action instance this facet belongs to.
   * @return the parent action instance
   */
  public ActionInstance getParentActionInstance() {
    return parent;
  }

  /**
   * Sets the action instance this facet belongs to.
   * @param instance The instance that this facet should us as its parent.
   */
  void setParent(ActionInstance instance) {
    this.parent = instance;
  }

  /**
   * Print the information about this basic facet.
   * @return useful for debugging
   */
  public String toString() {
    // Calls isDisabled, so a missing base URL prints disabled=true.
    return this.getName()+" ("+this.getDisplayName()+") disabled="+
            this.isDisabled()+" basepath="+actionInfo.getBaseUrl();
  }


  public boolean equals(Object obj) {
    if (obj instanceof Facet) {
      Facet f = (Facet)obj;
        if (f != null && actionInfo.equals(f.actionInfo))
          return true;
    }
    return false;
  }

}
