import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;

// Обработка нажатия кнопки разбивания на диски.
class DiskSplitAction implements ActionListener {
    
    int entryCount=0, diskNumber=1, bytesOnDisk=0, bytesRead, fileBytesWritten;
    Vector<String> folderPath=new Vector<String>();
    FtdWindow mainFrame;
    WaitWindow progressDialog;
    Thread worker;
    FileInputStream fis;
    FileOutputStream fos;
    DataOutputStream dos;
    File currentDiskFile;
    StringBuilder sb;
    String path;
    byte [] buf=new byte[65536]; 
        
    // Запоминаем главное окно.
    DiskSplitAction(FtdWindow mainFrame){this.mainFrame=mainFrame;}
        
    // Реагируем на нажатие на кнопку: проверяем регистрацию и разбиваем исходную папку на псевдодиски.
    public void actionPerformed(ActionEvent e){
        int rnd=0, reng;
        String serial, codeOnServer=mainFrame.код.getText();
        
        /* Блок (через запрос на сервер) проверки наличия пользователя и его права на программу:
             Проверяем пользователя на сервере.
        */
        try {
            // If either field is still editable, the server check is skipped through the catch
            // below, and awaitingCode keeps its value.
            if (mainFrame.почта.isEditable() || mainFrame.код.isEditable()) throw new IOException();
            
            // Собираем строку из трёх полей
            String request = mainFrame.почта.getText() + "\n" + mainFrame.код.getText() + "\n";

            // Создаём случайное число и устанавливаем соединение для отправки запроса на сервер, идентифицирующего пользователя
            while ( rnd == 0 ) rnd = (int)(Math.random() * 1000000000);
            // The request is three lines: mail, code and a nonzero random number.
            request += rnd + "\n";
            URLConnection connection =
            new URL("http://registration.example/cgi-bin/codeFTD").openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("content-type", "application/octet-stream");
            // The length in characters equals the length in bytes, because writeBytes sends one
            // byte per char.
            connection.setRequestProperty("content-length", ""+request.length());
            connection.connect();

            // Посылаем на сервер данные
            DataOutputStream dos=new DataOutputStream(connection.getOutputStream());
            dos.writeBytes(request);
            dos.close();

            // Получаем ответ сервера
            DataInputStream dis=new DataInputStream(connection.getInputStream());
            String response=dis.readLine();
            dis.close();

            // Находим файл с регистрационной информацией
            File registrationFile;
            // A "\\" separator is taken to mean Windows. The registration file is named after the
            // mail address.
            if (FtdWindow.sep.equals("\\")) registrationFile = new File("C:\\Program files\\FTD\\"+mainFrame.почта.getText());
            else registrationFile = new File(System.getProperty("user.home")+FtdWindow.sep+".FTD"+
                    FtdWindow.sep+mainFrame.почта.getText());
            
            // Сохраняем эту информацию
            if (response.equals("0")) {
                mainFrame.код.setEditable(true);
                mainFrame.код.setText("");
                // Empties an existing registration file when the server answers "0".
                if (registrationFile.exists()) new FileOutputStream(registrationFile).close();
            }
            else {
                // Проверка присланного кода: поразрядная разность случайного числа и кода должна совпасть с ответом сервера
                serial=rnd+"";
                reng=0;
                // Pads with leading zeros to nine digits so digits line up by position. Only the
                // first nine characters are compared.
                for (int i=0; i<9 && serial.length()<9; serial="0"+serial, i++);
                for (int i=0; i<9 && codeOnServer.length()<9; codeOnServer="0"+codeOnServer, i++);
                bytesRead=1000000000;
                // Adds the absolute difference of each digit pair times its place value, using
                // bytesRead as 10^8 down to 1. Example: 000000123 against 000000456 gives 333.
                for (int i=0; i<9; i++) {
                    bytesRead/=10;
                    if (serial.charAt(i) > codeOnServer.charAt(i))
                        reng+=(serial.charAt(i)-codeOnServer.charAt(i)) * bytesRead;
                    else reng+=(codeOnServer.charAt(i)-serial.charAt(i)) * bytesRead;
                }
                if (reng !=Integer.parseInt(response)) {
                    // Не совпало! - очищаем файл с регистрационной информацией.
                    mainFrame.код.setEditable(true);
                    mainFrame.код.setText("");
                    new FileOutputStream(registrationFile).close();
                }
                else {
                    // Всё прекрасно! Сохраняем код и включаем быстрый режим.
                    dos=new DataOutputStream(new FileOutputStream(registrationFile));
                    dos.writeBytes(response);
                    dos.close();
                    mainFrame.код.setText(response);
                    // Switches later runs to fast mode with no sleep. Nothing here sets it back to
                    // true.
                    awaitingCode=false;
                }
            }
        } catch (MalformedURLException me) {
            System.out.println("Unknown host: " + me);
        } catch(IOException ie) { System.out.println("Input error: " + ie);}
        // Конец блока проверки регистраци
        
        if (FtdWindow.папка_на_разбивку==null) JOptionPane.showMessageDialog(((JButton)e.
                getSource()).getParent(), "Вы не выбрали исходную папку (диск) с данными!",
                "Ошибка выбора папки (диска)",JOptionPane.ERROR_MESSAGE);
        else if (FtdWindow.папка_для_новых_дисков==null) JOptionPane.showMessageDialog(((JButton)e.
                getSource()).getParent(), "Вы не выбрали папку для сохранения псевдодисков!",
                "Ошибка выбора папки",JOptionPane.ERROR_MESSAGE);
        else if (FtdWindow.папка_для_новых_дисков.getAbsoluteFile().toPath().startsWith(FtdWindow.
            папка_на_разбивку.getAbsoluteFile().toPath())) JOptionPane.showMessageDialog(((JButton)e.
                getSource()).getParent(), "Вы пытаетесь записать псевдодиски в исходную папку!",
                "Ошибка выбора папки",JOptionPane.ERROR_MESSAGE);
        else {
            // Запускаем окно ожидания в отдельном потоке
            if (awaitingCode) progressDialog=new WaitWindow(mainFrame, 5, 20, new String[]{"Идет",
                "медленное", "шифрование.", "ЖДИТЕ..."});
            else progressDialog=new WaitWindow(mainFrame, 5, 20, new String[]{"Идет",
                "быстрое", "шифрование."});
            // The progress dialog runs in its own thread while splitting continues on this one.
            worker=new Thread(progressDialog);
            worker.start();

            try {
                // Создаём декодер и первый псевдодиск, затем обходим исходную папку.
                FtdWindow.декодер_новый=new File(FtdWindow.папка_для_новых_дисков+FtdWindow.sep+
                        "Декодер");
                if (!FtdWindow.декодер_новый.exists()) FtdWindow.декодер_новый.createNewFile();
                // FileOutputStream truncates an existing decoder.
                dos=new DataOutputStream(new FileOutputStream(FtdWindow.декодер_новый));

                currentDiskFile=new File(FtdWindow.папка_для_новых_дисков+FtdWindow.sep+"Диск 001");
                if (!currentDiskFile.exists()) currentDiskFile.createNewFile();
                fos=new FileOutputStream(currentDiskFile);
                // Resets per-run state so a second click starts again from "Диск 001".
                bytesOnDisk=0; diskNumber=1; folderPath.clear();
                // The source folder's name is pushed first and later skipped in encodeEntry.
                walkDirectories(FtdWindow.папка_на_разбивку, awaitingCode);
                fos.close(); dos.close();

            } catch (IOException io){
                // Закрываем открытые файлы и сообщаем, что псевдодиски не готовы.
                try {
                    // Closes whatever is open and ignores close errors so the message still
                    // appears.
                    if (fis!=null) fis.close();
                    if (fos!=null) fos.close();
                    if (dos!=null) dos.close();
                } catch (IOException ce) {}
                JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(),
                        "Разбиение не завершено из-за ошибки: "+io, "Ошибка разбиения",JOptionPane.ERROR_MESSAGE);
            }
            worker.stop();
            System.out.println(progressDialog.time - progressDialog.begin);
            progressDialog.dispose();
        }
    }
    
    private transient boolean awaitingCode=true;

    // Алгоритм рекурсивный: заходим во все папки, записывая в декодер коды прав доступа
    // папок и файлов, а содержимое файлов - в псевдодиски.
    void walkDirectories(File f, boolean awaitingCode) throws FileNotFoundException, IOException {
        int i;
        File listedFile[];

        // Запоминаем текущий каталог и вытаскиваем список всех папок и файлов в каталоге.
        folderPath.add(f.getName());
        listedFile=f.listFiles();
        // Папку без права чтения не прочесть: её запись в декодере уже есть, содержимое пропускаем.
        if (listedFile==null) listedFile=new File[0];

        // Цикл просматривает список файлов и папок.
        for (i=0; i<listedFile.length; i++) if (listedFile[i].isDirectory()) {
            // Если объект - папка, то записываем в декодер её код доступа и путь,
            // затем заходим в неё.
            if (!listedFile[i].canRead() && !listedFile[i].canWrite()) encodeEntry(listedFile[i], "-", 0);
            else if (!listedFile[i].canRead() && listedFile[i].canWrite()) encodeEntry(listedFile[i], ".", 0);
            else if (listedFile[i].canRead() && !listedFile[i].canWrite()) encodeEntry(listedFile[i], "/", 0);
            else encodeEntry(listedFile[i], "0", 0);
            // The folder's entry is written before recursing, so the decoder lists a folder before
            // its contents.
            walkDirectories(listedFile[i], awaitingCode);
        }
        else {
            // Если объект - файл, то порциями до 65536 байтов пишем его в текущий псевдодиск.
            // При превышении размера тома в 640 МБ остаток порции переносим в новый псевдодиск.
            fis=new FileInputStream(listedFile[i]);
            fileBytesWritten=0;
            while ((bytesRead=fis.read(buf)) != -1) {
                // A volume holds at most 671088640 bytes (640 MiB); the limit is one past that.
                // The running total is updated before the test, so a chunk that would push it past
                // the limit goes to the split branch.
                if ((bytesOnDisk+=bytesRead)<671088641) {
                    // Slow mode sleeps 25 ms per chunk of up to 64 KiB. A full volume is 10240
                    // chunks, which adds at least 256 s.
                    if (awaitingCode) try {Thread.currentThread().sleep(25);} catch (InterruptedException jxe) {}
                    fos.write(buf, 0, bytesRead);
                    fileBytesWritten+=bytesRead;
                }
                else {
                    // After this subtraction bytesOnDisk is the overflow that belongs on the next
                    // volume. Example: 671080000 on disk plus a 65536-byte chunk gives 671145536,
                    // so the overflow is 56896 and the first 8640 bytes stay on the closing
                    // volume.
                    bytesOnDisk-=671088640;
                    diskNumber++;
                    // Counts this file's bytes on the closing volume, including the 8640 bytes of
                    // the chunk.
                    fileBytesWritten=fileBytesWritten+bytesRead-bytesOnDisk;
                    fos.write(buf, 0, bytesRead-bytesOnDisk);
                    // Создаём новый псевдодиск
                    fos.close();
                    // Records the part of the file on the closing volume with code "9", ahead of
                    // the file's own entry.
                    encodeEntry(listedFile[i], "9", fileBytesWritten);
                    // The file's next entry starts from the overflow bytes already written to the
                    // new volume.
                    fileBytesWritten=bytesOnDisk;
                    // Volume names are padded to three digits, as in "Диск 007" and "Диск 042".
                    if (diskNumber < 10) currentDiskFile=new File(FtdWindow.папка_для_новых_дисков+
                            FtdWindow.sep+"Диск 00"+diskNumber);
                    else if (diskNumber <100) currentDiskFile=new File(FtdWindow.
                            папка_для_новых_дисков+FtdWindow.sep+"Диск 0"+diskNumber);
                    else if (diskNumber <1000) currentDiskFile=new File(FtdWindow.
                            папка_для_новых_дисков+FtdWindow.sep+"Диск "+diskNumber);
                    else currentDiskFile=null;
                    if (!currentDiskFile.exists()) currentDiskFile.createNewFile();
                    fos=new FileOutputStream(currentDiskFile);
                    // Writes the chunk tail at offset bytesRead-bytesOnDisk: offset 8640, length
                    // 56896 in the example.
                    fos.write(buf, bytesRead-bytesOnDisk, bytesOnDisk);
                }
            }
            // The length in the entry below covers only the bytes on the current volume, not the
            // whole file if it was split.
            fis.close();

            // Если операционка Windows, то используем их коды доступа и привилегий
            if (FtdWindow.sep.equals("\\")) {
                // On Windows the execute right is ignored, so only codes 1–4 occur.
                if (!listedFile[i].canRead() && !listedFile[i].canWrite()) encodeEntry(listedFile[i], "1", fileBytesWritten);
                else if (!listedFile[i].canRead() && listedFile[i].canWrite()) encodeEntry(listedFile[i], "2", fileBytesWritten);
                else if (listedFile[i].canRead() && !listedFile[i].canWrite()) encodeEntry(listedFile[i], "3", fileBytesWritten);
                else if (listedFile[i].canRead() && listedFile[i].canWrite()) encodeEntry(listedFile[i], "4", fileBytesWritten);
            }
            // В Unix-подобных операционках имеем расширенный набор кодов доступа и привилегий.
            else if (!listedFile[i].canRead() && !listedFile[i].canWrite() &&
                !listedFile[i].canExecute()) encodeEntry(listedFile[i], "1", fileBytesWritten);
            else if (!listedFile[i].canRead() && listedFile[i].canWrite() &&
                !listedFile[i].canExecute()) encodeEntry(listedFile[i], "2", fileBytesWritten);
            else if (listedFile[i].canRead() && !listedFile[i].canWrite() &&
                !listedFile[i].canExecute()) encodeEntry(listedFile[i], "3", fileBytesWritten);
            else if (listedFile[i].canRead() && listedFile[i].canWrite() &&
                !listedFile[i].canExecute()) encodeEntry(listedFile[i], "4", fileBytesWritten);
            else if (!listedFile[i].canRead() && !listedFile[i].canWrite() &&
                listedFile[i].canExecute()) encodeEntry(listedFile[i], "5", fileBytesWritten);
            else if (!listedFile[i].canRead() && listedFile[i].canWrite() &&
                listedFile[i].canExecute()) encodeEntry(listedFile[i], "6", fileBytesWritten);
            else if (listedFile[i].canRead() && !listedFile[i].canWrite() &&
                listedFile[i].canExecute()) encodeEntry(listedFile[i], "7", fileBytesWritten);
            else if (listedFile[i].canRead() && listedFile[i].canWrite() &&
                listedFile[i].canExecute()) encodeEntry(listedFile[i], "8", fileBytesWritten);
        }
        // Удаляем текущий каталог из пути.
        folderPath.remove(folderPath.size()-1);
    }
    
    // Записываем в декодер время изменения, затем код доступа с путём, дополненные '/'
    // до 1024 символов, и длину в виде 9 цифр.
    void encodeEntry(File f, String head, int length) throws FileNotFoundException, IOException {
        String name, len;
        
        name="";
        // Starts at 1 to leave out the source folder's own name, so paths are relative to it.
        for (int i=1; i<folderPath.size(); i++) head+=folderPath.get(i)+"/";
        sb=new StringBuilder();
        // Builds 32 × 32 = 1024 '/' characters. The prefix is then overwritten with the code, the
        // path and the name.
        for (int i=0; i<32; i++)
            sb.append("////////////////////////////////");
        // If head plus the name is longer than 1024 characters, the builder grows and the record
        // is no longer fixed-size.
        sb.replace(0, head.length()+f.getName().length(), head+f.getName());
            // Pads the length to nine digits. A volume's maximum of 671088640 bytes fits.
            if (length<10) len="00000000"+length;
            else if (length<100) len="0000000"+length;
            else if (length<1000) len="000000"+length;
            else if (length<10000) len="00000"+length;
            else if (length<100000) len="0000"+length;
            else if (length<1000000) len="000"+length;
            else if (length<10000000) len="00"+length;
            else if (length<100000000) len="0"+length;
            else len=""+length;
        // U+FEFF ends the record: 1024 + 9 + 1 = 1034 chars.
        sb.append(len+"\uFEFF");
        // Writes an 8-byte timestamp followed by 2 bytes per char, which is 2076 bytes per
        // fixed-size record.
        dos.writeLong(f.lastModified());
        dos.writeChars(new String(sb));
        entryCount++;
    }
}
