/*
 * Checked exception that FileUtils2 throws for XML that will not parse or lacks a required or
 * numeric attribute; the second constructor keeps the underlying cause.
 */
package com.evdarix.lib.pdfreader.xml;

/**
 * Raised when a reader XML descriptor cannot be parsed or lacks a required value.
 */
public class XmlException extends Exception {

    public XmlException(String message) {
        super(message);
    }

    public XmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
