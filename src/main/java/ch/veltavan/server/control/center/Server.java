package ch.veltavan.server.control.center;

import ch.veltavan.server.ServerState;

import java.awt.Component;
import java.awt.Frame;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * An abstract server entry.
 */
public abstract class Server implements Serializable {
    private static final long serialVersionUID = 4591288710961010569L;

    /**
     * Indexed by ServerState.getState(), so the order must match the state numbers.
     */
    protected static final String[] STATES = { "Stopped", "Starting", "Running", "Stopping", "Unregistered", "Failed" };

    private String serverName;
    private String description;
    private String configurationProgram;
    /**
     * Transient, so after deserialization it is null; getServerState then reports STOPPED.
     */
    private transient ServerState lastState;

    public Server(String serverName) {
        this(serverName, "");
    }

    public Server(String serverName, String description) {
        this.serverName = serverName;
        this.description = description;
    }

    public Server(String serverName, String configurationProgram, String description) {
        this(serverName, description);
        this.configurationProgram = configurationProgram;
    }

    public String getServerStateName() {
        return STATES[getServerState().getState()];
    }

    /**
     * Sets the description.
     *
     * @param description
     *            The description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the description
     *
     * @return Returns a String
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the serverName.
     *
     * @param serverName
     *            The serverName to set
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Gets the serverName
     *
     * @return Returns a String
     */
    public String getServerName() {
        return serverName;
    }

    public abstract void stopServer() throws Exception;

    public ServerState getServerState() {
        if (lastState == null) {
            lastState = ServerState.STOPPED;
        }
        return lastState;
    }

    /**
     * Evaluates if the server state has changed.
     *
     * @return <code>true</code> when state has changed
     */
    public boolean evaluateServerState() {
        // Calls computeServerState first, so subclasses still see the old state through
        // getServerState while they compare.
        ServerState state = computeServerState();
        if (state == lastState) {
            return false;
        }
        lastState = state;
        return true;
    }

    public abstract ServerState computeServerState();

    public abstract void startServer(Component owner) throws Exception;

    /**
     * Starts an application the server will configure
     * 
     * @param owner - owner frame
     */
    public void startConfigurationProgram(Frame owner) {
    }

    public List<String> getConfigurations() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return serverName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Server) {
            Server server = (Server) obj;
            // Compares names only; a null serverName throws here and in hashCode.
            return serverName.equals(server.serverName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return serverName.hashCode();
    }

    /**
     * @return <code>true</code> if this server is startable or not
     */
    public abstract boolean isStartable();

    public abstract String getConsoleOutput();

    public abstract int getExitCode();

    /**
     * Returns if this server has stopped without a stop command.
     * 
     * @return <code>true</code> if this server has stopped without a stop command otherwise <code>false</code>
     */
    public abstract boolean hasStoppedUnexpected();

    /**
     * @return <code>true</code> if this server is shown in a console
     */
    public abstract boolean isConsole();
}
