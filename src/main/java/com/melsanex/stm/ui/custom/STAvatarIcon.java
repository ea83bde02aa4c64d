/*
 * Draws a round avatar showing either a photo as the background or up to two upper-case initials
 * over a coloured circle. The type, me or colleague, picks the initials' text appearance and
 * circle drawable. Setting a photo hides the initials, and clearing it restores the type's look.
 * Attributes from the AvatarIcon styleable set the initial text style, photo and type at
 * construction.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanex.stm.R;

import java.util.Locale;

public class STAvatarIcon extends LinearLayout 
{
	public static final int AVATAR_TYPE_ME = 0;
	public static final int AVATAR_TYPE_COLLEAGUE = 1;
	private TextView          mText;
	private Drawable          mPhoto;
	/**
	 * Defaults to 0, AVATAR_TYPE_ME, so setPhoto(null) on an avatar whose type was never set
	 * applies the me style.
	 */
	private int               mType;
	private int 			  mTextStyle;
	
	public STAvatarIcon(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	    
		// Inflation comes first so mText exists before any attribute is applied to it.
		inflate(context);
		final TypedArray typed = context.obtainStyledAttributes(attrs,R.styleable.AvatarIcon, 0, 0);
		// A type attribute applied below replaces both this text appearance and the photo
		// background.
		mTextStyle 			   = typed.getResourceId(R.styleable.AvatarIcon_avatarTextStyle, 0);
		
		if(mTextStyle != 0)
			mText.setTextAppearance(context, mTextStyle);
		
		mPhoto                 = typed.getDrawable(R.styleable.AvatarIcon_avatarPhoto);
		// A photo from attributes sets the background but does not hide the initials, unlike
		// setPhoto.
		if(mPhoto != null)
		     setBgDrawable(mPhoto);
		String type            = typed.getString(R.styleable.AvatarIcon_avatarType);
		
		if(type != null)
		    setType(parseType(type));
		
		typed.recycle();
	}
	
	public void setType(int type) 
	{
		// Returns early if the initials view was not found in the layout.
		if(mText == null) return;
		
		mType = type;
		
		// An unknown type value is still stored in mType but changes neither the style nor the
		// background.
		switch(type)
		{
			case AVATAR_TYPE_COLLEAGUE:
				
				mText.setTextAppearance(getContext(), R.style.Avatar_Chat_Coll);
				setBgDrawable(R.drawable.bg_avatar_circle_coll);
				break;
				
			case AVATAR_TYPE_ME:
				
				mText.setTextAppearance(getContext(), R.style.Avatar_Chat_Me);
				setBgDrawable(R.drawable.bg_avatar_circle_me);
				break;
		}
	}
	
	public void setPhoto(Drawable photo) 
	{
		mPhoto = photo;
		if(mPhoto != null)
		{
			setBgDrawable(photo);
			mText.setVisibility(View.GONE);
		}
		else
		{
			// Rebuilds the type's circle background, since the photo had replaced it.
			setType(mType);
			mText.setVisibility(View.VISIBLE);
		}
	}
	
	public void setDefaultBgDrawable()
	{
		mPhoto = null;
		// Uses the list circle background, leaving the initials' text appearance as it was.
		setBgDrawable(R.drawable.bg_avatar_circle_coll_list);
		mText.setVisibility(View.VISIBLE);
	}
	
	public void setText(String text) 
	{
		// text must not be null. Locale.US keeps upper-casing the same on every device locale.
		String upper = text.toUpperCase(Locale.US);
		
		if(upper.length() > 2)
		{
			// Keeps the first two characters: "jd smith" becomes "JD", and "a" becomes "A".
			text = upper.substring(0,2);
		}
		else
			text = upper;
		
		mText.setText(text);
	}
	
	private void inflate(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.comp_avatar, this, true);
		
		mText = (TextView) findViewById(R.id.avatar_initials);
	}
	
	private int parseType(String type)
	{
		// Only "me", in any letter case, gives AVATAR_TYPE_ME; every other string gives colleague.
		if(type != null && type.toLowerCase().equals("me"))
			return AVATAR_TYPE_ME;
		
		return AVATAR_TYPE_COLLEAGUE;
	}
	
	@SuppressWarnings("deprecation")
	private void setBgDrawable(int resID){
		// setBackground only exists from API 16, so older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			this.setBackgroundDrawable(getContext().getResources().getDrawable(resID));
		}else
		{
			this.setBackground(getContext().getResources().getDrawable(resID));
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setBgDrawable(Drawable drawable){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(drawable);
		}else
		{
			setBackground(drawable);
		}
	}
}
