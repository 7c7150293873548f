// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.introscope.agent;

import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Gets the components of a transaction trace.
 */
public interface IEventListener {

    /** @param event a traced component, whose parameters the listener may add to */
    void noticeEvent(TransactionComponentData event);
}
