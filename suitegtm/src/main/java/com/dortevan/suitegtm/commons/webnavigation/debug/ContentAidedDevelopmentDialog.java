/*
 * Builds a modal Swing dialog showing the action class, request URL, response status and response
 * body of one web action, with a button that opens a temporary file of that body in the desktop
 * browser. The constructor lays out read-only fields, fills them through initContent, then calls
 * setVisible(true), which blocks the caller until the dialog is closed because the dialog is
 * modal. initContent stores the temp file URI that actionPerformed later passes to the browser.
 * Any of the three arguments may be null, and the fields it would fill then stay empty.
 */
package com.dortevan.suitegtm.commons.webnavigation.debug;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.client.response.HttpResponseHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * <p>
 * Modal dialog that shows HTML response content on an easy-to-use interface.
 * This class is NOT thread-safe.
 * </p>
 * 
 */
public class ContentAidedDevelopmentDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = -6061089587905219513L;

    /**
     * Subtracted from the screen size to get the dialog size; for example a 1920x1080 screen gives
     * a 1900x1030 dialog.
     */
    private static final Dimension dialogMargin = new Dimension(20, 50);

    /**
     * Pale yellow background used on every read-only information field.
     */
    private static final Color INFO_COLOR = new Color(255, 255, 204);

    private JTextField actionClassTextField;
    private JTextField requestUrlTextField;
    private JTextField responseStatusTextField;
    private JScrollPane outputScrollPane;
    private JTextPane responseContentEditorPane;
    private JButton openHtmlInBrowserButton;

    /**
     * Set only by initContent when a response helper is given; read by actionPerformed when the
     * browser button is clicked.
     */
    private URI responseContentFileURI;

    /**
     * Opens an empty dialog; because it is modal, "after" is printed only once the dialog has been
     * closed.
     */
    public static void main(String[] args) {
        System.out.println("before");
        new ContentAidedDevelopmentDialog(null, null, null);
        System.out.println("after");
    }

    /**
     * Each non-null argument fills its own fields; a null argument leaves its fields unchanged.
     */
    public void initContent(AbstractWebAction<?> action, HttpRequestBase request, HttpResponseHelper responseHelper) {
        if (action != null) {
            actionClassTextField.setText(action.getClass().getName());
        }
        if (request != null) {
            requestUrlTextField.setText(request.getURI().toString());
        }
        if (responseHelper != null) {
            responseStatusTextField.setText(responseHelper.getStatusCodeAndPhrase());
            responseContentEditorPane.setText(responseHelper.getContentAsString());
            // The temp file's URI is kept, not the text, so the browser can open the content as a
            // local file.
            responseContentFileURI = responseHelper.getStringContentTempFile().toURI();
        }
    }

    public ContentAidedDevelopmentDialog(AbstractWebAction<?> action, HttpRequestBase request, HttpResponseHelper responseHelper) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Shrinks the screen size in place by the margin; the result is reused as the dialog size
        // and as the scroll pane's preferred size.
        screenSize.setSize(screenSize.width - dialogMargin.width, screenSize.height - dialogMargin.height);

        // initialize main window
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle("Content Aided Development");
        this.setSize(screenSize);
        this.setLocationRelativeTo(null);
        // Modal, so the later setVisible(true) in this constructor does not return until the
        // dialog closes.
        this.setModal(true);

        // Action Class
        JLabel actionClassLabel = new JLabel("Action Class");
        actionClassTextField = new JTextField();
        actionClassTextField.setEditable(false);
        actionClassTextField.setBackground(INFO_COLOR);

        JPanel actionClassPanel = new JPanel();
        actionClassPanel.setLayout(new BorderLayout(5, 5));
        actionClassPanel.add(actionClassLabel, BorderLayout.WEST);
        actionClassPanel.add(actionClassTextField, BorderLayout.CENTER);

        // Request URL
        JLabel requestUrlLabel = new JLabel("Request URL");
        requestUrlTextField = new JTextField();
        requestUrlTextField.setEditable(false);
        requestUrlTextField.setBackground(INFO_COLOR);

        JPanel requestUrlPanel = new JPanel();
        requestUrlPanel.setLayout(new BorderLayout(5, 5));
        requestUrlPanel.add(requestUrlLabel, BorderLayout.WEST);
        requestUrlPanel.add(requestUrlTextField, BorderLayout.CENTER);

        // Response Status
        JLabel responseStatusLabel = new JLabel("Response Status");
        responseStatusTextField = new JTextField();
        responseStatusTextField.setEditable(false);
        responseStatusTextField.setBackground(INFO_COLOR);

        JPanel responseStatusPanel = new JPanel();
        responseStatusPanel.setLayout(new BorderLayout(5, 5));
        responseStatusPanel.add(responseStatusLabel, BorderLayout.WEST);
        responseStatusPanel.add(responseStatusTextField, BorderLayout.CENTER);

        // output
        responseContentEditorPane = new JTextPane();
        outputScrollPane = new JScrollPane(responseContentEditorPane);
        // Preferring the full dialog size lets the scroll pane take all space left in the center
        // region after the header and button.
        outputScrollPane.setPreferredSize(screenSize);

        responseContentEditorPane.setEditable(false);
        // Plain text makes the pane show the HTML markup as source instead of rendering it.
        responseContentEditorPane.setContentType("text/plain");

        // Panel that holds header components
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.PAGE_AXIS));

        headerPanel.add(actionClassPanel);
        headerPanel.add(Box.createRigidArea(new Dimension(10, 5)));
        headerPanel.add(requestUrlPanel);
        headerPanel.add(Box.createRigidArea(new Dimension(10, 5)));
        headerPanel.add(responseStatusPanel);
        headerPanel.add(Box.createRigidArea(new Dimension(10, 5)));

        // open button
        openHtmlInBrowserButton = new JButton("Open above HTML in default Browser");
        // The dialog is its own listener; actionPerformed tells this button apart by the event
        // source.
        openHtmlInBrowserButton.addActionListener(this);

        // Build GUI
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        mainPanel.add(headerPanel, BorderLayout.PAGE_START);
        mainPanel.add(outputScrollPane, BorderLayout.CENTER);
        mainPanel.add(openHtmlInBrowserButton, BorderLayout.PAGE_END);

        add(mainPanel, BorderLayout.CENTER);

        // Runs after every field has been created, since it writes into them, and before
        // setVisible, which would block until the dialog closes.
        initContent(action, request, responseHelper);

        setVisible(true);

    }

    /**
     * Returns the request URL field.
     */
    public JTextField getXmlPathTextField() {
        return requestUrlTextField;
    }

    /**
     * Returns the response status field.
     */
    public JTextField getXsdPathTextField() {
        return responseStatusTextField;
    }

    public JScrollPane getOutputScrollPane() {
        return outputScrollPane;
    }

    public JTextPane getOutputEditorPane() {
        return responseContentEditorPane;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        if (openHtmlInBrowserButton.equals(ev.getSource())) {
            // On platforms without Desktop support the click does nothing; an IOException from
            // browse is only printed to standard error.
            if (Desktop.isDesktopSupported()) {

                try {
                    Desktop.getDesktop().browse(responseContentFileURI);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
