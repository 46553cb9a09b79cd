/*
 * Stand-in for the Neo4j server the graph-rag program talks to: it starts the real Neo4j engine
 * embedded, with Bolt on 127.0.0.1 (port from "neo4j.stub.port", default 7687), no
 * authentication, and its data in a temporary folder that is removed on exit.
 */
package stubs.neo4j;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.io.fs.FileUtils;

public class Neo4jStub {

    public static DatabaseManagementService start(int port) throws IOException {
        Path dir = Files.createTempDirectory("neo4j-stub");
        // Authentication is turned off here, unlike a default Neo4j server, which requires a user
        // name and password.
        DatabaseManagementService service = new DatabaseManagementServiceBuilder(dir)
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("127.0.0.1", port))
                .setConfig(GraphDatabaseSettings.auth_enabled, false)
                .build();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            service.shutdown();
            try {
                FileUtils.deleteDirectory(dir);
            } catch (IOException ignored) {
                // the temporary folder is left behind
            }
        }));
        return service;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("neo4j.stub.port", "7687"));
        start(port);
        System.out.println("Neo4j stand-in: bolt://127.0.0.1:" + port);
    }
}
