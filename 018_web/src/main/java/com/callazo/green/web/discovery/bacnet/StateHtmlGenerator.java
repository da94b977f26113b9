/*
 * Precomputes, for one UIState, the localized short status text, the CSS classes and the icon tag
 * that StateHtmlContentHandler joins into markup. It also supplies inline script handlers keyed by
 * the state's name.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.PropertyResource;

public class StateHtmlGenerator {
    UIState state;
    String text = "";
    String textStyle = "stateText";
    String icon = "/_common/lvl5/graphics/main/blank.gif";
    String iconStyle = "stateImg";
    boolean handler = false;

    /**
     * Branches are tried in order and the first match wins. CONFIRMED gets a check icon; changing
     * states get an active style and an upload, download or pending icon; resolvable states get a
     * resolve style and the click handler; actionable states get an action style; error states get
     * an error style and a failure icon. Other states keep the blank icon and plain style, and a
     * missing text lookup becomes an empty string.
     */
    public StateHtmlGenerator(UIState state, PropertyResource resource) {
        this.state = state;

        text = resource.lookup("controller_status_short_" + state.getKey());

        String iconUrl = "/_common/lvl5/graphics/main/blank.gif";
        if(state.equals(UIState.CONFIRMED))
            iconUrl = "/_common/lvl5/graphics/icons/check.gif";
        else if(state.isChanging()){
            textStyle += " stateActive";
            if(state == UIState.UPLOADING){
                iconUrl = "/_common/lvl5/graphics/icons/download/upload.png";
            }
            else if(state == UIState.DOWNLOADING){
                iconUrl = "/_common/lvl5/graphics/icons/download/download.png";

            }
            else{
                iconUrl = "/_common/lvl5/graphics/icons/download/pending.png";
            }
        }
        else if(state.isResolvable()){
            textStyle += " stateResolve";
            handler = true;
        }
        else if(state.isActionable()){
            textStyle += " stateAction";
        }
        else if(state.isError()){
            textStyle += " stateError";
            iconUrl = "/_common/lvl5/graphics/icons/download/failure.png";
        }

        icon = "<img class=\"" +iconStyle+ "\" src=\"" + iconUrl + "\"/>";

        if(text == null) text = "";
    }

    public String getText(){
        return text;
    }

    public String getTextStyle(){
        return textStyle;
    }

    public String getIcon(){
        return icon;
    }
    
    /**
     * Only resolvable states get an onclick, while getHoverHandler is added for every state.
     */
    public String getClickHandler(){
        if(handler)
            return " onclick=\"stateRowHandler_Event(this,'" + state.name() + "')\"";
        return "";
    }

    public String getHoverHandler(){
        return " onmouseover=\"stateRowHandler_HoverText(this,'" + state.name() + "')\"";
    }
}
