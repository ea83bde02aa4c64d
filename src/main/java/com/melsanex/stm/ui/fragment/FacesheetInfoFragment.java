/*
 * Provides a factory that returns a new fragment without storing the given bundle.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;

public class FacesheetInfoFragment extends STBaseFragment{
    
    public static FacesheetInfoFragment newInstance(Bundle data) {
        
        return new FacesheetInfoFragment();
        
    }

}
