/*
 * Stand-in for the phone's SMS radio. MicroEmulator opens "sms://NUMBER" through
 * the class org.microemu.cldc.sms.Connection; this one refuses an address with no
 * number and "sends" a text message by writing its number and text to standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        String address = name.substring("sms://".length());
        for (int i = 0; i < address.length(); i++)
        {
            if (Character.isDigit(address.charAt(i)))
            {
                Connection connection = new Connection();
                connection.number = address;
                return connection;
            }
        }
        throw new IOException("No number in " + name);
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message msg) throws IOException
    {
        System.out.println("SMS to " + number + ": " + ((Text) msg).text);
    }

    public void close()
    {
    }

    private static class Text implements TextMessage
    {
        private String text;

        public void setPayloadText(String data)
        {
            text = data;
        }
    }
}
