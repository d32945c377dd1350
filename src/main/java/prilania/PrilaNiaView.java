package prilania;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main window: connection details of uTorrent's webui, the torrent's files with a priority
 * each, and the buttons that load the files and start the prioritization.
 */
public class PrilaNiaView extends FrameView
{
    JTextField ipField = new JTextField("127.0.0.1");
    JTextField portField = new JTextField("8080");
    JTextField userField = new JTextField("admin");
    JPasswordField passField = new JPasswordField();
    JTextField hashField = new JTextField();
    JButton loadButton = new JButton("Load files");
    JButton startButton = new JButton("Start");
    JLabel statusLabel = new JLabel(" ");

    /**
     * The files of the loaded torrent, in webui order; row i of the table is files.get(i).
     */
    Vector<FileData> files = new Vector<FileData>();
    DefaultTableModel model = new DefaultTableModel(
            new Object[] {"Name", "Size", "Downloaded", "Priority"}, 0)
    {
        @Override public boolean isCellEditable(int row, int column)
        {
            return column == 3;
        }

        @Override public Class<?> getColumnClass(int column)
        {
            return column == 0 ? String.class : Integer.class;
        }
    };
    JTable table = new JTable(model);

    /**
     * Builds the window's contents.
     * @param app The application that shows this view
     */
    public PrilaNiaView(SingleFrameApplication app)
    {
        super(app);
        JPanel form = new JPanel(new GridLayout(0, 2));
        form.add(new JLabel("WebUI IP address"));
        form.add(ipField);
        form.add(new JLabel("Port"));
        form.add(portField);
        form.add(new JLabel("Username"));
        form.add(userField);
        form.add(new JLabel("Password"));
        form.add(passField);
        form.add(new JLabel("Torrent hash"));
        form.add(hashField);

        JPanel buttons = new JPanel();
        buttons.add(loadButton);
        buttons.add(startButton);
        startButton.setEnabled(false);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(buttons, BorderLayout.NORTH);
        bottom.add(statusLabel, BorderLayout.SOUTH);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(form, BorderLayout.NORTH);
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(bottom, BorderLayout.SOUTH);
        setComponent(panel);

        loadButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                loadFiles();
            }
        });
        startButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                startPrioritizing();
            }
        });
    }

    /**
     * Reads the torrent's files from the webui into the table; on failure the table keeps what
     * it had and the error is shown in the status line.
     */
    void loadFiles()
    {
        String hash = hashField.getText();
        TelmeVo reader = new TelmeVo(hash, new int[0]);
        try {
            reader.getFileList(userField.getText(), new String(passField.getPassword()),
                    "http://" + ipField.getText() + ":" + portField.getText() + "/gui/?action=getfiles&hash=" + hash);
        } catch (IOException ex) {
            Logger.getLogger(PrilaNiaView.class.getName()).log(Level.WARNING, null, ex);
            statusLabel.setText("Loading failed: " + ex.getMessage());
            return;
        }
        files.clear();
        model.setRowCount(0);
        for(int i=0;i<reader.fileNames.size();i++)
        {
            FileData file = new FileData(hash, i);
            file.size = reader.fileSize.get(i);
            file.completed = reader.downloaded.get(i);
            files.add(file);
            model.addRow(new Object[] {reader.fileNames.get(i), file.size, file.completed, 0});
        }
        startButton.setEnabled(!files.isEmpty());
        statusLabel.setText(files.size() + " files loaded");
    }

    /**
     * Hands the table's priorities to a TelmeVo, which sets them at the webui one group at a
     * time and exits the program when every file is done.
     */
    void startPrioritizing()
    {
        if(table.isEditing())
            table.getCellEditor().stopCellEditing();
        int[] prios = new int[files.size()];
        for(int i=0;i<files.size();i++)
        {
            files.get(i).priority = (Integer) model.getValueAt(i, 3);
            prios[i] = files.get(i).priority;
        }
        TelmeVo telmeVo = new TelmeVo(files.get(0).TorrentHash, prios);
        telmeVo.setUserPass(userField.getText(), new String(passField.getPassword()));
        telmeVo.setConnection(ipField.getText(), portField.getText());
        telmeVo.Start();
        statusLabel.setText("Prioritizing started");
    }
}
