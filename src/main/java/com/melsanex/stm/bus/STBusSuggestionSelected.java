/*
 * Bus event wrapping one STSuggestion. The no-argument constructor leaves it null, so
 * getSuggestion may return null.
 */
package com.melsanex.stm.bus;

import com.melsanex.stm.data.model.STSuggestion;

public class STBusSuggestionSelected {

    private STSuggestion mSuggestion;

    public STBusSuggestionSelected() {

    }

    public STBusSuggestionSelected(STSuggestion suggestion) {

        mSuggestion = suggestion;

    }

    public STSuggestion getSuggestion() {

        return mSuggestion;

    }

}
