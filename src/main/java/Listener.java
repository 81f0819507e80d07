/**
 * Told by a Clip once it has shown its last frame.
 */
public interface Listener {
    void startGame();
}
