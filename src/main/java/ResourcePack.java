/*
 * Reads a resource pack: five header bytes checked by checkHeader, a short entry count, then for
 * each entry a UTF name, an int byte length and that many bytes. The constructor loads every entry
 * into memory, while readEntry reopens the resource and scans to one entry, skipping the earlier
 * ones without keeping them. Both readers close the stream on success and on error.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourcePack {
    private PackEntry[] entries;

    public ResourcePack(String res) throws IOException, IllegalArgumentException {
        this(ResourcePack.class.getResourceAsStream(res));
    }

    private ResourcePack(InputStream in) throws IOException, IllegalArgumentException {
        entries = readAll(in);
    }

    public final short count() {
        // The count goes back as a short, the same width the file stores it in.
        return (short)entries.length;
    }

    /**
     * Entries are numbered from 0 in file order; an index that is negative or not below the count
     * returns null once the scan ends.
     */
    public static PackEntry readEntry(String res, int i) throws IOException, IllegalArgumentException {
        return readEntryFrom(ResourcePack.class.getResourceAsStream(res), i);
    }

    private static PackEntry readEntryFrom(InputStream in, int i) throws IOException, IllegalArgumentException {
        DataInputStream data = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
        try {
            checkHeader(data);
            final int count = data.readShort();
            for(int l=0; l<count; l++) {
                if(l == i) {
                    final String name = data.readUTF();
                    final byte[] bytes = new byte[data.readInt()];
                    data.readFully(bytes);
                    return new PackEntry(name, bytes);
                }
                // readUTF's format starts with an unsigned 16-bit byte length, so reading that
                // length and skipping it passes over the name; the next skip passes over the data.
                data.skipBytes(data.readUnsignedShort());
                data.skipBytes(data.readInt());
            }
            return null;
        } finally {
            if(data != null) try {
                data.close();
            } catch(IOException ignore) {}
        }
    }

    private static PackEntry[] readAll(InputStream in) throws IOException, IllegalArgumentException {
        DataInputStream data = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
        try {
            checkHeader(data);
            PackEntry[] result = new PackEntry[data.readShort()];
            for(int i=0; i<result.length; i++) {
                final String name = data.readUTF();
                final byte[] bytes = new byte[data.readInt()];
                data.readFully(bytes);
                result[i] = new PackEntry(name, bytes);
            }
            return result;
        } finally {
            if(data != null) try {
                data.close();
            } catch(IOException ignore) {}
        }
    }

    /**
     * Names are compared first, then data byte by byte, both by position, so equal packs hold the
     * same entries in the same order.
     */
    public final boolean equals(Object o) {
        if(!(o instanceof ResourcePack)) return false;
        ResourcePack other = (ResourcePack)o;
        if(this.entries.length != other.entries.length) return false;
        for(int i=0; i<this.entries.length; i++) {
            if(!this.entries[i].name.equals(other.entries[i].name)) return false;
        }
        for(int i=0; i<this.entries.length; i++) {
            if(this.entries[i].data.length != other.entries[i].data.length) return false;
            for(int j=0; j<this.entries[i].data.length; j++)
                if(this.entries[i].data[j] != other.entries[i].data[j]) return false;
        }
        return true;
    }

    public final int hashCode() {
        // Equal packs always have equal entry counts, so this agrees with equals.
        return this.entries.length;
    }

    private static void checkHeader(DataInputStream data) throws IOException, IllegalArgumentException {
        // The first and last bytes are masked because readByte is signed; the version byte must be
        // 9 here, while the animation header wants 2.
        if(
            (data.readByte() & 0xFF) != 0x88 ||
            data.readByte() != 0x42 ||
            data.readByte() != 0x49 ||
            data.readByte() != 0x4E ||
            (data.readByte() & 0xFF) != 9
        ) throw new IllegalArgumentException("\u8d44\u6e90\u5305\u6570\u636e\u4e0d\u6b63\u786e\u3002");
    }
}
