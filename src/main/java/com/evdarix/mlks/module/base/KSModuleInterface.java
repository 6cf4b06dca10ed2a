package com.evdarix.mlks.module.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A module screen shown by the root activity. Only fragments implementing it are shown.
 */
public interface KSModuleInterface {

    /**
     * @return the title shown in the toolbar when the module is not the root one, or null.
     */
    @Nullable
    String getTitle(@NonNull Context context);
}
