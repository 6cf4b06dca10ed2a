/*
 * Holds the runnable it was built with. When the intent is ready, it sets the button reached
 * through the runnable's long-click listener back to the runnable's message.
 */
package com.evdarix.mlks.module.about;

import android.content.Intent;

import com.evdarix.lib.mlkc.utilities.general.KCSupportEmail;

/**
 * Called once the support email with the collected data is ready: the contact button gets its
 * label back before the mail app opens.
 */
public class CollectDataCallback implements KCSupportEmail.Listener
{
    public final CollectDataRunnable runnable;

    public CollectDataCallback(CollectDataRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onIntentReady(Intent intent)
    {
        runnable.longClickListener.button.setText(runnable.message);
    }
}
