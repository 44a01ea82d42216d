/*
 * Holds the single event bus shared by the whole process, open to posts from any thread.
 */
package org.chromium.shield;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BusProvider {

    /**
     * Any thread: Communicator is built off the main thread too.
     */
    public static Bus bus = new Bus(ThreadEnforcer.ANY);
}
