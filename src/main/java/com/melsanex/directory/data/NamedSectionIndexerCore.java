/*
 * Implements Android's SectionIndexer for a list of named items, using the uppercased first letter
 * of each display name as a section. createSectionIndex must run on the current list before the
 * getters give useful answers.
 */
package com.melsanex.directory.data;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class NamedSectionIndexerCore<T extends Named> implements SectionIndexer {
  private HashMap<String, Integer> alphaIndexer;
  private String[] sections;

  public NamedSectionIndexerCore() {
    alphaIndexer = new HashMap<String, Integer>();
    sections = new String[0];
  }

  /**
   * Each display name must be non-empty. For "apple", "Bob", "avocado" the map becomes A->0 and
   * B->1, because only the first position for each letter is kept, and sections becomes [A, B].
   */
  public void createSectionIndex(List<T> items) {
    clear();

    int iSize = items.size();
    for (int i = 0; i < iSize; i++) {
      String displayName = items.get(i).getDisplayName();

      String uppercaseCharacter;

      uppercaseCharacter = displayName.substring(0, 1).toUpperCase();

      if (!alphaIndexer.containsKey(uppercaseCharacter)) {
        alphaIndexer.put(uppercaseCharacter, Integer.valueOf(i));
      }

    }// end for

    Set<String> keys = alphaIndexer.keySet();
    ArrayList<String> keyList = new ArrayList<String>(keys);
    Collections.sort(keyList);
    sections = new String[keyList.size()];
    keyList.toArray(sections);
  }

  public void clear() {
    alphaIndexer.clear();
    sections = new String[0];
  }

  @Override
  public int getPositionForSection(int section) {
    // A section past the end returns the number of sections, for example 2 for section 5 in the
    // example above.
    if (section < alphaIndexer.size()) {
      return alphaIndexer.get(sections[section]);
    } else {
      return alphaIndexer.size();
    }
  }

  @Override
  public int getSectionForPosition(int position) {
    // Always maps to the first section
    return 0;
  }

  @Override
  public Object[] getSections() {
    return sections;
  }
}
