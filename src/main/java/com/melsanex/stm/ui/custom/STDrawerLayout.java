package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two-column grid of square cells. The black fill drawn behind the children shows through the gaps
 * onLayout leaves around them, and those gaps act as grid lines.
 */
public class STDrawerLayout extends ViewGroup {
	private final float 		mDisplayDensity = getResources().getDisplayMetrics().density;
	
	private float 				mBtnBorderWidth;
	private Paint 				mBtnBorderPaint;
	

	public STDrawerLayout(Context context) {
		super(context);
		initialize();
	}

	public STDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public STDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	private void initialize() {
		// must set false when using onDraw
		setWillNotDraw(false);
		
		// border paint
		mBtnBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBtnBorderPaint.setColor(Color.BLACK);
		mBtnBorderPaint.setStyle(Paint.Style.FILL);
		// This is 1dp in pixels. For example, density 2 gives 2px. The (int) casts in onLayout
		// truncate it, so at density 1.5 the half border becomes 0.
		mBtnBorderWidth = 1.0f * mDisplayDensity;
		mBtnBorderPaint.setStrokeWidth(mBtnBorderWidth);
	}

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// square cells: two columns, each row is half the width high
    	int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
    	// The height comes from the width spec because each row is half the width high. For
    	// example, width 720 with 5 visible children gives 3 rows and a height of 1080.
    	int totalHeight = MeasureSpec.getSize(widthMeasureSpec) * getRowCount() / 2;
    	setMeasuredDimension(totalWidth, totalHeight);
    }
    
    @Override 
    protected void onDraw(Canvas canvas) {
    	// overlapped draw; worked like table border option
    	int measureColumnWidth = getMeasuredWidth() / 2;
    	int visibleChildCount = getVisibleChildCount();
    	int rowCount = getRowCount();
    	
    	// even count children
    	if (visibleChildCount % 2 == 0) {
    		// With an even count every cell is occupied, so one rect covers the whole grid.
    		canvas.drawRect(0, 0, measureColumnWidth * 2, 
    						measureColumnWidth * rowCount, 
    						mBtnBorderPaint);
    	}
    	// odd count children
    	else {
    		// top part
    		canvas.drawRect(0, 0, measureColumnWidth * 2, 
					measureColumnWidth * (rowCount - 1), 
					mBtnBorderPaint);
    		// bottom left
    		canvas.drawRect(0, measureColumnWidth * (rowCount - 1), measureColumnWidth, 
					measureColumnWidth * rowCount, 
					mBtnBorderPaint);
    		
    		// draw top outer line
    		mBtnBorderPaint.setStyle(Paint.Style.STROKE);
    		// With an odd count the last row holds only a left cell. Its right half gets no fill,
    		// only these two lines along the row's top and bottom edges.
    		canvas.drawLine(0, measureColumnWidth * (rowCount - 1), 
    						measureColumnWidth * 2, measureColumnWidth * (rowCount - 1),
    						mBtnBorderPaint);
    		// draw bottom outer line
    		mBtnBorderPaint.setStrokeWidth(mBtnBorderWidth * 2);
    		// The stroke is centred on the grid's bottom edge, so only half its width falls inside
    		// the view.
    		canvas.drawLine(0, measureColumnWidth * (rowCount), 
    						measureColumnWidth * 2, measureColumnWidth * rowCount,
    						mBtnBorderPaint);
    	}
    	
    	// reset paint
    	mBtnBorderPaint.setStyle(Paint.Style.FILL);
    	mBtnBorderPaint.setStrokeWidth(mBtnBorderWidth);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	int childCount = getChildCount();
    	// GONE children are skipped, so visibleCount and visibleChildCount decide which children
    	// sit in the first and last rows.
    	int visibleChildCount = getVisibleChildCount();
		int maxWidth = getMeasuredWidth();
		int measureColumnWidth = getMeasuredWidth() / 2;
		int numOfColumn = 2;
		// number of children in the last row
		int numOfRowCeil = visibleChildCount % 2 == 0 ? 2 : 1;
		int x_cur_pos = 0;
		int y_cur_pos = 0;
		int max_y_cur_pos = 0;
		
		// layout each children
		for (int i = 0, visibleCount = 0; i < childCount; i++) {
			View child = getChildAt(i);
			// handle GONE; invisible view
			if (child.getVisibility() == View.GONE) continue;
			visibleCount++;
			
			int child_width = 0;
			int child_height = 0;
			
			// measure current child
			child.measure(MeasureSpec.makeMeasureSpec(measureColumnWidth, MeasureSpec.EXACTLY), 
						  MeasureSpec.makeMeasureSpec(measureColumnWidth, MeasureSpec.EXACTLY));
			
			//store child width/height
			child_width = child.getMeasuredWidth();
			child_height = child.getMeasuredHeight();
			
		    // Column width is half of maxWidth, so this wraps after every two visible children.
		    if ((x_cur_pos + child_width) > maxWidth) {
		        //new line &base x_cur_pos...
		        x_cur_pos = 0;
		        y_cur_pos += max_y_cur_pos;
		    }
		    
		    // calculate positions
		    // to handle line within child instead of parent
		    // handle first 2 children and default situation
		    int c_l = x_cur_pos;
		    // Insets expose the black fill as borders. Inner rows get half a border top and
		    // bottom, so two neighbours make one full line. Outer edges get a full border, and
		    // left-column children give up one border on the right. For example, density 2 and
		    // column 360: the third of three children is laid out at (0, 361, 358, 718).
		    int c_t = y_cur_pos + (int)(mBtnBorderWidth / 2);
		    int c_b = y_cur_pos + child_height - (int)(mBtnBorderWidth / 2);
		    int c_r = x_cur_pos + child_width;
		    if (visibleCount % numOfColumn != 0) c_r -= (int)mBtnBorderWidth;
		    if (visibleCount <= numOfColumn) c_t = y_cur_pos + (int)mBtnBorderWidth;
		    // Last row: the final child when the count is odd, the final two when it is even.
		    if (visibleCount > visibleChildCount - numOfRowCeil) c_b = y_cur_pos + child_height - (int)mBtnBorderWidth;
		    
		    // layout child along x,y axis
			child.layout(c_l, c_t, c_r, c_b);
		
		    x_cur_pos += child_width;		 // move position to next x coordinate
		    // search highest child in the row
		    if ((max_y_cur_pos) < (child_height)) max_y_cur_pos = (child_height);  
		}
    }
    
    private int getRowCount() {
    	int visibleChildCount = getVisibleChildCount();
    	
    	// Rounds up. For example, 5 children give 3 rows; 0 children give 0 rows and zero height.
    	int rowCount = visibleChildCount / 2 + visibleChildCount % 2;
    	return rowCount;
    }
    
    /**
     * Only GONE is excluded, so INVISIBLE children still occupy a cell.
     */
    private int getVisibleChildCount() {
    	int childCount = getChildCount();
    	int count = 0;
    	for (int i = 0; i < childCount; i++) {
    		if (getChildAt(i).getVisibility() != View.GONE) count++;
    	}
    	return count;
    }
}
