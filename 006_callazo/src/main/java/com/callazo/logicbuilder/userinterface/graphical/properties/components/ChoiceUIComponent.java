package com.callazo.logicbuilder.userinterface.graphical.properties.components;

/**
 * A component that shows its field as a pick among choices: its value is read and set as the
 * text of the picked choice.
 */
public interface ChoiceUIComponent {

    /** Picks the choice whose text is given. */
    void setSelectedChoiceIndex(String choiceText);

    String getSelectedChoiceText();
}
