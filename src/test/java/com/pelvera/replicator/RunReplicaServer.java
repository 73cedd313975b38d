package com.pelvera.replicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/**
 * The README command that starts the replica server stand-in for a try: it serves on 127.0.0.1
 * (HTTP at -Drpl.port, default 8080, and WebSocket at a free port) for -Drpl.seconds (default 600)
 * and prints each command it answers. Not a test: run by name.
 *   mvn -B -q test -Dtest=RunReplicaServer [-Drpl.port=8080] [-Drpl.seconds=600]
 */
@RunWith(RobolectricTestRunner.class)
public class RunReplicaServer {

    @Test
    public void run() throws Exception {
        final ReplicaServerStandIn server = new ReplicaServerStandIn(RuntimeEnvironment.getApplication(),
                Files.createTempDirectory("rplserver").toFile(), Integer.getInteger("rpl.port", 8080));
        System.out.println("Replica server stand-in on 127.0.0.1 (license.ini hostname=127.0.0.1): HTTP port="
                + server.getPort() + ", WebSocket port=" + server.startWebSocket() + " with websocket=true");
        int nShown = 0;
        // The deadline is fixed once before polling; the sleep is the loop step, so the default
        // 600 gives 600,000 ms of one-second polls.
        for (long nEnd = System.currentTimeMillis() + 1000L * Long.getLong("rpl.seconds", 600); System.currentTimeMillis() < nEnd; Thread.sleep(1000)) {
            synchronized (server) {
                // nShown carries over between polls, so each command is printed once. lstResults
                // bounds the loop, so a command with no result yet waits for a later poll.
                for (; nShown < server.lstResults.size(); nShown++)
                    System.out.println("command " + server.lstCommands.get(nShown) + " -> " + server.lstResults.get(nShown));
            }
        }
        server.stop();
    }
}
