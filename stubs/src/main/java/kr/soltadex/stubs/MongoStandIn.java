package kr.soltadex.stubs;

import java.net.InetSocketAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for the MongoDB server (not here): mongo-java-server with its in-memory backend.
 * Run alone it serves on -Dmongo.host (127.0.0.1) and -Dmongo.port (27017) until stopped; tests start one on a free port.
 */
public class MongoStandIn {

    /** Serves an empty in-memory MongoDB on host:port (port 0: a free one) and gives back its address. */
    public static InetSocketAddress start(String host, int port) {
        // Data dies with the process; MongoDB itself persists it.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        return server.getLocalAddress();
    }

    public static void main(String[] args) {
        InetSocketAddress address = start(System.getProperty("mongo.host", "127.0.0.1"),
                Integer.getInteger("mongo.port", 27017));
        System.out.println("MongoDB stand-in serving on " + address);
    }
}
