/*
 * Runs VerEncryptUI.main with a lookup URL on port 1 and finds the showing dialog among all
 * windows. It checks the title, the six top-level components and the two selection buttons. It
 * then presses Escape through a Robot and expects the dialog to be disposed.
 */
package zalmeno.verencrypt.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class VerEncryptUITest {

	/**
	 * Depth-first walk that collects the text of every JButton; other containers are searched, but
	 * a button's own children are not.
	 */
	private static void buttons(Container container, List<String> found) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton) {
				found.add(((JButton) c).getText());
			} else if (c instanceof Container) {
				buttons((Container) c, found);
			}
		}
	}

	@Test
	void mainOpensTheDialogAndEscapeClosesIt() throws Exception {
		VerEncryptUI.main(new String[] {"http://127.0.0.1:1/destinatari"});
		VerEncryptUI dialog = null;
		// If more than one showing VerEncryptUI exists, the last one listed is taken.
		for (Window window : Window.getWindows()) {
			if (window instanceof VerEncryptUI && window.isShowing()) {
				dialog = (VerEncryptUI) window;
			}
		}
		assertNotNull(dialog);
		assertEquals("Destinatari File Cifrati", dialog.getTitle());
		// Title, two buttons, CRL box, progress bar and table: built once, not again by main.
		assertEquals(6, dialog.getContentPane().getComponentCount());
		List<String> found = new ArrayList<>();
		buttons(dialog.getContentPane(), found);
		assertTrue(found.containsAll(List.of("Seleziona file", "Seleziona cartella")));

		Robot robot = new Robot();
		// The Robot's key goes to whichever window has focus, so this waits up to 100 × 50 ms = 5
		// s for the dialog to get it.
		for (int tries = 0; !dialog.isFocused() && tries < 100; tries++) {
			Thread.sleep(50);
		}
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		for (int tries = 0; dialog.isDisplayable() && tries < 100; tries++) {
			Thread.sleep(50);
		}
		// A dialog that is only hidden stays displayable, so this passes only if Escape led to
		// dispose.
		assertFalse(dialog.isDisplayable());
	}
}
