package PrireRex;

import org.junit.jupiter.api.BeforeAll;

/** Starts the stand-in key server on a free port of 127.0.0.1 and points a UnionAPI at it. */
abstract class StandInTest {
    static UnionAPI api;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 takes a free port, so parallel runs don't clash. The timeout is 5 seconds.
        api = new UnionAPI("127.0.0.1", EsscSvrStub.start(0).getPort(), 5, "TE");
    }
}
