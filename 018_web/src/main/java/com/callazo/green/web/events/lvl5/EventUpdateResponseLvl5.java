package com.callazo.green.web.events.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.core.event.EventChangeNotification;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.events.AbstractEventResponse;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.servlets.lvl5.util.JscriptEventRecord;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AbstractContentList;
import com.callazo.green.web.util.AbstractResponseGenerator;

import java.util.Iterator;

/**
 * The answer to a desktop browser's event action or update (EventContext.ClassAction,
 * ClassUpdate): a script page with the changes the session's range was told of since its last
 * answer, each changed or added record with the records before and after it, each removed one by
 * its id, then the page's counts. A session without a range (no records asked for yet) gets an
 * empty page.
 */
public class EventUpdateResponseLvl5 extends AbstractEventResponse {

    public EventUpdateResponseLvl5(EventContext eventContext) {
        super(eventContext);
    }

    @Override
    protected void sendResponse() throws CJException {
        try {
            AbstractResponseGenerator generator = eventContext.getGenerator();
            AbstractContentList list = generator.getList();
            if (EventRangeContext.hasEventRangeContext(eventContext)) {
                EventRangeContext erc = EventRangeContext.getEventRangeContext(eventContext);
                Iterator changes = erc.getEventChanges().iterator();
                while (changes.hasNext()) {
                    EventChangeNotification change = (EventChangeNotification) changes.next();
                    if (change.type == 1 || change.type == 5 || change.type == 7) {
                        JscriptSimple remove = new JscriptSimple();
                        remove.startMethod("dataCache.removeEvent");
                        remove.addQuotedArg(change.record.getRecordID());
                        remove.endMethod(true);
                        list.addItem(remove);
                    } else if (change.type == 0 || change.type == 6 || change.type == 8) {
                        list.addItem(new JscriptEventRecord(change.record, change.previousId, change.nextId, eventContext, erc));
                    }
                }
                EventResponseLvl5Util.getCounts(erc, list);
            }
            generator.sendContent(null);
        } catch (CJException e) {
            throw e;
        } catch (Exception e) {
            throw new CJException(e.toString());
        }
    }

    @Override
    protected void sendError(String message) throws CJException {
        eventContext.getGenerator().sendContent(message);
    }
}
