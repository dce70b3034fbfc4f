/*
 * Decompresses a map package, reads a list of city IDs and a table of coded data blocks, and
 * copies each known block into a slot of chunks. It then parses each slot into static fields of
 * MainMidlet. load works in two passes: the first only slices the decompressed buffer, and the
 * second dispatches by code to parseRoadSections, RoadDataLoader, PioParser, GroupLoader and
 * parseSingleIds, or copies raw bytes for river and font data. Each block is dropped once handled,
 * and System.gc is called between large steps to keep peak memory low. A bad block length found
 * while slicing clears cityData and returns before any parsing begins.
 */
package unnamed;

import java.io.IOException;

import main.MainMidlet;

/**
 * 数据文件加载器
 * 负责从原始二进制数据中提取城市索引、道路、图形等要素
*/

public final class MapLoader
{
  
    //按代码分开保存的各数据块
	private byte[][] chunks = null;
  
    //加载数据，创建地图的要素
    public final void load(byte[] b)
    {
        //释放原来的所有对象
        MainMidlet.riverByte = null;
        // The listed static outputs are cleared before decompression so the previous map's arrays
        // can be collected while the new buffer is built; on any early return they stay null.
        MainMidlet.allRoad = null;
        MainMidlet.allPio = null;
        MainMidlet.cityData = null;
        MainMidlet.font12 = null;
        MainMidlet.font16 = null;
        MainMidlet.limitPoint = null;
        System.gc();
        MainMidlet.cityData = null;
        try
        {
            //解压数据
            MainMidlet.cityData = Decompressor.decompress(b);
            System.gc();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // A failed or empty decompression leaves the cleared fields null and parses nothing.
        if(MainMidlet.cityData == null || MainMidlet.cityData.length == 0)
            return;
        int offset = 0;
        chunks = new byte[9][];
        int cityNum = 0;
        int cnt = 0;
        // The city count is one signed byte, so a header byte of 0x80 or above reads as negative
        // and is rejected below.
        cityNum = MainMidlet.cityData[offset++];
        if(cityNum < 0)
        {
            MainMidlet.cityData = null;
            return;
        }
        //城市编号保存在以下数组中
        int cityID[] = new int[cityNum];
        // IDs are 16-bit; reading stops early at the end of the data or at the first zero ID, and
        // cnt counts only the IDs before that stop. Example: count 3 with IDs 12, 0, 40 gives
        // cityIndex {12}. When the loop breaks on a zero ID, offset has already moved past that
        // ID.
        for(int i = 0; i < cityNum; i++)
        {
            if(offset > MainMidlet.cityData.length - 2)
                break;
            cityID[i] = CouponUtils.readInt16(MainMidlet.cityData, offset);
            offset += 2;
            if(cityID[i] == 0)
                break;
            cnt++;
        }

        // cityIndex is trimmed to the cnt valid IDs.
        MainMidlet.cityIndex = new int[cnt];
        for(int i = 0; i < cnt; i++)
            MainMidlet.cityIndex[i] = cityID[i];
      
        // Four bytes after the ID list are skipped unread; the 32-bit block count follows, and if
        // fewer than four bytes remain it becomes 0 and no blocks are read.
        offset += 4;
        //城市代码总数
        int codeNum = offset <= MainMidlet.cityData.length - 4 ? CouponUtils.readInt32(MainMidlet.cityData, offset) : 0;
        offset += 4;
        //读入所有的城市数据到字节数组
        for(int i = 0; i < codeNum; i++)
        {
            // Each block is a one-byte code, a 32-bit length and that many bytes; reading stops
            // once offset leaves the buffer.
            if(offset < 0 || offset >= MainMidlet.cityData.length)
                break;
            int codeID = MainMidlet.cityData[offset];
            //城市代码
            offset++;
            int dataLen;
            switch(codeID)
            {
            default:
                break;
            //道路组数据
            case 2:
                // readLength gives -1 when the prefix or its payload would run past the buffer;
                // that discards cityData and returns before the parsing pass, so no block of this
                // load is parsed.
                dataLen = readLength(MainMidlet.cityData, offset);
                if(dataLen < 0)
                {
                    MainMidlet.cityData = null;
                    return;
                }
                // Block code n is stored in chunks[n - 1]; a later block with the same code
                // replaces the earlier one.
                chunks[codeID - 1] = null;
                // Codes 1, 2, 3, 4, 6 and 7 keep their 4-byte length prefix, so the slot holds
                // dataLen + 4 bytes and their parsers start at offset 4. Example: prefix 10 gives
                // a 14-byte slot.
                chunks[codeID - 1] = new byte[dataLen + 4];
                for(int j = 0; j < dataLen + 4; j++)
                    chunks[codeID - 1][j] = MainMidlet.cityData[offset + j];

                offset += dataLen + 4;
                break;

            //河流要素组数据
            case 3:
                dataLen = readLength(MainMidlet.cityData, offset);
                if(dataLen < 0)
                {
                    MainMidlet.cityData = null;
                    return;
                }
                chunks[codeID - 1] = null;
                chunks[codeID - 1] = new byte[dataLen + 4];
                for(int j = 0; j < dataLen + 4; j++)
                    chunks[codeID - 1][j] = MainMidlet.cityData[offset + j];

                offset += dataLen + 4;
                break;

            //Lib库中第一个数据块
            case 6:
                dataLen = readLength(MainMidlet.cityData, offset);
                if(dataLen < 0)
                {
                    MainMidlet.cityData = null;
                    return;
                }
                chunks[codeID - 1] = null;
                chunks[codeID - 1] = new byte[dataLen + 4];
                for(int j = 0; j < dataLen + 4; j++)
                    chunks[codeID - 1][j] = MainMidlet.cityData[offset + j];

                offset += dataLen + 4;
                break;
            //字体字库数据1
            case 4:
                dataLen = readLength(MainMidlet.cityData, offset);
                if(dataLen < 0)
                {
                    MainMidlet.cityData = null;
                    return;
                }
                chunks[codeID - 1] = null;
                chunks[codeID - 1] = new byte[dataLen + 4];
                for(int j = 0; j < dataLen + 4; j++)
                    chunks[codeID - 1][j] = MainMidlet.cityData[offset + j];

                offset += dataLen + 4;
                break;
            case 1:
                dataLen = readLength(MainMidlet.cityData, offset);
                if(dataLen < 0)
                {
                    MainMidlet.cityData = null;
                    return;
                }
                chunks[codeID - 1] = null;
                chunks[codeID - 1] = new byte[dataLen + 4];
                for(int j = 0; j < dataLen + 4; j++)
                    chunks[codeID - 1][j] = MainMidlet.cityData[offset + j];

                offset += dataLen + 4;
                break;
            //名称和轮廓数据
            case 7:
                dataLen = readLength(MainMidlet.cityData, offset);
                if(dataLen < 0)
                {
                    MainMidlet.cityData = null;
                    return;
                }
                chunks[codeID - 1] = null;
                chunks[codeID - 1] = new byte[dataLen + 4];
                for(int j = 0; j < dataLen + 4; j++)
                    chunks[codeID - 1][j] = MainMidlet.cityData[offset + j];

                offset += dataLen + 4;
                break;
            //存放Parent和Group关系数据
            case 8:
                dataLen = readLength(MainMidlet.cityData, offset);
                if(dataLen < 0)
                {
                    MainMidlet.cityData = null;
                    return;
                }
                // Codes 8 and 9 drop the prefix: offset moves past it first and the slot holds
                // only dataLen bytes, so their parsers start at 0.
                offset += 4;
                chunks[codeID - 1] = null;
                chunks[codeID - 1] = new byte[dataLen];
                for(int j = 0; j < dataLen; j++)
                    chunks[codeID - 1][j] = MainMidlet.cityData[offset + j];

                offset += dataLen;
                break;
            //存放Single关系数据
            case 9:
                dataLen = readLength(MainMidlet.cityData, offset);
                if(dataLen < 0)
                {
                    MainMidlet.cityData = null;
                    return;
                }
                offset += 4;
                chunks[codeID - 1] = null;
                chunks[codeID - 1] = new byte[dataLen];
                for(int j = 0; j < dataLen; j++)
                    chunks[codeID - 1][j] = MainMidlet.cityData[offset + j];

                offset += dataLen;
                break;
                
            }
        }


        // The slots now own copies of every needed byte, so the decompressed buffer is released
        // before parsing.
        MainMidlet.cityData = null;
        // Slots are handled in code order 1, 2, 3, 4, 6, 7, 8, 9, so roads from code 1 load before
        // road sections from code 2; each slot is nulled once handled.
        for(int i = 0; i < 9; i++)
            if(chunks[i] != null)
            {
                int chunkID = i + 1;
                switch(chunkID)
                {
                case 2:
                    // Offset 4 skips the slot's own length prefix.
                    parseRoadSections(chunks[chunkID - 1], 4);
                    chunks[chunkID - 1] = null;
                    System.gc();
                    break;

                case 1:
                    RoadDataLoader roadLoader = new RoadDataLoader();
                    roadLoader.loadRoads(chunks[chunkID - 1], 4);
                    chunks[chunkID - 1] = null;
                    System.gc();
                    break;

                case 3:
                    // Blocks 3, 4 and 6 are copied out without their prefix, sized by the prefix
                    // at byte 0. Example: prefix 10 copies slot bytes 4 through 13 into a 10-byte
                    // array.
                    MainMidlet.riverByte = new byte[CouponUtils.readInt32(chunks[chunkID - 1], 0)];
                    int dataLen = MainMidlet.riverByte.length;
                    for(int j = 0; j < dataLen; j++)
                        MainMidlet.riverByte[j] = chunks[chunkID - 1][4 + j];

                    chunks[chunkID - 1] = null;
                    System.gc();
                    break;

                case 6:
                    MainMidlet.font16 = new byte[CouponUtils.readInt32(chunks[chunkID - 1], 0)];
                    dataLen = MainMidlet.font16.length;
                    for(int j = 0; j < dataLen; j++)
                        MainMidlet.font16[j] = chunks[chunkID - 1][4 + j];

                    chunks[chunkID - 1] = null;
                    System.gc();
                    break;

                case 4:
                    MainMidlet.font12 = new byte[CouponUtils.readInt32(chunks[chunkID - 1], 0)];
                    dataLen = MainMidlet.font12.length;
                    for(int j = 0; j < dataLen; j++)
                        MainMidlet.font12[j] = chunks[chunkID - 1][4 + j];

                    chunks[chunkID - 1] = null;
                    System.gc();
                    break;

                case 7:
                    PioParser pioParser = new PioParser();
                    MainMidlet.allPio = pioParser.parsePio(chunks[chunkID - 1], 4);
                    chunks[chunkID - 1] = null;
                    System.gc();
                    break;
                
                case 8:
                    // The group block, already without prefix, is passed whole to GroupLoader's
                    // constructor.
                    GroupLoader gl = new GroupLoader(chunks[chunkID - 1]);
                    chunks[chunkID - 1] = null;
                    break;

                case 9:
                    // Offset 0 is used because the prefix of this block was stripped when it was
                    // sliced.
                    parseSingleIds(chunks[chunkID - 1]);
                    chunks[chunkID - 1] = null;
                    break;
                }
            }

           
    }

    //读取数据块长度，长度超出剩余数据时返回-1
    private static int readLength(byte[] data, int offset)
    {
        // At least four bytes must remain for the length prefix itself.
        if(offset < 0 || offset > data.length - 4)
            return -1;
        int len = CouponUtils.readInt32(data, offset);
        // The payload must fit after the prefix. Example: a 20-byte buffer at offset 6 allows a
        // length of at most 10.
        if(len < 0 || len > data.length - offset - 4)
            return -1;
        return len;
    }

    /**
     * Reads a 32-bit count, then count records of 12 bytes: an ID and two 32-bit segment IDs,
     * stored by index into SingleId and SingleSegmentId.
     */
    private static void parseSingleIds(byte b[])
    {
        int off = 0;
        int count = b.length >= 4 ? CouponUtils.readInt32(b, 0) : 0;
        // A negative count, or one larger than the records the buffer can hold, becomes 0, giving
        // empty arrays instead of a partial read. Example: a 28-byte block allows (28 - 4) / 12 =
        // 2 records.
        if(count < 0 || count > (b.length - 4) / 12)
            count = 0;
        off += 4;
        MainMidlet.SingleId = new int[count];
        MainMidlet.SingleSegmentId = new int[count][2];
        for(int i = 0; i < count; i++)
        {
            MainMidlet.SingleId[i] = CouponUtils.readInt32(b, off);
            off += 4;
            MainMidlet.SingleSegmentId[i][0] = CouponUtils.readInt32(b, off);
            off += 4;
            MainMidlet.SingleSegmentId[i][1] = CouponUtils.readInt32(b, off);
            off += 4;
        }

      
    }

    /**
     * Reads a section count, then records of 32-bit ID, 32-bit index, 16-bit start node, 16-bit
     * end node, 32-bit point count and that many 32-bit x,y pairs; per section it keeps the first
     * four points and the index of the extreme point in each direction.
     */
    private static void parseRoadSections(byte chunk[], int offset)
    {
        MainMidlet.roadSectNum = offset <= chunk.length - 4 ? CouponUtils.readInt32(chunk, offset) : 0;
        // 16 bytes is the smallest record (4+4+2+2+4 with no points), so a count beyond what that
        // many empty records could fill becomes 0.
        if(MainMidlet.roadSectNum < 0 || MainMidlet.roadSectNum > (chunk.length - offset - 4) / 16)
            MainMidlet.roadSectNum = 0;
        System.out.println((new StringBuffer("MainMidlet.roadSectNum=")).append(MainMidlet.roadSectNum).toString());
        offset += 4;
        //读取路段段落
        MainMidlet.limitPoint = new byte[MainMidlet.roadSectNum][4];
        MainMidlet.segMentIndex = new int[MainMidlet.roadSectNum];
        MainMidlet.roadCrunodeStart = new int[MainMidlet.roadSectNum];
        MainMidlet.roadCrunodeEnd = new int[MainMidlet.roadSectNum];
        MainMidlet.segMentID = new int[MainMidlet.roadSectNum];
        MainMidlet.segmentPoint = new int[MainMidlet.roadSectNum][8];
        for(int i = 0; i < MainMidlet.roadSectNum; i++)
        {
            // Fewer than 16 remaining bytes ends the read, and roadSectNum becomes the number of
            // sections read so far.
            if(offset > chunk.length - 16)
            {
                MainMidlet.roadSectNum = i;
                break;
            }
            int pointNum = 0;
            MainMidlet.segMentID[i] = CouponUtils.readInt32(chunk, offset);
            offset += 4;
            MainMidlet.segMentIndex[i] = CouponUtils.readInt32(chunk, offset);
            offset += 4;
            MainMidlet.roadCrunodeStart[i] = CouponUtils.readInt16(chunk, offset);
            offset += 2;
            //偏移增加2
            MainMidlet.roadCrunodeEnd[i] = CouponUtils.readInt16(chunk, offset);
            offset += 2;
            //偏移增加2
            pointNum = CouponUtils.readInt32(chunk, offset);
            offset += 4;
            // Each point takes 8 bytes; a point count that cannot fit also ends the read here,
            // leaving section i partly filled but excluded by roadSectNum.
            if(pointNum < 0 || pointNum > (chunk.length - offset) / 8)
            {
                MainMidlet.roadSectNum = i;
                break;
            }
            int maxX = 0;
            int maxY = 0;
            int minX = 0;
            int minY = 0;
            int maxXIndex = 0;
            int maxYIndex = 0;
            int minXIndex = 0;
            int minYIndex = 0;
            int k;
            // More than five points only prints a message; every point is still read for the
            // extremes, though only the first four reach segmentPoint.
            if(pointNum > 5)
            {
                System.out.println("error!-----------------");
            }
            for(k = 0; k < pointNum; k++)
            {
                int x = CouponUtils.readInt32(chunk, offset);
                offset += 4;
                int y = CouponUtils.readInt32(chunk, offset);
                offset += 4;
                // segmentPoint[i] holds x,y pairs for points 0 to 3 in slots 0 through 7.
                if(k < 4)
                {
                    MainMidlet.segmentPoint[i][k * 2] = x;
                    MainMidlet.segmentPoint[i][k * 2 + 1] = y;
                }
                // The first point seeds all four extremes with index 0; later points replace an
                // extreme only when strictly beyond it, so ties keep the earliest index.
                if(k == 0)
                {
                    minX = x;
                    minY = y;
                    maxX = x;
                    maxY = y;
                    continue;
                }
                if(minX > x)
                {
                    minX = x;
                    minXIndex = k;
                }
                if(minY > y)
                {
                    minY = y;
                    minYIndex = k;
                }
                if(maxX < x)
                {
                    maxX = x;
                    maxXIndex = k;
                }
                if(maxY < y)
                {
                    maxY = y;
                    maxYIndex = k;
                }
            }

            // Indices are stored as bytes in the order minX, minY, maxX, maxY. Example: points
            // (5,1), (2,7), (9,3) give {1, 0, 2, 1}.
            MainMidlet.limitPoint[i][0] = (byte)minXIndex;
            MainMidlet.limitPoint[i][1] = (byte)minYIndex;
            MainMidlet.limitPoint[i][2] = (byte)maxXIndex;
            MainMidlet.limitPoint[i][3] = (byte)maxYIndex;
        }

    }

   

    
}
