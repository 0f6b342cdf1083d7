/*
 * Runs the whole product in command-line mode, feeds it answers through System.in and searches the
 * lines it printed. startWithAnswers gets the application id from the common bundle's Utils.decode
 * and redirects System.in and System.out. It then starts the framework through Product.start and
 * restores both streams even if the start fails. Each test feeds two rounds of login, password and
 * server URL: the first reaches the server from the stubs jar, which refuses the licence, and the
 * second ends in a connection or login error. Product.stop and the server shutdown run after every
 * test.
 */
package org.talend.configurator.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.sun.net.httpserver.HttpServer;

/**
 * The configurator started in command-line mode without a licence: the answers are fed on
 * System.in, the licence is asked of the administration stand-in, and each try is printed.
 */
class CommandLineTest {

    /** The command-line application's id as Utils.isCommandLine keeps it; Utils.decode reads it. */
    private static final String APPLICATION = "6F72672E74616C656E642E636F6D6D616E646C696E652E436F6D6D616E644C696E65";

    /**
     * JUnit gives each test a fresh directory, used as the configuration area.
     */
    @TempDir
    Path dir;

    /**
     * Kept so stop can shut it down; it stays null when a test never calls adminUrl.
     */
    private HttpServer server;

    @AfterEach
    void stop() throws Exception {
        Product.stop();
        if (server != null) {
            server.stop(0);
        }
    }

    private String adminUrl() throws Exception {
        server = Product.standInServer();
        return "http://localhost:" + server.getAddress().getPort() + "/admin";
    }

    /**
     * Starts the product in command-line mode with the answers, until they run out, and gives the
     * printed lines.
     */
    private List<String> startWithAnswers(String... answers) throws Exception {
        // A throwaway class loader over the common and stubs plugin jars runs the static decode
        // method outside the framework, so the application id is known before the product starts.
        Object application = new URLClassLoader(new URL[] { Product.plugin("org.talend.configurator.common"), Product.plugin("org.talend.configurator.stubs") })
                .loadClass("org.talend.configurator.common.utils.Utils")
                .getMethod("decode", String.class).invoke(null, APPLICATION);
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Answers are joined with newlines, one per prompt; the run ends when the application
            // has read the whole stream.
            System.setIn(new ByteArrayInputStream(String.join("\n", answers).getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            BundleContext context = Product.start(dir.resolve("configuration"), "-application " + application);
            // A configurator bundle left at RESOLVED instead of ACTIVE is taken as the sign that
            // the run ended because the answers ran out.
            assertEquals(Bundle.RESOLVED, Product.bundle(context, "org.talend.configurator").getState(), "answers ran out");
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /**
     * Binds a loopback socket on a free port and closes it again, so the returned URL names a port
     * where nothing listens, which provokes a connection error.
     */
    private static String nothingListens() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://localhost:" + socket.getLocalPort() + "/admin";
        }
    }

    @Test
    void overRestTheRefusalAndThenTheConnectionErrorArePrinted() throws Exception {
        // The first round is refused by the server of the stubs jar; the second points at the
        // closed port.
        List<String> printed = startWithAnswers("bob", "s3cret", adminUrl(), "bob", "s3cret", nothingListens());

        assertTrue(printed.contains("Fetch License From Administrator!"));
        assertTrue(printed.contains("Fetching License ..."));
        assertTrue(printed.stream().anyMatch(line -> line.endsWith(
                "No licence for bob (version=1.0.0): this stand-in server refuses every licence request(CODE: LICENSE_REFUSED)")),
                printed.toString());
        assertTrue(printed.stream().anyMatch(line -> line.contains("Can't connect to server")), printed.toString());
    }

    @Test
    void overTheMetaServletErrorAndLoginErrorAnswersArePrinted() throws Exception {
        // Set before the start, so the product reads it; with it this test expects the meta
        // servlet answers instead of the REST ones.
        System.setProperty("internal.studio.client.type", "tacServlet");
        // Answers every path with LOGINERROR:, so the second round ends in a login error whose
        // message, stripped of its prefix, must be printed as a line.
        HttpServer login = Product.replying("/", "LOGINERROR:Unknown login");
        try {
            List<String> printed = startWithAnswers("bob", "s3cret", adminUrl(), "eve", "x", "http://localhost:" + login.getAddress().getPort());

            // On this route the refusal carries the action name getLicenseKey instead of the
            // version, has no CODE suffix and must be a whole printed line.
            assertTrue(printed.contains("No licence for bob (getLicenseKey): this stand-in server refuses every licence request"),
                    printed.toString());
            assertTrue(printed.contains("Unknown login"), printed.toString());
        } finally {
            login.stop(0);
        }
    }
}
