/*
 * Binds a search field layout inflated straight into a caller's parent, exposing the text input
 * and the clear button beneath that parent. inflate rejects a null parent, attaches the layout's
 * views to it, and calls bind with the parent as root. bind can also be called alone on any view
 * that already contains both ids.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

import java.util.Objects;

@SuppressWarnings("ALL")
public final class ViewSearchEditTextBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final EditText editTextSearch;

  @NonNull
  public final ImageButton imageButtonClear;

  public ViewSearchEditTextBinding(@NonNull View rootView, @NonNull EditText editTextSearch,
      @NonNull ImageButton imageButtonClear) {
    this.rootView = rootView;
    this.editTextSearch = editTextSearch;
    this.imageButtonClear = imageButtonClear;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSearchEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.view_search_edit_text, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewSearchEditTextBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the view that was not found.
    int id;
    missingId: {
      id = R.id.editTextSearch;
      // findViewById searches the whole subtree of rootView, so the field may sit at any depth,
      // and the first match found is taken.
      EditText editTextSearch = rootView.findViewById(id);
      if (editTextSearch == null) {
        break missingId;
      }

      id = R.id.imageButtonClear;
      ImageButton imageButtonClear = rootView.findViewById(id);
      if (imageButtonClear == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; a missing view skips past this to the exception
      // below.
      return new ViewSearchEditTextBinding(rootView, editTextSearch, imageButtonClear);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
