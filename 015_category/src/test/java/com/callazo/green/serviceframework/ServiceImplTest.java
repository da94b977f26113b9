/*
 * A ServiceImpl runs with one worker whose handler blocks on a latch, so later requests queue up
 * behind the first. While the worker is held, the statistics show the queue size, the one active
 * thread and the dump order. After release all four requests finish. After shutdown the service
 * rejects new requests and is gone from ServiceManager, which keeps its final statistics by name.
 */
package com.callazo.green.serviceframework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ServiceImplTest {
    @Test
    void waitingRequestsAreDumpedInPriorityOrderAndAStoppedServiceRejects() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(4);
        ServiceImpl service = new ServiceImpl("ordering test", request -> {
            started.countDown();
            release.await();
        }, 1);
        // The first request takes the single worker and waits at release, so the three that follow
        // stay queued; awaiting started makes sure the worker was taken before they are put.
        service.putAsyncRequest(new CJServiceRequest(1, 50, null, r -> done.countDown()));
        assertTrue(started.await(10, TimeUnit.SECONDS));
        for (int priority : new int[]{30, 10, 20})
            service.putAsyncRequest(new CJServiceRequest(1, priority, null, r -> done.countDown()));
        Statistics busy = service.getStatistics();
        assertEquals(3, busy.getQueueSize());
        assertEquals(1, busy.getActiveThreadCount());
        // Queued as 30, 10, 20, the dump lists 10, 20, 30: the lowest priority number comes first.
        assertArrayEquals(new int[]{10, 20, 30}, Arrays.stream(busy.getQueueDump()).mapToInt(CJServiceRequest::getPriority).toArray());
        assertEquals(0, service.getProcessorExecutorService().getThresholdWaiter().getPredicateValue());
        release.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));

        service.shutdown();
        assertThrows(CJServiceException.class, () -> service.putAsyncRequest(new CJServiceRequest(1, 1, null, null)));
        assertEquals(null, ServiceManager.lookup("ordering test"));
        Statistics atShutdown = ServiceManager.getShutdownStatisticsForService("ordering test");
        // Four requests succeeded and the queue peaked at three, while the request refused after
        // shutdown is counted only on the service's own statistics.
        assertEquals(4, atShutdown.getNumberRequestsSucceeded());
        assertEquals(3, atShutdown.getMaxQueueSize());
        assertEquals(1, service.getStatistics().getNumberRequestsRejected());
    }
}
