/*
 * Rebuilds name-and-position records from a byte block into PathData objects, one point each, and
 * stores the number parsed in MainMidlet.pioNum as a side effect.
 */
package unnamed;

import main.MainMidlet;

 /**
 * 图形数据要素解析对象
 * 从二进制数据中将图形从新组装成PathData的数组对象
*/
public final class PioParser
{
   /**
    * Holds the name length of the most recently parsed record and persists across calls.
    */
   public int count;

    public final PathData[] parsePio(byte b[], int offset)
    {
    	MainMidlet.pioNum = offset <= b.length - 4 ? CouponUtils.readInt32(b, offset) : 0;//存放图形总数
        // A record is at least 9 bytes, one length byte plus two 32-bit coordinates, so the header
        // count is capped at what could fit.
        int maxNum = (b.length - offset - 4) / 9;
        if(MainMidlet.pioNum > maxNum)
            MainMidlet.pioNum = maxNum;
        if(MainMidlet.pioNum < 0)
            MainMidlet.pioNum = 0;
       
        PathData pioArr[] = null;
        pioArr = new PathData[MainMidlet.pioNum];
     
        offset += 4;
        for(int i = 0; i < MainMidlet.pioNum; i++)
        {
            // A record is a signed length byte n, n 16-bit characters, then x and y; if n is
            // negative or the record overruns, a copy of the records parsed so far is returned and
            // pioNum lowered to match. Example: n = 3 needs 9 + 6 = 15 bytes.
            if(offset >= b.length || b[offset] < 0 || offset + 9 + 2 * b[offset] > b.length)
            {
                PathData part[] = new PathData[i];
                System.arraycopy(pioArr, 0, part, 0, i);
                MainMidlet.pioNum = i;
                return part;
            }
            pioArr[i] = new PathData();
            count = b[offset];
            pioArr[i].nameLength = count;
            offset++;
            pioArr[i].nameChars = new int[count];
            pioArr[i].points = new int[1][2];
            for(int v = 0; v < 2 * count; v += 2)
            {
                pioArr[i].nameChars[v / 2] = CouponUtils.readInt16(b, offset + v);
            }

            offset += 2 * count;
            pioArr[i].points[0][0] = CouponUtils.readInt32(b, offset);
            offset += 4;
            pioArr[i].points[0][1] = CouponUtils.readInt32(b, offset);
            offset += 4;
        }

        return pioArr;
    }

}
