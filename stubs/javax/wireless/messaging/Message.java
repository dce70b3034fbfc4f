/*
 * Stand-in for the phone's SMS API (JSR-120), which no registry serves: only the members the
 * application calls. The device side is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
