/*
 * Stores a numeric activation code as the content of a file named after the e-mail address that
 * MailRequestListener has already confirmed and locked. Any failure in validation or writing shows
 * the same error dialog. Success locks the code field and disables the accept button.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JOptionPane;

class ActivationCodeListener implements ActionListener{
  
  FtdWindow window;
  File secret;
  String mail;
  String code;
  
  ActivationCodeListener(FtdWindow window){
    this.window = window;
  }
  
  public void actionPerformed(ActionEvent ae){
    try{
      // An editable e-mail field means the address was never confirmed, so the code is refused.
      if(window.почта.isEditable())
      throw new Exception();
      
      mail = window.почта.getText();
      code = window.код.getText();
      
      // Parsing is only a check: empty or non-numeric text throws here, before charAt(0) below is
      // reached.
      Integer.parseInt(code);
      
      // Example: "+123" parses, but the sign check rejects it.
      if(code.length() > 9 || (code.charAt(0) == '-' || code.charAt(0) == '+'))
      throw new Exception();
      
      if(FtdWindow.sep.equals("\\"))
      secret = new File("C:\\Program files\\FTD\\" + mail);
      else
      secret = new File(System.getProperty("user.home") + FtdWindow.sep + ".FTD" + FtdWindow.sep + mail);
      
      if(!secret.exists())
      secret.createNewFile();
      
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(secret));
      dos.writeBytes(code);
      dos.close();
      
      JOptionPane.showMessageDialog(((JButton)ae.getSource()).getParent(),
  		     "Код активации успешно принят!",
        "Запись авторизационных данных",JOptionPane.INFORMATION_MESSAGE);
      
      window.код.setEditable(false);
      window.кнопка_принять.setEnabled(false);
    }
    catch(Exception e){
      JOptionPane.showMessageDialog(((JButton)ae.getSource()).getParent(),
  		     "Код активации недопустим!",
        "Ошибка ввода данных",JOptionPane.ERROR_MESSAGE);
    }
  }
  
}
