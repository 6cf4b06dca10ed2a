package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.mlks.R;

import io.realm.RealmResults;

/**
 * Version picker of the title screen: a list of the version names; the chosen one goes to the
 * listener.
 */
public final class SelectVersionDialog {

    public interface Listener {
        void onSelectVersion(KCVersion version);
    }

    /**
     * Shows the picker; nothing is shown without a context.
     */
    @Nullable
    public static AlertDialog newInstance(@Nullable Context context, @NonNull final RealmResults<KCVersion> versions, @NonNull final Listener listener) {
        if (context == null) {
            return null;
        }
        CharSequence[] names = new CharSequence[versions.size()];
        for (int i = 0; i < versions.size(); i++) {
            names[i] = versions.get(i).getName();
        }
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.ks_kiosk_version_picker_title))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The live results may have changed while the dialog was open.
                        if (which < versions.size()) {
                            listener.onSelectVersion(versions.get(which));
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.ks_kiosk_version_picker_cancel), null)
                .show();
    }
}
