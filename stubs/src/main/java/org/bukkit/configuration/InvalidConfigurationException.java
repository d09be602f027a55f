// Stand-in for the Paper server API (org.bukkit.configuration.InvalidConfigurationException): only what AxoMines calls.
package org.bukkit.configuration;

/**
 * Thrown when configuration text cannot be read as a configuration.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
