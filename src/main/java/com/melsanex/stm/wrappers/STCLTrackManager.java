/*
 * Wrapper around a CLTrackManager that tolerates null. Each tracking method passes its arguments
 * on unchanged when a tracker is set and silently does nothing otherwise. The tracker can be given
 * at construction, replaced or cleared with setSTCLTrackManager, and read back with
 * getSTClTrackManager. The overloads mirror the tracker's varargs and Map forms.
 */
package com.melsanex.stm.wrappers;

import com.melsanex.cl.CLConstants;
import com.melsanex.cl.CLTrackManager;

import java.util.Map;

public class STCLTrackManager
{
    /**
     * May be null. Every method checks it at call time, so a tracker set later is used at once.
     */
    private CLTrackManager mCLTracker ;

    public STCLTrackManager(CLTrackManager clTracker)
    {
        this.mCLTracker = clTracker;
    }

    /**
     * With no extras, Java passes an empty array, not null.
     */
    public void trackSelectedControl(CLConstants.CLView view, CLConstants.CLControl control, Object... extras)
    {
        if (mCLTracker!=null)
        {
            mCLTracker.trackSelectedControl(view, control, extras);
        }
    }

    public void trackSelected(CLConstants.CLView view, Object... extras)
    {
        if (mCLTracker!=null)
        {
            mCLTracker.trackSelected(view, extras);
        }
    }

    public void trackViewAppeared(CLConstants.CLView view, Object... extras)
    {
        if (mCLTracker!=null)
        {
            mCLTracker.trackViewAppeared(view, extras);
        }
    }

    public void trackViewDisappeared(CLConstants.CLView view, Object... extras)
    {
        if (mCLTracker!=null)
        {
            mCLTracker.trackViewDisappeared(view, extras);
        }
    }


    /**
     * A call whose last argument is typed as a Map binds here. One typed as Object falls to the
     * varargs overload and arrives as a one-element array.
     */
    public void trackSelectedControl(CLConstants.CLView view, CLConstants.CLControl control, Map<String, Object> control_attrs)
    {
        if (mCLTracker!=null)
        {
            mCLTracker.trackSelectedControl(view, control, control_attrs);
        }
    }

    public void trackSelected(CLConstants.CLView view, Map<String, Object> control_attrs)
    {
        if (mCLTracker!=null)
        {
            mCLTracker.trackSelected(view, control_attrs);
        }
    }

    public void trackSearch(CLConstants.CLView view, Map<String, Object> control_attrs)
    {
        if (mCLTracker!=null)
        {
            mCLTracker.trackSearch(view, control_attrs);
        }
    }

    public void trackViewAppeared(CLConstants.CLView view, Map<String, Object> control_attrs)
    {
        if (mCLTracker!=null)
        {
            mCLTracker.trackViewAppeared(view, control_attrs);
        }
    }

    public void track(CLConstants.CLEvent event, Object... extras)
    {
        if (mCLTracker!=null)
        {
            mCLTracker.track(event, extras);
        }
    }

    public void track(CLConstants.CLEvent event, Map<String, Object> control_attrs)
    {
        if (mCLTracker!=null)
        {
            mCLTracker.track(event, control_attrs);
        }
    }

    public CLTrackManager getSTClTrackManager()
    {
        return mCLTracker;
    }

    /**
     * Passing null turns every tracking call into a no-op.
     */
    public void setSTCLTrackManager(CLTrackManager pCLTracker)
    {
         mCLTracker = pCLTracker;
    }
}
