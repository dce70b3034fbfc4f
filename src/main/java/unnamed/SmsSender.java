package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{

    public SmsSender()
    {

    }

    /**
     * Returns true if at least one number succeeded, and false for an empty array. Every number is
     * tried, even after a failure.
     */
    public static boolean sendToAll(String msg, String[] arrMobileNos)
    {
        boolean result = false;
        for (int st = 0; st < arrMobileNos.length; st++)
        {
            boolean b = sendSms(msg, arrMobileNos[st], 0);
            if (b)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * A port of 0 leaves the port out of the address; any other value is added as :port. Returns
     * false if opening, building or any send throws, and chunks sent before the failure stay sent.
     */
    public static boolean sendSms(String msg, String nMobileNo, int nPort)
    {
        boolean isSent = true;
        MessageConnection server = null;

        try
        {
            String address = new StringBuffer().append("sms://").append(nMobileNo).toString();

            if (nPort != 0)
            {
                address = new StringBuffer().append(address).append(":").append(nPort).toString();
            }

            server = (MessageConnection) Connector.open(address);

            TextMessage message = (TextMessage) server.newMessage(MessageConnection.TEXT_MESSAGE);

            // index is the chunk length. It starts at 70, or at the whole length for shorter text,
            // and carries over from one chunk to the next.
            int index = 70;
            if (msg.length() <= 70)
            {
                index = msg.length();
            }
            for (int t = 0; t < msg.length();)
            {
                message.setAddress(address);
                if (msg.length() > t + index)
                {
                    // Half the count of valid characters in the chunk is added to the length. So
                    // 200 ASCII letters give a first chunk of 70 + 35 = 105 characters and a last
                    // chunk of the remaining 95. In contrast, 100 Chinese characters split into 70
                    // and 30.
                    index = index + (countValidChars(msg.substring(t, t + index)) / 2);
                    // Clamps the grown chunk so the substring does not run past the end of the
                    // text.
                    if (t + index > msg.length())
                    {
                        index = msg.length() - t;
                    }
                    message.setPayloadText(msg.substring(t, t + index));
                    t += index;
                } else
                {
                    // Last chunk: t += index can overshoot the length, which only ends the loop.
                    message.setPayloadText(msg.substring(t, msg.length()));
                    t += index;
                }

                // 发送当前分段
                server.send(message);
            }
            server.close();
        } catch (Exception e)
        {
            isSent = false;
            e.printStackTrace();
            // A failed send closes the connection too, once it was opened
            try
            {
                if (server != null)
                {
                    server.close();
                }
            } catch (Exception ce)
            {
            }
        }
        return isSent;
    }

    /**
     * countValidChars 该函数用来统计可被识别的字符个数
     * 
     * @param str
     *            String
     * @return int
     */
    private static int countValidChars(String str)
    {
        int count = 0;
        int nLen = str.length();
        if (nLen == 0)
        {
            return 0;
        }
        char[] c = str.toCharArray();
        for (int i = 0; i < c.length; i++)
        {
            // Counts ASCII letters, digits, underscore, colon, line feed and carriage return; any
            // other character, such as a Chinese one, adds nothing.
            if (((c[i] >= 65) && (c[i] <= 90)) || ((c[i] >= 97) && (c[i] <= 122)) || ((c[i] >= 48) && (c[i] <= 57))
                    || (c[i] == 95) || (c[i] == 58) || (c[i] == 10) || (c[i] == 13))
            {
                count++;
            }
        }
        return count;
    }
}
