/*
 * Stand-in for the JSR-120 (Wireless Messaging API) type of the same name,
 * which the phone provides and no registry serves. Only what the game calls.
 */
package javax.wireless.messaging;

public interface Message
{
}
