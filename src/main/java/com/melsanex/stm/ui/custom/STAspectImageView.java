package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that keeps the drawable's aspect ratio, limited by the max height.
 */
public class STAspectImageView extends ImageView {

	// max height stored for backward compatibility with API <16
	int mMaxHeight;
	
	public STAspectImageView(Context context) {
		super(context);
	}

	public STAspectImageView (Context context, AttributeSet attrs) {
		super (context, attrs);
	}


	public STAspectImageView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int width = MeasureSpec.getSize(widthMeasureSpec);
	        
	    // A drawable must be set before measuring. A zero intrinsic width gives height 0 instead
	    // of dividing by zero.
	    int intw = getDrawable().getIntrinsicWidth();
	    // Example: a 200x100 drawable at width 400 gives height 200. With a max height of 150, the
	    // scale is 0.75, giving 300x150.
	    int inth = intw == 0 ? 0 : getDrawable().getIntrinsicHeight() * width / intw;
	    
	    if (inth > getMaxHeight()) {
	    	float aspect = (float) getMaxHeight() / (float) inth;
	    	inth = (int) (inth * aspect);
	    	width = (int) (width * aspect);
	    } 
	    	    
	    setMeasuredDimension(width, inth);
	}
	
	// max height stored for backward compatibility with API <16
	@Override
	public void setMaxHeight(int maxHeight) {
 		super.setMaxHeight(maxHeight);
		mMaxHeight = maxHeight;
	}
	
	// max height stored for backward compatibility with API <16
	@Override
	public int getMaxHeight() {
		int height = 0;
	
		// Below API 16, the value comes from mMaxHeight. It stays 0 until setMaxHeight is called,
		// which makes every height scale to 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			height = mMaxHeight;
		} else {
			height = super.getMaxHeight();
		}
		
		return height;
	}
}
