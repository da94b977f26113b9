package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * An assistant for displaying an icon and assisting with marking a displayed field as read-only.
 */
public class ReadOnlyAssistant
{
    private JComponent mainPanel; //contains lockedLabel and wrappedComponent
    private JLabel lockedLabel;
    private JPopupMenu lockedLabelPopup;

    private ToggleReadOnlyAction mainToggleReadOnlyAction;
    private JMenuItem mainToggleReadOnlyMenuItem;
    private ToggleReadOnlyAction lockedLabelToggleReadOnlyAction;
    private JMenuItem lockedLabelMenuItem;

    private PropertyDisplayedField displayedField;
    private LanguageInfo languageInfo;
    private boolean useSmallSize;
    private boolean isEnabled = true;
    private static ImageIcon disabledImage;
    private static ImageIcon disabledSmallImage;
    private Mode mode;
    private JComponent wrappedComponent;

    public ReadOnlyAssistant(LanguageInfo languageInfo)
    {
        this(languageInfo, false);
    }

    public ReadOnlyAssistant(LanguageInfo languageInfo, boolean useSmallSize)
    {
        this.languageInfo = languageInfo;
        this.useSmallSize = useSmallSize;

        mode = new RegularMode();
    }

    public boolean useSmallSize()
    {
        return useSmallSize;
    }

    public void setUseSmallSize(boolean useSmallSize)
    {
        this.useSmallSize = useSmallSize;
    }

    public boolean isEnabled()
     {
         return isEnabled;
     }

     public void setEnabled(boolean enabled)
     {
         isEnabled = enabled;
         updateMenuItemState();
     }

    /**
     * Requires wrapComponent to have run first, since indicateLocked touches lockedLabel. A field
     * that is not a PropertyDisplayedField is ignored, and any previously set field stays.
     */
    public void setDisplayedField(DisplayedField displayedField)
    {
        if (displayedField instanceof PropertyDisplayedField)
        {
            this.displayedField = (PropertyDisplayedField)displayedField;
        }
        mode.indicateLocked();
    }

    /**
     * Creates the main component -- a JPanel which holds both the wrapped component and the lock icon.
     * @param wrappedComponent the component to wrap
     */
    public void wrapComponent(JComponent wrappedComponent)
    {
        // Must be assigned before the WrappingPanel is created, because the JPanel constructor
        // installs look-and-feel colors through the overridden setForeground, which reads this
        // field.
        this.wrappedComponent = wrappedComponent;
        mainPanel = new WrappingPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        lockedLabel = new JLabel();
        if (!useSmallSize)
            lockedLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));

        // The lock label goes first, so the icon sits to the left of the wrapped component along
        // the X axis.
        mainPanel.add(lockedLabel);
        mainPanel.add(wrappedComponent);

        // Hidden until a mode's indicateLocked decides the field should show a lock.
        lockedLabel.setVisible(false);

        lockedLabel.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                // Only a right-button release opens the lock popup; other buttons are ignored.
                if (e.getButton() == MouseEvent.BUTTON3)
                    showLockPopup(e.getPoint());
            }
        });
    }

    /**
     * Creates a JPanel that implements the set foreground method such that setting the
     * foreground of the wrapping panel sets the foreground of the wrapped panel.
     */
    private class WrappingPanel extends JPanel
    {
        /**
         * Forwards the color without calling super, so the panel's own foreground is left
         * unchanged.
         */
        public void setForeground(Color fg)
        {
            wrappedComponent.setForeground(fg);
        }
    }

    private void showLockPopup(Point point)
    {
        createLockedLabelPopupIfNecessary();
        updateMenuItemState();
        lockedLabelPopup.show(lockedLabel, point.x, point.y);
    }

    /**
     * Creates the locked popup menu. Make sure updateToggleMenuItemText() is called
     * at some point before this popup makes it to the screen (the PopupMenuListener does this).
     */
    public void createLockedLabelPopupIfNecessary()
    {
        if (lockedLabelPopup != null)
            return;
        lockedLabelPopup = new JPopupMenu();
        lockedLabelToggleReadOnlyAction = new ToggleReadOnlyAction(languageInfo);
        lockedLabelMenuItem = new InternationalizedMenuItem(lockedLabelToggleReadOnlyAction, languageInfo, 1);
        lockedLabelPopup.add(lockedLabelMenuItem);

        /*
         * Calling mode.updateToggleMenuItemText(lockedLabelMenuItem) each time the popup
         * menu is opened is required to ensure that the menu's display label is up to date.
         *
         * This is necessary since the menu item shows either "Mark as Read-Only" or
         * "Mark as Modifiable" depending on the state of the property. The property
         * can be changed in ways that don't involve the locked label's popup menu.
         * For example, the right-click mouse context menu also enables presenting a
         * "Mark as Read-Only" option. So if that mouse context menu is invoked and this
         * popup is invoked afterwards without the updateToggleMenuItemText() being called
         * beforehand, then the displayed information of this menu item would be incorrect.
         */
        lockedLabelPopup.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                mode.updateToggleMenuItemText(lockedLabelMenuItem);
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e){}

            public void popupMenuCanceled(PopupMenuEvent e){}
        });
    }

    /**
     * Returns null before wrapComponent has been called.
     */
    public JComponent getComponent()
    {
        return mainPanel;
    }

    /**
     * Returns false and leaves the menu untouched when the mode disallows the item. Each
     * successful call adds a new item and listener, and the main item fields then refer to the
     * newest ones.
     */
    public boolean appendToMenu(JPopupMenu popupMenu, boolean appendSeparator)
    {
        if (!mode.canAppendToMenu())
            return false;
        mainToggleReadOnlyAction = new ToggleReadOnlyAction(languageInfo);
        mainToggleReadOnlyMenuItem = new InternationalizedMenuItem(mainToggleReadOnlyAction, languageInfo, 1);
        popupMenu.add(mainToggleReadOnlyMenuItem);

        /*
         * Calling mode.updateToggleMenuItemText(mainToggleReadOnlyMenuItem) each time the
         * popup menu is opened is required to ensure that the menu's display label is up to date.
         *
         * This is necessary since the menu item shows either "Mark as Read-Only" or "Mark as Modifiable"
         * depending on the state of the property. The property can be changed in ways that don't involve
         * the right-click mouse context menu that contains this information. For example, the lock
         * icon's popup menu also enables setting the read-only state. So if the lock icon's popup menu
         * is invoked and this popup is invoked afterwards without the updateToggleMenuItemText()
         * being called beforehand, then the displayed information would be incorrect.
         */
        popupMenu.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                mode.updateToggleMenuItemText(mainToggleReadOnlyMenuItem);
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
        // A separator is added only after an item has actually been appended.
        if (appendSeparator)
            popupMenu.addSeparator();
        updateMenuItemState();
        return true;
    }

    private ImageIcon getLockedImage()
    {
        if (useSmallSize)
            return languageInfo.getImageIcon("locked-small.png");
        else
            return languageInfo.getImageIcon("locked.png");
    }


    /**
     * Starts with the "mark-read-only" text. Each mode's updateToggleMenuItemText replaces it when
     * the owning popup opens.
     */
    private class ToggleReadOnlyAction extends InternationalizedAbstractAction
    {
        public ToggleReadOnlyAction(LanguageInfo languageInfo)
        {
            super(languageInfo, "mark-read-only");
        }

        /**
         * Refresh the lock icon right after toggling, so it matches the new state.
         */
        public void actionPerformed(ActionEvent e)
        {
            mode.toggleReadOnly();
            mode.indicateLocked();
        }
    }

    /**
     * Call after setDisplayedField. DefinitionMode works out canBeMarkedAsReadOnly once when it is
     * built, so with no field yet it stays false ("Missing field") until this method is called
     * again.
     */
    public void setDefinitionMode()
    {
        mode = new DefinitionMode();
        // Drops the popup so the next right-click on the lock builds a new popup and menu item.
        lockedLabelPopup = null;

        if (lockedLabelMenuItem != null)
            mode.updateToggleMenuItemText(lockedLabelMenuItem);

        if (mainToggleReadOnlyMenuItem != null)
            mode.updateToggleMenuItemText(mainToggleReadOnlyMenuItem);

        mode.indicateLocked();
    }

    /**
     * Both menu items are created lazily, so either may still be null.
     */
    private void updateMenuItemState()
    {
        if (mainToggleReadOnlyMenuItem != null)
        {
            mainToggleReadOnlyMenuItem.setEnabled(isEnabled);
        }
        if (lockedLabelMenuItem != null)
        {
            lockedLabelMenuItem.setEnabled(isEnabled);
        }
    }

    private class RegularMode implements Mode
    {
        public void indicateLocked()
        {
            // The lock shows only when the field exists, is markable, and is currently read-only.
            if (displayedField == null || !displayedField.isReadOnlyMarkable() || !displayedField.isReadOnly())
            {
                lockedLabel.setVisible(false);
            }
            else
            {
                lockedLabel.setVisible(true);
                lockedLabel.setIcon(getLockedImage());
                lockedLabel.setToolTipText("This field will be marked as read-only and will not be modifiable " +
                        "by the end-user when loaded into " + CJProduct.getDistName() + '.');
            }
        }

        /**
         * Regular mode offers the toggle only for a markable field, so toggleReadOnly and
         * updateToggleMenuItemText can rely on a non-null field.
         */
        public boolean canAppendToMenu()
        {
            if (displayedField == null || !displayedField.isReadOnlyMarkable())
                return false;
            return true;
        }

        public void toggleReadOnly()
        {
            displayedField.setReadOnly(!displayedField.isReadOnly());
        }

        public void updateToggleMenuItemText(JMenuItem menuItem)
        {
            boolean isReadOnly = displayedField.isReadOnly();
            String resourceKey;
            if (isReadOnly)
                resourceKey = "mark-modifiable";
            else
                resourceKey = "mark-read-only";
            menuItem.setText(languageInfo.getText(resourceKey));
        }
    }

    private class DefinitionMode implements Mode
    {
        private boolean canBeMarkedAsReadOnly;

        public DefinitionMode()
        {
            canBeMarkedAsReadOnly = canBeMarkedAsReadOnlyInDefinitionMode();
        }

        /**
         * Always true, even without a field. The item then reads as a question, and toggleReadOnly
         * explains the reason or does nothing.
         */
        public boolean canAppendToMenu()
        {
            return true;
        }

        /**
         * This toggles whether end users may mark the field read-only, not the field's read-only
         * value itself. With a null field it does nothing.
         */
        public void toggleReadOnly()
        {
            if (displayedField == null)
            {
                return;
            }
            else
            {
                if (!canBeMarkedAsReadOnly)
                {
                    String reason = getReasonCannotBeMarkedAsReadOnlyInDefinitionMode();
                    JOptionPane.showMessageDialog(mainPanel, reason);
                }
                else
                {
                    // Definition mode requires the field's editor to be a
                    // MicroblockDefinitionDisplayedFieldEditor; any other editor fails this cast.
                    MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor =
                            (MicroblockDefinitionDisplayedFieldEditor)displayedField.getDisplayedFieldEditor();
                    displayedFieldEditor.enableMarkingReadOnlySupport(displayedField, !displayedField.isReadOnlyMarkable());
                }
            }
        }

        /**
         * Unlike regular mode, the lock shows whenever marking is permitted. It is gray while end
         * users are not yet allowed to mark the field.
         */
        public void indicateLocked()
        {
            if (displayedField == null || !canBeMarkedAsReadOnly)
            {
                lockedLabel.setVisible(false);
            }
            else
            {
                lockedLabel.setVisible(true);
                if (displayedField.isReadOnlyMarkable())
                {
                    lockedLabel.setIcon(getLockedImage());
                    lockedLabel.setToolTipText("This field can be marked as read-only by the end-user.");
                }
                else
                {
                    lockedLabel.setIcon(getDisabledLockedImage());
                    lockedLabel.setToolTipText("This field currently CANNOT be marked as read-only "
                            + "by the end-user, but this option can be enabled.");
                }
            }
        }

        /**
         * The gray icons are cached in static fields, one for each size. Each is built once, for
         * all instances of that size.
         */
        private ImageIcon getDisabledLockedImage()
        {
            if (useSmallSize)
            {
                if (disabledSmallImage == null)
                    disabledSmallImage = new ImageIcon(GrayFilter.createDisabledImage(getLockedImage().getImage()));
                return disabledSmallImage;
            }
            if (disabledImage == null)
            {
                ImageIcon image = getLockedImage();
                disabledImage = new ImageIcon(GrayFilter.createDisabledImage(image.getImage()));
            }
            return disabledImage;
        }

        public boolean canBeMarkedAsReadOnlyInDefinitionMode()
        {
            return getReasonCannotBeMarkedAsReadOnlyInDefinitionMode() == null;
        }

        /**
         * Determines whether a particular value can be marked as read-only.
         * @return a description as to why marking as read-only is not permitted
         * for the value associated with this editor; null if and only if marking
         * as read-only is allowed.
         */
        public String getReasonCannotBeMarkedAsReadOnlyInDefinitionMode()
        {
            if (displayedField == null)
                return "Missing field";

            MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor =
                    (MicroblockDefinitionDisplayedFieldEditor)displayedField.getDisplayedFieldEditor();
            MicroblockDefinitionEditor editor = displayedFieldEditor.getMicroblockDefinitionEditor();
            return editor.isValidToBeReadOnlyMarkable(displayedField.getPropertyPath(), true);
        }

        /**
         * canBeMarkedAsReadOnly is checked first, so a null field never reaches
         * isReadOnlyMarkable.
         */
        public void updateToggleMenuItemText(JMenuItem menuItem)
        {
            String text;
            if (!canBeMarkedAsReadOnly)
                text = "Why isn't this field Markable as Read-Only?";
            else if (displayedField.isReadOnlyMarkable())
                text = "Disallow Marking as Read-Only";
            else
                text = "Allow Marking as Read-Only";
            menuItem.setText(text);
        }
    }


    /**
     * Requires wrapComponent to have been called, since mainPanel is null until then.
     */
    public void setOpaque(boolean isOpaque)
    {
        mainPanel.setOpaque(isOpaque);
    }

    private static interface Mode
    {
        public void indicateLocked();
        public void toggleReadOnly();
        public void updateToggleMenuItemText(JMenuItem menuItem);
        public boolean canAppendToMenu();
    }
}
