/*
 * Builds the JSON object for the common header by string concatenation: an optional message, then
 * a small flag, then a buttons object keyed by each button's type key. toJSON writes the parts in
 * that order and puts ", " after a part only when a later part will be written. Message, text and
 * warning strings pass through CJIO.js, while type keys are written as they are.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJIO;
import com.callazo.green.web.util.JSONFormatter;

import java.util.ArrayList;
import java.util.List;

public class CommonHeaderInfo implements JSONFormatter {
    private String message;
    private boolean smallMessage;
    private List<CommonHeaderButton> buttons = new ArrayList<CommonHeaderButton>();

    private static final String JSON_LEFT_BRACE = "{";
    private static final String JSON_MESSAGE = "\"message\": \"";
    /**
     * The small flag is written as the quoted string "true", not as a JSON boolean, and only when
     * it is set.
     */
    private static final String JSON_SMALL = "\"small\": \"";
    private static final String JSON_QUOTE = "\"";
    private static final String JSON_COMMA_SPACE = ", ";
    private static final String JSON_BUTTONS = "\"buttons\": {";
    private static final String JSON_TEXT = "\": { \"text\": \"";
    private static final String JSON_WARN = "\", \"warning\": \"";
    private static final String JSON_SEMICOLON = "\": \"";
    private static final String JSON_RIGHT_BRACE = "}";

    public CommonHeaderInfo(String message) {
        this.message = message;
    }

    public CommonHeaderInfo(String message, boolean smallMessage) {
        this.message = message;
        this.smallMessage = smallMessage;
    }

    public CommonHeaderInfo(String message, CommonHeaderButton button) {
        this.message = message;
        this.buttons.add(button);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the live list, so buttons added through it appear in the next toJSON output.
     */
    public List<CommonHeaderButton> getButtons() {
        return buttons;
    }

    public void addButton(CommonHeaderButton button) {
        buttons.add(button);
    }

    @Override
    public String toJSON() {
        StringBuffer data = new StringBuffer();
        String i18nMessage = this.message;

        data.append(JSON_LEFT_BRACE);
        // A null message leaves out the message key entirely instead of writing an empty value.
        if (i18nMessage != null) {
            data.append(JSON_MESSAGE);
            data.append(CJIO.js(i18nMessage));

            data.append(JSON_QUOTE);
            // A comma follows the message only if the small flag or at least one button will
            // follow. This keeps a trailing comma out of the object.
            if (smallMessage || buttons.size() > 0) {
                data.append(JSON_COMMA_SPACE);
            }
        }

        if (smallMessage) {
            data.append(JSON_SMALL);
            data.append(Boolean.TRUE.toString());
            data.append(JSON_QUOTE);
            if (buttons.size() > 0) {
                data.append(JSON_COMMA_SPACE);
            }
        }

        if (buttons.size() > 0) {
            boolean firstTimeThruButtons = true;
            data.append(JSON_BUTTONS);
            // For one DOWNLOAD button with no warning or disable list, the loop writes
            // "ch_Download": { "text": "<text>"}. With no message or small flag, the result is
            // {"buttons": {"ch_Download": { "text": "<text>"}}}.
            for (CommonHeaderButton button : buttons) {
                if (!firstTimeThruButtons) {
                    data.append(JSON_COMMA_SPACE);
                }
                data.append(JSON_QUOTE);
                data.append(button.getType().getKey());
                data.append(JSON_TEXT);
                data.append(CJIO.js(button.getText()));
                addWarningMessage(button, data);
                addDisableOnActionList(button, data);
                data.append(JSON_RIGHT_BRACE);
                firstTimeThruButtons = false;
            }
            data.append(JSON_RIGHT_BRACE);
        }
        // This closing brace is always written, so a null message, no small flag and no buttons
        // give {}.
        data.append(JSON_RIGHT_BRACE);

        return data.toString();
    }

    // Add the warning message to the button definition, if needed.
    private void addWarningMessage(CommonHeaderButton button, StringBuffer data) {
        // With no warning, only the closing quote of the text value is written. Otherwise the
        // warning key and its value follow the text inside the same object.
        if (button.getWarning() == null) {
            data.append(JSON_QUOTE);
        } else {
            data.append(JSON_WARN);
            data.append(CJIO.js(button.getWarning()));
            data.append(JSON_QUOTE);
        }
    }

    // Add the keys of the buttons that should be
    // disabled when this button is used.
    private void addDisableOnActionList(CommonHeaderButton button, StringBuffer data) {
        if (button.getDisableOnAction().size() > 0) {
            // Lists the type keys, not the display texts, of the buttons to disable, written as a
            // JSON array after the text or warning.
            data.append(", \"disableonaction\":[");
            boolean firstTimeThruDisableButtons = true;
            for (CommonHeaderButton.Type type : button.getDisableOnAction()) {
                if (!firstTimeThruDisableButtons) {
                    data.append(JSON_COMMA_SPACE);
                }
                data.append(JSON_QUOTE);
                data.append(type.getKey());
                data.append(JSON_QUOTE);
                firstTimeThruDisableButtons = false;
            }
            data.append("]");
        }
    }
}
