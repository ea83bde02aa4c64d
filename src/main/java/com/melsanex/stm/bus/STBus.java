/*
 * Keeps lists of STBusReceiver keyed by class name and hands event objects to them. register files
 * a receiver under the runtime class name of the object it is given. send and sendSingle look up
 * the sent object's class name, so delivery needs an exact class match. Receivers leave the
 * registry in two ways: unregister defers removal to the calling thread's message queue, while
 * cleanupByTag removes tagged receivers at once.
 */
package com.melsanex.stm.bus;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class STBus {
  /**
   * Keys are fully qualified class names such as "com.melsanex.stm.bus.STBusNotify". Each list
   * keeps registration order, which is also delivery order.
   */
  private HashMap<String, ArrayList<STBusReceiver>> receivers;

  public STBus() {
    receivers = new HashMap<String, ArrayList<STBusReceiver>>();
  }

  /**
   * The object is used only for its class. A receiver already in the list, compared by equals, is
   * not added twice. A null object throws NullPointerException from getClass.
   */
  public void register(Object object, STBusReceiver r) {
    ArrayList<STBusReceiver> receiversList = receivers.get(object.getClass().getName());
    if (receiversList != null) {
      int idx = receiversList.indexOf(r);
      if (idx == -1) {
        receiversList.add(r);
      }
    } else {
      receiversList = new ArrayList<STBusReceiver>();
      receiversList.add(r);
      receivers.put(object.getClass().getName(), receiversList);
    }
  }

  /**
   * new Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
   * Until the posted task runs, r still gets sends, and a receiver that unregisters itself inside
   * onReceive does not alter the list that send is iterating. The task removes r from the list of
   * every class.
   */
  public void unregister(final STBusReceiver r) {
    // Removal is deferred to a later pass of the current thread's message queue
    (new Handler())
        .post(
            new Runnable() {

              public void run() {
                Iterator<String> receiversIter = receivers.keySet().iterator();
                while (receiversIter.hasNext()) {
                  String receiverKey = receiversIter.next();
                  ArrayList<STBusReceiver> receiverList = receivers.get(receiverKey);
                  receiverList.remove(r);
                }
              }
            });
  }

  /**
   * Example: a receiver registered with new STBusNotify() gets send(new STBusNotify(3)), but a
   * subclass instance is keyed by its own name and would not reach it. If no list exists, nothing
   * happens.
   */
  public void send(Object object) {
    ArrayList<STBusReceiver> receiverList = receivers.get(object.getClass().getName());

    if (receiverList != null) {
      Iterator<STBusReceiver> receiverIter = receiverList.iterator();
      while (receiverIter.hasNext()) {
        receiverIter.next().onReceive(object);
      }
    }
  }

  /**
   * Calls onReceive and returns its result only when exactly one receiver is registered for the
   * class. With none, or with two or more, it calls no receiver and returns null.
   */
  public Object sendSingle(Object object) {
    ArrayList<STBusReceiver> receiverList = receivers.get(object.getClass().getName());

    if (receiverList != null && receiverList.size() == 1) {
      return receiverList.get(0).onReceive(object);
    }
    return null;
  }

  public void cleanupByTag(Object tag) {
    // Walk the receivers and make sure there aren't any receivers with
    // this tag hanging out
    if (tag != null) {
      for (Map.Entry<String, ArrayList<STBusReceiver>> entry : receivers.entrySet()) {
        ArrayList<STBusReceiver> receiverList = entry.getValue();
        if (receiverList != null) {
          Iterator<STBusReceiver> receiversIter = receiverList.iterator();
          while (receiversIter.hasNext()) {
            STBusReceiver receiver = receiversIter.next();
            // Tags are compared with equals, so receivers with a null tag are never removed here.
            // Unlike unregister, removal through the iterator happens immediately.
            if (receiver.getTag() != null && receiver.getTag().equals(tag)) {
              receiversIter.remove();
            }
          }
        }
      }
    }
  }
}
