/**
 * Values shared across the game.
 */
public class Constants {

    /** the music volume, 0 to 100 */
    static int musicVolume = 20;
    /** the music track that plays during the game */
    static byte musicTrack = 0;
}
