/*
 * A bottom sheet whose header offers email, call and cancel actions for contacting support. The
 * parent sheet asks for the header view and shows it once layout completes. Email and call each
 * post a bus notification tagged with one of the two public action strings, then hide the header.
 * Cancel only hides it. Those three buttons pass this fragment, an animator listener, to
 * hideHeader, and its onAnimationEnd dismisses the fragment.
 */
package com.melsanex.stm.ui.custom;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.ui.fragment.STBottomSheetFragment;

public class ContactSupportBottomActionSheet extends STBottomSheetFragment
    implements Animator.AnimatorListener {

  /**
   * Payloads of the bus notifications sent by the call and email buttons.
   */
  public static final String CALL_SUPPORT = "ContactSupport-Call";
  public static final String EMAIL_SUPPORT = "ContactSupport-Email";

  private View mHeader;

  @Override
  public View getHeaderView(ViewGroup parent) {
    mHeader =
        LayoutInflater.from(getActivity()).inflate(R.layout.sheet_contact_support, parent, false);

    // Tapping the header hides it.
    mHeader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      	// Unlike the buttons, this calls hideHeader with no argument, so this fragment is not
      	// passed as a listener here.
      	getSheet().hideHeader();
      }
    });

    // Must run after mHeader is assigned, since it looks up the buttons inside the header.
    setupUI();
    return mHeader;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = super.onCreateView(inflater, container, savedInstanceState);

    // A tap on the root outside the header dismisses the fragment at once, without the hide
    // animation.
    rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      	dismiss();
      }
    });
    
    return rootView;
  }

  /**
   * Initialize additional ui components.
   */
  private void setupUI() {
	mHeader.findViewById(R.id.email_btn).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			sendBusEvent(new STBusNotify(EMAIL_SUPPORT));
			getSheet().hideHeader(ContactSupportBottomActionSheet.this);
		}
	});
	mHeader.findViewById(R.id.call_btn).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			sendBusEvent(new STBusNotify(CALL_SUPPORT));
			getSheet().hideHeader(ContactSupportBottomActionSheet.this);
		}
	});
	mHeader.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getSheet().hideHeader(ContactSupportBottomActionSheet.this);
		}
	});
  }

  @Override
  public void onLayoutComplete() {
	  getSheet().showHeader();
  }

@Override
public void onAnimationStart(Animator animation) {
	
}

@Override
public void onAnimationEnd(Animator animation) {
	// Closes the fragment once the animation it was handed to ends.
	dismiss();
}

@Override
public void onAnimationCancel(Animator animation) {
	
}

@Override
public void onAnimationRepeat(Animator animation) {
	
}
}
