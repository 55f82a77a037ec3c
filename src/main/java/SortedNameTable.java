import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Three parallel arrays, always the same length: ids[i] and scores[i] are the
// metadata for names[i]. Entries are kept in descending score order by insert().
//
// Serialised as: byte (count) followed by count triplets of (short id, UTF
// string, int score).
public final class SortedNameTable {
    private final boolean sealed;
    public String[] names;
    public int[] scores;
    public short[] ids;

    // Scans from highest score down; inserts before the first entry with a lower score.
    private int placeEntry(String name, int score) {
        // The length never changes: an insert drops the last entry, and a score no higher than any
        // entry is not stored and returns names.length.
        for (int i = 0; i < names.length; ++i) {
            // Equal scores are skipped, so a new entry goes after existing ties.
            if (score <= scores[i]) continue;
            // Example: ids [1,2,3] with an insert at 1 become [1,3,4], then [1,3,3] after the
            // shift, then [1,2,3]. The ids stay rank numbers.
            short newId = ids[i];
            for (int j = i; j < names.length; ++j) {
                ids[j] = (short) (ids[j] + 1);
            }
            shiftArrays(i, i + 1);

            ids[i] = newId;
            names[i] = name;
            scores[i] = score;
            return i;
        }
        return names.length;
    }

    // Builds a table from two existing parallel arrays; ids are assigned as [1, 2, 3, ...].
    public SortedNameTable(String[] names, int[] scores) {
        sealed = false;
        int len = names.length;
        // The caller's arrays are kept, not copied, so insert() changes them too.
        this.names = names;
        this.scores = scores;
        ids = new short[len];
        for (int i = 0; i < len; ++i) {
            ids[i] = (short) (i + 1);
        }
    }

    // Empty or truncated data throws, so that the caller can fall back to a whole table.
    public SortedNameTable(byte[] data) throws IOException {
        sealed = false;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        readFrom(dis, false);
        dis.close();
    }

    private void readFrom(DataInputStream dis, boolean reassignIds) throws IOException {
        // count is a signed byte, so the format holds at most 127 entries.
        int count = dis.readByte();
        ids = new short[count];
        names = new String[count];
        scores = new int[count];
        for (int j = 0; j < count; ++j) {
            ids[j] = dis.readShort();
            names[j] = dis.readUTF();
            scores[j] = dis.readInt();
        }
    }

    public final int insert(String name, int score) {
        return placeEntry(name, score);
    }

    private void shiftArrays(int from, int to) {
        // Moving one slot down drops the last element instead of growing the arrays.
        int len = Math.min(ids.length - from, ids.length - to);
        System.arraycopy(ids, from, ids, to, len);
        System.arraycopy(names, from, names, to, len);
        System.arraycopy(scores, from, scores, to, len);
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Only the low 8 bits of the length are written.
            dos.writeByte(names.length);
            for (int i = 0; i < names.length; ++i) {
                dos.writeShort(ids[i]);
                dos.writeUTF(names[i]);
                dos.writeInt(scores[i]);
            }
            dos.close();
        } catch (Exception e) {
        }
        return baos.toByteArray();
    }

}
