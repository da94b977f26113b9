/*
 * Builds the system menu for one operator and turns it into JSON for the browser client. The
 * constructor creates an empty system menu and adds the leading standard entries. It then hands
 * the menu to each registered "system-menu-provider" extension, and finally adds About and Logout.
 * Extensions can therefore place entries relative to the leading ones. Standard entries are keyed
 * "main_" plus a name and run the JavaScript "top.<name>Handler()". Their labels come from the
 * "main" resources in the operator's locale, which also supply the modifier names used when
 * accelerators are serialized.
 */
package com.callazo.green.web.plugin;

import com.callazo.green.addonsupport.web.auth.WebOperatorFactory;
import com.callazo.green.addonsupport.web.menus.Accelerator;
import com.callazo.green.addonsupport.web.menus.Accelerators;
import com.callazo.green.addonsupport.web.menus.Action;
import com.callazo.green.addonsupport.web.menus.MenuEntry;
import com.callazo.green.addonsupport.web.menus.MenuEntryFactory;
import com.callazo.green.addonsupport.web.menus.MenuFactory;
import com.callazo.green.addonsupport.web.menus.MenuInternal;
import com.callazo.green.addonsupport.web.menus.SystemMenuProvider;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.Operator;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.extensionsupport.ExtensionProviderLogger;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMenuAdditions
{
    /**
     * Menu being assembled; it is set in the constructor and read by every later method, including
     * the JSON export.
     */
    private MenuInternal menu;
    /**
     * Resource bundle "main" in the operator's locale; it supplies entry labels and the localized
     * Ctrl/Alt/Shift names.
     */
    private PropertyResource mainResources;

    /**
     * Action whose script calls a top-window function named after the entry, e.g. name "silence"
     * gives "top.silenceHandler()".
     */
    private static class MainAction implements Action
    {
        String mainHandler = "";

        private MainAction(String mainHandler)
        {
            this.mainHandler = mainHandler;
        }

        @Override @NotNull
        public String getJavaScript()
        {
            return "top." + mainHandler + "Handler()";
        }
    }

    public SystemMenuAdditions(Operator coreOperator)
    {
        // The addon-facing operator is passed to extension providers, while the core operator is
        // used here for privilege checks and locale.
        final com.callazo.green.addonsupport.access.Operator operator = WebOperatorFactory.createFromCoreOperator(coreOperator);
        mainResources = new PropertyResource(coreOperator.getUserLocale(), "main");
        menu = MenuFactory.createSystemMenu();

        // Add menus at this point for any that must come first

        addStandardMenuEntriesFirstSet(coreOperator);

        // Pass the menu off to our extensions
        addPluginMenuEntries(operator);

        // Add some more standard menu entries that must show up last

        addStandardMenuEntriesLastSet(coreOperator);
    }

    /**
     * Each provider gets the same menu in list order. Any Throwable from a provider is logged to
     * that provider's own logger and the loop goes on, so one failing extension does not stop the
     * others or the trailing standard entries.
     */
    private void addPluginMenuEntries(final com.callazo.green.addonsupport.access.Operator operator)
    {
        final ExtensionProviderList<SystemMenuProvider> systemMenuProviders = ExtensionManager.getProviderList("system-menu-provider", SystemMenuProvider.class);

        // updateMenu on all providers in the list.
        if (!systemMenuProviders.isEmpty())
        {
            for (SystemMenuProvider provider : systemMenuProviders)
            {
                try
                {
                    provider.updateMenu(operator, menu);
                }
                catch (Throwable e)
                {
                    ExtensionProviderLogger.getForProvider(provider).println("Exception thrown while updating system menu", e);
                }
            }
        }
    }

    /**
     * afterThis holds the key of the last entry placed, so each optional entry lands right after
     * the previous one present. E.g. without privilege 212 but with tree setup supported and
     * privilege 214, "main_systemSetup" goes after "main_silence".
     */
    private void addStandardMenuEntriesFirstSet(Operator coreOperator)
    {
        // First we come up with the Silence tag.
        menu.addMenuEntry(createStandardEntry("silence", "Silence")).first();

        String afterThis = "main_silence";

        if (coreOperator.hasFunctionalPrivilege(212))
        {
            menu.addMenuEntry(createStandardEntry("manual", "Manual_Command", Accelerators.ctrl('M'))).after(afterThis);
            afterThis = "main_manual";
        }

        if (Feature.TreeSetupDialog.isSupported() && coreOperator.hasFunctionalPrivilege(214))
        {
            menu.addMenuEntry(createStandardEntry("systemSetup", "Setup_Tree")).after(afterThis);
            afterThis = "main_systemSetup";
        }

        // Options goes after whichever entry was placed last; afterThis is not advanced because
        // nothing else follows in this set.
        if (Feature.OptionsDialog.isSupported() || Feature.ConfigOptionsDialog.isSupported())
        {
            menu.addMenuEntry(createStandardEntry("options", "Options")).after(afterThis);
        }
    }

    private void addStandardMenuEntriesLastSet(Operator coreOperator)
    {
        // About is positioned by the logout key, and logout itself is pinned as the last entry.
        menu.addMenuEntry(createStandardEntry("about", "About")).before("main_logout");
        menu.addMenuEntry(createStandardEntry("logout", "Logout")).last();
    }

    /**
     * The same name forms the key ("main_" + name) and selects the JavaScript handler, so renaming
     * an entry changes both.
     */
    private MenuEntry createStandardEntry(String name, String displayKey)
    {
        return MenuEntryFactory.newEntry("main_" + name).display(mainResources.lookup(displayKey)).action(new MainAction(name)).create();
    }

    private MenuEntry createStandardEntry(String name, String displayKey, Accelerator accelerator)
    {
        return MenuEntryFactory.newEntry("main_" + name).display(mainResources.lookup(displayKey)).action(new MainAction(name)).accelerator(accelerator).create();
    }

    public List<MenuEntry> getMenuEntries()
    {
        return menu.getMenuEntries();
    }

    /**
     * Each entry becomes an object with "key", "text", an optional "acc" and an optional "action".
     * An entry that throws while converting is logged and left out, so the array can be shorter
     * than the menu. A null menu gives "[]".
     */
    public String getJSONMenus()
    {
        JSONArray arrayData = new JSONArray();

        if (menu != null)
        {
            for (MenuEntry entry : menu.getMenuEntries())
            {
                try
                {
                    JSONObject next = new JSONObject();
                    next.put("key", entry.getKey());
                    next.put("text", entry.getDisplayText());

                    if (entry.hasAccelerator())
                    {
                        JSONObject acc = new JSONObject();
                        acc.put("text", Character.toString(entry.getAccelerator().getKeyChar()).toUpperCase());
                        // The key code is the code point of the uppercased character, e.g.
                        // accelerator 'm' gives text "M" and key 77.
                        acc.put("key", Character.toString(entry.getAccelerator().getKeyChar()).toUpperCase().codePointAt(0));
                        acc.put("modText", acceleratorModifierDisplayName(entry.getAccelerator().getModifier()));
                        acc.put("modEvent", acceleratorModifierToEventProperty(entry.getAccelerator().getModifier()));
                        next.put("acc", acc);
                    }

                    if (entry.hasAction())
                    {
                        next.put("action", entry.getAction().getJavaScript());
                    }

                    arrayData.put(next);
                }
                catch (Throwable e)
                {
                    CJProduct.logFault("Error converting provided system menu entry to JSON", e);
                }
            }
        }

        return arrayData.toString();
    }

    /**
     * E.g. ctrl('M') renders as the localized Ctrl name plus "+M"; an entry with no accelerator
     * gives an empty string.
     */
    @NotNull
    public String createAcceleratorDisplay(MenuEntry entry)
    {
        if (entry.hasAccelerator())
        {
            Accelerator accel = entry.getAccelerator();
            return acceleratorModifierDisplayName(accel.getModifier()) + "+" + Character.toString(accel.getKeyChar()).toUpperCase();
        }
        else
        {
            return "";
        }
    }

    /**
     * Only CTRL, ALT and SHIFT are mapped; any other modifier value ends in a RuntimeException.
     */
    @NotNull
    private String acceleratorModifierDisplayName(@NotNull Accelerator.Modifier modifier)
    {
        switch(modifier)
        {
            case CTRL:
                return mainResources.lookup("Ctrl");
            case ALT:
                return mainResources.lookup("Alt");
            case SHIFT:
                return mainResources.lookup("Shift");
        }
        throw new RuntimeException("unknown case in enum Accelerator.Modifier");
    }

    /**
     * Maps the modifier to the matching keyboard-event property name that is sent to the client as
     * "modEvent".
     */
    @NotNull
    private String acceleratorModifierToEventProperty(@NotNull Accelerator.Modifier modifier)
    {
        switch(modifier)
        {
            case CTRL:
                return "ctrlKey";
            case ALT:
                return "altKey";
            case SHIFT:
                return "shiftKey";
        }
        throw new RuntimeException("unknown case in enum Accelerator.Modifier");
    }
}
