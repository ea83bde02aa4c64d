/*
 * Holds the navigation badge counts and the toolbar title in one lazily created shared instance,
 * and reports each change to java.util.Observable observers. Every setter stores its value, calls
 * setChanged, then calls notifyObservers with one of the UPDATE_ constants so observers can tell
 * which item changed. Without setChanged, Observable would skip the notification.
 */
package com.melsanex.stm.data.model;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

import java.util.Observable;

public class STNavigation extends Observable {

    /**
     * Constant to identify Chat Icon update
     */
    public static final int UPDATE_CHAT_COUNT = 1;
    public static final int UPDATE_COLLEAGUE_COUNT = 2;
    public static final int UPDATE_TOOLBAR_TITLE = 3;
    public static final int UPDATE_SETTING_COUNT = 4;
    public static final int UPDATE_AVAILABILITY_STATUS = 5;

    private int mChatCount = 0;
    private int mSettingsCount = 0;
    private int mColleagueCount = 0;
    private CharSequence mToolbarTitle = "";

    /**
     * Declared volatile so the double-checked lock in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile STNavigation badge;

    private STNavigation() {
    }

    public static STNavigation getInstance() {
        if (badge == null) {
            synchronized (STNavigation.class) {
                //Check for null again
                if (badge == null) {
                    badge = new STNavigation();
                }
            }
        }
        return badge;
    }

    public int getChatCount() {
        return mChatCount;
    }

    public int getColleagueCount() {
        return mColleagueCount;
    }

    public int getSettingsCount() {
        return mSettingsCount;
    }

    public CharSequence getToolbarTitle() {
        return mToolbarTitle;
    }

    public int getTotalCount() {
        // Also saves the sum to preferences as the badge count, so reading the total has a side
        // effect. For example, 2 chats, 1 colleague and 0 settings store and return 3.
        int count = getColleagueCount() + getChatCount() + getSettingsCount();
        STAppControl.getInstance().getPreferenceManager().setBadgeCount(count);
        return count;
    }

    public void setChatCount(int count) {
        EPOCLogger.d("STNavigation: Chat Count set = " + count);
        this.mChatCount = count;
        setChanged();
        this.notifyObservers(UPDATE_CHAT_COUNT);
    }

    public void updateAvailabilityStatus() {
        // No field changes; observers are only told to refresh the availability status.
        setChanged();
        this.notifyObservers(UPDATE_AVAILABILITY_STATUS);
    }

    public void setSettingsCount(int count) {
        this.mSettingsCount = count;
        setChanged();
        this.notifyObservers(UPDATE_SETTING_COUNT);
    }

    public void setColleagueCount(int count) {
        EPOCLogger.d("STNavigation: Colleague Count set = " + count);
        this.mColleagueCount = count;
        setChanged();
        this.notifyObservers(UPDATE_COLLEAGUE_COUNT);
    }

    public void setToolbarTitle(CharSequence title) {
        EPOCLogger.d("STNavigation: Toolbar Title set = " + title);
        this.mToolbarTitle = title;
        setChanged();
        this.notifyObservers(UPDATE_TOOLBAR_TITLE);
    }
}
