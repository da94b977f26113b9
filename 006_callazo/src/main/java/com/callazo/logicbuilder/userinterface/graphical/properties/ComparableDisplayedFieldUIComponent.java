/*
 * Adapts a DisplayedFieldUIComponent so that property-page components can be sorted. compareTo
 * ranks two wrappers by the text each one shows. Every other method hands the call straight to the
 * wrapped component, so sorting the wrappers leaves the components' behaviour untouched. The
 * wrapped component stays reachable for callers that need its own type.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * Wraps a displayed field's component so that it can be sorted by the text it shows (a choice
 * component's picked choice, else its field's value), ignoring case. Everything else is the
 * wrapped component's.
 */
public class ComparableDisplayedFieldUIComponent implements DisplayedFieldUIComponent, Comparable<ComparableDisplayedFieldUIComponent> {
    /**
     * Fixed at construction; every delegated call goes to it, and getShownText reads it.
     */
    private final DisplayedFieldUIComponent realDisplayedFieldUIComponent;

    public ComparableDisplayedFieldUIComponent(DisplayedFieldUIComponent realDisplayedFieldUIComponent) {
        this.realDisplayedFieldUIComponent = realDisplayedFieldUIComponent;
    }

    public DisplayedFieldUIComponent getRealDisplayedFieldUIComponent() {
        return realDisplayedFieldUIComponent;
    }

    /**
     * Case is ignored, so "alpha" sorts before "Beta"; a plain compareTo would put "Beta" first,
     * because uppercase letters come before lowercase ones. Texts that differ only in case compare
     * as 0, and a sort treats them as equal.
     */
    public int compareTo(ComparableDisplayedFieldUIComponent other) {
        return getShownText().compareToIgnoreCase(other.getShownText());
    }

    private String getShownText() {
        String text;
        // The instanceof check is on the wrapped component, not the wrapper, so a choice component
        // is read through its picked choice rather than its field's value.
        if (realDisplayedFieldUIComponent instanceof ChoiceUIComponent)
            text = ((ChoiceUIComponent) realDisplayedFieldUIComponent).getSelectedChoiceText();
        else
            text = getDisplayedField() == null ? null : getDisplayedField().getValue();
        // A null text, from a choice with nothing picked or a field that is absent or has no
        // value, becomes the empty string. That keeps compareToIgnoreCase from meeting null, and
        // such components sort before any that show text.
        return text == null ? "" : text;
    }

    public void setDisplayedField(DisplayedField displayedField) {
        realDisplayedFieldUIComponent.setDisplayedField(displayedField);
    }

    public DisplayedField getDisplayedField() {
        return realDisplayedFieldUIComponent.getDisplayedField();
    }

    public JComponent getComponent() {
        return realDisplayedFieldUIComponent.getComponent();
    }

    public boolean addDisplayedFieldUIComponentChangeListener(DisplayedFieldUIComponentChangeListener listener) {
        return realDisplayedFieldUIComponent.addDisplayedFieldUIComponentChangeListener(listener);
    }

    public boolean removeDisplayedFieldUIComponentChangeListener(DisplayedFieldUIComponentChangeListener listener) {
        return realDisplayedFieldUIComponent.removeDisplayedFieldUIComponentChangeListener(listener);
    }

    public void setDefinitionMode(SelectionListener selectionListener) {
        realDisplayedFieldUIComponent.setDefinitionMode(selectionListener);
    }

    public void highlight(boolean isHighlighted, Color highlightColor) {
        realDisplayedFieldUIComponent.highlight(isHighlighted, highlightColor);
    }

    public void setFocus() {
        realDisplayedFieldUIComponent.setFocus();
    }

    public void finished() {
        realDisplayedFieldUIComponent.finished();
    }

    public void update() {
        realDisplayedFieldUIComponent.update();
    }

    public void setEditable(boolean editable) {
        realDisplayedFieldUIComponent.setEditable(editable);
    }

    public Object getActualUIObject() {
        return realDisplayedFieldUIComponent.getActualUIObject();
    }
}
