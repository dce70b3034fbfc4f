/*
 * Turns a compressed traffic payload into the shared records array. parse decompresses the bytes
 * and reads an int32 count, which it publishes as MainMidlet.trafficNum. For each record it then
 * reads a road id and one status byte per direction, mapping each status to a RoadMapCanvas color.
 * The constructor only sets the static ready flag.
 */
package unnamed;

import java.io.IOException;

import main.MainMidlet;

public final class TrafficParser
{
    /**
     * One entry per traffic record, replaced on each parse.
     */
    public static Range[] records = null;
    /**
     * Set only by the constructor; parse does not touch it.
     */
    public static boolean ready;

    public TrafficParser() { ready = true; }

    public static void parse(byte[] source)
    {
        byte[] traffic = new byte[0];
        int trafficNum;

        int ptr = 0;

        try
        {
            // If decompression throws, traffic stays the empty array set above.
            traffic = Decompressor.decompress(source);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        trafficNum = CouponUtils.readInt32(traffic, ptr);
        ptr += 4;

        MainMidlet.trafficNum = trafficNum;

        records = null;
        records = new Range[MainMidlet.trafficNum];

        for(int i = 0; i < MainMidlet.trafficNum; i++)
        {
            int roadId = 0, forwardStatus = 0, backwardStatus = 0;
            records[i] = new Range();
            // Each record is 6 bytes: an int32 road id, a forward status byte and a backward
            // status byte. Record i therefore starts at 4 + 6i, so record 2 starts at 16.
            roadId = CouponUtils.readInt32(traffic, ptr);
            ptr += 4;

            forwardStatus = traffic[ptr];
            ptr++;
            backwardStatus = traffic[ptr];
            ptr++;

            // Status bytes are signed. Values 1 to 4 pick a color, and any other value keeps the
            // GREENFONT3 default, the same color as status 3.
            int forwardColor = RoadMapCanvas.GREENFONT3;
            switch(forwardStatus)
            {
                case 1:
                    forwardColor = RoadMapCanvas.PURPLEFONT;
                    break;
                case 2:
                    forwardColor = RoadMapCanvas.ORANGEFONT3;
                    break;
                case 3:
                    forwardColor = RoadMapCanvas.GREENFONT3;
                    break;
                case 4:
                    forwardColor = RoadMapCanvas.BLUEFONT;
                    break;
            }

            int backwardColor = RoadMapCanvas.GREENFONT3;
            switch(backwardStatus)
            {
                case 1:
                    backwardColor = RoadMapCanvas.PURPLEFONT;
                    break;
                case 2:
                    backwardColor = RoadMapCanvas.ORANGEFONT3;
                    break;
                case 3:
                    backwardColor = RoadMapCanvas.GREENFONT3;
                    break;
                case 4:
                    backwardColor = RoadMapCanvas.BLUEFONT;
                    break;
            }

            records[i].roadId = roadId;
            records[i].forwardColor = forwardColor;
            records[i].backwardColor = backwardColor;
        }
    }
}
