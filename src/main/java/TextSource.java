import java.io.IOException;

/**
 * Supplies a clip's or frame's text in place of the text stored in the pack.
 */
public interface TextSource {
    String read() throws IOException;
}
