package com.evdarix.lib.mlkc.context;

/**
 * Marker interface of everything registered on a {@link KCContext}. Each operation declares its
 * own ContextListener extending this one; the context hands its listeners to the operations, which
 * call those that implement their interface.
 */
public interface KCContextListener {
}
