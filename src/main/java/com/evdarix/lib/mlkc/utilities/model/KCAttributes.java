/*
 * Flattens a model object into a map of string attributes by walking up its parents. A release
 * yields its issue's attributes, an issue adds those of its version and product, and a version
 * adds its own name and its title's name. Each constructor picks one builder, and the builders
 * merge their parents' maps with putAll. A null argument, or an issue marked as an add-in, yields
 * an empty map.
 */
package com.evdarix.lib.mlkc.utilities.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;

import java.util.HashMap;
import java.util.Map;

public class KCAttributes {

    // members

    @NonNull
    public final Map<String, String> attributes;

    // constructor

    public KCAttributes(@Nullable KCIssueRelease issueRelease) {
        attributes = buildReleaseAttributes(issueRelease);
    }

    public KCAttributes(@Nullable KCIssue issue) {
        attributes = buildIssueAttributes(issue);
    }

    public KCAttributes(@Nullable KCProduct product) {
        attributes = buildProductAttributes(product);
    }

    public KCAttributes(@Nullable KCVersion version) {
        attributes = buildVersionAttributes(version);
    }

    public KCAttributes(@Nullable KCTitle title) {
        attributes = buildTitleAttributes(title);
    }

    public KCAttributes(@Nullable KCTerm term) {
        attributes = buildTermAttributes(term);
    }

    // public

    public Map<String, String> getValue() {

        // Returns the same map instance as toMap, not a copy.
        return attributes;
    }

    /**
     * Return low level implementation Map<String, String> representation of KCAttributes content
     */
    @NonNull
    public Map<String, String> toMap() {

        return attributes;
    }

    @NonNull
    public final Map<String, String> buildIssueAttributes(KCIssue issue) {

        Map<String, String> attributes = new HashMap<>();

        // An add-in issue gets no attributes at all, not even type.
        if (issue != null && !issue.getIsAddIn()) {

            attributes.put("type", "issue");

            attributes.put("issue", issue.toString());

            // A preview takes its version and title from its preview parent issue and gets no
            // productID. Without a parent, it holds only type, issue and preview.
            if (issue.getIsPreview()) {

                attributes.put("preview", "true");

                if (issue.getPreviewParentIssue() != null) {
                    attributes.putAll(buildVersionAttributes(issue.getPreviewParentIssue().getParentVersion()));
                }
            } else {

                attributes.put("preview", "false");

                // The keys from the version, title and product maps do not overlap, so the order
                // of these merges does not change the result.
                attributes.putAll(buildVersionAttributes(issue.getParentVersion()));
                attributes.putAll(buildProductAttributes(KCIssue.getProduct(issue)));
            }
        }

        return attributes;
    }

    @NonNull
    public final Map<String, String> buildReleaseAttributes(KCIssueRelease issueRelease) {

        Map<String, String> attributes = new HashMap<>();

        if (issueRelease != null) {
            // A release adds nothing of its own and carries exactly its parent issue's attributes.
            attributes.putAll(buildIssueAttributes(issueRelease.getParentIssue()));
        }

        return attributes;
    }

    @NonNull
    public final Map<String, String> buildProductAttributes(KCProduct product) {

        Map<String, String> attributes = new HashMap<>();

        if (product != null) {
            attributes.put("productID", product.getProductIdentifier());
        }

        return attributes;
    }

    @NonNull
    public final Map<String, String> buildTermAttributes(KCTerm term) {

        Map<String, String> attributes = new HashMap<>();

        // A term's product identifier is stored under the key term, not productID, and a missing
        // identifier leaves the map empty.
        if (term != null && term.getProductIdentifier() != null) {
            attributes.put("type", "term");
            attributes.put("term", term.getProductIdentifier());
        }

        return attributes;
    }

    @NonNull
    public final Map<String, String> buildTitleAttributes(KCTitle title) {

        Map<String, String> attributes = new HashMap<>();

        if (title != null && title.getName() != null) {
            attributes.put("title", title.getName());
        }

        return attributes;
    }

    @NonNull
    public final Map<String, String> buildVersionAttributes(KCVersion version) {

        Map<String, String> attributes = new HashMap<>();

        if (version != null) {

            // A version without a name still contributes its title's attributes.
            if (version.getName() != null) {
                attributes.put("version", version.getName());
            }

            attributes.putAll(buildTitleAttributes(version.getParentTitle()));
        }

        return attributes;
    }
}
