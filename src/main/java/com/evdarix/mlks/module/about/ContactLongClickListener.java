package com.evdarix.mlks.module.about;

import android.view.View;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.form.KSButtonPrimary;

import java.util.Locale;

/**
 * Listener for a long click on the contact button.
 */
public class ContactLongClickListener implements View.OnLongClickListener
{
    public final KSAboutFragment fragment;
    public final KSButtonPrimary button;

    /**
     * @param fragment fragment concerned by the {@link View.OnLongClickListener}
     * @param button   button concerned by the {@link View.OnLongClickListener}
     */
    public ContactLongClickListener(KSAboutFragment fragment, KSButtonPrimary button)
    {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public boolean onLongClick(View v)
    {
        // The current label is read before it is overwritten so it can be passed on to the
        // runnable.
        final String message = button.getText() + "";
        button.setText(String.format((Locale) null, "%s …", fragment.getString(R.string.ks_about_collecting_data)));

        // Send support email
        KCContext kcContext = KSAboutFragment.getRootActivityForContext(fragment).getKCContext();

        // Posting with a 1 ms delay lets the main thread redraw the "collecting data" label before
        // the email is prepared.
        kcContext.getMainHandler().postDelayed(new CollectDataRunnable(this, kcContext, message), 1);

        // Returning true consumes the long click, so the regular click listener does not fire as
        // well.
        return true;
    }
}
