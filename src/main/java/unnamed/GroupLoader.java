/*
 * Parses a byte buffer into a table of Grid groups and publishes it in the static groups field,
 * which all instances share. The buffer starts with a group count and one eight-byte header per
 * group. The second word of each header points at a pair count, followed by that many pairs of
 * ints that are copied into the group's links.
 */
package unnamed;

public final class GroupLoader {
    public static Grid[] groups = null;

    public GroupLoader(byte[] data) {
        int offset = 0;
        int cnt = CouponUtils.readInt32(data, offset);
        offset += 4;
        // Group headers take eight bytes each after the four-byte count, so a 100-byte buffer
        // allows at most (100 - 4) / 8 = 12 groups.
        if (cnt < 0 || cnt > (data.length - offset) / 8) {
            throw new IllegalArgumentException("group count");
        }
        // Clears the shared table and sets it only once every group has been read, so a failed
        // check leaves it null rather than partly filled.
        groups = null;
        Grid[] table = new Grid[cnt];
        for (int i = 0; i < cnt; i++) {
            table[i] = new Grid();
            table[i].visited = false;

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

            table[i].links = new int[pairCount][2];
            for (int j = 0; j < pairCount; j++) {
                table[i].links[j][0] = CouponUtils.readInt32(data, pairOffset);
                pairOffset += 4;
                table[i].links[j][1] = CouponUtils.readInt32(data, pairOffset);
                pairOffset += 4;
            }
        }
        groups = table;
    }
}
