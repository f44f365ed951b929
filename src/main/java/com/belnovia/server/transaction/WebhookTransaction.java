/*
 * Holds the parameters of one removal request and its result count. The operation fields are read
 * through getters, and setEventsRemoved records the answer. A new instance has operationType 0,
 * which is none of 1 to 3, and beforeDate null.
 */
package com.belnovia.server.transaction;

import java.util.Date;

/**
 * REST only (wAuthRest /hookAdmin): edits the queue of webhook events whose delivery was
 * deferred. operationType 1 removes all of them, 2 those with more than countExceeds delivery
 * attempts, 3 those deferred before beforeDate; the reply adds how many were removed.
 */
public class WebhookTransaction {

    private int operationType;
    private int countExceeds;
    private Date beforeDate;
    /**
     * Output only: written with setEventsRemoved, with no getter.
     */
    private int eventsRemoved;

    public WebhookTransaction() {
    }

    /**
     * @return the operationType
     */
    public int getOperationType() {
        return operationType;
    }

    /**
     * @return the countExceeds
     */
    public int getCountExceeds() {
        return countExceeds;
    }

    /**
     * @return the beforeDate
     */
    public Date getBeforeDate() {
        return beforeDate;
    }

    /**
     * @param eventsRemoved the eventsRemoved to set
     */
    public void setEventsRemoved(int eventsRemoved) {
        this.eventsRemoved = eventsRemoved;
    }
}
