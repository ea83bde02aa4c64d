/*
 * Keeps a list of per-message progress records, each tied to a thread by threadId plus realId or
 * draftId, or to a draft thread by draftThreadId, and moves them through fixed stages from 0.2 to
 * 1.0. Each mutating call edits matching records in place or appends one, then sends a local
 * broadcast with action messageProgressUpdate and no extras, so receivers read the new state back
 * through getProgress or getCompoundProgress. The list is copy-on-write, so iteration works on a
 * snapshot while other calls add or remove.
 */
package com.melsanex.stm.application;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a class to manage and track the messaging progress.
 * Every change is broadcast locally as "messageProgressUpdate".
 */
public class MessageProgressTracker {

    /**
     * Stage fractions are averaged per thread, so records at 0.5 and 1.0 give a thread progress of
     * 0.75.
     */
    public static final float DRAFT_SAVED = .2f;
    public static final float UPLOADED = .5f;
    public static final float DOWNLOADED = .8f;
    public static final float FULLY_SYNCED = 1.0f;

    public class MessageProgress
    {
        public int threadId;

        // realId could be the real threadId for new chats or the
        // realId of the message when it comes from the server
        public int realId;

        // draftId is for the message post draft id
        public int draftId;

        public int draftThreadId;
        public float progress;
        public MessageProgress(int threadId, int realId, int draftId, float progress)
        {
            this.threadId = threadId;
            this.realId = realId;
            this.draftId = draftId;
            this.progress = progress;
        }
    }

    public class CompoundProgress
    {
        public float totalProgress;
        public int currentMessage;
        public int totalMessages;
    }

    private List<MessageProgress> mProgress = new CopyOnWriteArrayList<>();

    public void setDraftSaved(int threadId, int draftId)
    {
        setProgress(threadId, -1, draftId, DRAFT_SAVED);
    }

    public void setDraftThreadSaved(int draftThreadId){setDraftThreadProgress(draftThreadId,DRAFT_SAVED);}

    public void setMessageUploaded(int threadId, int realId, int draftId)
    {
        setProgress(threadId, realId, draftId, UPLOADED);
    }

    public void setMessageDownloaded(int threadId, int realId)
    {
        // Downloaded, synced and failed updates apply only when the thread already has a record,
        // so they never start tracking a thread on their own.
        if(isInProgress(threadId))
            setProgress(threadId, realId, -1, DOWNLOADED);
    }

    public void setMessageSynced(int threadId, int realId)
    {
        if(isInProgress(threadId))
            setProgress(threadId, realId, -1, FULLY_SYNCED);
    }

    public void setMessageFailed(int threadId, int realId, int draftId)
    {
        // A failure sets progress to 1.0, the same as a full sync, so the message counts as
        // finished in the compound progress.
        if(isInProgress(threadId))
            setProgress(threadId, realId, draftId, FULLY_SYNCED);
    }

    public void setDraftThreadProgress(int draftThreadId, float progress){
        boolean foundProgress = false;
        for (MessageProgress mp :
                mProgress) {
            if (mp.draftThreadId == draftThreadId) {
                // A draftThreadId of -1 never matches, updates or creates a record, though the
                // broadcast is still sent.
                if (draftThreadId != -1) {
                    mp.progress = progress;
                    mp.draftThreadId = draftThreadId;
                    foundProgress = true;
                }
            }
        }

        if (!foundProgress && draftThreadId != -1) {
            // Records made here carry threadId -1, which getCompoundProgress skips, so they add
            // nothing to any thread's progress.
            MessageProgress mp = new MessageProgress(-1, -1, -1, progress);
            mp.draftThreadId = draftThreadId;
            mProgress.add(mp);
        }
        sendBroadcast();
    }

    public void setProgress(int threadId, int realId, int draftId, float progress)
    {
        boolean foundProgress = false;
        for (MessageProgress mp :
                mProgress) {
            if (mp.threadId == threadId) {
                // Every record with this threadId and the same non -1 realId or draftId is
                // updated, and its ids are overwritten by the ones passed. Example:
                // setDraftSaved(7, 3) adds (7, -1, 3, 0.2); setMessageUploaded(7, 42, 3) matches
                // by draftId and sets realId 42 at 0.5; setMessageDownloaded(7, 42) matches by
                // realId and sets draftId to -1 at 0.8.
                if (threadId != -1 &&
                        ((realId != -1 && realId == mp.realId) ||
                                (draftId != -1 && draftId == mp.draftId))) {
                    mp.progress = progress;
                    mp.realId = realId;
                    mp.draftId = draftId;
                    foundProgress = true;
                }
            }
        }

        // With no match a new record is appended; threadId -1 never adds one.
        if (!foundProgress && threadId != -1) {
            mProgress.add(new MessageProgress(threadId, realId, draftId, progress));
        }

        sendBroadcast();
    }

    public boolean isInProgress(int threadId)
    {
        boolean inProgress = false;
        for (MessageProgress mp :
                mProgress)
            if(mp.threadId == threadId)
                inProgress = true;

        return inProgress;
    }

    public void removeProgress(int threadId)
    {
        // Matches are gathered first and removed in one call because a copy-on-write iterator does
        // not support remove.
        Iterator<MessageProgress> itr = mProgress.iterator();
        List<MessageProgress> valuesToRemove = new ArrayList<>();
        while(itr.hasNext()) {
            MessageProgress mp = itr.next();
            if (threadId != -1 && threadId == mp.threadId) {
                valuesToRemove.add(mp);
            }
        }
        mProgress.removeAll(valuesToRemove);
        sendBroadcast();
    }

    public CompoundProgress getCompoundProgress(int threadId)
    {
        float progress = 0;
        int totalMessages = 0;
        int currentMessage = 1;

        for (MessageProgress msg :
                mProgress) {
            if (threadId != -1 &&
                    threadId == msg.threadId) {

                progress += msg.progress;
                // A fully synced record raises currentMessage only while it does not exceed the
                // records counted before it, so the result depends on list order. With progress
                // 0.5, 1.0, 0.2 in that order the total is 1.7 over 3 messages, about 0.57, and
                // currentMessage ends at 2; with 1.0 first it stays 1.
                if(Float.compare(msg.progress, FULLY_SYNCED) == 0
                        && currentMessage <= totalMessages)
                    currentMessage++;
                totalMessages++;
            }
        }

        CompoundProgress cp = new CompoundProgress();
        // A thread with no records gives totalProgress 0, totalMessages 0 and currentMessage 1.
        cp.totalProgress = totalMessages > 0 ? progress / (float) totalMessages : 0;
        cp.totalMessages = totalMessages;
        cp.currentMessage = currentMessage;

        return cp;
    }

    public float getProgress(int threadId)
    {
        CompoundProgress cp = getCompoundProgress(threadId);
        return cp.totalProgress;
    }

    private void sendBroadcast()
    {
        // Notify listeners that the message progress changed
        Intent intent = new Intent("messageProgressUpdate");
        // Uses the context returned by STAppControl.getInstance() to reach the local broadcast
        // manager.
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).sendBroadcast(intent);
    }

}
