/*
 * Maps alphabet letters to list positions and back for fast scrolling, comparing only the first
 * letter of each word. getPositionForSection binary-searches the word source between cached
 * neighbour positions and stores each found position per letter in a SparseIntArray.
 * getSectionForPosition scans the alphabet in order instead. The binary search only finds the
 * right place when the words are sorted in the same collation order.
 */
package com.melsanex.stm.ui.adapter;

import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;

/**
 * SectionIndexer that gets words through a GetWordListener and caches the
 * list position found for each alphabet letter.
 * 
 * Null words are skipped while searching; empty words are compared as a blank.
 */
public class ArrayAlphaIndexer implements SectionIndexer {

	private GetWordListener mWordGetter;
	protected CharSequence mAlphabet;
	private int	mAlphabetLength;
	private SparseIntArray mAlphaMap;
	private Collator mCollator;
	private String[] mAlphabetArray;
	
	public ArrayAlphaIndexer(GetWordListener getter, CharSequence alphabet) {
		mWordGetter = getter;
		mAlphabet = alphabet;
		mAlphabetLength = mAlphabet.length();
		mAlphabetArray = new String[mAlphabetLength];
		for (int i = 0; i < mAlphabetLength; i++) {
			mAlphabetArray[i] = Character.toString(mAlphabet.charAt(i));
		}
		mAlphaMap = new SparseIntArray(mAlphabetLength);
		mCollator = Collator.getInstance();
		// PRIMARY strength ignores case and accents, so "a", "A" and "á" all match section "A".
		mCollator.setStrength(Collator.PRIMARY);
	}

	public Object[] getSections() {
		return mAlphabetArray;
	}
	
	protected int compare(String word, String letter) {
	    String firstLetter = word.length()==0 ? " " : word.substring(0, 1);
	    return mCollator.compare(firstLetter, letter);
	}
	
	public int getPositionForSection(int sectionIndex) {
		SparseIntArray alphaMap = mAlphaMap;
		final GetWordListener wordGetter = mWordGetter;
		final CharSequence alphabet = mAlphabet;
		int count, position, startPos, endPos, pos;
		char c;
		String letter;

		if (wordGetter == null || alphabet == null) return 0;
		
		// Section 0 always maps to the top, and indexes past the end are clamped to the last
		// letter.
		if (sectionIndex <= 0)  return 0;
		if (sectionIndex >= mAlphabetLength)  sectionIndex = mAlphabetLength - 1;

		count = mWordGetter.getCount();

		c = alphabet.charAt(sectionIndex);
		letter = Character.toString(c);
		// A cached non-negative value is returned at once; a negative one is taken as an upper
		// bound for a new search.
		position = alphaMap.get(c, Integer.MIN_VALUE);
		
		if (Integer.MIN_VALUE != position) {
			if (position < 0) {
				startPos = -position;
			}
			else {
				return position;
			}
		}
		else  startPos = count;
		
		// The previous letter's cached position becomes the lower bound. Example: 100 words, 'B'
		// cached at 20, searching 'C' starts at (100 + 20) / 2 = 60.
		if (sectionIndex > 0) {
			position = alphaMap.get(alphabet.charAt(sectionIndex - 1), Integer.MIN_VALUE);
			if (position != Integer.MIN_VALUE) {
				endPos = Math.abs(position);
			}
			else  endPos = 0;
		}
		else  endPos = 0;

		// Binary search for the first word starting with the letter
		pos = (startPos + endPos) / 2;
		
		while (pos < startPos) {
			String word = wordGetter.getWord(pos);
			if (word == null) {
				// step back past missing words
				if (pos == 0)  break;
				--pos;
				continue;
			}
			
			int result = compare(word, letter);
			
			if (result == 0) {
				if (endPos == pos)  break;	// reached min position, all done
				startPos = pos;
			}
			else if (result < 0) {
				// advance
				++pos;
				// If every word sorts before the letter, the result is count, one past the last
				// position.
				if (pos >= count) {
					pos = count;			// reached end of list
					break;
				}
				
				endPos = pos;
			}
			else {
				startPos = pos;
			}
				
			pos = (startPos + endPos) / 2;
		}

		// cache the entry and then return
		alphaMap.put(c, pos);
		return pos;
	}

	public int getSectionForPosition(int position) {
		String word = mWordGetter.getWord(position);
		if (word == null)  return 0;
		// Returns the first letter whose section matches the word's first letter, or 0 when there
		// is none.
		for (int i = 0; i < mAlphabetLength; i++) {
			if (compare(word, Character.toString(mAlphabet.charAt(i))) == 0) {
				return i;
			}
		}
		return 0;
	}

	public interface GetWordListener {
		String getWord(int position);
		int getCount();
	}
}
