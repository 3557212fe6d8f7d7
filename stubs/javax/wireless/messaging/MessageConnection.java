/*
 * Stand-in for the JSR-120 (Wireless Messaging API) type of the same name,
 * which the phone provides and no registry serves. Only what the game calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
