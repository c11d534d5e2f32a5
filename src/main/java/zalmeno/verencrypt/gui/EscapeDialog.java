package zalmeno.verencrypt.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Dialog che si chiude con il tasto Escape come con il pulsante di chiusura:
 * si applica la default close operation impostata.
 */
public class EscapeDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public EscapeDialog() {
		this(null);
	}

	public EscapeDialog(Frame owner) {
		super(owner);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				dispatchEvent(new WindowEvent(EscapeDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		});
	}
}
