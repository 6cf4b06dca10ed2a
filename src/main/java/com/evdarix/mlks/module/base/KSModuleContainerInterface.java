package com.evdarix.mlks.module.base;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A module that shows its screens as child fragments.
 */
public interface KSModuleContainerInterface {

    /**
     * @return the child fragment currently shown, or null.
     */
    @Nullable
    Fragment getCurrentFragment();
}
