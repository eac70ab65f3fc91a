/*
 * Finds the application's main frames by the exact runtime class name of the frame and of its
 * content pane, resizes them to a caller-given viewport anchored at 0,0, and builds text reports
 * of their sizes, of every AWT window and of the screen devices. It also recenters visible dialogs
 * that lie mostly outside that viewport. Each entry point that takes a size first checks it with
 * validSize and returns zero or a fixed marker string when the check fails. The report and rescue
 * work runs on the event dispatch thread through onEdt, which blocks the caller and turns thrown
 * errors into "WINDOWS ..." strings. isOutside is the shared test for whether a window shows
 * enough of itself inside the viewport.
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
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Reflection-free bridge for the few Workplace shell controls.
 */
public final class WorkplaceResizeBridge {
    /**
     * Compared with getClass().getName() using equals, so a subclass of the frame or panel has a
     * different name and is skipped.
     */
    private static final String FRAME_NAME = "com.itac.mes.suite.presentation.MesSuiteFrame";
    private static final String PANEL_NAME = "com.itac.mes.gui.suite.MesSuitePanel";

    private WorkplaceResizeBridge() {}

    /**
     * Returns how many matching frames had an update run or queued, not how many were resized: off
     * the event thread the work goes to invokeLater and the count is returned before it runs.
     * Returns 0 when the size fails validSize.
     */
    public static int resize(int width, int height) {
        if (!validSize(width, height)) return 0;

        int updated = 0;
        for (Frame frame : Frame.getFrames()) {
            if (!(frame instanceof JFrame) || !FRAME_NAME.equals(frame.getClass().getName())) continue;
            final JFrame window = (JFrame) frame;
            final Container content = window.getContentPane();
            if (content == null || !PANEL_NAME.equals(content.getClass().getName())) continue;
            updated++;
            Runnable apply = new Runnable() {
                public void run() {
                    // Checked again inside the runnable because the frame may be disposed between
                    // queuing and running, and a disposed frame is then skipped without notice.
                    if (!window.isDisplayable()) return;
                    window.setSize(width, height);
                    // The origin matches the 0,0 viewport rectangle that the dialog checks use.
                    window.setLocation(0, 0);
                    // Invalidating the content before validating the window makes layout be
                    // recomputed for the new size rather than reused.
                    content.invalidate();
                    window.validate();
                    window.repaint();
                }
            };
            // On the event thread the change is applied at once, so the caller sees the new size
            // when resize returns.
            if (SwingUtilities.isEventDispatchThread()) apply.run();
            else SwingUtilities.invokeLater(apply);
        }
        return updated;
    }

    /**
     * For each matching frame this reports the actual, preferred and minimum size of the frame,
     * its content pane and the first split pane found, plus that pane's divider location in
     * pixels; a fixed not-found message is appended when nothing matches.
     */
    public static String diagnose() {
        return onEdt(new Snapshot() {
            public String get() {
                StringBuilder builder = new StringBuilder();
                int seen = 0;
                for (Frame frame : Frame.getFrames()) {
                    if (!(frame instanceof JFrame) || !FRAME_NAME.equals(frame.getClass().getName())) continue;
                    JFrame window = (JFrame) frame;
                    Container content = window.getContentPane();
                    if (content == null || !PANEL_NAME.equals(content.getClass().getName())) continue;
                    seen++;
                    appendSize(builder, "frame", window);
                    appendSize(builder, "MesSuitePanel", content);
                    // Null when the content holds no split pane yet, which gets its own report
                    // line instead of a size.
                    JSplitPane split = findSplit(content);
                    if (split == null) {
                        builder.append("split: not yet mounted; ");
                    } else {
                        appendSize(builder, "split", split);
                        builder.append("dividerPx=").append(split.getDividerLocation()).append("; ");
                    }
                }
                if (seen == 0) builder.append("Workplace window not found");
                return builder.toString();
            }
        });
    }

    public static String diagnoseWindows(int width, int height) {
        if (!validSize(width, height)) return "WINDOWS INVALID_VIEWPORT";
        return onEdt(new Snapshot() {
            public String get() {
                Rectangle viewport = new Rectangle(0, 0, width, height);
                StringBuilder builder = new StringBuilder(2048);
                builder.append("viewport=").append(rect(viewport))
                        .append(" headless=").append(GraphicsEnvironment.isHeadless()).append('\n');
                // The screen query is guarded because some graphics environments throw here;
                // catching LinkageError as well lets the window listing below still be produced.
                try {
                    GraphicsDevice[] devices = GraphicsEnvironment
                            .getLocalGraphicsEnvironment().getScreenDevices();
                    Dimension toolkit = Toolkit.getDefaultToolkit().getScreenSize();
                    builder.append("toolkitScreen=").append(toolkit.width).append('x')
                            .append(toolkit.height).append('\n');
                    builder.append("virtualScreens=").append(devices.length).append('\n');
                    // At most 8 screens are listed, though the total count is printed above.
                    for (int i = 0; i < devices.length && i < 8; i++) {
                        GraphicsConfiguration config = devices[i].getDefaultConfiguration();
                        builder.append("  screen[").append(i).append("]=")
                                .append(config == null ? "no configuration" : rect(config.getBounds()))
                                .append('\n');
                    }
                } catch (RuntimeException | LinkageError error) {
                    builder.append("virtualScreens=unavailable(")
                            .append(error.getClass().getSimpleName()).append(")\n");
                }

                Window[] windows = Window.getWindows();
                int dialogs = 0;
                int visibleDialogs = 0;
                int offscreenDialogs = 0;
                for (Window window : windows) {
                    if (window instanceof JDialog) {
                        dialogs++;
                        if (window.isVisible()) visibleDialogs++;
                        // Off-viewport dialogs are counted only among visible ones, so hidden
                        // dialogs parked far away do not inflate the count.
                        if (window.isVisible() && isOutside(window.getBounds(), viewport)) {
                            offscreenDialogs++;
                        }
                    }
                }
                builder.append("windows=").append(windows.length)
                        .append(" dialogs=").append(dialogs)
                        .append(" visibleDialogs=").append(visibleDialogs)
                        .append(" offscreenDialogs=").append(offscreenDialogs)
                        .append('\n');

                // Only the first 80 windows get a detail line, which keeps the report bounded; the
                // note after the loop marks the cut.
                for (int i = 0; i < windows.length && i < 80; i++) {
                    Window window = windows[i];
                    Rectangle bounds = window.getBounds();
                    // Zero-size windows print outsideViewport=false even though isOutside treats
                    // them as outside, because the guard below skips them.
                    builder.append('[').append(i).append("] ")
                            .append(window.getClass().getName())
                            .append(" bounds=").append(rect(bounds))
                            .append(" visible=").append(window.isVisible())
                            .append(" showing=").append(window.isShowing())
                            .append(" displayable=").append(window.isDisplayable())
                            .append(" active=").append(window.isActive())
                            .append(" focused=").append(window.isFocused())
                            .append(" outsideViewport=").append(
                                    bounds.width > 0 && bounds.height > 0
                                            && isOutside(bounds, viewport));
                    Window owner = window.getOwner();
                    if (owner != null) {
                        builder.append(" owner=").append(owner.getClass().getName());
                    }
                    // Dialog covers both Swing and plain AWT dialogs, wider than the JDialog test
                    // used for the counts.
                    if (window instanceof Dialog) {
                        builder.append(" modal=").append(((Dialog) window).isModal());
                    }
                    builder.append('\n');
                }
                if (windows.length > 80) {
                    builder.append("... additional windows omitted\n");
                }
                return builder.toString();
            }
        });
    }

    /**
     * Moves only dialogs that are visible but mostly outside the painted
     * viewport.
     */
    public static String rescueOffscreenDialogs(int width, int height) {
        if (!validSize(width, height)) return "WINDOWS INVALID_VIEWPORT";
        return onEdt(new Snapshot() {
            public String get() {
                Rectangle viewport = new Rectangle(0, 0, width, height);
                int rescued = 0;
                int visibleDialogs = 0;
                for (Window window : Window.getWindows()) {
                    // Hidden or undisplayable dialogs are neither moved nor counted.
                    if (!(window instanceof JDialog) || !window.isVisible()
                            || !window.isDisplayable()) continue;
                    visibleDialogs++;
                    Rectangle bounds = window.getBounds();
                    if (!isOutside(bounds, viewport)) continue;
                    // Centers the dialog in the viewport: a 400x300 dialog at 3000,50 in a
                    // 1024x768 viewport has no overlap and moves to 312,234. A dialog wider than
                    // the viewport, such as 1200 px, gives a negative offset that is clamped to 0,
                    // pinning it to the left edge.
                    int x = Math.max(0, (width - bounds.width) / 2);
                    int y = Math.max(0, (height - bounds.height) / 2);
                    window.setLocation(x, y);
                    rescued++;
                }
                return "RESCUE moved=" + rescued + " visibleDialogs=" + visibleDialogs;
            }
        });
    }

    private static boolean validSize(int width, int height) {
        // Both limits are inclusive: 200x150 and 16000x16000 pass, 199x150 fails.
        return width >= 200 && height >= 150 && width <= 16000 && height <= 16000;
    }

    // Outside when the visible part is narrower than a fifth of the window (at most 48x40 px).
    static boolean isOutside(Rectangle bounds, Rectangle viewport) {
        // A window with no area counts as outside, so a visible zero-size dialog is always moved.
        if (bounds.width <= 0 || bounds.height <= 0) return true;
        Rectangle visible = bounds.intersection(viewport);
        // A 300x200 window needs 48x40 visible pixels, since the fifths are 60 and 40 and are
        // capped. A 100x50 window needs only 20x10. Math.max keeps the need at 1 px for windows
        // under 5 px, whose fifth would round to 0.
        int minWidth = Math.min(48, Math.max(1, bounds.width / 5));
        int minHeight = Math.min(40, Math.max(1, bounds.height / 5));
        return visible.width < minWidth || visible.height < minHeight;
    }

    /**
     * Formats as "x,y WxH", the form used in every report line.
     */
    private static String rect(Rectangle r) {
        return r.x + "," + r.y + " " + r.width + "x" + r.height;
    }

    /**
     * Runs the action directly when already on the event thread, since invokeAndWait cannot be
     * called from that thread.
     */
    private static String onEdt(final Snapshot action) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return action.get();
            } catch (RuntimeException | LinkageError error) {
                return "WINDOWS ERROR " + error.getClass().getSimpleName();
            }
        }
        // The default is returned only if the runnable finishes without setting a value.
        final AtomicReference<String> result = new AtomicReference<>("WINDOWS no result");
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        result.set(action.get());
                    } catch (RuntimeException | LinkageError error) {
                        result.set("WINDOWS ERROR " + error.getClass().getSimpleName());
                    }
                }
            });
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that catching the exception cleared, so callers up the
            // stack can still see it.
            Thread.currentThread().interrupt();
            return "WINDOWS interrupted";
        } catch (Exception invocationError) {
            return "WINDOWS invocation error: " + invocationError.getClass().getSimpleName();
        }
        return result.get();
    }

    /**
     * Callback that produces report text; onEdt decides on which thread it runs.
     */
    private interface Snapshot {
        String get();
    }

    /**
     * Appends "label=WxH pref=WxH min=WxH; " so several components can share one report line.
     */
    private static void appendSize(StringBuilder builder, String label, Component c) {
        Dimension preferred = c.getPreferredSize();
        Dimension minimum = c.getMinimumSize();
        Dimension actual = c.getSize();
        builder.append(label).append('=').append(actual.width).append('x').append(actual.height)
                .append(" pref=").append(preferred.width).append('x').append(preferred.height)
                .append(" min=").append(minimum.width).append('x').append(minimum.height)
                .append("; ");
    }

    /**
     * Depth-first search in component order that returns the first split pane found, or null when
     * the tree has none.
     */
    private static JSplitPane findSplit(Container parent) {
        for (Component child : parent.getComponents()) {
            if (child instanceof JSplitPane) return (JSplitPane) child;
            if (child instanceof Container) {
                JSplitPane nested = findSplit((Container) child);
                if (nested != null) return nested;
            }
        }
        return null;
    }
}
