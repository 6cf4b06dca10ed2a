/*
 * Bundles a trigger-source code with an optional article mid; both are fixed at construction, so
 * one instance can pass through several callbacks without any of them changing it.
 */
package com.evdarix.lib.mlkc.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable value carried from a content request through download, install and preparation for
 * reading, so each callback knows what triggered it (e.g. 3 for an automatic download, 4 for the
 * add-ins view).
 */
public final class RequestContext {

    private final int triggerSource;
    /**
     * Initialised to -1 and set by no constructor, so getReaderTargetPage always returns -1.
     */
    private final int readerTargetPage = -1;
    @Nullable
    private final String readerTargetArticleMid;

    public RequestContext(int triggerSource) {
        // Delegates with no target article.
        this(triggerSource, null);
    }

    /**
     * A request whose reader opens at the given article, e.g. a summary entry.
     */
    public RequestContext(int triggerSource, @Nullable String readerTargetArticleMid) {
        this.triggerSource = triggerSource;
        this.readerTargetArticleMid = readerTargetArticleMid;
    }

    /**
     * A request with no particular trigger.
     */
    @NonNull
    public static RequestContext none() {
        // Trigger source 0 and no target article.
        return new RequestContext(0);
    }

    public int getTriggerSource() {
        return triggerSource;
    }

    /**
     * @return The page the reader should open on, or -1 for none.
     */
    public int getReaderTargetPage() {
        return readerTargetPage;
    }

    @Nullable
    public String getReaderTargetArticleMid() {
        return readerTargetArticleMid;
    }
}
