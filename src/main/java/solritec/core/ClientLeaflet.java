package solritec.core;

/**
 * Bootstrap-tick probe. The first commit names it without any caller or file that shows what it
 * connects to, so it has no work yet (see README).
 */
final class ClientLeaflet {
    private ClientLeaflet() {
    }

    static void connectProbeTick() {
    }
}
