/*
 * Declares the display text, content-id text and character sequence that each suggestion subclass
 * must supply.
 */
package com.melsanex.stm.data.model;

public abstract class STSuggestion extends STModel {

    public abstract String getDisplayText();

    public abstract String getContentIdText();

    public abstract CharSequence getCharSequence();

}
