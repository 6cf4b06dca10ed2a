/*
 * Builds a slideshow by parsing XML text in its constructor; any XmlException from parsing or from
 * a required attribute ends construction, so no half-built object is returned. Pictures keep
 * document order, and getPictures hands out a read-only view of the one internal list, so callers
 * cannot add or remove slides.
 */
package com.evdarix.lib.pdfreader.slideshow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.xml.FileUtils2;
import com.evdarix.lib.pdfreader.xml.XmlException;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Slideshow read from its XML descriptor:
 * {@code <slideshow title="..."><picture url="a.jpg" caption="..."/>...</slideshow>}.
 */
public class Slideshow {

    @Nullable
    private final String title;

    @NonNull
    private final List<SlidePicture> pictures = new ArrayList<>();

    public Slideshow(@NonNull String xmlContent) throws XmlException {
        Element root = FileUtils2.parseXml(xmlContent);
        title = FileUtils2.attribute(root, "title");
        for (Element picture : FileUtils2.children(root, "picture")) {
            pictures.add(new SlidePicture(FileUtils2.requireAttribute(picture, "url"), FileUtils2.attribute(picture, "caption")));
        }
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @NonNull
    public List<SlidePicture> getPictures() {
        return Collections.unmodifiableList(pictures);
    }
}
