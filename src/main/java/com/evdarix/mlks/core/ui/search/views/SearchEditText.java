/*
 * Wraps an inflated EditText and clear button in a horizontal row and turns edits into listener
 * calls. Every change of the text, whether typed, cleared or set in code, reaches onTextChanged
 * through the text watcher, and the search key or Enter reaches onClickSearch with the current
 * text.
 */
package com.evdarix.mlks.core.ui.search.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.mlks.R;

/**
 * Search field with a clear button. Tells its listener each text change and each press of the
 * keyboard's search key.
 */
public class SearchEditText extends LinearLayout {

    public interface Listener {
        void onTextChanged(@NonNull String text);

        void onClickSearch(@NonNull String text);
    }

    @NonNull
    private final EditText editText;
    @NonNull
    private final ImageButton clearButton;
    @Nullable
    private Listener listener;

    public SearchEditText(@NonNull Context context) {
        this(context, null);
    }

    public SearchEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_search_edit_text, this, true);

        editText = findViewById(R.id.editTextSearch);
        clearButton = findViewById(R.id.imageButtonClear);
        // The merged EditText is laid out for a frame; in this row it takes the width the button
        // leaves.
        editText.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Single-line mode keeps Enter from inserting a newline, so it reaches the editor action
        // listener as a search.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setSingleLine();
        // INVISIBLE rather than GONE, so the field keeps the same width whether the button shows
        // or not.
        clearButton.setVisibility(INVISIBLE);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility follows the text after every change, including changes made by
                // setText.
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : INVISIBLE);
                if (listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's search action or a hardware Enter key-down counts; the
                // Enter key-up and other actions return false and are left to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (listener != null) {
                        listener.onClickSearch(getText());
                    }
                    return true;
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, so the button hides and the listener
                // receives an empty text.
                editText.setText("");
            }
        });
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @NonNull
    public String getText() {
        return editText.getText().toString();
    }

    public void setText(@NonNull String text) {
        editText.setText(text);
        // The cursor goes to the end of the new text; the watcher has already told the listener
        // about it.
        editText.setSelection(text.length());
    }

    @NonNull
    public EditText getEditText() {
        return editText;
    }
}
