/*
 * Sends the support email with the `true` flag and passes itself to a `CollectDataCallback`, so
 * the callback can reach the listener, the context and the saved label that this class keeps in
 * its fields.
 */
package com.evdarix.mlks.module.about;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.mlks.utils.KSActionsUtils;

/**
 * Runnable sending the support email once the button label is updated.
 */
public class CollectDataRunnable implements Runnable
{

    public final ContactLongClickListener longClickListener;
    public final KCContext kcContext;
    /**
     * Button label captured before the long click replaced it with the collecting-data text.
     */
    public final String message;

    public CollectDataRunnable(ContactLongClickListener longClickListener, KCContext kcContext, String message)
    {
        this.longClickListener = longClickListener;
        this.kcContext = kcContext;
        this.message = message;
    }

    @Override
    public void run()
    {
        KSActionsUtils.sendSupportEmail(KSAboutFragment.getRootActivityForEmailRetry(longClickListener.fragment),
                true,
                new CollectDataCallback(this));
    }
}
