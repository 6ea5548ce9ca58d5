package com.rscja.deviceapi.exception;

/**
 * Thrown when a reader cannot be set up on its module.
 */
public class ConfigurationException extends Exception {
}
