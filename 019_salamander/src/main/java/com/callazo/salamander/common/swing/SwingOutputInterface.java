package com.callazo.salamander.common.swing;

import com.callazo.green.common.SwingWorker;
import com.callazo.salamander.common.MessageInterface;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * The interface outputter will call the methods to send data for display
 */
public interface SwingOutputInterface extends MessageInterface
{
    /**
     * An implementer is shown through its name, icon, tooltip and panel, and it holds the
     * background worker passed to setWorker.
     */
    public String getDisplayName();
    public ImageIcon getIcon();
    public boolean setupPanel();
    public JPanel getPanel();
    public String getTooltip();
    public void setWorker(SwingWorker worker);
    public SwingWorker getWorker();

}
