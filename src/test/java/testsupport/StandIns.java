package testsupport;

import cloudstub.CloudServer;
import cloudstub.TranscribeServer;

/** Starts the stand-ins of stubs/ in the test's own process (each start is idempotent). */
public class StandIns {
    public static CloudServer cloud() {
        return CloudServer.startLocal();
    }

    public static void transcribe() {
        TranscribeServer.startLocal();
    }
}
