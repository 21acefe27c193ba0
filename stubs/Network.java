/**
 * STAND-IN for the SMS billing service, which is not rebuilt: it sends no message and answers
 * every request unpaid. Service 7 pays for saving, 10 for buying skill points.
 */
public class Network {

    /** the save slot that a paid save request was for */
    static int selected;
    /** always false for the game; only a test's own call may set it */
    static boolean paid;

    /** Asks to pay for the service; true when paid. */
    public static boolean request(int service) {
        return paid;
    }
}
