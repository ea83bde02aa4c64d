package com.melsanex.stm.data.model;

import java.util.ArrayList;

/**
 * A question of the identity quiz, or one of its answers. Answers are kept as sub items in the
 * order they were added.
 */
public class STQuizItem
{
	private String mId;
	private int mSeq;
	private String mText;
	private ArrayList<STQuizItem> mSubItems = new ArrayList<STQuizItem>();

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public int getSeq()
	{
		return mSeq;
	}

	public void setSeq(int seq)
	{
		mSeq = seq;
	}

	public String getText()
	{
		return mText;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public ArrayList<STQuizItem> getSubItems()
	{
		return mSubItems;
	}

	public void addSubItem(STQuizItem item)
	{
		mSubItems.add(item);
	}
}
