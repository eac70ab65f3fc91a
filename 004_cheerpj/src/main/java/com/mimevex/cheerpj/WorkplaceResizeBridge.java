/*
 * Finds every open Swing window whose runtime class name equals FRAME_NAME and whose content
 * pane's class name equals PANEL_NAME, then either resizes it or reports its layout. resize and
 * diagnose each scan Frame.getFrames() with the same two exact-name checks, so a subclass of
 * either class is never matched. Swing work runs on the event dispatch thread: resize queues it
 * and returns at once, while diagnose blocks until the report is built and uses appendSize and
 * findSplit to format it.
 */
package com.mimevex.cheerpj;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public final class WorkplaceResizeBridge {
    /**
     * Compared with getClass().getName(), so only this exact class matches, not its subclasses or
     * superclasses.
     */
    private static final String FRAME_NAME =
            "com.itac.mes.suite.presentation.MesSuiteFrame";
    private static final String PANEL_NAME =
            "com.itac.mes.gui.suite.MesSuitePanel";

    private WorkplaceResizeBridge() {
    }

    /**
     * Returns how many matching windows had a resize run or queued, not how many were actually
     * resized.
     */
    public static int resize(final int width, final int height) {
        // Bounds are inclusive: 200x150 and 16000x16000 pass, while 199x600 or 800x16001 return 0
        // and touch no window.
        if (width < 200 || height < 150 || width > 16000 || height > 16000) {
            return 0;
        }
        int count = 0;
        for (Frame frame : Frame.getFrames()) {
            if (!(frame instanceof JFrame)
                || !FRAME_NAME.equals(frame.getClass().getName())) {
                continue;
            }
            final JFrame window = (JFrame) frame;
            final java.awt.Container content = window.getContentPane();
            if (content == null
                || !PANEL_NAME.equals(content.getClass().getName())) {
                continue;
            }
            // Counted before the work runs, so a window disposed before the queued task executes
            // is still included in the result.
            count++;
            Runnable work = new Runnable() {
                public void run() {
                    // The window may have been disposed between scheduling and execution, so a
                    // non-displayable window is left alone.
                    if (!window.isDisplayable()) {
                        return;
                    }
                    window.setSize(width, height);
                    window.setLocation(0, 0);
                    // The content pane is invalidated so the following validate lays it out again
                    // for the new frame size.
                    content.invalidate();
                    window.validate();
                    window.repaint();
                }
            };
            // Off the event dispatch thread the work is only queued, so the frame may not have its
            // new size yet when resize returns.
            if (SwingUtilities.isEventDispatchThread()) {
                work.run();
            } else {
                SwingUtilities.invokeLater(work);
            }
        }
        return count;
    }

    public static String diagnose() {
        // Carries the report out of the runnable; the default text is only returned if the
        // runnable never reaches result.set.
        final AtomicReference<String> result =
                new AtomicReference<String>(
                    "diagnostic unavailable");
        Runnable work = new Runnable() {
            public void run() {
                StringBuilder builder = new StringBuilder();
                int count = 0;
                for (Frame frame : Frame.getFrames()) {
                    if (!(frame instanceof JFrame)
                        || !FRAME_NAME.equals(
                            frame.getClass().getName())) {
                        continue;
                    }
                    JFrame window = (JFrame) frame;
                    java.awt.Container content =
                            window.getContentPane();
                    if (content == null || !PANEL_NAME.equals(
                            content.getClass().getName())) {
                        continue;
                    }
                    count++;
                    appendSize(builder, "frame", window);
                    appendSize(builder, "MesSuitePanel", content);
                    // A null result is reported as not yet mounted rather than treated as an
                    // error.
                    JSplitPane split = findSplit(content);
                    if (split == null) {
                        builder.append("split: not yet mounted; ");
                    } else {
                        appendSize(builder, "split", split);
                        builder.append("dividerPx=")
                               .append(split.getDividerLocation())
                               .append("; ");
                    }
                }
                // The report holds this text only when no window matched; otherwise it is the
                // joined entries for every match.
                if (count == 0) {
                    builder.append("Workplace window not found");
                }
                result.set(builder.toString());
            }
        };
        // Swing state must be read on the event dispatch thread
        if (SwingUtilities.isEventDispatchThread()) {
            work.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(work);
            } catch (Exception e) {
                // invokeAndWait failures, such as an interrupted wait or an exception thrown
                // inside the runnable, are reported by class name only.
                return "diagnostic error: " + e.getClass().getSimpleName();
            }
        }
        return result.get();
    }

    private static void appendSize(
            StringBuilder builder, String name, Component component) {
        // Each entry has the form name=WxH pref=WxH min=WxH; for example "split=800x600
        // pref=400x300 min=100x50; ".
        Dimension preferred = component.getPreferredSize();
        Dimension minimum = component.getMinimumSize();
        Dimension current = component.getSize();
        builder.append(name).append("=")
               .append(current.width).append('x')
               .append(current.height)
               .append(" pref=")
               .append(preferred.width).append('x')
               .append(preferred.height)
               .append(" min=")
               .append(minimum.width).append('x')
               .append(minimum.height)
               .append("; ");
    }

    // Depth-first search for the first JSplitPane below the container
    private static JSplitPane findSplit(java.awt.Container container) {
        // Children are visited in getComponents order, and a JSplitPane is returned before its own
        // children are searched, so an outer split wins over any split nested inside it.
        for (Component child : container.getComponents()) {
            if (child instanceof JSplitPane) {
                return (JSplitPane) child;
            }
            if (child instanceof java.awt.Container) {
                JSplitPane nested =
                        findSplit((java.awt.Container) child);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }
}
