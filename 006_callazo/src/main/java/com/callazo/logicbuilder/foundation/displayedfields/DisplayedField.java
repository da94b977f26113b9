package com.callazo.logicbuilder.foundation.displayedfields;

/**
 * One field of a property page: a value shown to the user and the user interface piece that
 * shows it.
 */
public interface DisplayedField {

    /**
     * Gives the field the user interface piece that shows it.
     */
    void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction);

    /**
     * The user interface piece that shows a displayed field.
     */
    interface DisplayedFieldUIInteraction {

        /**
         * Shows the field's current value again.
         */
        void update();

        void setEditable(boolean editable);

        /**
         * @return the user interface object (for example a Swing component).
         */
        Object getActualUIObject();
    }
}
