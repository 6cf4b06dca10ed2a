/*
 * Reads descriptor text from disk, parses it into a DOM tree and offers small readers for that
 * tree. parseXml yields the root element, children walks one level below an element, and the
 * attribute helpers build on attribute, which treats absent and empty values alike as null.
 * requireAttribute and intAttribute turn a missing or unreadable value into an XmlException naming
 * the element, so callers handle one checked exception type for every descriptor failure.
 */
package com.evdarix.lib.pdfreader.xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * File and XML helpers for the reader's content descriptors.
 */
public final class FileUtils2 {

    /**
     * Reads a whole UTF-8 text file.
     */
    @NonNull
    public static String readFile(@NonNull String path) throws IOException {
        // The whole file is loaded into memory at once; byte sequences that are not valid UTF-8
        // become replacement characters instead of raising an error.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Parses XML text and returns its root element.
     */
    @NonNull
    public static Element parseXml(@NonNull String content) throws XmlException {
        try {
            // A fresh factory with default settings is made on each call, so nothing is shared
            // between parses.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(content)))
                    .getDocumentElement();
        } catch (Exception e) {
            // Every failure, whether from parser setup or from malformed text, is rethrown as
            // XmlException with the original kept as cause.
            throw new XmlException("Invalid XML: " + e.getMessage(), e);
        }
    }

    /**
     * Direct child elements with the given tag name, in document order.
     */
    @NonNull
    public static List<Element> children(@NonNull Element parent, @NonNull String tag) {
        List<Element> result = new ArrayList<>();
        // Only nodes directly under parent are visited, so a same-tag element nested deeper is not
        // returned; text and comment nodes are skipped, and no match gives an empty list.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * Attribute value, or null when the attribute is absent or empty.
     */
    @Nullable
    public static String attribute(@NonNull Element element, @NonNull String name) {
        // DOM getAttribute returns an empty string for an absent attribute, which is why absent
        // and empty are handled alike here.
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    /**
     * Attribute value that is never null or empty; for example a <page> element without src fails
     * with "<page> lacks src".
     */
    @NonNull
    public static String requireAttribute(@NonNull Element element, @NonNull String name) throws XmlException {
        String value = attribute(element, name);
        if (value == null) {
            throw new XmlException("<" + element.getNodeName() + "> lacks " + name);
        }
        return value;
    }

    /**
     * Integer attribute, or defaultValue when it is absent or empty; surrounding spaces are
     * trimmed, so " 12 " gives 12.
     */
    public static int intAttribute(@NonNull Element element, @NonNull String name, int defaultValue) throws XmlException {
        String value = attribute(element, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // A value such as "1.5", "abc" or one beyond the int range fails parsing and is
            // reported with its raw, untrimmed text.
            throw new XmlException("<" + element.getNodeName() + "> " + name + " is not a number: " + value, e);
        }
    }
}
