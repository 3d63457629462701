/*
 * Opens a Swing window with a Reset button and a large text area for typing JavaScript. The user
 * selects code and presses Ctrl+D to run it, or Ctrl+S to evaluate it and insert the result; a
 * right-click popup menu offers the same two actions. Both actions send the selection to a shared
 * JavaScriptEngine under the script name "console". The engine is obtained when the window opens
 * and disposed when it closes. Reset clears the text and resets the engine.
 */
package com.alvator.js;

import com.alvator.arch.Elixir;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.Keymap;

public class JavaScriptConsole extends Elixir implements ActionListener {
  public static void main(String[] args) {
    new JavaScriptConsole();
  }

  public JavaScriptConsole() {
    m_Frame = new JFrame("JavaScriptConsole");
    m_Frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    Container c = m_Frame.getContentPane();
    c.add(getToolbar(), BorderLayout.NORTH);
    c.add(getWorkspace(), BorderLayout.CENTER);

    // m_Engine is only assigned once the window opens, so the key and menu actions depend on the
    // window having been shown.
    m_Frame.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent ev) {
        m_Engine = JavaScriptEngine.getInstance();
      }

      public void windowClosed(WindowEvent ev) {
        m_Engine.dispose();
      }
    });

    m_Frame.pack();
    m_Frame.setLocation(20, 20);
    m_Frame.setVisible(true);
  }

  public void actionPerformed(ActionEvent e) {
    if ("reset".equals(e.getActionCommand())) {
      resetConsole();
    }
  }

  protected JComponent getWorkspace() {
    m_Workspace = new JTextArea(40, 80);
    m_Workspace.addMouseListener(new PopupListener());
    Keymap map = m_Workspace.getKeymap();
    // Binds Ctrl+D and Ctrl+S on the workspace's keymap to the two actions; both work on the
    // current selection.
    map.addActionForKeyStroke(KeyStroke
        .getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK), new DoIt());
    map.addActionForKeyStroke(KeyStroke
        .getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), new ShowIt());

    return new JScrollPane(m_Workspace);
  }

  protected JComponent getToolbar() {
    JPanel panel = new JPanel();

    panel.add(m_Reset);
    m_Reset.setActionCommand("reset");
    m_Reset.addActionListener(this);

    return panel;
  }

  /**
   * Does nothing on an empty or blank selection. A ScriptException becomes the inserted text, but
   * any other exception propagates.
   */
  public void showIt() {
    String code = m_Workspace.getSelectedText();
    if (code == null || code.trim().length() == 0) {
      return;
    }

    String result = null;

    try {
      Object ret = m_Engine.evaluate("console", code);
      result = ((ret == null) ? "null" : ret.toString());
    } catch (ScriptException ex) {
      result = ex.toString();
    }

    // Inserts the result just after the selection and selects it. Example: selecting "1+2" at
    // positions 10 to 15 inserts "3" at 15 and selects 15 to 16, so the next keystroke replaces
    // the result.
    int end = endPos();
    m_Workspace.insert(result, end);
    m_Workspace.setSelectionStart(end);
    m_Workspace.setSelectionEnd(end + result.length());
  }

  /**
   * Runs the selection for its effects only; a successful run moves the caret to the end of the
   * selection, clearing it.
   */
  public void doIt() {
    String code = m_Workspace.getSelectedText();
    if (code == null || code.trim().length() == 0) {
      return;
    }

    try {
      m_Engine.execute("console", code);
      m_Workspace.setCaretPosition(endPos());
    } catch (ScriptException | RuntimeException ex) {
      JOptionPane.showMessageDialog(m_Frame, ex.toString(), "Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The larger of the two selection ends, so the result is the same whichever way the user
   * dragged.
   */
  private int endPos() {
    return Math.max(m_Workspace.getSelectionStart(), m_Workspace
        .getSelectionEnd());
  }

  public void resetConsole() {
    m_Workspace.setText("");
    m_Engine.reset();
  }

  private JFrame m_Frame;
  private JButton m_Reset = new JButton("Reset");
  private JTextArea m_Workspace;
  JavaScriptEngine m_Engine;

  /**
   * Minimal Action that is always enabled and keeps no properties or listeners; setEnabled,
   * putValue and the listener methods have no effect.
   */
  private abstract class BaseAction implements Action {
    public BaseAction(String name) {
      m_Name = name;
    }

    public boolean isEnabled() {
      return true;
    }

    public void setEnabled(boolean b) {
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    /**
     * Only NAME is answered, which a JMenuItem built from this action uses as its label; every
     * other key yields null.
     */
    public Object getValue(String key) {
      if (Action.NAME.equals(key)) {
        return m_Name;
      }
      return null;
    }

    public void putValue(String key, Object value) {
    }

    public abstract void actionPerformed(ActionEvent ev);

    // private
    private String m_Name;
  }

  private class DoIt extends BaseAction {
    public DoIt() {
      super("Do it");
    }

    public void actionPerformed(ActionEvent ev) {
      doIt();
    }
  }

  private class ShowIt extends BaseAction {
    public ShowIt() {
      super("Show it");
    }

    public void actionPerformed(ActionEvent ev) {
      showIt();
    }
  }

  private class PopupListener extends MouseAdapter {
    public void mousePressed(MouseEvent ev) {
      // Both press and release are checked because platforms differ on which mouse event is the
      // popup trigger.
      if (ev.isPopupTrigger()) {
        doPopup(ev);
      }
    }

    public void mouseReleased(MouseEvent ev) {
      if (ev.isPopupTrigger()) {
        doPopup(ev);
      }
    }

    // private
    private void doPopup(MouseEvent ev) {
      // A new menu and new action objects are built on every popup, so no menu state carries over
      // between clicks.
      JPopupMenu pm = new JPopupMenu();
      pm.add(new JMenuItem(new DoIt()));
      pm.add(new JMenuItem(new ShowIt()));

      pm.show(ev.getComponent(), ev.getX(), ev.getY());
    }
  }
}
