/*
 * Opens a directory-only chooser and puts the chosen directory into the FtdWindow static field
 * picked by the flag given at construction. For flags 1 to 5 the path is also written, with a
 * caption, into the given text field. Flag 0 leaves that field untouched, and other flags do
 * nothing.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

class FileChooserListener implements ActionListener{
  int flag = 0;
  /**
   * Kept between clicks and never reset, so after a cancelled dialog the directory chosen on an
   * earlier click, if any, is applied again.
   */
  File selected = null;
  String title = "";
JTextField tf;
  
 FileChooserListener(int flag, String title, JTextField tf){
 this.flag = flag;
 this.title = title;
  this.tf = tf;
  }
  
  public void actionPerformed(ActionEvent ae){
    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fc.setDialogTitle(title);
    
    // A null parent centres the dialog on screen. Cancelling falls to the default branch and
    // leaves selected as it was.
    switch (fc.showDialog(null, "ОТКРЫТЬ")) {
      case JFileChooser.ERROR_OPTION:
      System.err.println("ERROR...");
      break;
      case JFileChooser.APPROVE_OPTION:
      selected = fc.getSelectedFile();
      break;
      default: break;
    }
    if(flag == 0 && selected != null){
      FtdWindow.декодер_новый = selected;
    }
    else if(flag == 1 && selected != null){
      FtdWindow.папка_на_разбивку = selected;
      tf.setText("Исходная папка (диск) с данными: " + selected.getAbsolutePath());
      }
      else if(flag == 2 && selected != null){
      FtdWindow.папка_для_новых_дисков = selected;
      tf.setText("Папка для готовых псевдодисков: " + selected.getAbsolutePath());
      }
      else if(flag == 3 && selected != null){
      FtdWindow.декодер_на_запуск = selected;
      tf.setText("Путь к файлу \"Декодер\": " + selected.getAbsolutePath());
      }
      else if(flag == 4 && selected != null){
      FtdWindow.папка_на_запуск = selected;
      tf.setText("Путь к файлу \"Диск 001\": " + selected.getAbsolutePath());
      }
      else if(flag == 5 && selected != null){
      FtdWindow.папка_для_расшифровки = selected;
      tf.setText("Папка для расшифровки данных: " + selected.getAbsolutePath());
    }
  }
}
