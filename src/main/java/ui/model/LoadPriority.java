package ui.model;

/**
 * Priority with which a proxy is loaded.
 */
public enum LoadPriority {
    IMMEDIATE,
    HIGH,
    NORMAL,
    LOW
}
