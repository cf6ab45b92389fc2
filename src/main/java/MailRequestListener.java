/*
 * Checks the typed e-mail address and posts it to an activation server. When the server answers
 * "1", it locks the address field and creates an empty file named after the address. Locking the
 * field is what later lets ActivationCodeListener accept a code and write into that file. A bad
 * address and a network or file error each show their own error dialog.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JOptionPane;

class MailRequestListener implements ActionListener{
  
  class MailException extends Exception{};
  
  FtdWindow window;
  File secret;
  
  String bufMail;
  String response = "0";
  boolean fMail = false;
  
  MailRequestListener(FtdWindow window){
    this.window = window;
  }
  
  public void actionPerformed(ActionEvent ae){
    try{
      // Reset on every click, since the listener object and its fields outlive a single click.
      fMail = false;
      bufMail = window.почта.getText();
        
      // The first character must be an ASCII letter or digit. An empty field throws before charAt
      // is reached.
      if(bufMail.isEmpty() || bufMail.charAt(0) > 'z' || bufMail.charAt(0) < 'a' && bufMail.charAt(0) > 'Z' ||
      bufMail.charAt(0) < 'A' && bufMail.charAt(0) > '9' || bufMail.charAt(0) < '0')
      throw new MailException();
        
      for(int i = 1; i < bufMail.length(); i++){
        if(bufMail.charAt(i) == '@' && fMail)
        throw new MailException();
        if(bufMail.charAt(i) == '@')
        fMail = true;
        else if(bufMail.charAt(i) < '-' || bufMail.charAt(i) > 'z')
        throw new MailException();
      }
        
      if(!fMail)
      throw new MailException();
        
      bufMail = bufMail.toLowerCase();
        
//***** СВЯЗЬ С САЙТОМ ДЛЯ ПОЛУЧЕНИЯ КОДА АКТИВАЦИИ *****
        URL url = new URL("http://ftd-activation.example/cgi-bin/mailFTD");
        
        URLConnection connection = url.openConnection();
        
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches (false);
        
        connection.setRequestProperty("content-type","application/octet-stream");
        // writeBytes below sends one byte per char, so the string length equals the body length.
        connection.setRequestProperty("content-length",""+bufMail.length());
        
        connection.connect();
        
        DataOutputStream dataOut = new DataOutputStream(connection.getOutputStream());
        dataOut.writeBytes(bufMail);
        dataOut.close();
        
        DataInputStream dataIn = new DataInputStream(connection.getInputStream());
        response = dataIn.readLine();
        dataIn.close();
         
        // Any answer other than "1" shows the same dialog as a network failure.
        if(!response.equals("1"))
        throw new IOException();
        
        window.почта.setText(bufMail);
        window.почта.setEditable(false);
        
        // A backslash separator selects a fixed Windows program directory instead of a hidden
        // folder in the home directory.
        if(FtdWindow.sep.equals("\\"))
        secret = new File("C:\\Program files\\FTD");
        else
        secret = new File(System.getProperty("user.home") + FtdWindow.sep + ".FTD");
        
        if(!secret.exists())
        secret.mkdirs();
        
        secret = new File(secret.getAbsolutePath() + FtdWindow.sep + bufMail);
        if(!secret.exists()){
          secret.createNewFile();
        }
        
        JOptionPane.showMessageDialog(((JButton)ae.getSource()).getParent(),
  		     "На указанный Вами почтовый ящик отправлено письмо с информацией!",
        "Отравка письма",JOptionPane.INFORMATION_MESSAGE);
    }
    catch(IOException ioe){
      JOptionPane.showMessageDialog(((JButton)ae.getSource()).getParent(),
  		     "Отсутствует соединение с сервером!",
        "Ошибка сети",JOptionPane.ERROR_MESSAGE);
    }
    catch(MailException me){
      JOptionPane.showMessageDialog(((JButton)ae.getSource()).getParent(),
  		     "Адрес введенного почтового ящика не корректен!",
        "Ошибка ввода e-mail",JOptionPane.ERROR_MESSAGE);
    }
  }
  
}
