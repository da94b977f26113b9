package com.callazo.green.web.ccn.autodiscovery;

/**
 * Holds the consumer that discovery activity is reported to, so callers can swap it.
 */
public interface DiscoveryConsumerRepository
{
    /**
     * Return an interface that can be notified of
     * discovery activity.
     * @return discovery consumer interface
     */
    public DiscoveryConsumer getConsumer();

    /**
     * Sets the interface that should be notified
     * of discovery activity.
     * @param consumer the consumer
     */
    public void setConsumer(DiscoveryConsumer consumer);
}
