package com.evdarix.lib.pdfreader.threading;

/**
 * Common interface for actions.
 */
public interface Action
{
    /**
     * Execute the action.
     */
    void execute();
}
