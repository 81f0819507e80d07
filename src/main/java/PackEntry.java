/**
 * One named entry of a ResourcePack.
 */
public final class PackEntry {
    public final String name;
    public final byte[] data;

    public PackEntry(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
