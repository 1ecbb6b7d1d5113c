/*
 * Loads and stores the list of configured servers as one Java-serialized array in a file resolved
 * against the working directory, falling back to built-in defaults. Reading returns the defaults
 * when the file is missing, cannot be read or cannot be deserialized; saving overwrites the file
 * with the array passed in. The defaults depend on the operating system.
 */
package ch.veltavan.server.control.center;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.apache.commons.lang3.SystemUtils;

/**
 * Helper class to read and write an configured server collection.
 */
public class ServerConfig {
    private static final String NAME = "Axon Ivy Engine";
    private static final String CONFIGURATION_FILE = "configuration/servercontrolcenter.configuration";

    /**
     * Returns the configured servers.
     */
    public static Object[] readConfiguredServers() {
        try {
            // Any failure, such as a corrupt file or a class that no longer deserializes, is
            // printed and replaced by the defaults.
            return readConfiguredServersFrom(CONFIGURATION_FILE);
        } catch (Exception ex) {
            ex.printStackTrace();
            return getDefaultConfig();
        }
    }

    /**
     * Returns the servers configured in the given file.
     */
    private static Object[] readConfiguredServersFrom(String serverConfigFile) {
        File configFile = new File(serverConfigFile);
        if (!configFile.exists()) {
            return getDefaultConfig();
        }
        try (InputStream is = Files.newInputStream(configFile.toPath());
                ObjectInputStream ois = new ObjectInputStream(is)) {
            // The file must hold the array written by saveConfigServers; any other top-level
            // object fails the cast and leads to the defaults.
            return (Object[]) ois.readObject();
        } catch (Exception ex) {
            throw new RuntimeException("Reading Engine control center config from " + serverConfigFile + " failed.", ex);
        }
    }

    private static Server[] getDefaultConfig() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return getWindowsDefaultConfig();
        }
        return getLinuxDefaultConfig();
    }

    private static Server[] getWindowsDefaultConfig() {
        // Windows gets three entries that share one name: a service entry, a plain process and a
        // console process.
        WindowsServiceServer serviceServer = new WindowsServiceServer(NAME);
        serviceServer.setIvyServiceBinary("bin\\AxonIvyEngineService.exe");
        serviceServer.setDescription("Axon Ivy Engine running as Windows Service");

        IvyServer server = new IvyServer(NAME, "");
        server.setServerStartExecutable("bin/AxonIvyEngine");
        server.setDescription("Axon Ivy Engine running as normal process");

        IvyServer consoleServer = new IvyServer(NAME, "");
        consoleServer.setConsole(true);
        consoleServer.setServerStartExecutable("bin/AxonIvyEngineC");
        consoleServer.setDescription("Axon Ivy Engine running as normal process \n" +
                                     "and showing a console window");

        return new Server[] {serviceServer, server, consoleServer};
    }

    private static Server[] getLinuxDefaultConfig() {
        // Other systems get only the plain process entry.
        IvyServer server = new IvyServer(NAME, "");
        server.setServerStartExecutable("bin/AxonIvyEngine");
        server.setDescription("Axon Ivy Engine running as normal process");
        return new Server[] {server};
    }

    /**
     * Saves the configured servers.
     */
    public static void saveConfigServers(Object[] servers) {
        // The configuration directory must already exist; any IO failure is only printed, and the
        // caller is not told.
        try (FileOutputStream fos = new FileOutputStream(CONFIGURATION_FILE);
                ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(servers);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
