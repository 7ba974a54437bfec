/*
 * Turns a piece of selected text into a translation-key expression through a modal dialog. The
 * constructor asks the session for languages, categories and entries matching the text, then
 * builds the form and wires its listeners. It blocks in setVisible(true) until the dialog is
 * disposed. The matches table is read-only, and double-clicking a row loads that entry's
 * translations into the editable per-language table. Every edit of category, key, category flag or
 * transformation rebuilds the preview in the status bar. After the dialog closes, getReplacement
 * returns the expression only if OK wrote the translations through the session; the chosen
 * language and category live in static fields, so the next dialog starts with them.
 */
package solvitix.editor.features.i18n;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.omea.framework.errors.OmeaException;

public class InternationalizationFrame extends JDialog {
    private final JComboBox languageField;
    private final JTextField textField;

    private final JCheckBox ignoreCase;
    private final JTable fitsTable;

    private final JComboBox categoryField;
    private final JCheckBox includeCategoryField;
    private final JTextField keyField;
    private final JTable translationTable;

    private final JComboBox transformationField;

    private final JButton okField = new JButton(CommonsLanguage.getText("generics.ok"));
    private final JButton cancelField = new JButton(CommonsLanguage.getText("generics.cancel"));

    private final JLabel statusBar;

    /**
     * Shared by every dialog instance: read while building the combos and tables, updated by the
     * language listener, and saved again by dispose on each close.
     */
    private static String currentLanguage;
    private static String currentCategory;

    /**
     * Stays null on Cancel, Escape, window close or a failed write; onOK sets it only after the
     * session accepted the translations.
     */
    private String replacement;

    /**
     * Combo item for one language; its toString gives the visible label, e.g. code "pl" with name
     * "Polski" shows as "pl (Polski)", while only the code is stored in currentLanguage.
     */
    private class LanguageEntry {
        private final String code;
        private final String name;

        private LanguageEntry(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        @Override
        public String toString() {
            return code + " (" + name + ")";
        }
    }

    /**
     * Transformation choice; method is the prefix wrapped around the key call, and a null method
     * means the call is left unwrapped.
     */
    private class TransformationEntry {
        private final String method;
        private final String name;

        private TransformationEntry(String method, String name) {
            this.method = method;
            this.name = name;
        }

        public String getMethod() {
            return method;
        }

        @Override
        public String toString() {
            return name;
        }
    }


    /**
     * Does not return until the user closes the dialog, because the dialog is modal; it throws if
     * the first session search fails, before any window is shown.
     */
    public InternationalizationFrame(Frame parent, final Session session, final String text) throws OmeaException {
        super(parent, Language.getText("editor.lang-i18n"), true);

        // Index 0 holds language code to name, index 1 the category set, and index 2 the matching
        // rows (category, key, translation) or null; the listeners repeat the search with their
        // own case flag.
        Object[] searchResults = session.langSearch(true, currentLanguage, text, false);
        final Map<String, String> languages = (Map<String, String>) searchResults[0];

        languageField = createLanguageField(languages);
        textField = new JTextField(text);
        textField.setEditable(false);

        ignoreCase = new JCheckBox(Language.getText("editor.lang-i18n.ignore-case"));
        fitsTable = createFitsTable(session);

        // Editable so a new category can be typed; the category remembered from the previous
        // dialog is preselected even if it is not in the list.
        categoryField = new JComboBox(new DefaultComboBoxModel(((Set<String>) searchResults[1]).toArray()));
        categoryField.setEditable(true);
        categoryField.getEditor().getEditorComponent().setFont(UIManager.getFont("TextField.font"));
        categoryField.setSelectedItem(currentCategory);
        includeCategoryField = new JCheckBox(Language.getText("editor.lang-i18n.include-category"), true);
        keyField = new JTextField();
        translationTable = createTranslationTable(languages, text);
        transformationField = new JComboBox(new Object[]{
                new TransformationEntry(null, Language.getText("editor.lang-i18n.no-transformation")),
                new TransformationEntry("$text.toLower", Language.getText("editor.lang-i18n.to-lower")),
                new TransformationEntry("$text.toUpper", Language.getText("editor.lang-i18n.to-upper")),
                new TransformationEntry("$text.toUpperFirst", Language.getText("editor.lang-i18n.first-upper")),
                new TransformationEntry("$text.toInitCap", Language.getText("editor.lang-i18n.capitalize"))
        });

        statusBar = new JLabel();
        statusBar.setBorder(BorderFactory.createEtchedBorder());
        statusBar.setFont(UIManager.getFont("TextField.font"));

        // Seven columns form two label/field pairs split by an 8dlu gap; a span of 5 runs a field
        // from column 3 to the right edge, and a span of 7 covers the full width.
        FormLayout formLayout = new FormLayout(
                "right:p, 4dlu, max(p;20dlu):grow, 8dlu, right:p, 4dlu, max(p;20dlu):grow",
                ""
        );
        DefaultFormBuilder formBuilder = new DefaultFormBuilder(formLayout);

        formBuilder.appendSeparator(Language.getText("editor.lang-i18n.current-language-text"));
        formBuilder.append(Language.getText("editor.lang-i18n.current-language"), languageField, 5);
        formBuilder.nextLine();
        formBuilder.append(Language.getText("editor.lang-i18n.current-text"), textField, 5);
        formBuilder.nextLine();
        formBuilder.appendSeparator(Language.getText("editor.lang-i18n.fits"));
        formBuilder.append(ignoreCase, 7);
        formBuilder.nextLine();
        formBuilder.append(createScrollPane(fitsTable), 7);
        formBuilder.appendSeparator(Language.getText("editor.lang-i18n.translations"));
        formBuilder.append(Language.getText("editor.lang-i18n.category"), categoryField);
        formBuilder.append(includeCategoryField, 3);
        formBuilder.nextLine();
        formBuilder.append(Language.getText("editor.lang-i18n.key"), keyField, 5);
        formBuilder.nextLine();
        formBuilder.append(createScrollPane(translationTable), 7);
        formBuilder.nextLine();
        formBuilder.append(Language.getText("editor.lang-i18n.transformation"), transformationField, 5);
        formBuilder.nextLine();
        formBuilder.append(statusBar, 7);

        formBuilder.appendUnrelatedComponentsGapRow();

        if (searchResults[2] != null)
            updateFitsTable((List<Object[]>)searchResults[2]);
        // Fills the remembered language's translation cell with the selected text, since that
        // language is assumed to be the one the text is written in.
        if (currentLanguage != null)
            updateTranslationTable(null, currentLanguage, text);

        languageField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The previous language is captured before currentLanguage is overwritten, so its
                // translation cell can be cleared after the new one receives the text.
                String lastLanguage = currentLanguage;
                if (languageField.getSelectedItem() == null)
                    return;
                currentLanguage = ((LanguageEntry) languageField.getSelectedItem()).getCode();
                // Reselecting the same language changes nothing, so the search and table edit are
                // skipped.
                if (currentLanguage.equals(lastLanguage))
                    return;

                try {
                    Object[] searchResults = session.langSearch(false, currentLanguage, text, ignoreCase.isSelected());
                    if (searchResults[2] != null)
                        updateFitsTable((List<Object[]>) searchResults[2]);
                } catch (OmeaException e1) {
                    Messages.showErrorMessage(e1);
                }

                // Runs even when the search failed, so the translation table still follows the
                // newly chosen language.
                updateTranslationTable(lastLanguage, currentLanguage, text);
            }
        });

        ignoreCase.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Without a chosen language there is nothing to search against, so toggling case
                // sensitivity has no effect yet.
                if (currentLanguage == null)
                    return;

                try {
                    Object[] searchResults = session.langSearch(false, currentLanguage, text, ignoreCase.isSelected());
                    if (searchResults[2] != null)
                        updateFitsTable((List<Object[]>) searchResults[2]);
                } catch (OmeaException e1) {
                    Messages.showErrorMessage(e1);
                }
            }
        });

        // Sets the initial preview before any listener exists, so the status bar is never blank.
        updateStatusBar();

        // Recomputes the preview on every relevant change. The document listener on the category
        // editor catches typing that has not yet been committed as the combo selection.
        class StatusListener implements ActionListener, DocumentListener {
            public void actionPerformed(ActionEvent e) {
                updateStatusBar();
            }

            public void insertUpdate(DocumentEvent e) {
                updateStatusBar();
            }

            public void removeUpdate(DocumentEvent e) {
                updateStatusBar();
            }

            public void changedUpdate(DocumentEvent e) {
                updateStatusBar();
            }
        }

        StatusListener statusListener = new StatusListener();
        categoryField.addActionListener(statusListener);
        ((JTextField) categoryField.getEditor().getEditorComponent()).getDocument().addDocumentListener(statusListener);
        keyField.addActionListener(statusListener);
        keyField.getDocument().addDocumentListener(statusListener);
        includeCategoryField.addActionListener(statusListener);
        transformationField.addActionListener(statusListener);

        // Window closing, Cancel and Escape all end in dispose with replacement still null. Only
        // OK goes through onOK, which may keep the dialog open.
        class Listener extends WindowAdapter implements ActionListener {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
            }

            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == okField)
                    onOK(session);
                else
                    dispose();
            }
        }

        Listener listener = new Listener();

        okField.addActionListener(listener);
        cancelField.addActionListener(listener);

        JPanel container = new JPanel(new BorderLayout());
        container.add(formBuilder.getPanel(), BorderLayout.NORTH);
        container.add(ButtonBarFactory.buildOKCancelBar(okField, cancelField), BorderLayout.SOUTH);

        // Escape reaches the same listener with the panel as source, which is not okField, so it
        // takes the dispose branch.
        container.registerKeyboardAction(listener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        setContentPane(container);
        container.setBorder(Borders.DIALOG_BORDER);
        getRootPane().setDefaultButton(okField);
        // Closing the window then goes only through windowClosing, and so through the overridden
        // dispose that saves the language and category.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(listener);

        replacement = null;
        
        pack();
        setResizable(false);
        setLocationRelativeTo(null);
        (currentLanguage == null ? languageField : keyField).requestFocus();
        // Blocks here because the dialog is modal; the constructor returns once dispose has run.
        setVisible(true);
    }

    /**
     * Builds the expression from the key, the optional category and the transformation, or returns
     * null when the key is empty. For example, key "title", category "main", the category box
     * checked and the upper-case transformation give $text.toUpper($#("title", "main")). With the
     * box unchecked the result is $text.toUpper($#("title")), and a checked box with an empty
     * category gives $#("title", "") when no transformation is chosen. The category is read from
     * the editor text, so uncommitted typing is included.
     */
    private String createReplacement() {
        String category = (String)categoryField.getEditor().getItem();
        String key = keyField.getText();

        if (key == null || key.length() == 0)
            return null;

        String transformation = (transformationField.getSelectedItem() != null) ? ((TransformationEntry)transformationField.getSelectedItem()).getMethod() : null;

        StringBuilder builder = new StringBuilder();
        if (transformation != null)
            builder.append(transformation).append("(");
        builder.append("$#(\"").append(keyField.getText()).append("\"");
        if (includeCategoryField.isSelected()) {
            builder.append(", \"");
            if (category != null && category.length() > 0)
                builder.append(category);
            builder.append("\"");
        }
        builder.append(")");
        if (transformation != null)
            builder.append(")");

        return builder.toString();
    }

    private void updateStatusBar() {
        String replacement = createReplacement();
        statusBar.setText(replacement != null ? replacement : Language.getText("editor.lang-i18n.no-key-provided"));
    }

    /**
     * With no key it returns silently and leaves the dialog open, since the status bar already
     * shows the missing-key message. The table rows are collected into a TreeMap, so the session
     * receives them sorted by language code. A failed write shows the error and also keeps the
     * dialog open with replacement unset.
     */
    private void onOK(Session session) {
        String replacement = createReplacement();
        if (replacement == null)
            return;

        String category = (String)categoryField.getSelectedItem();
        String key = keyField.getText();

        Map<String, String> translations = new TreeMap<String, String>();

        // Cells may hold "" (the initial value), null (a cleared or unloaded language) or typed
        // text, and each is passed on unchanged.
        for (int i = 0; i < translationTable.getModel().getRowCount(); i++)
            translations.put(
                    (String) translationTable.getModel().getValueAt(i, 0),
                    (String) translationTable.getModel().getValueAt(i, 1)
            );

        try {
            session.langWriteTranslations(category, key, translations);
        } catch (OmeaException e) {
            Messages.showErrorMessage(e);
            return;
        }

        this.replacement = replacement;
        dispose();
    }

    public String getReplacement() {
        return replacement;
    }

    /**
     * Every close path ends here, so the selected language code and category are stored for the
     * next dialog. A missing language selection is stored as null.
     */
    @Override
    public void dispose() {
        LanguageEntry entry = (LanguageEntry)languageField.getSelectedItem();
        currentLanguage = (entry != null) ? entry.getCode() : null;
        currentCategory = (String)categoryField.getSelectedItem();

        super.dispose();
    }

    /**
     * Read-only table of existing entries. A double-click on a row reads its category and key,
     * loads their translations through the session, and overwrites the whole translation column.
     * Languages absent from the loaded map get null. Setting the category and key fields then
     * fires the status listeners, so the preview switches to the loaded entry.
     */
    private JTable createFitsTable(final Session session) {
        String columns[] = {
                Language.getText("editor.lang-i18n.category"),
                Language.getText("editor.lang-i18n.key"),
                Language.getText("editor.lang-i18n.translation")
        };

        final JTable table = new JTable(new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2)
                    return;

                int row = table.rowAtPoint(e.getPoint());
                // rowAtPoint gives -1 for a click below the last row, where there is no entry to
                // load.
                if (row == -1)
                    return;

                String category = (String)table.getModel().getValueAt(row, 0);
                String key = (String)table.getModel().getValueAt(row, 1);

                try {
                    Map<String, String> translations = session.langReadTranslations(category, key);
                    for (int i = 0; i < translationTable.getModel().getRowCount(); i++) {
                        String language = (String)translationTable.getModel().getValueAt(i, 0);
                        translationTable.getModel().setValueAt(translations.get(language), i, 1);
                    }

                    categoryField.setSelectedItem(category);
                    keyField.setText(key);
                } catch (OmeaException e1) {
                    Messages.showErrorMessage(e1);
                }
            }
        });

        return table;
    }

    /**
     * Edits the model's data vectors in place. This fires no table events, so the final repaint is
     * what shows the change. The current language's row receives the text, and the previous
     * language's row is set to null; each search stops at the first matching row.
     */
    private void updateTranslationTable(String lastLanguage, String currentLanguage, String text) {
        for (Object row : ((DefaultTableModel) translationTable.getModel()).getDataVector())
            if (((Vector)row).elementAt(0).equals(currentLanguage)) {
                ((Vector)row).setElementAt(text, 1);
                break;
            }

        if (lastLanguage != null)
            for (Object row : ((DefaultTableModel) translationTable.getModel()).getDataVector())
                if (((Vector)row).elementAt(0).equals(lastLanguage)) {
                    ((Vector)row).setElementAt(null, 1);
                    break;
                }

        translationTable.repaint();
    }

    /**
     * One row per language in the map's iteration order, with only the translation column
     * editable. The remembered language's row starts with the text and every other row with "".
     */
    private JTable createTranslationTable(Map<String, String> languages, String text) {
        String columns[] = {
                Language.getText("editor.lang-i18n.language"),
                Language.getText("editor.lang-i18n.translation")
        };
        
        final JTable table = new JTable(new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 1;
            }
        });

        // Pinning the language column at 100 pixels leaves all remaining width to the translation
        // column.
        TableColumn leftColumn = table.getColumnModel().getColumn(0);
        leftColumn.setPreferredWidth(100);
        leftColumn.setMinWidth(100);
        leftColumn.setMaxWidth(100);

        for (Map.Entry<String, String> entry : languages.entrySet()) {
            String value = (currentLanguage != null) && (currentLanguage.equals(entry.getKey())) ? text : "";
            ((DefaultTableModel)table.getModel()).addRow(new Object[] {entry.getKey(), value});
        }

        // Ends an open cell edit when focus leaves the table, so a translation still being typed
        // is in the model when OK reads it.
        table.putClientProperty("terminateEditOnFocusLost", true);

        return table;

    }

    private JScrollPane createScrollPane(Component inner) {
        JScrollPane scroller = new JScrollPane(inner);
        scroller.setPreferredSize(new Dimension(600, 150));
        return scroller;
    }

    /**
     * Replaces all rows with the search result. Each array is used as a row, and the double-click
     * handler reads its first two values as category and key.
     */
    private void updateFitsTable(List<Object[]> categoryKeys) {
        DefaultTableModel model = (DefaultTableModel) fitsTable.getModel();
        while (model.getRowCount() > 0)
            model.removeRow(model.getRowCount() - 1);

        for (Object[] categoryKey : categoryKeys) {
            model.addRow(categoryKey);
        }

        fitsTable.repaint();
    }

    /**
     * Preselects the entry whose code equals the remembered language. When none matches, null is
     * passed, which leaves no language selected, and the constructor then focuses this combo.
     */
    private JComboBox createLanguageField(Map<String, String> languages) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        LanguageEntry entryToSelect = null;
        for (Map.Entry<String, String> entry : languages.entrySet()) {
            LanguageEntry langEntry = new LanguageEntry(entry.getKey(), entry.getValue());
            if (langEntry.getCode().equals(currentLanguage))
                entryToSelect = langEntry;
            model.addElement(langEntry);
        }

        JComboBox combo = new JComboBox(model);
        combo.setSelectedItem(entryToSelect);
        return combo;
    }
}
