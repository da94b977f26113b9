/*
 * Renders addressing information as a heading plus one line per address, each paired with a status
 * value. execute reads and sorts the children of the avsAddress and item_status nodes and pairs
 * them by position. Each pair goes into the inherited messages list, and the heading and lines are
 * then written through the markup formatter. A failure while collecting clears the flag, so
 * nothing is written.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.Iterator;

import org.xml.sax.Attributes;

public class AddressingInformation extends AbstractMessageList {


    private static final String headingKey = "Addressing_Information";

    private static final String shortHeadingKey = "Address_Info";


    /**
     * Overrides the inherited list-size check: hasMessages() returns this flag, set from whether
     * avsAddress has children.
     */
    private boolean hasMessages;


    public String getName() {
        return "Addressing Information";
    }

    public void setAttributes(Attributes attrs) {
    }


    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user) {
        PrimitiveAssociator assoc = user.getAssociator();

        try {

            hasMessages = assoc.getNode("avsAddress").hasChildren();


            if ( hasMessages ) {

                heading = getValueFromKey(headingKey, resource, user);
                headingShort = getValueFromKey(shortHeadingKey, resource, user);


                // Both lists are sorted so the nth address meets the nth status; if item_status
                // has fewer children, next() throws and the catch clears the flag.
                Iterator infoIter = CoreNode.sort(assoc.getNode("item_status").getChildren()).iterator();
                Iterator iterator = CoreNode.sort(assoc.getNode("avsAddress").getChildren()).iterator();


                while (iterator.hasNext()) {

                    CoreNode next = (CoreNode) iterator.next();

                    // Only a slash after the first character triggers shortening, so /cd stays as
                    // it is while a/b/cd becomes exp:cd.
                    String addr = next.getAttribute(CoreNode.VALUE);

                    // put the addr entry in abbr. format => exp:abcd
                    if (addr.indexOf("/") > 0)
                        addr = "exp:" + addr.substring(addr.lastIndexOf("/") + 1);



                    CoreNode nextInfo = (CoreNode) infoIter.next();
                    // The status node is refreshed before it is read; a null node value or null
                    // current_value is shown as ?.
                    nextInfo.makeFresh(0);
                    String currentValue = nextInfo.eval("current_value");

                    if ((nextInfo.getValueString() == null) || (currentValue == null))
                        currentValue = "?";


                    messages.add(new String[]{addr, currentValue});
                }
            }

        } catch (Exception e) {
            hasMessages = false;
        }


        if (hasMessages()) {
            // The heading follows the formatter's short-text setting; the address and value are
            // escaped separately and joined by the formatter's empty character.
            markupFormatter.writeLine(markupFormatter.escapeText(getHeading(markupFormatter.useShortenedDisplayText())));

            Iterator iterator = getMessages().iterator();

            while (iterator.hasNext()) {

                String[] messageContent = (String[]) iterator.next();
                String addr = messageContent[0];
                String currentValue = messageContent[1];

                StringBuffer value = new StringBuffer(markupFormatter.escapeText(addr)).
                        append(markupFormatter.processEmptyCharacter()).
                        append(markupFormatter.escapeText(currentValue));

                markupFormatter.writeLine(value.toString());

            }
        }
    }


    public boolean hasMessages(){
        return hasMessages;
    }
}
