/*
 * Drives the application through its view on the Swing event thread: a load with a wrong password
 * must leave the table empty and show the 401 error in the status line, a load with the right one
 * fills three rows, and after the user gives priorities 2 and 1 to the first two rows, Start must
 * send priority 3 to the second file only.
 */
package prilania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

import webui.WebUiStub;

/**
 * The whole program as a user runs it, against the WebUI stand-in.
 */
public class PrilaNiaAppTest
{
    @Test
    public void loadsTheFilesAndStartsTheUsersOrder() throws Exception
    {
        WebUiStub stub = new WebUiStub(0, "admin", "secret", "ABC123", 0, "a.bin:1000", "b.bin:2000:500", "c.bin:3000");
        PrilaNiaApp.main(new String[0]);
        // The empty task returns only after events already queued on the event thread have run, so
        // the view built from main can be read.
        SwingUtilities.invokeAndWait(() -> {});
        PrilaNiaView view = (PrilaNiaView) PrilaNiaApp.getApplication().getMainView();
        SwingUtilities.invokeAndWait(() -> {
            view.ipField.setText("127.0.0.1");
            view.portField.setText("" + stub.getPort());
            view.userField.setText("admin");
            view.passField.setText("wrong");
            view.hashField.setText("ABC123");
            view.loadButton.doClick();
        });
        assertTrue(view.statusLabel.getText(), view.statusLabel.getText().contains("401"));
        assertEquals(0, view.table.getRowCount());

        SwingUtilities.invokeAndWait(() -> {
            view.passField.setText("secret");
            view.loadButton.doClick();
        });
        assertEquals(3, view.table.getRowCount());
        assertEquals("b.bin", view.table.getValueAt(1, 0));
        assertEquals(2000, view.table.getValueAt(1, 1));
        assertEquals(500, view.table.getValueAt(1, 2));

        SwingUtilities.invokeAndWait(() -> {
            // Column 3 is the only editable one; row 1 gets the lower value 1, so only b.bin is
            // picked and row 2 keeps 0.
            view.table.setValueAt(2, 0, 3);
            view.table.setValueAt(1, 1, 3);
            view.startButton.doClick();
        });
        assertEquals(3, stub.awaitPriority(1, 3));
        assertEquals(0, stub.getPriority(0));
        assertEquals(0, stub.getPriority(2));
    }
}
