/*
 * Enum of four purchase states; renaming a constant changes the value that is sent.
 */
package com.teldavo.analytics;

/**
 * The state of a purchase that a purchase hit reports (sent as its name).
 */
public enum PurchaseState
{
	STARTED, COMPLETED, CANCELLED, FAILED
}
