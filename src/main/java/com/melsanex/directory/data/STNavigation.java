/*
 * Holds one shared set of toolbar values (chat count, colleague count and title) and broadcasts
 * each change to registered observers. Every setter stores its value, marks the object changed and
 * notifies observers with one of the UPDATE_ codes. An observer can then tell which value moved
 * and read it through the matching getter.
 */
package com.melsanex.directory.data;

import com.melsanex.logger.EPOCLogger;

import java.util.Observable;

/**
 * Class used to monitor changes in values of toolbar elements in ST
 */
public class STNavigation extends Observable {
  public static final int UPDATE_CHAT_COUNT = 1;
  public static final int UPDATE_COLLEAGUE_COUNT = 2;
  public static final int UPDATE_TOOLBAR_TITLE = 3;

  /**
   * Volatile so that a thread skipping the lock never sees a half-built instance.
   */
  private static volatile STNavigation instance;

  private int mChatCount = 0;
  private int mColleagueCount = 0;
  private CharSequence mToolbarTitle = "";

  // Singleton using double-checked locking for thread safety
  public static STNavigation getInstance() {
    if (instance == null) {
      synchronized (STNavigation.class) {
        if (instance == null) {
          instance = new STNavigation();
        }
      }
    }
    return instance;
  }

  private STNavigation() {
  }

  public int getChatCount() {
    return mChatCount;
  }

  public int getColleagueCount() {
    return mColleagueCount;
  }

  public CharSequence getToolbarTitle() {
    return mToolbarTitle;
  }

  public int getTotalCount() {
    return getColleagueCount() + getChatCount();
  }

  public void setChatCount(int chatCount) {
    EPOCLogger.d("STNavigation: Chat Count set = " + chatCount);
    mChatCount = chatCount;
    // Without setChanged, Observable's notifyObservers does nothing. Observers run on the calling
    // thread before this method returns.
    setChanged();
    notifyObservers(UPDATE_CHAT_COUNT);
  }

  public void setColleagueCount(int colleagueCount) {
    EPOCLogger.d("STNavigation: Colleague Count set = " + colleagueCount);
    mColleagueCount = colleagueCount;
    setChanged();
    notifyObservers(UPDATE_COLLEAGUE_COUNT);
  }

  public void setToolbarTitle(CharSequence title) {
    EPOCLogger.d("STNavigation: Toolbar Title set = " + title);
    mToolbarTitle = title;
    setChanged();
    notifyObservers(UPDATE_TOOLBAR_TITLE);
  }
}
