package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 发送短信的线程。
 */
public final class SmsSender implements Runnable {

    public final void run() {
        String smscAddr;
        if ((smscAddr = System.getProperty("wireless.messaging.sms.smsc")) != null) {
            smscAddr.length();
        }

        MessageConnection connection = null;
        try {
            String url;
            TextMessage message = (TextMessage) (connection = (MessageConnection) Connector.open(url = new StringBuffer().append("sms://").append((String) null).toString())).newMessage("text");
            message.setAddress(url);
            message.setPayloadText(null);
            connection.send(message);
        } catch (Exception e) {
        } catch (Throwable e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            throw e;
        }
        // Reached both after a send and after a swallowed exception, so the connection is closed
        // on both paths; a failing close only prints its stack trace.
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }
}
