/*
 * Fires an action when the mouse pointer has not moved over one full timer period. startInactivity
 * and stopInactivity act as a nesting counter that starts at 1. The Swing timer runs only once
 * starts have brought the counter to 0, and each tick compares the pointer with the position saved
 * at the last tick or at start.
 */
package app.client;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Timer;

public class InactivityMonitor implements ActionListener {

  private Timer timer;
  private Action action;
  private Point lastPointerLocation;
  private int inactivityCount;

  public InactivityMonitor(Action action, int minutes) {
    inactivityCount = 1;
    timer = new Timer(minutes * 60 * 1000, this);
    this.action = action;
  }

  synchronized public void startInactivity() {
    if (inactivityCount == 0) {
      System.err.println("Who stopped?");
    } else {
      inactivityCount--;
      System.err.println("inactivity started " + inactivityCount);
    }
    if (inactivityCount == 0) {
      timer.start();
      if (MouseInfo.getPointerInfo() != null) {
        lastPointerLocation = MouseInfo.getPointerInfo().getLocation();
      }
    }
  }

  synchronized public void stopInactivity() {
    inactivityCount++;
    System.err.println("inactivity stopped " + inactivityCount);
    timer.stop();
  }

  public boolean isTimerRunning() {
    return timer.isRunning();
  }

  public void actionPerformed(ActionEvent e) {
    PointerInfo pointerInfo = MouseInfo.getPointerInfo();
    Point pointerLoc = null;
    if (pointerInfo != null) {
      pointerLoc = pointerInfo.getLocation();
    }
    // A missing pointer counts as idle; the timer is stopped before the action runs, so the action
    // fires once until inactivity is started again.
    if (pointerInfo == null || pointerLoc.equals(lastPointerLocation)) {
      timer.stop();
      action.actionPerformed(e);
    }
    lastPointerLocation = pointerLoc;
  }

}
