/*
 * Shows a non-modal Swing progress window with one overall label and bar plus one label and bar
 * per worker, all kept in static fields so any code can update it without holding a reference.
 * dialogCreate must run first to build these components. Before it runs, the setMessage overloads
 * and addProgressBar swallow the failure, while setMainMessage and addToMaxProgressBar throw.
 * dialogDispose closes the window unless the erro flag is set and the call is not forced.
 */
package com.dortevan.suitegtm.commons.webnavigation;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DialogThreads extends JDialog implements ActionListener {
    private static Logger logger = LogManager.getLogger(DialogThreads.class);

    private static final long serialVersionUID = 1L;

    private static JDialog dialog;
    /**
     * When true, dialogDispose(false) leaves the window open, and only a forced call closes it.
     */
    private static boolean erro;

    private static JLabel jMainLabelMessage;
    private static JProgressBar jMainProgressBar;
    private static JLabel[] jLabel;
    private static JProgressBar[] jProgressBar;
    
    /**
     * contador is a zero-based worker index shown one higher, so 0 displays "Processo 1: msg". An
     * index outside the created range, or a call before dialogCreate, throws inside the try and is
     * ignored.
     */
    public static void setMessage(int contador, String msg){
        try {
            jLabel[contador].setText("Processo "+(contador+1)+": "+msg+" ");
            logger.debug("##T Processo "+(contador+1)+": "+msg+" ");
        } catch (Exception e) {
        }
    }

    public static void setMessage(int contador, String msg, int progressBar){
        try {
            jLabel[contador].setText("Processo "+(contador+1)+": "+msg+" ");
            jProgressBar[contador].setValue(progressBar);
            logger.debug("##T Processo "+(contador+1)+": "+msg+" (progress: "+progressBar+")");
        } catch (Exception e) {
        }
    }

    public static void setMainMessage(String msg){
        jMainLabelMessage.setText(msg+" ");
    }
    
    /**
     * Adds to the current maximum rather than replacing it, so work can be registered in batches:
     * a maximum of 0 plus 5, then plus 3, gives 8. Throws NullPointerException before
     * dialogCreate.
     */
    public static void addToMaxProgressBar(int bar){
        jMainProgressBar.setMaximum(jMainProgressBar.getMaximum()+bar);
    }
    
    /**
     * Each call advances the overall bar by one unit toward the maximum built up by
     * addToMaxProgressBar; before dialogCreate the null bar throws and only a log line is written.
     */
    public static void addProgressBar(){
        try {
            jMainProgressBar.setValue(jMainProgressBar.getValue()+1);
        } catch (Exception e) {
            logger.info("Não tem dialog. Não há o que adicionar na barra");
        }
    }

    public static void dialogDispose(boolean force){
        if(dialog == null) return;
        
        // Without force, the window closes only when erro is false; with force, it closes
        // regardless.
        if(!erro) dialog.dispose();
        if(force) dialog.dispose();
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(dialog == null) return;
        
        // Hides the window, then sends it a window-closing event.
        dialog.setVisible(false);
        dialog.dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));
    }

    public static void dialogCreate(String title, int howManyThreads){
        int initialSize = 450;
        int initialHeight = 105;
        int grow = 50;
        dialog = new JDialog();
        // Height grows 50 pixels per worker, so three workers give a 450 by 255 window.
        dialog.setSize(initialSize, initialHeight+grow*howManyThreads);
        dialog.setLocationRelativeTo(null);
        dialog.setTitle(title);
        dialog.setModal(false);
        dialog.setPreferredSize(new Dimension(400, 230));
        dialog.setUndecorated(false);
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        jMainLabelMessage = new JLabel();
        jMainLabelMessage.setText(" ");
        jMainProgressBar = new JProgressBar();
        jMainProgressBar.setStringPainted(true);
        jMainProgressBar.setMinimum(0);
        jMainProgressBar.setValue(0);
        jLabel = new JLabel[howManyThreads];
        jProgressBar = new JProgressBar[howManyThreads];
        // Each worker's label and bar share the same index, which is how setMessage reaches both
        // for one worker.
        for(int i=0; i<howManyThreads; i++){
            jLabel[i] = new JLabel();
            jLabel[i].setText("Processo "+(i+1)+": ...");
            jProgressBar[i] = new JProgressBar();
            jProgressBar[i].setStringPainted(true);
        }
        
        GroupLayout layout = new GroupLayout(dialog.getContentPane());

        dialog.getContentPane().setLayout(layout);
        
        GroupLayout.ParallelGroup horizontalGroupParallelGroupProgressBar = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        horizontalGroupParallelGroupProgressBar.addComponent(jMainProgressBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
        for(int i=0; i<howManyThreads; i++) horizontalGroupParallelGroupProgressBar.addComponent(jProgressBar[i], GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
        GroupLayout.ParallelGroup horizontalGroupParallelGroupLabel = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        horizontalGroupParallelGroupLabel.addComponent(jMainLabelMessage);
        for(int i=0; i<howManyThreads; i++) horizontalGroupParallelGroupLabel.addComponent(jLabel[i]);
        GroupLayout.SequentialGroup verticalGroupSequentialGroup = layout.createSequentialGroup();
        // Stacks the components top to bottom: main label, main bar, then each worker's label
        // directly above its own bar.
        verticalGroupSequentialGroup.addContainerGap().addComponent(jMainLabelMessage).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jMainProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        for(int i=0; i<howManyThreads; i++) verticalGroupSequentialGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabel[i]).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jProgressBar[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        // All labels and bars sit in one leading-aligned column with container gaps on both sides,
        // and the bars stretch to the available width.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(horizontalGroupParallelGroupProgressBar.addGroup(horizontalGroupParallelGroupLabel).addGap(0, 0, Short.MAX_VALUE)).addContainerGap()));
        
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(verticalGroupSequentialGroup.addContainerGap(15, Short.MAX_VALUE)));

        // Calling dialogCreate again replaces every static component, so later updates go to the
        // new window.
        dialog.setVisible(true);
    }
}
