// Stand-in for the application's Messages, which no package registry serves: shows an error
// dialog with the exception's message.
package palio.application.util;

import javax.swing.JOptionPane;

public class Messages {
    public static void showErrorMessage(Exception e) {
        JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
}
