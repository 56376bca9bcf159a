/*
 * Lays out a left and a right component in a horizontal split pane and lets the left one float in
 * its own window. Each add goes through the overridden addImpl: LEFT and RIGHT replace the
 * component in the matching inner panel, MAIN puts a component in the centre of this panel, and a
 * null constraint fills the first empty side. The drag button moves the left component into a
 * reused frame while the right component takes over the whole panel, and closing that frame
 * reverses the move.
 */
package com.talvitec.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;

/**
 * Panel showing two components side by side in a split pane; the left
 * component can be dragged out into a separate window.
 */
public class ModePanel extends JPanel {

	private Component leftComponent, rightComponent;
	private JPanel leftPanel, rightPanel;
	/**
	 * The button sits at the top of leftPanel, so it leaves the view along with the split pane
	 * while the panel is detached and cannot start a second detach.
	 */
	private JButton dragButton = new JButton("Drag out");
	private JFrame floatingFrame;
	/**
	 * Read only when the floating frame is first created, so later changes do not retitle an
	 * existing frame.
	 */
	private String caption;
	private JSplitPane splitPane;

	public static final String LEFT = "LEFT";
	public static final String RIGHT = "RIGHT";
	public static final String MAIN = "MAIN";

	public ModePanel() {
		super(new BorderLayout());
		dragButton.setToolTipText("Open in separate window.");
		dragButton.addActionListener(new ActionListener() {
				public final void actionPerformed(final ActionEvent e) {
					detachPanel(ModePanel.this);
				}
			});
		leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(dragButton, BorderLayout.NORTH);
		rightPanel = new JPanel(new BorderLayout());
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setOneTouchExpandable(true);
		splitPane.setLeftComponent(leftPanel);
		splitPane.setRightComponent(rightPanel);
		splitPane.setBorder(null);
		// Goes through the overridden addImpl, which maps MAIN to BorderLayout.CENTER.
		this.add(splitPane, MAIN);
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setLeftComponent(Component component)
    {
		// null removes the current left component. Any other component is passed to addImpl under
		// LEFT, which replaces the old one.
		if (component == null)
		{
			if (leftComponent != null)
			{
				leftPanel.remove(leftComponent);
				leftComponent = null;
			}
		}
		else
			add(component, LEFT);
	}

	public void setRightComponent(Component component)
    {
		if (component == null)
		{
			if (rightComponent != null)
			{
				rightPanel.remove(rightComponent);
				rightComponent = null;
			}
		}
		else
			add(component, RIGHT);
	}

	public void resetToPreferredSizes() {
		splitPane.resetToPreferredSizes();
	}

	/**
	 * Closing a modePanel. Disposes the separate window, if any.
	 * 
	 * @return Always true.
	 */
	public boolean closing() {
		// The frame is disposed but the field keeps it, so a later detach reuses it.
		if (floatingFrame != null) {
			floatingFrame.dispose();
		}
		return true;
	}

	private void detachToFrame() {
		// Expects both sides to be set. The right component moves straight into this panel under
		// MAIN, while the left one moves to the frame.
		leftPanel.remove(leftComponent);
		rightPanel.remove(rightComponent);
		remove(splitPane);
		add(rightComponent, MAIN);
		// The frame is built and packed only once; later detaches show the same frame again
		// without packing it.
		if (floatingFrame == null) {
			floatingFrame = new JFrame(caption);
			floatingFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			// Closing the frame runs reattachPanel instead of simply hiding it, so the left
			// component returns to the split pane.
			floatingFrame.addWindowListener(new WindowAdapter() {
					@Override
					public final void windowClosing(final WindowEvent e) {
						reattachPanel(ModePanel.this);
					}
				});
			floatingFrame.getContentPane().setLayout(new BorderLayout());
			floatingFrame.getContentPane().add(leftComponent, BorderLayout.CENTER);
			floatingFrame.pack();
		} else {
			floatingFrame.getContentPane().add(leftComponent, BorderLayout.CENTER);
		}
		floatingFrame.setVisible(true);
	}

	private void reattachToPanel() {
		floatingFrame.dispose();
		// Removing from the frame goes to its content pane. The components are re-added to the
		// inner panels directly rather than through addImpl, so leftComponent and rightComponent
		// keep their values.
		floatingFrame.remove(leftComponent);
		remove(rightComponent);
		leftPanel.add(leftComponent);
		rightPanel.add(rightComponent);
		add(splitPane, MAIN);
	}

    @Override
	public void addImpl(Component comp, Object constraints, int index)
    {
    	// Constraints other than null or a String are rejected. A String other than LEFT, RIGHT or
    	// MAIN is ignored, and nothing is added.
    	if(constraints != null && !(constraints instanceof String))
    		throw new IllegalArgumentException("cannot add to layout: constraint must be a string (or null)");
    	if(constraints == null)
    	{
    		// If both sides are already filled, a null constraint stays null and the component is
    		// not added.
    		if(leftComponent == null)
    			constraints = LEFT;
    		else if(rightComponent == null)
    			constraints = RIGHT;
    	}
    	if(constraints != null && constraints.equals(LEFT))
    	{
    		if (leftComponent != null)
    			leftPanel.remove(leftComponent);
    		leftComponent = comp;
    		leftPanel.add(leftComponent);
    	}
    	else if(constraints != null && constraints.equals(RIGHT))
    	{
    		if (rightComponent != null)
    			rightPanel.remove(rightComponent);
    		rightComponent = comp;
    		rightPanel.add(rightComponent);
    	}
    	else if(constraints != null && constraints.equals(MAIN))
    		super.addImpl(comp, BorderLayout.CENTER, index);
    	revalidate();
    	repaint();
    }

    public static void detachPanel(ModePanel panel) {
		panel.detachToFrame();
	}

	public static void reattachPanel(ModePanel panel) {
		panel.reattachToPanel();
	}
}
