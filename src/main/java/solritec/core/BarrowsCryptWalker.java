/*
 * walkCrypt drives the handler through up to six rounds of checkpoint then actor lookup. A present
 * actor is fought. An absent one must still be absent after a second checkpoint before leave is
 * called and the method returns.
 */
package solritec.core;

/** Fights any living brother before leaving the crypt; gives up after six rounds. */
final class BarrowsCryptWalker {
    private BarrowsCryptWalker() {}

    static void walkCrypt(CryptHandler handler) throws Exception {
        for (int index = 0; index < 6; index++) {
            handler.checkpoint();
            BarrowsHelper.Brother actor = handler.actor();
            if (actor == null) {
                // The repeated checkpoint and lookup keep a single null read from triggering
                // leave. If an actor shows up again, this round ends without a fight.
                handler.checkpoint();
                if (handler.actor() == null) { handler.leave(); return; }
            } else {
                handler.fight(actor);
            }
        }
        throw new ThievingAgent.RunStopException("A living Barrows brother still blocks the crypt exit; no stair walk was sent.");
    }

    interface CryptHandler {
        void checkpoint() throws Exception;
        BarrowsHelper.Brother actor() throws Exception;
        void fight(BarrowsHelper.Brother actor) throws Exception;
        void leave() throws Exception;
    }
}
