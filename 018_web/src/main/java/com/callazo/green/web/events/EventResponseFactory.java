package com.callazo.green.web.events;

import com.callazo.green.common.CJException;
import com.callazo.green.web.events.lvl5.EventGetResponseLvl5;
import com.callazo.green.web.events.lvl5.EventUpdateResponseLvl5;
import com.callazo.green.web.events.wap.EventResponseWap;

/**
 * Picks the response class from the session's UI type and the event classification.
 */
public class EventResponseFactory
{
    /**
     * Create a response generator that supports the specified UI type.
     * @param currentEventContext Context of the current event
     * @return EventResponseWap, EventGetResponseLvl5, or EventUpdateResponseLvl5
     * @throws CJException If the UI type ofthe session does not match any known UI types,
     * i.e. its not "wap" or "lvl5"
     */
    public static AbstractEventResponse create(EventContext currentEventContext)
        throws CJException
    {
        // For lvl5, only ClassRequest gets the get response, and every other classification gets
        // the update response. Wap ignores the classification.
        if (currentEventContext.isLvl5())
        {
            // lvl5 type requests can be get or update types
            if (currentEventContext.getEventClassification() == EventContext.ClassRequest)
                return new EventGetResponseLvl5(currentEventContext);
            else
                return new EventUpdateResponseLvl5(currentEventContext);
        }
        else if (currentEventContext.isWap()) return new EventResponseWap(currentEventContext);
        else throw new CJException("Unrecognized UI platform ecountered when trying create a  response generator.");
    }
}
