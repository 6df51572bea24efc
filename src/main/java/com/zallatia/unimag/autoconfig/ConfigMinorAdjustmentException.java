package com.zallatia.unimag.autoconfig;

/**
 * Exception class thrown when it's detected that a minor adjustment to a
 * configuration should be made
 */

public class ConfigMinorAdjustmentException extends Exception {

    /**
     * This is a checked exception, so callers must catch or declare it. It carries only a message
     * and a cause.
     */
    public ConfigMinorAdjustmentException() {
        super();
    }

    public ConfigMinorAdjustmentException(String message) {
        super(message);
    }

    public ConfigMinorAdjustmentException(Throwable cause) {
        super(cause);
    }

    public ConfigMinorAdjustmentException(String message, Throwable cause) {
        super(message, cause);
    }

}
