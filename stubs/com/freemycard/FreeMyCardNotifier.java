/*
 * Stand-in for FreeMyCard's callback (a reward service, not here): told whether a mission
 * submission reached the service.
 */
package com.freemycard;

public interface FreeMyCardNotifier {
	void connectSuccess();

	void connectFailure();
}
