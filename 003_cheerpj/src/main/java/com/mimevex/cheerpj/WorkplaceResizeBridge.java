/*
 * Finds the application's main Swing frame by the exact runtime class names of the frame and its
 * content pane, resizes it to a requested viewport, and reports on or repairs dialog placement
 * against that viewport. Window state is read and changed on the event dispatch thread. resize
 * queues its work there, while the snapshot methods go through onEdt, which runs a Snapshot inline
 * on that thread or waits up to 1500 ms for it from any other thread. One daemon monitor thread,
 * controlled by startRuntimeMonitor and stopRuntimeMonitor, reads width, height and mode from
 * shared volatile statics. Every two seconds it resizes the frame once, optionally rescues
 * dialogs, and prints the window report only when it changes.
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
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Runtime resize control plane for the bundled Workplace.
 */
public final class WorkplaceResizeBridge {
    /**
     * Compared with getClass().getName() by exact string match, so a subclass of the frame type
     * does not match.
     */
    private static final String FRAME_NAME = "com.itac.mes.suite.presentation.MesSuiteFrame";
    private static final String PANEL_NAME = "com.itac.mes.gui.suite.MesSuitePanel";

    private WorkplaceResizeBridge() {}

    /**
     * Returns how many matching frames were found, not how many were resized. Off the event
     * dispatch thread the resize is only queued, and it is skipped if the frame is no longer
     * displayable by then. An invalid size returns 0 and nothing is touched.
     */
    public static int resize(final int width, final int height) {
        if (!validSize(width, height)) return 0;
        int count = 0;

        for (Frame frame : Frame.getFrames()) {
            if (!(frame instanceof JFrame) || !FRAME_NAME.equals(frame.getClass().getName())) continue;
            final JFrame window = (JFrame) frame;
            final Container content = window.getContentPane();
            if (content == null || !PANEL_NAME.equals(content.getClass().getName())) continue;
            count++;
            Runnable apply = new Runnable() {
                public void run() {
                    // Needed because the runnable may run later, after the frame has been
                    // disposed.
                    if (!window.isDisplayable()) return;
                    window.setSize(width, height);
                    // Pins the frame to the top-left so that it covers the 0,0,width,height
                    // rectangle the dialog checks use as the viewport.
                    window.setLocation(0, 0);
                    // Invalidating the content pane before validating the window makes the new
                    // size lay out the panel tree again.
                    content.invalidate();
                    window.validate();
                    window.repaint();
                }
            };
            if (SwingUtilities.isEventDispatchThread()) apply.run();
            else SwingUtilities.invokeLater(apply);
        }
        return count;
    }

    /**
     * For each matching frame, appends sizes for the frame, its content pane and the first split
     * pane found depth-first, plus the divider position. If nothing matches, it returns a
     * not-found message. Because it runs through onEdt, it may instead return an error or timeout
     * text.
     */
    public static String diagnose() {
        return onEdt(new Snapshot() {
            public String get() {
                StringBuilder result = new StringBuilder();
                int count = 0;
                for (Frame frame : Frame.getFrames()) {
                    if (!(frame instanceof JFrame) || !FRAME_NAME.equals(frame.getClass().getName())) continue;
                    JFrame window = (JFrame) frame;
                    Container panel = window.getContentPane();
                    if (panel == null || !PANEL_NAME.equals(panel.getClass().getName())) continue;
                    count++;
                    appendSize(result, "frame", window);
                    appendSize(result, "MesSuitePanel", panel);
                    JSplitPane split = findSplit(panel);
                    // The split pane can still be absent even when the content pane already
                    // matches.
                    if (split == null) result.append("split: not yet mounted; ");
                    else {
                        appendSize(result, "split", split);
                        result.append("dividerPx=").append(split.getDividerLocation()).append("; ");
                    }
                }
                if (count == 0) result.append("Workplace window not found");
                return result.toString();
            }
        });
    }

    private interface Snapshot { String get(); }

    /**
     * The fields are volatile so that values written by a later start reach the running loop
     * without restarting the thread.
     */
    private static volatile boolean monitorActive;
    private static volatile Thread monitorThread;
    private static volatile int monitorWidth;
    private static volatile int monitorHeight;
    private static volatile String monitorMode = "off";

    /**
     * Returns 1 when it starts a new thread. Returns 2 when a monitor is already alive; the new
     * size and mode are still stored and picked up on that loop's next pass. Throws
     * IllegalArgumentException for a size outside validSize or a mode other than off, diagnose or
     * rescue. It synchronizes on the class together with stopRuntimeMonitor and the thread's exit
     * block.
     */
    public static synchronized int startRuntimeMonitor(int width, int height, String mode) {
        if (!validSize(width, height)) throw new IllegalArgumentException("invalid viewport");
        if (!"off".equals(mode) && !"diagnose".equals(mode) && !"rescue".equals(mode)) {
            throw new IllegalArgumentException("invalid window mode");
        }
        monitorWidth = width;
        monitorHeight = height;
        monitorMode = mode;
        if (monitorThread != null && monitorThread.isAlive()) return 2;
        monitorActive = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String lastReport = null;
                // The resize is retried on each pass until at least one matching frame exists, and
                // then never again for this thread. Later size changes therefore only affect the
                // rescue and the report.
                boolean resized = false;
                int errors = 0;
                while (monitorActive) {
                    try {
                        // Each volatile field is read once per pass, so the resize, rescue and
                        // report all use the same values.
                        int w = monitorWidth;
                        int h = monitorHeight;
                        String mode = monitorMode;
                        if (!resized && resize(w, h) > 0) {
                            resized = true;
                            System.out.println("[MimeVex/WindowGeometry] MAIN_FRAME_RESIZE " + w + "x" + h);
                        }
                        if (!"off".equals(mode)) {
                            if ("rescue".equals(mode)) {
                                String rescue = rescueOffscreenDialogs(w, h);
                                // Only log rescues that actually moved a dialog
                                if (rescue.startsWith("RESCUE moved=") && !rescue.startsWith("RESCUE moved=0")) {
                                    System.out.println("[MimeVex/WindowGeometry] " + rescue);
                                }
                            }
                            // The report is printed only when its text differs from the previous
                            // pass, so a stable layout is logged once. A timeout text also counts
                            // as a change.
                            String report = diagnoseWindows(w, h);
                            if (!report.equals(lastReport)) {
                                lastReport = report;
                                System.out.println("[MimeVex/WindowGeometry]\n" + report);
                            }
                        }
                        Thread.sleep(2000L);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Throwable ex) {
                        // The counter is never reset, so only the first three failures are ever
                        // printed. After a failure the loop waits 3 s instead of 2 s.
                        if (errors++ < 3) System.out.println("[MimeVex/WindowGeometry] MONITOR_ERROR " + ex.getClass().getName());
                        try { Thread.sleep(3000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                    }
                }
                // Clears the flag when the loop ends through an interrupt. After stopRuntimeMonitor
                // it is left alone, as a later start may have set it again for a new monitor.
                synchronized (WorkplaceResizeBridge.class) {
                    if (monitorThread == Thread.currentThread()) monitorActive = false;
                }
            }
        }, "MimeVex-WindowMonitor");
        // A daemon thread, so the monitor does not keep the JVM running.
        thread.setDaemon(true);
        // Set before start so the thread's exit check can compare monitorThread with itself.
        monitorThread = thread;
        thread.start();
        return 1;
    }

    /**
     * The thread stops at its next flag check or at its interrupted sleep. Clearing monitorThread
     * makes that thread's exit check fail, so it does not reset a flag that a later start has set.
     */
    public static synchronized void stopRuntimeMonitor() {
        monitorActive = false;
        Thread thread = monitorThread;
        if (thread != null) thread.interrupt();
        monitorThread = null;
    }

    /**
     * Builds a multi-line text report. Screen lines are capped at 8 and window lines at 80, while
     * the counts line covers every window.
     */
    public static String diagnoseWindows(final int width, final int height) {
        if (!validSize(width, height)) return "WINDOWS INVALID_VIEWPORT";
        return onEdt(new Snapshot() {
            public String get() {
                Rectangle viewport = new Rectangle(0, 0, width, height);
                StringBuilder result = new StringBuilder(2048);
                result.append("viewport=").append(rect(viewport));
                result.append(" headless=").append(GraphicsEnvironment.isHeadless()).append('\n');
                try {
                    // In a headless environment getScreenDevices throws HeadlessException, a
                    // RuntimeException. The catch below turns that into an unavailable line and
                    // the window part is still produced.
                    GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
                    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                    result.append("toolkitScreen=").append(screen.width).append('x').append(screen.height).append('\n');
                    result.append("virtualScreens=").append(screens.length).append('\n');
                    for (int i = 0; i < screens.length && i < 8; i++) {
                        GraphicsConfiguration configuration = screens[i].getDefaultConfiguration();
                        result.append("  screen[").append(i).append("]=").append(configuration == null ? "no configuration" : rect(configuration.getBounds())).append('\n');
                    }
                } catch (RuntimeException | LinkageError ex) {
                    result.append("virtualScreens=unavailable(").append(ex.getClass().getSimpleName()).append(")\n");
                }
                Window[] windows = Window.getWindows();
                int dialogs = 0;
                int visibleDialogs = 0;
                int offscreenDialogs = 0;
                for (Window window : windows) {
                    if (window instanceof JDialog) {
                        dialogs++;
                        if (window.isVisible()) visibleDialogs++;
                        // Only visible dialogs are counted as offscreen.
                        if (window.isVisible() && isOutside(window.getBounds(), viewport)) offscreenDialogs++;
                    }
                }
                result.append("windows=").append(windows.length)
                    .append(" dialogs=").append(dialogs)
                    .append(" visibleDialogs=").append(visibleDialogs)
                    .append(" offscreenDialogs=").append(offscreenDialogs).append('\n');
                for (int i = 0; i < windows.length && i < 80; i++) {
                    Window window = windows[i];
                    Rectangle bounds = window.getBounds();
                    // The outsideViewport field shows false for zero-sized windows, although
                    // isOutside alone would call them outside.
                    result.append('[').append(i).append("] ").append(window.getClass().getName())
                        .append(" bounds=").append(rect(bounds))
                        .append(" visible=").append(window.isVisible())
                        .append(" showing=").append(window.isShowing())
                        .append(" displayable=").append(window.isDisplayable())
                        .append(" active=").append(window.isActive())
                        .append(" focused=").append(window.isFocused())
                        .append(" outsideViewport=").append(bounds.width > 0 && bounds.height > 0 && isOutside(bounds, viewport));
                    Window owner = window.getOwner();
                    if (owner != null) result.append(" owner=").append(owner.getClass().getName());
                    if (window instanceof Dialog) result.append(" modal=").append(((Dialog) window).isModal());
                    result.append('\n');
                }
                if (windows.length > 80) result.append("... additional windows omitted\n");
                return result.toString();
            }
        });
    }

    /**
     * Moves each visible, displayable JDialog that isOutside the viewport to the viewport's
     * centre, clamped at 0; the dialog's size is not changed. Example: a 1280x720 viewport and a
     * 400x300 dialog at 3000,100 give a location of 440,210. A 1600x900 dialog gives -160,-90,
     * clamped to 0,0.
     */
    public static String rescueOffscreenDialogs(final int width, final int height) {
        if (!validSize(width, height)) return "WINDOWS INVALID_VIEWPORT";
        return onEdt(new Snapshot() {
            public String get() {
                Rectangle viewport = new Rectangle(0, 0, width, height);
                int moved = 0;
                int visibleDialogs = 0;
                for (Window window : Window.getWindows()) {
                    if (!(window instanceof JDialog) || !window.isVisible() || !window.isDisplayable()) continue;
                    visibleDialogs++;
                    Rectangle bounds = window.getBounds();
                    if (isOutside(bounds, viewport)) {
                        window.setLocation(Math.max(0, (width - bounds.width) / 2),
                            Math.max(0, (height - bounds.height) / 2));
                        moved++;
                    }
                }
                return "RESCUE moved=" + moved + " visibleDialogs=" + visibleDialogs;
            }
        });
    }

    private static boolean validSize(int width, int height) {
        // Width must be between 200 and 16000 and height between 150 and 16000, inclusive.
        return width >= 200 && height >= 150 && width <= 16000 && height <= 16000;
    }

    /**
     * A window with no area counts as outside. Otherwise the visible part must reach a fifth of
     * each dimension, with at least 1 px and at most 48 px wide and 40 px high. Example: a 400x300
     * dialog at x=1250 in a 1280-wide viewport shows 30 px, which is below min(48, 80) = 48, so it
     * is outside.
     */
    static boolean isOutside(Rectangle bounds, Rectangle viewport) {
        if (bounds.width <= 0 || bounds.height <= 0) return true;
        // For rectangles that do not overlap, Rectangle.intersection returns a negative width or
        // height, which fails the minimum check.
        Rectangle visible = bounds.intersection(viewport);
        int minWidth = Math.min(48, Math.max(1, bounds.width / 5));
        int minHeight = Math.min(40, Math.max(1, bounds.height / 5));
        return visible.width < minWidth || visible.height < minHeight;
    }

    private static String rect(Rectangle value) {
        return value.x + "," + value.y + " " + value.width + "x" + value.height;
    }

    /**
     * Failures come back as text starting with WINDOWS instead of being thrown. RuntimeException
     * and LinkageError are caught inside the action on both paths.
     */
    private static String onEdt(final Snapshot action) {
        if (SwingUtilities.isEventDispatchThread()) {
            try { return action.get(); }
            catch (RuntimeException | LinkageError ex) { return "WINDOWS ERROR " + ex.getClass().getSimpleName(); }
        }
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            public String call() {
                try { return action.get(); }
                catch (RuntimeException | LinkageError ex) { return "WINDOWS ERROR " + ex.getClass().getSimpleName(); }
            }
        });
        SwingUtilities.invokeLater(task);
        // On timeout, cancel(false) stops a task that has not yet started from running, but it
        // does not stop one that is already running.
        try { return task.get(1500, TimeUnit.MILLISECONDS); }
        catch (TimeoutException ex) { task.cancel(false); return "WINDOWS EDT_BUSY (snapshot timed out after 1500ms)"; }
        catch (InterruptedException ex) { task.cancel(false); Thread.currentThread().interrupt(); return "WINDOWS interrupted"; }
        catch (Exception ex) { return "WINDOWS invocation error: " + ex.getClass().getSimpleName(); }
    }

    /**
     * Appends "label=WxH pref=WxH min=WxH; " using the current, preferred and minimum sizes.
     */
    private static void appendSize(StringBuilder result, String label, Component component) {
        Dimension preferred = component.getPreferredSize();
        Dimension minimum = component.getMinimumSize();
        Dimension size = component.getSize();
        result.append(label).append('=').append(size.width).append('x').append(size.height)
            .append(" pref=").append(preferred.width).append('x').append(preferred.height)
            .append(" min=").append(minimum.width).append('x').append(minimum.height).append("; ");
    }

    /**
     * Searches depth-first in component order and returns the first JSplitPane, or null if there
     * is none. A split pane is returned before its own children are searched.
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
