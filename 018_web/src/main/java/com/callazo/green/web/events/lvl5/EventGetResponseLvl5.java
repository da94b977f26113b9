package com.callazo.green.web.events.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.events.AbstractEventResponse;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.servlets.lvl5.util.JscriptEventRecord;
import com.callazo.green.web.util.AbstractContentList;
import com.callazo.green.web.util.AbstractResponseGenerator;

/**
 * The answer to a desktop browser's request for event records (EventContext.ClassRequest): a
 * script page that adds each record read to the page's event cache, naming the records before and
 * after it, then sets the page's counts. The records join the session's range, which from then on
 * is told of changed records (sent by EventUpdateResponseLvl5).
 */
public class EventGetResponseLvl5 extends AbstractEventResponse {

    public EventGetResponseLvl5(EventContext eventContext) {
        super(eventContext);
    }

    @Override
    protected void sendResponse() throws CJException {
        try {
            AbstractResponseGenerator generator = eventContext.getGenerator();
            AbstractContentList list = generator.getList();
            EventRangeContext erc = EventRangeContext.getEventRangeContext(eventContext);
            erc.addRecordsToCache(eventRecords, eventContext.after);
            CoreEventRecordManager.registerRangeListener(erc);
            for (int i = 0; i < eventRecords.size(); i++) {
                CoreEventRecordUnmodifiable record = eventRecords.get(i);
                long prev = i > 0 ? eventRecords.get(i - 1).getRecordID() : 0;
                long next = i + 1 < eventRecords.size() ? eventRecords.get(i + 1).getRecordID() : 0;
                list.addItem(new JscriptEventRecord(record, prev, next, eventContext, erc));
            }
            EventResponseLvl5Util.getCounts(erc, list);
            generator.sendContent(null);
        } catch (CJException e) {
            throw e;
        } catch (Exception e) {
            throw new CJException(e.toString());
        }
    }

    /**
     * The page gets the message as a comment and no records.
     */
    @Override
    protected void sendError(String message) throws CJException {
        eventContext.getGenerator().sendContent(message);
    }
}
