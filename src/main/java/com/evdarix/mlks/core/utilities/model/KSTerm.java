/*
 * Selects purchasable terms in two passes. Realm first returns every available, purchasable term.
 * Each one is then kept if its issue, version or title scope list holds the matching mid. Each
 * term is visited once, so it appears at most once even when several scopes match.
 */
package com.evdarix.mlks.core.utilities.model;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that query terms from the Realm instance returned by Utils.getRealmInstance().
 */
public final class KSTerm {

    /**
     * Get the available, purchasable terms whose scope covers the issue: its own mid, its
     * version's mid or its title's mid.
     *
     * @return the matching terms, in Realm order; empty if there is none
     */
    @NonNull
    public static List<KCTerm> getDisplayableTermsForIssue(@NonNull KCIssue issue) {
        List<KCTerm> terms = new ArrayList<>();
        KCVersion version = issue.getParentVersion();
        // With no parent version the title is null as well, so only the issue scope can match.
        KCTitle title = version != null ? version.getParentTitle() : null;
        // Availability and status are filtered in the query. Scope lists are checked in Java per
        // term.
        for (KCTerm term : Utils.getRealmInstance().where(KCTerm.class)
                .equalTo("isAvailable", true)
                .equalTo("rawStatus", KCTerm.Status.PURCHASABLE.toInt())
                .findAll()) {
            if (KCTerm.getScopeIssue(term).contains(issue.getMid())
                    || (version != null && KCTerm.getScopeVersion(term).contains(version.getMid()))
                    || (title != null && KCTerm.getScopeTitle(term).contains(title.getMid()))) {
                terms.add(term);
            }
        }
        return terms;
    }
}
