/*
 * Runs the editor and its modal i18n dialog end to end. Each test gets a fresh named in-memory
 * database behind its own Session, builds the Editor on the event thread and reaches the dialog's
 * private widgets by reflection. Changes to Swing state go through invokeAndWait. An action that
 * opens a modal window goes through invokeLater, since that call would not return until the window
 * closes, and the test thread then polls for the window with showing. The closed latch, set by
 * open, counts down when the menu click that opened the dialog returns, which marks that the
 * dialog has closed.
 */
package solvitix.editor;

import static java.util.concurrent.TimeUnit.SECONDS;
import static javax.swing.SwingUtilities.invokeAndWait;
import static javax.swing.SwingUtilities.invokeLater;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static solvitix.project.SessionTest.map;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import solvitix.editor.features.i18n.InternationalizationFrame;
import solvitix.editor.features.i18n.InternationalizationUsingModuleLang;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.framework.errors.OmeaException;

/**
 * Drives the editor window and the modal i18n dialog from the test thread, over an in-memory
 * database.
 */
public class EditorTest {
    /**
     * Numbers the databases so that each test's URL names a new one; DB_CLOSE_DELAY=-1 keeps a
     * named in-memory H2 database alive after its last connection closes.
     */
    private static int databases;
    private String url;
    private Session session;
    private Editor editor;
    private CountDownLatch closed;

    @Before
    public void setUp() throws Exception {
        // The dialog keeps the last chosen language and category in these static fields across
        // openings; clearing them keeps one test's choices from being preselected in the next.
        for (String name : new String[]{"currentLanguage", "currentCategory"}) {
            Field remembered = InternationalizationFrame.class.getDeclaredField(name);
            remembered.setAccessible(true);
            remembered.set(null, null);
        }
        url = "jdbc:h2:mem:editor" + databases++ + ";DB_CLOSE_DELAY=-1";
        session = new Session(url);
        invokeAndWait(() -> editor = new Editor(session));
    }

    @After
    public void tearDown() throws Exception {
        // Disposes every window, including a dialog or error message left open by a failed
        // assertion, so that showing cannot find it in a later test.
        invokeAndWait(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
        });
    }

    @Test
    public void actionIsEnabledOnlyWithSelection() throws Exception {
        Action action = menuItem(editor).getAction();
        // Nothing is selected yet, so the action starts disabled.
        assertFalse(action.isEnabled());
        invokeAndWait(() -> editor.textArea.setText("Hello world"));
        invokeAndWait(() -> editor.textArea.select(0, 5));
        // An empty task queued behind the selection lets any events the selection queued run
        // before the enabled state is read.
        invokeAndWait(() -> { });
        assertTrue(action.isEnabled());
        invokeAndWait(() -> editor.textArea.setCaretPosition(3));
        invokeAndWait(() -> { });
        // Moving the caret clears the selection, so the action is disabled again.
        assertFalse(action.isEnabled());
    }

    @Test
    public void okStoresTranslationsAndReplacesSelection() throws Exception {
        InternationalizationFrame dialog = open("Hello world", 0, 5);
        invokeAndWait(() -> {
            // Index 0 is en, so the selected "Hello" becomes the en translation.
            combo(dialog, "languageField").setSelectedIndex(0);
            combo(dialog, "categoryField").setSelectedItem("main");
            this.<JTextField>field(dialog, "keyField").setText("title");
            // Index 2 wraps the call in toUpper, and only the selected "Hello" is replaced,
            // leaving " world".
            combo(dialog, "transformationField").setSelectedIndex(2);
            // Row 1 of the translation table is pl, since languages are listed in code order.
            this.<JTable>field(dialog, "translationTable").setValueAt("Witaj", 1, 1);
            this.<JButton>field(dialog, "okField").doClick();
        });
        // Waits up to ten seconds for the menu click to return, which it does only after the modal
        // dialog has closed.
        assertTrue(closed.await(10, SECONDS));
        assertEquals("$text.toUpper($#(\"title\", \"main\")) world", editor.textArea.getText());
        assertEquals(map("en", "Hello", "pl", "Witaj"), session.langReadTranslations("main", "title"));
    }

    @Test
    public void statusBarPreviewsEachExpressionFormAndOkNeedsKey() throws Exception {
        InternationalizationFrame dialog = open("Hello", 0, 5);
        JLabel statusBar = field(dialog, "statusBar");
        // With no key, the status bar shows the no-key text instead of a preview, and OK leaves
        // the dialog open.
        assertEquals(Language.getText("editor.lang-i18n.no-key-provided"), statusBar.getText());
        invokeAndWait(() -> this.<JButton>field(dialog, "okField").doClick());
        assertTrue(dialog.isShowing());

        invokeAndWait(() -> this.<JTextField>field(dialog, "keyField").setText("title"));
        // An empty category still appears as its own "" argument until includeCategoryField is
        // turned off.
        assertEquals("$#(\"title\", \"\")", statusBar.getText());
        // Typing in the combo's editor, not only choosing an item, updates the preview.
        invokeAndWait(() -> ((JTextField) combo(dialog, "categoryField").getEditor().getEditorComponent()).setText("main"));
        assertEquals("$#(\"title\", \"main\")", statusBar.getText());
        invokeAndWait(() -> this.<JCheckBox>field(dialog, "includeCategoryField").doClick());
        assertEquals("$#(\"title\")", statusBar.getText());
        // Index 1 wraps the call in toLower.
        invokeAndWait(() -> combo(dialog, "transformationField").setSelectedIndex(1));
        assertEquals("$text.toLower($#(\"title\"))", statusBar.getText());
    }

    @Test
    public void choosingLanguageOrIgnoringCaseListsFits() throws Exception {
        // The two rows differ only in case: the exact search for "Hello" in en fits the title row
        // alone, and ignoring case also fits the greeting row.
        session.langWriteTranslations("main", "title", map("en", "Hello"));
        session.langWriteTranslations("menu", "greeting", map("en", "HELLO"));
        InternationalizationFrame dialog = open("Hello", 0, 5);
        JTable fits = field(dialog, "fitsTable");
        // No language is chosen yet, so the fits table is empty.
        assertEquals(0, fits.getRowCount());
        invokeAndWait(() -> combo(dialog, "languageField").setSelectedIndex(0));
        assertEquals(1, fits.getRowCount());
        assertEquals("title", fits.getValueAt(0, 1));
        invokeAndWait(() -> this.<JCheckBox>field(dialog, "ignoreCase").doClick());
        assertEquals(2, fits.getRowCount());
    }

    @Test
    public void doubleClickingFitLoadsItsTranslations() throws Exception {
        session.langWriteTranslations("main", "title", map("en", "Hello", "pl", "Witaj"));
        InternationalizationFrame dialog = open("Hello", 0, 5);
        JTable fits = field(dialog, "fitsTable");
        invokeAndWait(() -> {
            combo(dialog, "languageField").setSelectedIndex(0);
            Rectangle cell = fits.getCellRect(0, 0, true);
            // A synthetic MOUSE_CLICKED event with a click count of 2, one pixel inside cell (0,
            // 0), acts as a double click on the first fit.
            fits.dispatchEvent(new MouseEvent(fits, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1, cell.y + 1, 2, false));
        });
        // The fit's stored translations are loaded, so row 1 (pl) holds Witaj, and its category
        // and key fill the fields.
        assertEquals("Witaj", this.<JTable>field(dialog, "translationTable").getValueAt(1, 1));
        assertEquals("main", combo(dialog, "categoryField").getSelectedItem());
        assertEquals("title", this.<JTextField>field(dialog, "keyField").getText());
    }

    @Test
    public void cancelEscapeAndCloseStoreNothingAndChoicesArePreselected() throws Exception {
        // Ways 0 and 3 press Cancel, way 1 runs the content pane's Escape binding, and way 2 sends
        // a window-closing event. Each pass chooses pl and category c<way>, and the next pass
        // expects those choices preselected, so the dialog remembers them even though nothing is
        // stored. Pass 0 has nothing to check, because setUp cleared them.
        for (int way = 0; way < 4; way++) {
            InternationalizationFrame dialog = open("Hello", 0, 5);
            if (way > 0) {
                assertEquals("pl (Polski)", combo(dialog, "languageField").getSelectedItem().toString());
                assertEquals("c" + (way - 1), combo(dialog, "categoryField").getSelectedItem());
            }
            // Copied into an effectively final local so that the lambda can use it.
            int chosen = way;
            invokeAndWait(() -> {
                combo(dialog, "languageField").setSelectedIndex(1);
                combo(dialog, "categoryField").setSelectedItem("c" + chosen);
                this.<JTextField>field(dialog, "keyField").setText("k");
                JComponent container = (JComponent) dialog.getContentPane();
                if (chosen == 1)
                    container.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
                            .actionPerformed(new ActionEvent(container, ActionEvent.ACTION_PERFORMED, null));
                else if (chosen == 2)
                    dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
                else
                    this.<JButton>field(dialog, "cancelField").doClick();
            });
            assertTrue(closed.await(10, SECONDS));
            assertEquals("Hello", editor.textArea.getText());
            // Key k was typed under the chosen category but never stored.
            assertEquals(map(), session.langReadTranslations("c" + way, "k"));
        }
    }

    @Test
    public void failuresShowErrorsAndFailedStoreKeepsDialogOpen() throws Exception {
        InternationalizationFrame dialog = open("Hello", 0, 5);
        // A second connection to the same named database drops the table while the dialog is open,
        // so the next search and store fail.
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().execute("DROP TABLE translations");
        }
        // invokeLater, because the error message is a modal dialog that would block invokeAndWait;
        // closeError waits for it, reads its text and closes it.
        invokeLater(() -> combo(dialog, "languageField").setSelectedIndex(0));
        // The SQL error text names the missing table in upper case.
        assertTrue(closeError().contains("TRANSLATIONS"));

        invokeAndWait(() -> this.<JTextField>field(dialog, "keyField").setText("title"));
        invokeLater(() -> this.<JButton>field(dialog, "okField").doClick());
        assertTrue(closeError().contains("TRANSLATIONS"));
        // A failed store shows the error, leaves the dialog open and replaces nothing.
        assertTrue(dialog.isShowing());
        invokeAndWait(() -> this.<JButton>field(dialog, "cancelField").doClick());
        assertTrue(closed.await(10, SECONDS));
        assertNull(dialog.getReplacement());
        assertEquals("Hello", editor.textArea.getText());

        try {
            // The session itself reports the failure as an OmeaException that wraps the
            // SQLException.
            session.langReadTranslations("main", "title");
            fail();
        } catch (OmeaException e) {
            assertTrue(e.getCause() instanceof SQLException);
        }
    }

    @Test
    public void startOpensWindowWithActionOverNamedDatabase() throws Exception {
        // main builds the window through invokeLater, so showing polls until the window appears.
        Editor.main(new String[]{"jdbc:h2:mem:start"});
        JMenuItem item = menuItem((Editor) showing(window -> window instanceof Editor));
        assertTrue(item.getAction() instanceof InternationalizationUsingModuleLang);
        assertNotNull(item.getIcon());
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK), item.getAccelerator());
        // The session opened by main keeps its connection open, so this second connection reaches
        // the same in-memory database and finds the two seeded languages.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:start")) {
            ResultSet languages = connection.createStatement().executeQuery("SELECT COUNT(*) FROM languages");
            languages.next();
            assertEquals(2, languages.getInt(1));
        }
    }

    private static JMenuItem menuItem(Editor editor) {
        // The Editor's only menu holds the i18n action as its first item.
        return editor.getJMenuBar().getMenu(0).getItem(0);
    }

    /** Selects text in the editor and opens the dialog through the menu item, as a user would. */
    private InternationalizationFrame open(String text, int start, int end) throws Exception {
        invokeAndWait(() -> {
            editor.textArea.setText(text);
            editor.textArea.select(start, end);
        });
        // A new latch for each opening; closed is set before the click, so the caller awaits this
        // dialog's latch and not one from an earlier opening.
        CountDownLatch done = new CountDownLatch(1);
        closed = done;
        invokeLater(() -> {
            // doClick opens the modal dialog and returns only after the dialog closes, so the
            // countdown marks the close.
            menuItem(editor).doClick();
            done.countDown();
        });
        return (InternationalizationFrame) showing(window -> window instanceof InternationalizationFrame);
    }

    private String closeError() throws Exception {
        // Messages shows errors in a JOptionPane dialog titled "Error"; the pane is the dialog's
        // first content component.
        JDialog error = (JDialog) showing(window -> window instanceof JDialog && "Error".equals(((JDialog) window).getTitle()));
        String message = String.valueOf(((JOptionPane) error.getContentPane().getComponent(0)).getMessage());
        // Disposing the error dialog lets the event that raised it finish.
        invokeAndWait(error::dispose);
        return message;
    }

    private static Window showing(Predicate<Window> wanted) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, which is about ten seconds, before failing.
        for (int tries = 0; tries < 100; tries++) {
            for (Window window : Window.getWindows())
                if (window.isShowing() && wanted.test(window))
                    return window;
            Thread.sleep(100);
        }
        throw new AssertionError("no such window showing");
    }

    private JComboBox<?> combo(InternationalizationFrame dialog, String name) {
        return field(dialog, name);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(InternationalizationFrame dialog, String name) {
        try {
            Field field = InternationalizationFrame.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(dialog);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
