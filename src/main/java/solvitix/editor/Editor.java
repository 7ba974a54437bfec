package solvitix.editor;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import solvitix.editor.features.i18n.InternationalizationUsingModuleLang;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Messages;

import torn.omea.framework.errors.OmeaException;

/**
 * The editor window: a text area with the i18n action in its menu, over the lang database named by
 * the first argument (a JDBC URL) or an H2 database in the user's home directory.
 */
public class Editor extends JFrame {
    final JTextArea textArea = new JTextArea(25, 80);

    public Editor(Session session) {
        super(Language.getText("editor.title"));
        JMenu menu = new JMenu(Language.getText("editor.menu"));
        menu.add(new InternationalizationUsingModuleLang(textArea, session));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);
        add(new JScrollPane(textArea));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
    }

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    new Editor(new Session(args.length > 0 ? args[0] : "jdbc:h2:~/lang-i18n")).setVisible(true);
                } catch (OmeaException e) {
                    Messages.showErrorMessage(e);
                    System.exit(1);
                }
            }
        });
    }
}
