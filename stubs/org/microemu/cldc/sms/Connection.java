/*
 * SMS device stand-in: MicroEmulator opens "sms://" addresses through this class. Nothing goes
 * over the air; each message sent is recorded in SENT and printed as "SMS <address>: <text>".
 */
package org.microemu.cldc.sms;

import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    /** Every message sent, as "address text". */
    public static final List<String> SENT = new Vector<>();

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            String address;
            String text;

            public void setAddress(String address) {
                this.address = address;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }

            @Override
            public String toString() {
                return address + " " + text;
            }
        };
    }

    public void send(Message message) {
        SENT.add(message.toString());
        System.out.println("SMS " + message);
    }

    public void close() {
    }
}
