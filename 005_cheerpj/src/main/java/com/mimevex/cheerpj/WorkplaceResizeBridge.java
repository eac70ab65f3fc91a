/*
 * Watches Swing window geometry against a fixed-size viewport, reports on it and can pull stray
 * dialogs back into view. startRuntimeMonitor starts a daemon thread that polls every two seconds.
 * Each pass resizes the matching main frame until one resize has been issued. In "diagnose" or
 * "rescue" mode it then builds a text report of screens, windows and component trees, and prints
 * the report only when it changes. In "rescue" mode it first recenters visible dialogs that
 * isOutside judges out of reach. The volatile fields pass the viewport and mode from callers to
 * the running loop, and every snapshot runs on the event dispatch thread through onEdt with a
 * bounded wait.
 */
package com.mimevex.cheerpj;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public final class WorkplaceResizeBridge {
  private WorkplaceResizeBridge() {}

  /**
   * A string-producing action that onEdt runs on the event dispatch thread; unlike Callable it
   * declares no checked exceptions, so the anonymous snapshots need no throws clauses.
   */
  private interface Snapshot {
    String get();
  }

  /**
   * Matched by exact string equality against getClass().getName(), so subclasses of the named
   * class never match.
   */
  private static final String FRAME_NAME = "com.itac.mes.suite.presentation.MesSuiteFrame";

  private static final String PANEL_NAME = "com.itac.mes.gui.suite.MesSuitePanel";

  private static final String MES_LOGIN_NAME = "com.itac.mes.gui.dialog.MesLoginDialog";

  private static final String GUI_DIALOG_NAME = "com.itac.gui.dialog.GuiDialog";

  /**
   * Caps both the per-window report lines and the number of windows that seed the component walk;
   * the dialog and login counts still cover every window.
   */
  private static final int MAX_WINDOW_REPORTS = 80;

  /**
   * Upper bound on components visited in one inventory walk; scanned plus queued components never
   * exceeds it.
   */
  private static final int MAX_TREE_NODES = 2500;

  /**
   * Caps the printed COMPONENT lines only; matching components past this limit are still counted.
   */
  private static final int MAX_COMPONENT_REPORTS = 35;

  /**
   * Loop condition of the monitor thread; cleared by stopRuntimeMonitor or by the thread itself
   * when it exits as the current monitor.
   */
  private static volatile boolean monitorActive;

  /**
   * Identifies the current monitor so an exiting thread can tell whether it still owns
   * monitorActive.
   */
  private static volatile Thread monitorThread;

  /**
   * Volatile so the running loop sees values stored by a later startRuntimeMonitor call on its
   * next pass.
   */
  private static volatile int monitorWidth;

  private static volatile int monitorHeight;

  private static volatile String monitorMode = "off";

  /**
   * Validates both arguments before storing anything, so a rejected call leaves the previous
   * settings in force. It returns 2 when a live monitor already exists, after updating that
   * monitor's viewport and mode, and 1 when it starts a new thread. It is synchronized with
   * stopRuntimeMonitor and with the thread's exit block.
   */
  public static synchronized int startRuntimeMonitor(final int width, final int height, final String mode) {
    if (!validSize(width, height)) throw new IllegalArgumentException("invalid viewport");
    if (!"off".equals(mode) && !"diagnose".equals(mode) && !"rescue".equals(mode))
      throw new IllegalArgumentException("invalid window mode");
    monitorWidth = width;
    monitorHeight = height;
    monitorMode = mode;
    // Returning here after the stores lets a repeated call retarget a running monitor without
    // creating a second thread.
    if (monitorThread != null && monitorThread.isAlive()) return 2;
    monitorActive = true;
    Thread thread = new Thread(new Runnable() {
      @Override public void run() {
        // Starts as null so the first report of a new monitor is always printed.
        String lastWindowDiagnosis = null;
        boolean applicationResized = false;
        // Never reset, so only the first three failures over the thread's whole life are printed;
        // later ones only trigger the back-off sleep.
        int repeatedErrors = 0;
        while (monitorActive) {
          try {
            // The shared fields are read once per pass so that the resize, rescue and report of
            // one pass all use the same viewport and mode.
            int localWidth = monitorWidth;
            int localHeight = monitorHeight;
            String localMode = monitorMode;
            // The main frame is resized only once, as soon as it appears.
            if (!applicationResized && resize(localWidth, localHeight) > 0) {
              // resize counts frames and queues the work, so the flag is set once a matching frame
              // exists, even if the queued action later skips a frame that is no longer
              // displayable.
              applicationResized = true;
              System.out.println("[MimeVex/WindowGeometry] MAIN_FRAME_RESIZE " + localWidth + "x" + localHeight);
            }
            if (!"off".equals(localMode)) {
              if ("rescue".equals(localMode)) {
                String rescue = rescueOffscreenDialogs(localWidth, localHeight);
                // Prints only when at least one dialog moved; error strings from onEdt do not
                // start with "RESCUE moved=" and are therefore silent.
                if (rescue.startsWith("RESCUE moved=") && !rescue.startsWith("RESCUE moved=0")) {
                  System.out.println("[MimeVex/WindowGeometry] " + rescue);
                }
              }
              String diagnosis = diagnoseWindows(localWidth, localHeight);
              // Printing only on change keeps the log quiet while nothing moves; an EDT timeout
              // string differs from a normal report and therefore counts as a change.
              if (!diagnosis.equals(lastWindowDiagnosis)) {
                lastWindowDiagnosis = diagnosis;
                System.out.println("[MimeVex/WindowGeometry]\n" + diagnosis);
              }
            }
            Thread.sleep(2000);
          } catch (InterruptedException interrupted) {
            // An interrupt, as sent by stopRuntimeMonitor, ends the loop; the flag is restored for
            // any code that checks it later.
            Thread.currentThread().interrupt();
            break;
          } catch (Throwable error) {
            if (repeatedErrors++ < 3) {
              System.out.println("[MimeVex/WindowGeometry] MONITOR_ERROR " + error.getClass().getName());
            }
            try {
              Thread.sleep(3000);
            } catch (InterruptedException interrupted) {
              Thread.currentThread().interrupt();
              break;
            }
          }
        }
        // Clears the flag whenever the loop ends, including on interrupt, unless a stop has
        // already cleared it and a later start may have set it again for a new monitor.
        synchronized (WorkplaceResizeBridge.class) {
          if (monitorThread == Thread.currentThread()) monitorActive = false;
        }
      }
    }, "MimeVex-WindowMonitor");
    // As a daemon, the monitor does not keep the JVM alive once the application's own threads end.
    thread.setDaemon(true);
    // Stored before start so the exit check inside the thread sees this thread as the current
    // monitor.
    monitorThread = thread;
    thread.start();
    return 1;
  }

  /**
   * Interrupting wakes the thread from its sleep, and clearing the reference lets a later start
   * create a fresh monitor at once; the old thread's exit check then fails, so it cannot clear the
   * new monitor's flag.
   */
  public static synchronized void stopRuntimeMonitor() {
    monitorActive = false;
    Thread thread = monitorThread;
    if (thread != null) thread.interrupt();
    monitorThread = null;
  }

  /**
   * Returns the number of matching frames, where a match needs both the frame class and the
   * content pane class, and 0 for an invalid size without touching anything. The resize runs
   * inline on the event dispatch thread and is queued from any other thread, so the count says
   * nothing about completed resizes.
   */
  public static int resize(final int width, final int height) {
    if (!validSize(width, height)) return 0;
    int matches = 0;
    for (Frame frame : Frame.getFrames()) {
      if (!(frame instanceof JFrame) || !FRAME_NAME.equals(frame.getClass().getName())) continue;
      final JFrame window = (JFrame) frame;
      final Container panel = window.getContentPane();
      if (panel == null || !PANEL_NAME.equals(panel.getClass().getName())) continue;
      matches++;
      Runnable action = new Runnable() {
        @Override public void run() {
          // A frame disposed between queuing and running is skipped.
          if (!window.isDisplayable()) return;
          window.setSize(width, height);
          window.setLocation(0, 0);
          // Invalidating the panel before validating the window makes the layout recompute for the
          // new size.
          panel.invalidate();
          window.validate();
          window.repaint();
        }
      };
      if (SwingUtilities.isEventDispatchThread()) action.run(); else SwingUtilities.invokeLater(action);
    }
    return matches;
  }

  /**
   * Reports the current, preferred and minimum sizes of each matching frame, its panel and the
   * first split pane found, plus the divider position in pixels.
   */
  public static String diagnose() {
    return onEdt(new Snapshot() {
      @Override public String get() {
        StringBuilder result = new StringBuilder();
        int matches = 0;
        for (Frame frame : Frame.getFrames()) {
          if (!(frame instanceof JFrame) || !FRAME_NAME.equals(frame.getClass().getName())) continue;
          JFrame window = (JFrame) frame;
          Container panel = window.getContentPane();
          if (panel == null || !PANEL_NAME.equals(panel.getClass().getName())) continue;
          matches++;
          appendSize(result, "frame", window);
          appendSize(result, "MesSuitePanel", panel);
          JSplitPane splitPane = findSplit(panel);
          if (splitPane == null) result.append("split: not yet mounted; ");
          else {
            appendSize(result, "split", splitPane);
            result.append("dividerPx=").append(splitPane.getDividerLocation()).append("; ");
          }
        }
        if (matches == 0) result.append("Workplace window not found");
        return result.toString();
      }
    });
  }

  /**
   * Builds the report in a fixed order: viewport, toolkit and screen bounds for at most eight
   * devices, dialog and login counts, one line per window, then the component inventory.
   */
  public static String diagnoseWindows(final int width, final int height) {
    if (!validSize(width, height)) return "WINDOWS INVALID_VIEWPORT";
    return onEdt(new Snapshot() {
      @Override public String get() {
        Rectangle viewport = new Rectangle(0, 0, width, height);
        StringBuilder result = new StringBuilder(4096);
        result.append("viewport=").append(rect(viewport)).append(" headless=").append(GraphicsEnvironment.isHeadless()).append('\n');
        // A failing screen query is written into the report instead of aborting it.
        try {
          GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
          Dimension toolkit = Toolkit.getDefaultToolkit().getScreenSize();
          result.append("toolkitScreen=").append(toolkit.width).append('x').append(toolkit.height).append('\n');
          result.append("virtualScreens=").append(devices.length).append('\n');
          for (int i = 0; i < devices.length && i < 8; i++) {
            GraphicsConfiguration config = devices[i].getDefaultConfiguration();
            result.append("  screen[").append(i).append("]=").append(config == null ? "no configuration" : rect(config.getBounds())).append('\n');
          }
        } catch (RuntimeException | LinkageError error) {
          result.append("virtualScreens=unavailable(").append(error.getClass().getSimpleName()).append(")\n");
        }
        Window[] windows = Window.getWindows();
        int dialogs = 0, visibleDialogs = 0, offscreenDialogs = 0, loginObserved = 0, loginVisible = 0, loginOffscreen = 0, loginHidden = 0;
        for (Window window : windows) {
          if (window instanceof JDialog) {
            dialogs++;
            if (window.isVisible()) visibleDialogs++;
            // Only visible dialogs count as offscreen; hidden ones are skipped regardless of their
            // bounds.
            if (window.isVisible() && isOutside(window.getBounds(), viewport)) offscreenDialogs++;
          }
          if (isMesLoginDialog(window)) {
            loginObserved++;
            if (window.isVisible()) {
              loginVisible++;
              if (isOutside(window.getBounds(), viewport)) loginOffscreen++;
            } else {
              loginHidden++;
            }
          }
        }
        result.append("windows=").append(windows.length).append(" dialogs=").append(dialogs)
            .append(" visibleDialogs=").append(visibleDialogs).append(" offscreenDialogs=").append(offscreenDialogs).append('\n');
        // Precedence: no login dialog gives NOT_SEEN, none visible gives CREATED_HIDDEN, and any
        // visible one outside the viewport gives VISIBLE_OFFSCREEN; one visible on-screen and one
        // visible off-screen therefore yield VISIBLE_OFFSCREEN.
        String loginState = loginObserved == 0 ? "NOT_SEEN" : loginVisible == 0
            ? "CREATED_HIDDEN" : loginOffscreen > 0 ? "VISIBLE_OFFSCREEN" : "VISIBLE_ONSCREEN";
        result.append("MES_LOGIN state=").append(loginState).append(" observed=").append(loginObserved)
            .append(" visible=").append(loginVisible).append(" hidden=").append(loginHidden)
            .append(" offscreen=").append(loginOffscreen)
            .append(" (NOT_SEEN does not prove never constructed)\n");
        for (int i = 0; i < windows.length && i < MAX_WINDOW_REPORTS; i++) {
          Window window = windows[i];
          Rectangle bounds = window.getBounds();
          result.append('[').append(i).append("] ").append(window.getClass().getName())
              .append(" bounds=").append(rect(bounds)).append(" visible=").append(window.isVisible())
              .append(" showing=").append(window.isShowing()).append(" displayable=").append(window.isDisplayable())
              .append(" active=").append(window.isActive()).append(" focused=").append(window.isFocused())
              .append(" outsideViewport=").append(bounds.width > 0 && bounds.height > 0 && isOutside(bounds, viewport));
          Window owner = window.getOwner();
          if (owner != null) result.append(" owner=").append(owner.getClass().getName());
          if (window instanceof Dialog) result.append(" modal=").append(((Dialog) window).isModal());
          result.append('\n');
          // The owner of a login dialog gets its own line with full geometry, since a hidden or
          // offscreen owner can affect the dialog.
          if (isMesLoginDialog(window)) {
            result.append("  MES_LOGIN_OWNER ");
            if (owner == null) result.append("none");
            else result.append("class=").append(owner.getClass().getName())
                .append(" bounds=").append(rect(owner.getBounds()))
                .append(" visible=").append(owner.isVisible())
                .append(" showing=").append(owner.isShowing())
                .append(" displayable=").append(owner.isDisplayable())
                .append(" offscreen=").append(isOutside(owner.getBounds(), viewport));
            result.append('\n');
          }
        }
        if (windows.length > MAX_WINDOW_REPORTS)
          result.append("... additional windows omitted\n");
        appendComponentInventory(result, windows);
        return result.toString();
      }
    });
  }

  private static boolean isMesLoginDialog(Window window) {
    return MES_LOGIN_NAME.equals(window.getClass().getName());
  }

  private static void appendComponentInventory(StringBuilder result, Window[] windows) {
    // Breadth-first walk over the window trees, bounded by MAX_TREE_NODES.
    ArrayDeque<Component> pending = new ArrayDeque<Component>();
    for (int i = 0; i < windows.length && i < MAX_WINDOW_REPORTS; i++) pending.add(windows[i]);
    int scanned = 0, internalFrames = 0, desktops = 0, layered = 0, optionPanes = 0,
        myDoggy = 0, visibleGlassPanes = 0, reported = 0;
    while (!pending.isEmpty() && scanned < MAX_TREE_NODES) {
      Component component = pending.removeFirst();
      scanned++;
      String className = component.getClass().getName();
      boolean internal = component instanceof JInternalFrame;
      boolean desktop = component instanceof JDesktopPane;
      boolean layer = component instanceof JLayeredPane;
      boolean optionPane = component instanceof JOptionPane;
      boolean mydoggy = className.toLowerCase(Locale.ROOT).contains("mydoggy");
      if (internal) internalFrames++;
      if (desktop) desktops++;
      if (layer) layered++;
      if (optionPane) optionPanes++;
      if (mydoggy) myDoggy++;
      if (component instanceof RootPaneContainer) {
        Component glassPane = ((RootPaneContainer) component).getGlassPane();
        if (glassPane != null && glassPane.isVisible()) visibleGlassPanes++;
      }
      // The short-circuit means reported is only incremented for matching components, so it counts
      // reportable components, not all scanned ones.
      if ((internal || desktop || optionPane || mydoggy) && reported++ < MAX_COMPONENT_REPORTS) {
        result.append("  COMPONENT ").append(className).append(" boundsLocal=")
            .append(rect(component.getBounds())).append(" visible=").append(component.isVisible())
            .append(" showing=").append(component.isShowing()).append('\n');
      }
      if (component instanceof Container) {
        for (Component child : ((Container) component).getComponents()) {
          // Children are queued only while scanned plus queued components stay below the cap; the
          // rest of the tree is dropped.
          if (child != null && scanned + pending.size() < MAX_TREE_NODES) pending.addLast(child);
        }
      }
    }
    result.append("COMPONENT_TREE scanned=").append(scanned).append(" pending=").append(pending.size())
        .append(" internalFrames=").append(internalFrames)
        .append(" desktops=").append(desktops)
        .append(" layered=").append(layered)
        .append(" optionPanes=").append(optionPanes)
        .append(" myDoggy=").append(myDoggy)
        .append(" visibleGlassPanes=").append(visibleGlassPanes)
        .append(" capped=").append(!pending.isEmpty()).append('\n');
  }

  /**
   * Each visible, displayable JDialog judged outside is moved to the viewport centre, keeping its
   * size, with each coordinate clamped to zero. Example: in a 1280x720 viewport a 400x300 dialog
   * at 3000,50 moves to 440,210, while a 1500x800 dialog moves to 0,0.
   */
  public static String rescueOffscreenDialogs(final int width, final int height) {
    if (!validSize(width, height)) return "WINDOWS INVALID_VIEWPORT";
    return onEdt(new Snapshot() {
      @Override public String get() {
        Rectangle viewport = new Rectangle(0, 0, width, height);
        int visibleDialogs = 0, moved = 0, movedLogin = 0;
        for (Window window : Window.getWindows()) {
          if (!(window instanceof JDialog) || !window.isVisible() || !window.isDisplayable()) continue;
          visibleDialogs++;
          Rectangle bounds = window.getBounds();
          if (!isOutside(bounds, viewport)) continue;
          int x = Math.max(0, (width - bounds.width) / 2);
          int y = Math.max(0, (height - bounds.height) / 2);
          window.setLocation(x, y);
          moved++;
          if (isMesLoginDialog(window)) movedLogin++;
        }
        return "RESCUE moved=" + moved + " loginMoved=" + movedLogin + " visibleDialogs=" + visibleDialogs;
      }
    });
  }

  /**
   * Accepts widths from 200 to 16000 and heights from 150 to 16000, both ends inclusive.
   */
  private static boolean validSize(int width, int height) {
    return width >= 200 && height >= 150 && width <= 16000 && height <= 16000;
  }

  // A window counts as outside when too little of it overlaps the viewport to be grabbed.
  static boolean isOutside(Rectangle dialogBounds, Rectangle viewport) {
    if (dialogBounds.width <= 0 || dialogBounds.height <= 0) return true;
    Rectangle intersection = dialogBounds.intersection(viewport);
    // The required overlap is one fifth of each dimension, at least 1 and at most 48 wide or 40
    // tall. Example: a 400x300 dialog at x=1240 in a 1280-wide viewport overlaps by 40 pixels,
    // less than min(48, 80) = 48, so it is outside. With no overlap, intersection gives an empty
    // width or height, which is below the minimum.
    int minimumWidth = Math.min(48, Math.max(1, dialogBounds.width / 5));
    int minimumHeight = Math.min(40, Math.max(1, dialogBounds.height / 5));
    return intersection.width < minimumWidth || intersection.height < minimumHeight;
  }

  /**
   * Formats bounds as "x,y WxH", for example "0,0 1280x720".
   */
  private static String rect(Rectangle bounds) {
    return bounds.x + "," + bounds.y + " " + bounds.width + "x" + bounds.height;
  }

  /**
   * Runs the snapshot directly when already on the event dispatch thread; waiting there for a task
   * queued to the same thread would never finish. Otherwise it queues the task and waits up to
   * 1500 ms. Every path returns a string, so callers never see an exception.
   */
  private static String onEdt(final Snapshot action) {
    if (SwingUtilities.isEventDispatchThread()) {
      try {
        return action.get();
      } catch (RuntimeException | LinkageError error) {
        return "WINDOWS ERROR " + error.getClass().getSimpleName();
      }
    }
    FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
      @Override public String call() {
        try {
          return action.get();
        } catch (RuntimeException | LinkageError error) {
          return "WINDOWS ERROR " + error.getClass().getSimpleName();
        }
      }
    });
    SwingUtilities.invokeLater(task);
    try {
      return task.get(1500, TimeUnit.MILLISECONDS);
    } catch (TimeoutException busy) {
      // Cancelling without interrupt stops a task that has not started from running later; a task
      // already running finishes, and its result is discarded.
      task.cancel(false);
      return "WINDOWS EDT_BUSY (snapshot timed out after 1500ms)";
    } catch (InterruptedException interrupted) {
      task.cancel(false);
      Thread.currentThread().interrupt();
      return "WINDOWS interrupted";
    } catch (Exception invocationError) {
      // Covers ExecutionException, which wraps throwables the inner catch does not handle.
      return "WINDOWS invocation error: " + invocationError.getClass().getSimpleName();
    }
  }

  /**
   * Appends "label=WxH pref=WxH min=WxH; " using the current, preferred and minimum sizes.
   */
  private static void appendSize(StringBuilder result, String label, Component component) {
    Dimension preferred = component.getPreferredSize();
    Dimension minimum = component.getMinimumSize();
    Dimension current = component.getSize();
    result.append(label).append('=').append(current.width).append('x').append(current.height)
        .append(" pref=").append(preferred.width).append('x').append(preferred.height)
        .append(" min=").append(minimum.width).append('x').append(minimum.height).append("; ");
  }

  /**
   * Depth-first search in child order that tests each child before descending into it, so a split
   * pane nested in an earlier child wins over a direct later child; returns null when none exists.
   */
  private static JSplitPane findSplit(Container container) {
    for (Component child : container.getComponents()) {
      if (child instanceof JSplitPane) return (JSplitPane) child;
      if (child instanceof Container) {
        JSplitPane nested = findSplit((Container) child);
        if (nested != null) return nested;
      }
    }
    return null;
  }
}
