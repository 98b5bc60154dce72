package windows;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Stand-in for the main program that the launcher starts. The real main program is a separate
 * application and is not part of this project; this one only opens a window that shows the
 * arguments it got.
 */
public class MainWindow {
	public static void main(String[] args) {
		JFrame frame = new JFrame("Main program stand-in");
		frame.add(new JLabel("Arguments: " + String.join(" ", args)));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setSize(400, 120);
		frame.setVisible(true);
	}
}
