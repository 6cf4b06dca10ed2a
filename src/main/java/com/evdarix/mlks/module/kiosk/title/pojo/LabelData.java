/*
 * Immutable value emitted by the label streams of IssueUtils. The constructor sets every field
 * once, and the getters return them unchanged.
 */
package com.evdarix.mlks.module.kiosk.title.pojo;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * Badge of an issue on the title screen. The kind is 0 for a configured term label, 1 a price, 2
 * free and 3 available; the text, when set, wins over the text resource (0 for none).
 */
public final class LabelData {

    /**
     * One of the four kind codes listed above. No other value is checked here.
     */
    public final int kind;

    @Nullable
    public final String text;

    @StringRes
    public final int textRes;

    /**
     * Both colors are resource ids, not color ints, so the view has to resolve them before
     * applying them.
     */
    @ColorRes
    public final int textColor;

    @ColorRes
    public final int backgroundColor;

    public LabelData(int kind, @Nullable String text, @StringRes int textRes, @ColorRes int textColor, @ColorRes int backgroundColor) {
        this.kind = kind;
        this.text = text;
        this.textRes = textRes;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public int getKind() {
        return kind;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @StringRes
    public int getTextRes() {
        return textRes;
    }

    @ColorRes
    public int getTextColor() {
        return textColor;
    }

    @ColorRes
    public int getBackgroundColor() {
        return backgroundColor;
    }
}
