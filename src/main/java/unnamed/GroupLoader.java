package unnamed;

public final class GroupLoader {
    public static Grid[] groups = null;

    /**
     * Reads an int32 group count, then 8 bytes per group: 4 skipped and an absolute offset to that
     * group's int32 pair count and its int32 pairs. Limits divide the remaining bytes, so 36 bytes
     * allow (36-4)/8 = 4 groups.
     */
    public GroupLoader(byte[] data) {
        int offset = 0;
        int cnt = CouponUtils.readInt32(data, offset);
        offset += 4;
        if (cnt < 0 || cnt > (data.length - offset) / 8) {
            throw new IllegalArgumentException("group count");
        }
        // Replaces the shared table. If a later check throws, groups keeps a partly filled array.
        groups = null;
        groups = new Grid[cnt];
        for (int i = 0; i < cnt; i++) {
            groups[i] = new Grid();
            groups[i].visited = false;

            offset += 4; // skip
            int pairOffset = CouponUtils.readInt32(data, offset);
            offset += 4;
            if (pairOffset < 0 || pairOffset > data.length - 4) {
                throw new IllegalArgumentException("pair offset");
            }

            int pairCount = CouponUtils.readInt32(data, pairOffset);
            pairOffset += 4;
            if (pairCount < 0 || pairCount > (data.length - pairOffset) / 8) {
                throw new IllegalArgumentException("pair count");
            }

            groups[i].links = new int[pairCount][2];
            for (int j = 0; j < pairCount; j++) {
                groups[i].links[j][0] = CouponUtils.readInt32(data, pairOffset);
                pairOffset += 4;
                groups[i].links[j][1] = CouponUtils.readInt32(data, pairOffset);
                pairOffset += 4;
            }
        }
    }
}
