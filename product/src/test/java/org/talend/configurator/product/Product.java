/*
 * Launches Equinox in-process with EclipseStarter on the product folder named by the product.dir
 * system property. Each test gets its own configuration area, with a copy of config.ini and a
 * bundles.info. start copies the system properties the first time it runs, because the framework
 * keeps its settings there. stop shuts the framework down and puts that copy back, so each start
 * must be paired with a stop. The other helpers find bundles and services in the running
 * framework, call methods by reflection across bundle class loaders, run loopback HTTP servers and
 * build empty bundles for bundles.info.
 */
package org.talend.configurator.product;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts Equinox on the packaged product folder, with its config.ini, as the product's launcher
 * does, and reaches the bundles' classes by reflection.
 */
final class Product {

    /**
     * product.dir must be set: Paths.get throws on null while the class initialises.
     */
    static final Path DIR = Paths.get(System.getProperty("product.dir"));

    /**
     * Non-null only between a start and the next stop; holds the properties as they were before
     * that start.
     */
    private static Properties systemProperties;

    private Product() {
    }

    /**
     * Starts the framework on the configuration area, with the launch arguments and the
     * configurator's bundles.info lines.
     */
    static BundleContext start(Path configuration, String commands, String... bundlesInfo) throws Exception {
        // A second start without a stop keeps the first copy, so stop goes back to the state
        // before either start.
        if (systemProperties == null) {
            // the framework keeps its settings in the system properties
            systemProperties = (Properties) System.getProperties().clone();
        }
        // The configurator reads its bundles.info from this folder of the configuration area.
        Files.createDirectories(configuration.resolve("org.talend.configurator"));
        Files.copy(DIR.resolve("configuration/config.ini"), configuration.resolve("config.ini"), REPLACE_EXISTING);
        // With no lines given, the bundles.info is written empty.
        Files.write(configuration.resolve("org.talend.configurator/bundles.info"), List.of(bundlesInfo));
        Map<String, String> properties = new HashMap<>();
        properties.put("osgi.install.area", DIR.toUri().toString());
        properties.put("osgi.configuration.area", configuration.toUri().toString());
        properties.put("osgi.syspath", DIR.resolve("plugins").toString());
        // The launch arguments are passed through eclipse.commands, while the startup arguments
        // stay empty.
        System.setProperty("eclipse.commands", commands);
        // Initial properties must be set before startup; they point the framework at the product
        // folder, at this test's configuration area and at the plugins folder.
        EclipseStarter.setInitialProperties(properties);
        return EclipseStarter.startup(new String[0], null);
    }

    static void stop() throws Exception {
        if (EclipseStarter.isRunning()) {
            // Shuts down only a running framework, so stop is harmless after a failed start or
            // when called twice.
            EclipseStarter.shutdown();
        }
        if (systemProperties != null) {
            // Replaces the whole property set, which also drops properties a test set after the
            // start; clearing the copy then lets the next start take a new one.
            System.setProperties(systemProperties);
            systemProperties = null;
        }
    }

    static URL plugin(String symbolicName) throws Exception {
        // Jars are named as the symbolic name, an underscore and 1.0.0.
        return DIR.resolve("plugins/" + symbolicName + "_1.0.0.jar").toUri().toURL();
    }

    /**
     * The stand-in servers of the stubs jar, on a free loopback port.
     */
    static HttpServer standInServer() throws Exception {
        // A separate class loader runs the static start method with port 0, so the system picks a
        // free port, which callers read from the returned server's address.
        return (HttpServer) new URLClassLoader(new URL[] { plugin("org.talend.configurator.stubs") })
                .loadClass("org.talend.stubs.StandInServer").getMethod("start", int.class).invoke(null, 0);
    }

    /**
     * A loopback server that answers the body, with status 200, under the path.
     */
    static HttpServer replying(String path, String body) throws Exception {
        // Port 0 picks a free loopback port, and a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length lets the client read the whole body before the exchange is
            // closed.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static Bundle bundle(BundleContext context, String symbolicName) {
        // Throws NoSuchElementException when no installed bundle has the symbolic name.
        return Arrays.stream(context.getBundles()).filter(b -> symbolicName.equals(b.getSymbolicName())).findFirst().orElseThrow();
    }

    static Object service(BundleContext context, String type) {
        return context.getService(context.getServiceReference(type));
    }

    /**
     * Calls the method of the object, or the static method when the target is a class.
     */
    static Object call(Object target, String method, Object... args) throws Exception {
        // A Class target means a static call, so null is passed as the receiver.
        Class<?> start = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses so inherited and private methods are found. It matches by name
        // and argument count only, so the first declared method with that count wins, and its
        // exceptions come back wrapped in InvocationTargetException.
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            for (Method candidate : type.getDeclaredMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    candidate.setAccessible(true);
                    return candidate.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * An empty bundle, and its bundles.info line (start level 4, started).
     */
    static String testBundle(Path dir, String symbolicName) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", symbolicName);
        attributes.putValue("Bundle-Version", "1.0.0");
        Path jar = dir.resolve(symbolicName + "_1.0.0.jar");
        // The JarOutputStream writes the manifest as its first entry, and closing it finishes the
        // jar.
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            // the manifest is the whole bundle
        }
        // The line gives the symbolic name, the version, the location, start level 4 and true for
        // started.
        return symbolicName + ",1.0.0," + jar.toUri() + ",4,true";
    }
}
