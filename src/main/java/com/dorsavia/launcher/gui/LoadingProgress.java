/*
 * Swing frame with a title, a progress bar and a status line. Every public method after the
 * constructor hands its UI change to SwingUtilities.invokeLater, so the changes run on the event
 * dispatch thread in the order they were called.
 */
package com.dorsavia.launcher.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Window showing the progress of the client's boot.
 */
public class LoadingProgress extends JFrame {
    private final JLabel title = new JLabel("Loading...");
    private final JLabel status = new JLabel(" ");
    /**
     * Range 0 to 100, so addProgress takes its value as a percentage.
     */
    private final JProgressBar bar = new JProgressBar(0, 100);

    public LoadingProgress() {
        super("Launcher");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(title, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        panel.add(status, BorderLayout.SOUTH);
        bar.setStringPainted(true);
        setContentPane(panel);
        setSize(450, 130);
    }

    /**
     * A null relative component centres the frame on the screen.
     */
    public void showCenter() {
        SwingUtilities.invokeLater(() -> {
            setLocationRelativeTo(null);
            setVisible(true);
        });
    }

    public void done() {
        SwingUtilities.invokeLater(this::dispose);
    }

    /**
     * setVisible makes the error show even if showCenter was never called, or after done disposed
     * the frame.
     */
    public void setError(String error) {
        SwingUtilities.invokeLater(() -> {
            status.setForeground(Color.RED);
            status.setText("Error: " + error);
            bar.setIndeterminate(false);
            setVisible(true);
        });
    }

    public void onStartResolve() {
        SwingUtilities.invokeLater(() -> {
            status.setText("Resolving process...");
            bar.setIndeterminate(true);
        });
    }

    /**
     * Leaves the indeterminate mode set by onStartResolve, so a real value is drawn.
     */
    public void addProgress(String info, int percent) {
        SwingUtilities.invokeLater(() -> {
            status.setText(info);
            bar.setIndeterminate(false);
            bar.setValue(percent);
        });
    }

    public void setProcessName(String name) {
        SwingUtilities.invokeLater(() -> title.setText("Loading " + name + "..."));
    }
}
