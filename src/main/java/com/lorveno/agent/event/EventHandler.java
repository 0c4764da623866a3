/*
 * Contract for sending a notification mail built from a Details record.
 */
package com.lorveno.agent.event;

public interface EventHandler {

	void sendMail(Details details);
	
}
