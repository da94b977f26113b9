/*
 * Renders the HTML for a discovery table's state column from an entry's UIState attribute. A
 * StateHtmlGenerator for every UIState is built once per handler for the given locale and looked
 * up by state name. getData picks a plain or progress layout, wrapping the generator's icon,
 * styles and text in a shared prefix and suffix.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.GenericContentHandler;
import com.callazo.green.web.util.Item;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StateHtmlContentHandler extends GenericContentHandler {

    private Map<String, StateHtmlGenerator> stateHtmlGenerators = new HashMap<String, StateHtmlGenerator>();

    public StateHtmlContentHandler(String key, DataAttribute attribute, Locale locale) {
        super(key, attribute);
        stateHtmlGenerators = StateHtmlContentHandler.createGenerators(locale);
    }

    public StateHtmlContentHandler(Locale locale) {
        super(DiscoveryDataAttribute.StateHtml.attr());
        stateHtmlGenerators = StateHtmlContentHandler.createGenerators(locale);
    }

    /**
     * The entry must carry a non-null State; for DOWNLOADING it must also carry an Integer
     * Percent, which is unboxed. DeBugMode is optional and counts as false when absent.
     */
    @Override
    public Object getData(DataEntry entry, Item context) {

        UIState state = (UIState)entry.getAttribute(DiscoveryDataAttribute.State.attr());

        boolean isDebugMode = false;
        if(entry.hasAttribute(DiscoveryDataAttribute.DeBugMode.attr())) {
            isDebugMode = (Boolean)entry.getAttribute(DiscoveryDataAttribute.DeBugMode.attr());
        }

        if(state == UIState.DOWNLOADING){
            int percent = (Integer)entry.getAttribute(DiscoveryDataAttribute.Percent.attr());
            return getProgressHtml(state, percent);
        }
        else
            return getHtml(state, isDebugMode);
    }

    public String getHtml(UIState state, boolean isDebugMode) {
        StateHtmlGenerator info = stateHtmlGenerators.get(state.name());
        return createHtmlPrefix(info) + info.getText() + getDebugModeInfo(isDebugMode)+ createHtmlSuffix();
    }

    /**
     * The debug notice is looked up in the system locale, not the locale the generators were built
     * with.
     */
    private String getDebugModeInfo(boolean isDebugMode) {
        if(isDebugMode) {
            PropertyResource pr = new PropertyResource(LanguageManager.getSystemLocale(), "network-messages");
            return "&nbsp;&nbsp;<b><font class=\"stateError\">&#45;&nbsp;" +pr.lookup("Debug_Mode_Controller_Status_Msg")+ "</font></b>";
        }
        else
            return "";
    }

    /**
     * For 40 percent this gives the prefix, then "40% " and the state text, then the suffix,
     * followed by a bar whose inner div has width:40%; the bar sits outside the text div.
     */
    public String getProgressHtml(UIState state, int percent) {
        StateHtmlGenerator info = stateHtmlGenerators.get(state.name());
        return createHtmlPrefix(info) + ((Integer)percent).toString() + "% " + info.getText() + createHtmlSuffix() + getProgressBarHtml(percent);
    }

    private String getProgressBarHtml(int percent) {
        return "<div class=\"TableCtrl-State-bar\"><div class=\"TableCtrl-State-pct\" style=\"width:"+((Integer)percent).toString()+"%;\"></div></div>";
    }

    private String createHtmlPrefix(StateHtmlGenerator info) {
        return "<div class=\"TableCtrl-State-text\"" + info.getHoverHandler() + "><nobr>" + info.getIcon() + "<span class=\"" + info.getTextStyle() + "\"" + info.getClickHandler() + ">";
    }

    private String createHtmlSuffix() {
        return "</span></nobr></div>";
    }

    /**
     * Keys are enum names so that getHtml and getProgressHtml can look up by state.name(); every
     * UIState gets an entry, so a lookup for any state finds a generator.
     */
    private static Map<String,StateHtmlGenerator> createGenerators(Locale locale){
        PropertyResource resource = new PropertyResource(locale, "network-messages");
        Map<String,StateHtmlGenerator> generators = new HashMap<String, StateHtmlGenerator>();
        for(UIState state: UIState.values()){
            StateHtmlGenerator uiStateHtml = new StateHtmlGenerator(state, resource);
            generators.put(state.name(), uiStateHtml);
        }

        return generators;
    }
}
