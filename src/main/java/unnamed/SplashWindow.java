package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Undecorated window shown while the program starts: an icon (if any) above a line of text.
 */
public class SplashWindow extends JWindow {
	/**
	 * 10 px gap between the icon and the text.
	 */
	private final JPanel panel = new JPanel(new BorderLayout(0, 10));

	public SplashWindow(ImageIcon icon, String text) {
		if (icon != null) {
			panel.add(new JLabel(icon), BorderLayout.CENTER);
		}
		panel.add(new JLabel(text, SwingConstants.CENTER), BorderLayout.SOUTH);
		// Grey line outside, with 20 px padding above and below and 40 px at the sides.
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(20, 40, 20, 40)));
		getContentPane().add(panel);
	}

	/**
	 * Sizes the window to its contents and centres it on the screen.
	 */
	public final void prepare() {
		pack();
		// null centres it on the screen. It must follow pack so the size is known.
		setLocationRelativeTo(null);
	}
}
