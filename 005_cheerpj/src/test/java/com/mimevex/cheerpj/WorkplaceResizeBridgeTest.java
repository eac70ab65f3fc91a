/*
 * Exercises WorkplaceResizeBridge's static methods against a real MesSuiteFrame and its
 * MesLoginDialog, which are shown once for the whole class and need a display. Every move and
 * every read runs on the event thread, and Robot.waitForIdle runs before each read, so work the
 * bridge has queued is finished before bounds are checked. Each case sets the bounds it relies on,
 * because the windows are shared. The runtime monitor runs on a thread named
 * MimeVex-WindowMonitor. It is found by that name, and by holding it inside System.out, to check
 * how it behaves when stopped and restarted.
 */
package com.mimevex.cheerpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.itac.mes.gui.dialog.MesLoginDialog;
import com.itac.mes.suite.presentation.MesSuiteFrame;

/**
 * Runs the bridge against a shown Workplace stand-in: one main frame and one login dialog.
 */
public class WorkplaceResizeBridgeTest {
  /**
   * Written on the event thread in showWorkplace; invokeAndWait makes the value visible to the
   * test thread before any case runs.
   */
  private static MesSuiteFrame frame;

  private static MesLoginDialog login;

  @BeforeClass
  public static void showWorkplace() throws Exception {
    // Waits until both windows are shown, so the bridge finds them from the first case on.
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override public void run() {
        frame = new MesSuiteFrame();
        frame.setBounds(50, 60, 500, 400);
        frame.setVisible(true);
        login = new MesLoginDialog(frame);
        login.setBounds(100, 100, 400, 300);
        login.setVisible(true);
      }
    });
  }

  @AfterClass
  public static void closeWorkplace() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override public void run() {
        login.dispose();
        frame.dispose();
      }
    });
  }

  @Test
  public void resizeSizesFrameAtOrigin() throws Exception {
    setBounds(frame, 50, 60, 500, 400);
    // Returns 1 and places the frame at the origin: 50,60 500x400 becomes 0,0 700x500.
    assertEquals(1, WorkplaceResizeBridge.resize(700, 500));
    assertEquals(new Rectangle(0, 0, 700, 500), bounds(frame));
  }

  @Test
  public void resizeRefusesSizeOutsideLimits() throws Exception {
    setBounds(frame, 50, 60, 500, 400);
    // The accepted sizes run from 200x150 to 16000x16000, both ends inclusive. One pixel beyond
    // any limit returns 0 and leaves the frame untouched.
    assertEquals(0, WorkplaceResizeBridge.resize(199, 150));
    assertEquals(0, WorkplaceResizeBridge.resize(200, 149));
    assertEquals(0, WorkplaceResizeBridge.resize(16001, 16000));
    assertEquals(0, WorkplaceResizeBridge.resize(16000, 16001));
    assertEquals(new Rectangle(50, 60, 500, 400), bounds(frame));
    assertEquals(1, WorkplaceResizeBridge.resize(200, 150));
    assertEquals(new Rectangle(0, 0, 200, 150), bounds(frame));
  }

  @Test
  public void diagnoseReportsFramePanelAndSplit() throws Exception {
    // The report starts with "frame=WxH ", then names MesSuitePanel, the split pane's size and
    // dividerPx, and ends with "; ".
    WorkplaceResizeBridge.resize(640, 480);
    // Lets the resize and the layout it causes finish before the sizes are read.
    settle();
    String report = WorkplaceResizeBridge.diagnose();
    assertTrue(report, report.startsWith("frame=640x480 "));
    assertTrue(report, report.contains("; MesSuitePanel="));
    assertTrue(report, report.matches(".*; split=\\d+x\\d+ .*; dividerPx=\\d+; $"));
  }

  @Test
  public void diagnoseAndResizeNeedTheWorkplacePanel() throws Exception {
    // The original panel is restored in finally, because later cases need MesSuitePanel as the
    // frame's content.
    final Container panel = frame.getContentPane();
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override public void run() {
        frame.setContentPane(new JPanel());
      }
    });
    try {
      // Without MesSuitePanel as content the bridge finds no Workplace window: diagnose reports so
      // and resize refuses with 0.
      assertEquals("Workplace window not found", WorkplaceResizeBridge.diagnose());
      assertEquals(0, WorkplaceResizeBridge.resize(640, 480));
    } finally {
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override public void run() {
          frame.setContentPane(panel);
        }
      });
    }
  }

  @Test
  public void windowReportTellsWhereLoginDialogIs() throws Exception {
    // At 2000,2000 the 400x300 dialog lies wholly outside an 800x600 viewport, so it counts as
    // visible but offscreen. The report also names its owner's class.
    setBounds(login, 2000, 2000, 400, 300);
    String report = WorkplaceResizeBridge.diagnoseWindows(800, 600);
    assertTrue(report, report.contains("MES_LOGIN state=VISIBLE_OFFSCREEN observed=1 visible=1 hidden=0 offscreen=1"));
    assertTrue(report, report.contains("  MES_LOGIN_OWNER class=" + MesSuiteFrame.class.getName()));

    setBounds(login, 100, 100, 400, 300);
    report = WorkplaceResizeBridge.diagnoseWindows(800, 600);
    assertTrue(report, report.contains("MES_LOGIN state=VISIBLE_ONSCREEN observed=1 visible=1 hidden=0 offscreen=0"));

    // A 100-pixel-wide viewport gets no window report at all, only this fixed line.
    assertEquals("WINDOWS INVALID_VIEWPORT", WorkplaceResizeBridge.diagnoseWindows(100, 600));
  }

  @Test
  public void rescueCentresOffscreenDialogs() throws Exception {
    setBounds(login, 2000, 2000, 400, 300);
    // Centred in 1280x720: x = (1280-400)/2 = 440, y = (720-300)/2 = 210. A second call then finds
    // nothing offscreen and moves nothing.
    String rescue = WorkplaceResizeBridge.rescueOffscreenDialogs(1280, 720);
    assertTrue(rescue, rescue.startsWith("RESCUE moved=1 loginMoved=1 "));
    assertEquals(new Point(440, 210), bounds(login).getLocation());

    rescue = WorkplaceResizeBridge.rescueOffscreenDialogs(1280, 720);
    assertTrue(rescue, rescue.startsWith("RESCUE moved=0 loginMoved=0 "));
    assertEquals(new Point(440, 210), bounds(login).getLocation());

    // Wider than the viewport: clamped at 0, so its left edge stays reachable.
    setBounds(login, -3000, 0, 1500, 300);
    // Centring would give x = (1280-1500)/2 = -110, which becomes 0; y = (720-300)/2 = 210.
    WorkplaceResizeBridge.rescueOffscreenDialogs(1280, 720);
    assertEquals(new Point(0, 210), bounds(login).getLocation());
  }

  @Test
  public void runtimeMonitorResizesRescuesAndStops() throws Exception {
    // In "rescue" mode the monitor sizes the frame to 600x400 at the origin. It also centres the
    // offscreen login in that viewport: (600-400)/2 = 100, (400-300)/2 = 50.
    setBounds(frame, 50, 60, 300, 300);
    setBounds(login, 3000, 3000, 400, 300);
    // 1 means a monitor was started; a second start while it runs returns 2.
    assertEquals(1, WorkplaceResizeBridge.startRuntimeMonitor(600, 400, "rescue"));
    try {
      assertEquals(2, WorkplaceResizeBridge.startRuntimeMonitor(600, 400, "rescue"));
      // Polls for up to 8 s because the monitor acts in passes separated by pauses.
      long deadline = System.currentTimeMillis() + 8000;
      while (System.currentTimeMillis() < deadline
          && !(bounds(frame).equals(new Rectangle(0, 0, 600, 400)) && bounds(login).getLocation().equals(new Point(100, 50)))) {
        Thread.sleep(100);
      }
      assertEquals(new Rectangle(0, 0, 600, 400), bounds(frame));
      assertEquals(new Point(100, 50), bounds(login).getLocation());
    } finally {
      // Looked up before stopping, since a thread that has ended no longer appears in
      // Thread.getAllStackTraces.
      Thread monitor = monitorThread();
      WorkplaceResizeBridge.stopRuntimeMonitor();
      // Asserted only after stopRuntimeMonitor, so the monitor is stopped even when none was
      // found.
      assertNotNull(monitor);
      // Stopping interrupts the monitor's 2 s pause, so it ends at once.
      monitor.join(1000);
      assertFalse(monitor.isAlive());
    }
  }

  @Test
  public void runtimeMonitorKeepsRunningWhenRestartedMidPass() throws Exception {
    // printing tells the test the monitor has reached its first print; release lets it go on.
    final CountDownLatch printing = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    final PrintStream out = System.out;
    // Holds each monitor in its first print, so the first is still in its pass when restarted.
    System.setOut(new PrintStream(new OutputStream() {
      @Override public void write(int b) {
        // Only the monitor thread is held; output from every other thread passes straight through.
        if ("MimeVex-WindowMonitor".equals(Thread.currentThread().getName())) {
          printing.countDown();
          boolean interrupted = false;
          // Waits through interrupts until released, then restores the interrupt flag, so a stop
          // that arrived while the monitor was held is not lost.
          while (release.getCount() > 0) {
            try {
              release.await();
            } catch (InterruptedException e) {
              interrupted = true;
            }
          }
          if (interrupted) Thread.currentThread().interrupt();
        }
        out.write(b);
      }
    }, true));
    try {
      assertEquals(1, WorkplaceResizeBridge.startRuntimeMonitor(600, 400, "off"));
      printing.await();
      // Taken while the first monitor is held in its print, so it is still alive and still in its
      // first pass.
      Thread first = monitorThread();
      WorkplaceResizeBridge.stopRuntimeMonitor();
      // Restarting right after the stop returns 1, a new monitor, even though the first has not
      // yet left its pass.
      assertEquals(1, WorkplaceResizeBridge.startRuntimeMonitor(600, 400, "off"));
      release.countDown();
      // Once released, the stopped first monitor must end within a second.
      first.join(1000);
      assertFalse(first.isAlive());
      // Past the new monitor's 2 s pause: it must still be running.
      Thread.sleep(2500);
      // 2 shows a monitor is still running, so the first monitor's late exit did not stop the new
      // one.
      assertEquals(2, WorkplaceResizeBridge.startRuntimeMonitor(600, 400, "off"));
    } finally {
      // Released again in case an assertion failed earlier, so no monitor is left blocked in
      // System.out.
      release.countDown();
      WorkplaceResizeBridge.stopRuntimeMonitor();
      System.setOut(out);
    }
  }

  @Test(expected = IllegalArgumentException.class)
  public void runtimeMonitorRefusesUnknownMode() {
    // Modes accepted here are "rescue" and "off"; any other mode throws.
    WorkplaceResizeBridge.startRuntimeMonitor(600, 400, "move");
  }

  @Test
  public void isOutsideFollowsTheWorkedExamples() {
    Rectangle viewport = new Rectangle(0, 0, 800, 600);
    // A 400x300 dialog needs 48x40 inside the viewport.
    assertFalse(WorkplaceResizeBridge.isOutside(new Rectangle(-352, -260, 400, 300), viewport));
    // One pixel further left leaves 47 pixels inside, fewer than the 48 needed.
    assertTrue(WorkplaceResizeBridge.isOutside(new Rectangle(-353, -260, 400, 300), viewport));
    assertTrue(WorkplaceResizeBridge.isOutside(new Rectangle(-352, -261, 400, 300), viewport));
    // A 100x50 dialog needs 20x10.
    assertFalse(WorkplaceResizeBridge.isOutside(new Rectangle(780, 590, 100, 50), viewport));
    // 800-781 leaves 19 of the 20 pixels needed.
    assertTrue(WorkplaceResizeBridge.isOutside(new Rectangle(781, 590, 100, 50), viewport));
    // A 3-pixel-wide dialog needs 1.
    assertFalse(WorkplaceResizeBridge.isOutside(new Rectangle(-2, 0, 3, 50), viewport));
    assertTrue(WorkplaceResizeBridge.isOutside(new Rectangle(-3, 0, 3, 50), viewport));
    // Empty bounds always count as outside.
    assertTrue(WorkplaceResizeBridge.isOutside(new Rectangle(10, 10, 0, 50), viewport));
  }

  /**
   * Moves the window on the event thread, then waits for the window system, so the next read sees
   * the new bounds.
   */
  private static void setBounds(final java.awt.Window window, final int x, final int y, final int width, final int height)
      throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override public void run() {
        window.setBounds(x, y, width, height);
      }
    });
    settle();
  }

  /** Lets the window system answer every move so far, so that no late answer undoes a later one. */
  private static void settle() throws Exception {
    // Robot construction fails in a headless environment, so these cases need a real display.
    new Robot().waitForIdle();
  }

  /** Reads the bounds on the event thread, after any resize the bridge has queued. */
  private static Rectangle bounds(final java.awt.Window window) throws Exception {
    settle();
    // The one-element array carries the bounds out of the anonymous Runnable, which can only read
    // final locals.
    final Rectangle[] result = new Rectangle[1];
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override public void run() {
        result[0] = window.getBounds();
      }
    });
    return result[0];
  }

  private static Thread monitorThread() {
    // Returns the first live thread with the monitor's name, or null when none is running.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if ("MimeVex-WindowMonitor".equals(thread.getName())) return thread;
    }
    return null;
  }
}
