/*
 * Bus event holding one show flag that converts to and from Android View visibility constants.
 */
package com.melsanex.stm.bus;

import android.view.View;

public class STBusToggleCompositionFieldVisibility {

    private boolean shouldShow;

    public STBusToggleCompositionFieldVisibility(boolean shouldShow){
        this.shouldShow=shouldShow;
    }
    /**
     * Only View.VISIBLE maps to true; INVISIBLE and GONE both map to false.
     */
    public STBusToggleCompositionFieldVisibility(int visibility){
        this.shouldShow=visibility==View.VISIBLE;
    }

    public boolean getShouldShow() {
        return shouldShow;
    }
    /**
     * The round trip loses information: an event built from View.INVISIBLE returns View.GONE here.
     */
    public int getShouldShowVisibility() {
        return shouldShow?View.VISIBLE:View.GONE;
    }
}
