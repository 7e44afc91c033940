/*
 * Receives the instrumentation handle at start-up but never uses it; install writes one log line
 * and nothing else.
 */
package solritec.core;

import java.lang.instrument.Instrumentation;

/**
 * Start-up hook for the client's login identifiers. Changing the identifiers a client reports to
 * its game server is not part of this build (see README): the hook only records that it ran.
 */
final class NativeIdentifiers {
    private NativeIdentifiers() {
    }

    static void install(Instrumentation instrumentation) {
        ThievingAgent.log("Login identifiers: the client's own identifiers are used.");
    }
}
