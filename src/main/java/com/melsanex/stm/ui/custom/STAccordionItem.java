/*
 * Builds a collapsible section whose first child is a header row, inflated in the constructor,
 * with a title, a subtitle with an optional icon, and either an expand indicator or an orange
 * action link. Text, icons and indicator images come from the AccordionItem styleable attributes.
 * Every state change goes through updateView(), which picks the indicator image and shows or hides
 * all children after the header. Tapping the header collapses any sibling STAccordionItem in the
 * same container and toggles this one. While the action link is enabled, taps on the header do
 * nothing.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;

/**
 * This component is used for accordions
 * Composition:
 *  Top Part: Title , Icon Text Subtitle
 *  Icon: Swtiches 
 *       State: Expanded / Collapsed
 *        Action: Anchor in Orange  
 *  Children: A set of components that can contain various display info
 */

public class STAccordionItem extends LinearLayout
{
        /**
         * Whether the children after the header are shown; starts false, so the section opens
         * collapsed.
         */
        private boolean         mIsExpanded         = false;
        /**
         * When true, the header shows the action link instead of the indicator, and header taps
         * are ignored.
         */
        private boolean         mIsActionShown      = false;
        private TextView        mTitle;
        private TextView        mSubtitle;
        private TextView        mAction;
        private ImageView       mIndicator;
        /**
         * Either drawable is null when its attribute is absent, which leaves the indicator blank
         * in that state.
         */
        private Drawable        mIndicatorOn;
        private Drawable        mIndicatorOff;
  
        
        
        public STAccordionItem(Context context, AttributeSet attrs)
        {
                super(context, attrs);
                LayoutInflater inflater = (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Attaching to this makes the inflated header the first child, so children
                // declared inside this view in XML come after it.
                inflater.inflate(R.layout.comp_accordion_item, this, true);
               
                // read properties from attributes
                final TypedArray props = context.obtainStyledAttributes(attrs,R.styleable.AccordionItem, 0, 0);

                mTitle             = (TextView)  this.findViewById(R.id.comp_accordn_title);
                mSubtitle          = (TextView)  this.findViewById(R.id.comp_accordn_subtitle);
                mAction            = (TextView)  this.findViewById(R.id.comp_accordn_action);
                mIndicator         = (ImageView) this.findViewById(R.id.comp_accordn_indicator);
                
                // A missing string attribute yields null, which leaves the title or subtitle
                // empty; a missing icon leaves no left drawable.
                mTitle.setText(props.getString(R.styleable.AccordionItem_accordionTitle));
                mSubtitle.setText(props.getString(R.styleable.AccordionItem_accordionSubtitle));
                mSubtitle.setCompoundDrawablesWithIntrinsicBounds(props.getDrawable(R.styleable.AccordionItem_accordionSubtitleIcon), null, null, null);
               
                // anchor actions
                mAction.setText(props.getString(R.styleable.AccordionItem_accordionAction));
                mAction.setCompoundDrawablesWithIntrinsicBounds(props.getDrawable(R.styleable.AccordionItem_accordionActionIcon), null, null, null);
                
                mIndicatorOn    = props.getDrawable(R.styleable.AccordionItem_accordionIndicatorOn);
                mIndicatorOff   = props.getDrawable(R.styleable.AccordionItem_accordionIndicatorOff);
                // Recycle only after the last read from props, since the TypedArray must not be
                // used afterwards.
                props.recycle();
                
                findViewById(R.id.comp_accordn).setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v)
                        {
                                // In action mode the header neither toggles nor collapses
                                // siblings.
                                if (!mIsActionShown)
                                {
                                        // close all the other accordion items on this level, then toggle this one
                                        ViewGroup parent = (ViewGroup) v.getParent().getParent();
                                        
                                        // The grandparent of the clicked header view is taken as
                                        // the container of the sibling items. For example, with
                                        // items A, B and C where A is open, tapping B collapses A
                                        // and C and then opens B.
                                        for (int i = 0 ; i < parent.getChildCount(); i++)
                                        {
                                                View child = parent.getChildAt(i);
                                                
                                                if (child instanceof STAccordionItem && child != STAccordionItem.this)
                                                {
                                                        ((STAccordionItem)child).expand(false);
                                                }
                                        }
                                        
                                        // Toggling rather than forcing true lets a second tap on
                                        // an open item close it, so every item can end up
                                        // collapsed.
                                        mIsExpanded = !mIsExpanded;
                                        
                                        updateView();
                                }
                        }
                });
                
                // initial view
                updateView();
        }
        
        
        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b)
        {
                super.onLayout(changed, l, t, r, b);
        }


        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
                // Children inflated from XML are added after the constructor's updateView() call,
                // so their visibility is first applied here. It runs before super.onMeasure so
                // that hidden children take no space in this pass.
                updateView();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }


        /**
         * Expand or collapse items 
         * 
         */
        public void expand(boolean flag)
        {
                // Unlike a header tap, this does not collapse sibling items.
                mIsExpanded = flag;
                
                updateView();
        }
        
        
        /**
         * Toggle between title and action buttons
         * 
         */
        public void enableAction(boolean flag)
        {
                // The expanded state is kept while the action link is shown, and the children
                // still follow it.
                mIsActionShown  = flag;
                
                updateView();
        }
        
        
        public void setOnActionClickListener (OnClickListener listener)
        {
                mAction.setOnClickListener(listener);
        }
        
        
        public void setSubTitle (String str)
        {
                mSubtitle.setText(str);
        }
        
        
        public void setSubTitleIcon (int id)
        {
                // Passing null for the other three sides removes any top, right or bottom drawable
                // from the subtitle.
                Drawable d = this.getResources().getDrawable(id);
                mSubtitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }

        
        public TextView getActionText()
        {
                // Exposes the live view, so callers can restyle the action link directly.
                return mAction;
        }
        
        
        private void updateView()
        {
                // The action link and the indicator are never visible at the same time.
                mAction.setVisibility(mIsActionShown ? VISIBLE : GONE);
                mIndicator.setVisibility(mIsActionShown ? GONE : VISIBLE);
                mIndicator.setImageDrawable(mIsExpanded ? mIndicatorOn : mIndicatorOff);
                
                EPOCLogger.v("DK", "Accordion, Children: " + this.getChildCount());
                
                // open/collapse children
                for (int i = 1; this.getChildAt(i) != null; i++)
                {
                        // The loop starts at 1 so the header stays visible. It ends when
                        // getChildAt returns null, past the last child.
                        this.getChildAt(i).setVisibility(mIsExpanded ? VISIBLE : GONE);
                }
        }
}
