/*
 * Parses a binary road block in data, starting at offset, into MainMidlet's shared map fields: the
 * map size, the road count, and a new DataBuffers that replaces allRoad. Each road record holds an
 * unsigned 1-byte glyph count, that many 16-bit glyph values, a 1-byte level, a 32-bit point
 * count, and then 32-bit x/y pairs. Every field is read at a fixed width, so the bytes must match
 * this layout exactly.
 */
package unnamed;

import main.MainMidlet;

public final class RoadDataLoader {
    /**
     * These hold the last road's values after loading.
     */
    public int glyphCount,cursor;

    public final void loadRoads(byte[] data, int offset) {
        // Skips 5 header bytes that are not read here.
        offset += 4;
        offset++;
        MainMidlet.sizeX = CouponUtils.readInt32(data, offset);
        offset += 4;
        // Integer scaling by 102/100, e.g. 1000 becomes 1020.
        MainMidlet.sizeY = CouponUtils.readInt32(data, offset) * 102 / 100;
        offset += 4;
        MainMidlet.roadNum = CouponUtils.readInt32(data, offset);
        System.out.println("MainMidlet.roadNum=" + MainMidlet.roadNum);
        offset += 4;
        MainMidlet.allRoad = null;
        MainMidlet.allRoad = new DataBuffers();
        MainMidlet.allRoad.nameGlyphs = new int[MainMidlet.roadNum][];
        MainMidlet.allRoad.nameLengths = new byte[MainMidlet.roadNum];
        MainMidlet.allRoad.roadLevels = new byte[MainMidlet.roadNum];
        MainMidlet.allRoad.roadPoints = new int[MainMidlet.roadNum][];
        for (int i = 0; i < MainMidlet.roadNum; i++) {
            // Masking with 0xFF reads the count as unsigned, 0 to 255.
            glyphCount = data[offset] & 0xFF;
            offset++;
            MainMidlet.allRoad.nameLengths[i] = (byte) glyphCount;
            MainMidlet.allRoad.nameGlyphs[i] = null;
            MainMidlet.allRoad.nameGlyphs[i] = new int[glyphCount];
            cursor = 0;
            // cursor steps through bytes two at a time, and cursor/2 is the glyph index; 3 glyphs
            // read at +0, +2 and +4.
            while (cursor < (2 * glyphCount)) {
                MainMidlet.allRoad.nameGlyphs[i][cursor / 2] = CouponUtils.readInt16(data, offset + cursor);
                cursor += 2;
            }
            offset += 2 * glyphCount;
            MainMidlet.allRoad.roadLevels[i] = data[offset];
            offset++;
            int pairNum = CouponUtils.readInt32(data, offset);
            offset += 4;
            MainMidlet.allRoad.roadPoints[i] = null;
            // Points are stored flat as x, y, x, y; a pairNum of 2 gives length 4 and consumes 16
            // bytes.
            MainMidlet.allRoad.roadPoints[i] = new int[2 * pairNum];
            for (int j = 0; j < pairNum; j++) {
                MainMidlet.allRoad.roadPoints[i][2 * j] = CouponUtils.readInt32(data, offset);
                offset += 4;
                MainMidlet.allRoad.roadPoints[i][2 * j + 1] = CouponUtils.readInt32(data, offset);
                offset += 4;
            }
        }
    }
}
