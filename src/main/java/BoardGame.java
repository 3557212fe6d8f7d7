/**
 * Values shared by the game's screens and boards.
 */
public interface BoardGame
{
    /**
     * Menu text area: x, y, width, height. x and width span the 240-pixel game
     * screen; showMainMenu fills y and height.
     */
    int[] boardBounds = { 0, 0, 240, 0 };

    /**
     * Ticks each ball frame stays: 0 idle, 1-2 match hints, 3 preview,
     * 3-8 grow/shrink, 9-17 selected bounce.
     */
    int[] FRAME_DELAYS = { 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
}
