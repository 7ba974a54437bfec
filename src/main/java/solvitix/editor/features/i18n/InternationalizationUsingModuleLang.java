/*
 * Editor action, on Ctrl+I, that sends the selected text to the internationalization dialog and
 * replaces the selection with the expression the dialog returns. Caret changes keep the action
 * enabled only while a non-empty selection exists. Those updates are deferred through the event
 * queue, and the pending flag merges a burst of them into a single check.
 */
package solvitix.editor.features.i18n;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Messages;

import torn.omea.framework.errors.OmeaException;
import torn.util.ResourceManager;

public class InternationalizationUsingModuleLang extends AbstractAction implements Runnable, CaretListener {
    private final JTextComponent textComponent;
    private final Session session;

    public InternationalizationUsingModuleLang(JTextComponent textComponent, Session session) {
        super(Language.getText("editor.lang-i18n"));
        this.session = session;

        putValue("MenuItemIcon", ResourceManager.getIcon("small/i18n.gif"));
        putValue(SMALL_ICON, ResourceManager.getIcon("small/i18n.gif"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_DOWN_MASK));

        this.textComponent = textComponent;
        updateEnabled();
        textComponent.addCaretListener(this);
    }

    /**
     * Exits quietly without a non-empty selection. Because the dialog is modal, getReplacement is
     * read only after the user has closed it. The selection's start and length are taken
     * beforehand, so the removal and insertion use that same range.
     */
    public void actionPerformed(ActionEvent e) {
        int selectionStart = textComponent.getSelectionStart();
        if (selectionStart < 0)
            return;

        int selectionEnd = textComponent.getSelectionEnd();
        if (selectionEnd <= selectionStart)
            return;

        String text;
        try {
            // A selection that no longer maps to the document aborts the action without a message.
            text = textComponent.getText(selectionStart, selectionEnd - selectionStart);
        } catch (BadLocationException e1) {
            return;
        }

        try {
            InternationalizationFrame frame = new InternationalizationFrame(
                    (Frame) SwingUtilities.getWindowAncestor(textComponent), session, text
            );

            String replacement = frame.getReplacement();
            if (replacement != null) {
                Document document = textComponent.getDocument();
                document.remove(selectionStart, selectionEnd - selectionStart);
                document.insertString(selectionStart, replacement, null);
            }
        } catch (OmeaException e1) {
            Messages.showErrorMessage(e1);
        } catch (BadLocationException e1) {
            Messages.showErrorMessage(e1);
        }
    }

    /**
     * True while a run is queued, so several caret events before it executes schedule only one
     * update.
     */
    private boolean pending = false;
    public void caretUpdate(CaretEvent e) {
        if (!pending) {
            SwingUtilities.invokeLater(this);
            pending = true;
        }
    }

    public void run() {
        updateEnabled();
        pending = false;
    }

    /**
     * The finally block applies the result even on the early return for a negative selection
     * start, which leaves the action disabled.
     */
    private void updateEnabled() {
        boolean enable = false;
        try {
            int selectionStart = textComponent.getSelectionStart();
            if (selectionStart < 0)
                return;
            int selectionEnd = textComponent.getSelectionEnd();
            if (selectionEnd > selectionStart)
                enable = true;
        } finally {
            setEnabled(enable);
        }
    }
}
