/*
 * Hands out a new EvQueue on each createEvQueueInstance call.
 */
package com.obnomex.events;

public class EvQueueFactory {
	public EvQueue createEvQueueInstance() {
		return new EvQueue();
	}
}
