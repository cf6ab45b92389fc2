/*
 * Restores files from a series of volume files ("Диск 001", "Диск 002", …) using an index file
 * named "Декодер", when the attached button is pressed. actionPerformed checks the three folders
 * chosen in FtdWindow and shows a WaitWindow on its own thread. It then reads the index record by
 * record; each record gives a modification time, a flag, a path and a byte length. The matching
 * bytes are copied in order out of the concatenated volumes into the extract folder. Progress
 * state lives in fields shared across records: the 64 KiB read buffer, its offset, its leftover
 * count and the bytes read from the current volume.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Works as a button listener whose whole job runs inside actionPerformed, so the fields below
 * carry state from one index record to the next during a run.
 */
class DiskImageExtractor implements ActionListener { 
File currentFile, diskFile, decoderFile;
FileInputStream diskInput;
FileOutputStream fileOutput;
RandomAccessFile indexFile;
/**
 * Holds up to 1023 UTF-16 characters of the path field, and is reused for the 9 characters of the
 * length field.
 */
char[] charBuffer = new char[1023];
int count, diskNumber = 1;
/**
 * Read buffer for volume data; bytes past the end of one file stay here for the following records,
 * located by bufferOffset and surplus.
 */
byte[] byteBuffer = new byte[65536];
/**
 * fileBytesWritten counts bytes of the current file written so far, surplus counts bytes still
 * waiting in byteBuffer for later files, and bytesOnDisk counts bytes read from the current
 * volume.
 */
int bytesRead, dialogResult, fileLength, fileBytesWritten = 0, bufferOffset = 0, surplus = 0, bytesOnDisk = 0;
long recordIndex, time = 0;
/**
 * Flag of the current record: below '1' makes a folder, '1' to '8' pick permissions, and '9' makes
 * the next record append to the same file.
 */
char permissionFlag = '0';
boolean append = false;
String fileName;
FtdWindow mainForm;
WaitWindow progressDialog;
Thread worker;
/**
 * Keeps the main window, which later owns the progress window.
 */
DiskImageExtractor(FtdWindow mainForm){ //Конструктор
this.mainForm = mainForm; }

/**
 * Joins name onto base and compares canonical paths, so a name containing ".." that leads out of
 * base raises an IOException. The separator is added to the prefix so that base /out accepts
 * /out/a but not /outside/a.
 */
private File resolveInside(File base, String name) throws IOException{
	File target = new File(base.getAbsolutePath()+FtdWindow.sep+name);
	String basePath = base.getCanonicalPath();
	String targetPath = target.getCanonicalPath();
	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
		throw new IOException("Путь выходит за пределы папки распаковки: " + name);
	return target;}

public void actionPerformed(ActionEvent e){
// Each missing choice or file shows an error and returns before the progress window starts.
if (FtdWindow.декодер_на_запуск == null){
	JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(),
	"Вы не выбрали папку (диск) с файлом \"Декодер\"!",
	"Ошибка выбора папки (диска) с файлом \"Декодер\"",JOptionPane.ERROR_MESSAGE); return;}
else
	decoderFile = new File(FtdWindow.декодер_на_запуск.getAbsolutePath()+FtdWindow.sep+"Декодер");
if (!decoderFile.exists()){
	JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(),
	"В выбранной папке (диске) файл \"Декодер\" отсутствует!",
	"Ошибка выбора папки (диска) с файлом \"Декодер\"",JOptionPane.ERROR_MESSAGE); return;}
if (FtdWindow.папка_на_запуск == null){
	JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(),
	"Вы не выбрали папку (диск) с файлом \"Диск 001\"!",
	"Ошибка выбора папки (диска) с файлом \"Диск 001\"",JOptionPane.ERROR_MESSAGE); return;}
else
	diskFile = (new File(FtdWindow.папка_на_запуск.getAbsolutePath() + FtdWindow.sep + "Диск 001"));
if (!diskFile.exists()){
	JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(),
	"В выбранной папке (диске) файл \"Диск 001\" отсутствует!",
	"Ошибка выбора папки (диска) с файлом \"Диск 001\"",JOptionPane.ERROR_MESSAGE); return;}
if (FtdWindow.папка_для_расшифровки == null){
	JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(),
	"Вы не выбрали папку для распаковки данных с псевдодисков!",
	"Ошибка выбора папки распаковки данных",JOptionPane.ERROR_MESSAGE); return;}
progressDialog = new WaitWindow(mainForm, 5, 20, new String[]{"Идет","расшифровка","данных","с псевдодисков."});
worker = new Thread(progressDialog);
worker.start();
try{//Обработка перехода к следующему диску при расшифровки файла, находящегося на двух дисках.
	indexFile = new RandomAccessFile(decoderFile,"r");// Открываем индексный файл с именами файлов
	recordIndex = 0;
	// All shared counters are reset so that another press starts again from the first volume and
	// the first record.
	diskNumber = 1; bytesOnDisk = 0; fileBytesWritten = 0; bufferOffset = 0; surplus = 0; permissionFlag = '0';
	diskInput = new FileInputStream(diskFile);
	do{
		// A '9' flag on the previous record means its file continues in this one, so this record's
		// stream opens in append mode.
		if (permissionFlag == '9')
			append = true;
		time = indexFile.readLong();
		permissionFlag = indexFile.readChar();
		// '/' becomes the platform separator, and two separators in a row end the path, so count
		// excludes both; for "dir//" the break comes at i=4 and count is 3. Without such a pair
		// all 1023 characters are used.
		for (int i = 0; i < 1023; i++){
			charBuffer[i] = indexFile.readChar();
			if (charBuffer[i] == '/'){
				charBuffer[i] = FtdWindow.sep.charAt(0);}
			if (charBuffer[i] == FtdWindow.sep.charAt(0) && charBuffer[i-1] == FtdWindow.sep.charAt(0)){
				count = i-1; break;}
			else
				count = 1023;}
		fileName = new String (charBuffer, 0, count);
		// Чтение длины файла (9 символов)
		indexFile.seek((recordIndex*1038*2)+2056);
		for (int i = 0; i < 9; i++)
			charBuffer[i] = indexFile.readChar(); 
		fileLength = Integer.parseInt(new String (charBuffer, 0, 9));
		// The marker is the last char of the 2076-byte record, at byte 2074; any other value stops
		// the whole loop.
		indexFile.seek((recordIndex*1038*2)+2074);
		if (indexFile.readChar() != 65279)//"Кодовая точка" U+FEFF, отвечающая за признак записи, указывающей на существование файла
			break;
			// After the marker is read the file pointer is already at the next record, and this
			// increment keeps the seek offsets above in step with it.
			recordIndex++;
			// если файл не существует, то создаем его
			if (permissionFlag < '1'){
				currentFile = resolveInside(FtdWindow.папка_для_расшифровки, fileName);
				if (!currentFile.exists())
					currentFile.mkdir();} //Если в индексном файле встречается название папки, то создается директория (папка)
			else{
				// Both branches resolve the name inside the extract folder; the file is created
				// empty before its data is written.
				currentFile = resolveInside(FtdWindow.папка_для_расшифровки, fileName);
				if (!currentFile.exists())
					currentFile.createNewFile();}
			if (permissionFlag > '0'){
				fileOutput = new FileOutputStream(currentFile, append);// текущий файл для записи в него данных
				// With no leftover bytes, volume data is read in 64 KiB chunks until the file is
				// complete. For length 100000, the first 65536 bytes are written whole; the second
				// chunk brings 131072 > 100000, so 34464 bytes are written, surplus becomes 31072
				// and bufferOffset 34464.
				if (surplus == 0){
					while ((bytesRead = diskInput.read(byteBuffer)) != -1){
						bytesOnDisk += bytesRead;
						if ((fileBytesWritten+bytesRead) > fileLength){
							surplus = ((fileBytesWritten+bytesRead)-fileLength);
							fileOutput.write(byteBuffer, bufferOffset, (fileLength-fileBytesWritten));
							fileBytesWritten = 0;
							bufferOffset = (bytesRead-surplus);
							break;}
						else if ((fileBytesWritten + bytesRead) == fileLength){
							fileBytesWritten = 0;
							fileOutput.write(byteBuffer, bufferOffset, bytesRead);
							break;}
						else{
							fileBytesWritten += bytesRead;
							fileOutput.write(byteBuffer, bufferOffset, 65536);
						}}}
				else if (surplus > 0 && surplus < fileLength){//если после предыдущего прохода остался необработанный остаток. 
					// The leftover bytes start the file, then reading resumes at offset 0; with
					// 11072 leftovers and length 50000, 38928 more bytes come from the volume.
					fileOutput.write(byteBuffer, bufferOffset, surplus);
					fileBytesWritten = surplus;
					bufferOffset = 0;
					surplus = 0;
					while ((bytesRead = diskInput.read(byteBuffer))!= -1){
						bytesOnDisk += bytesRead;
						if ((fileBytesWritten+bytesRead) > fileLength){
							surplus = ((fileBytesWritten+bytesRead)-fileLength);
							fileOutput.write(byteBuffer, bufferOffset, (fileLength-fileBytesWritten));
							fileBytesWritten = 0;
							bufferOffset = (bytesRead-surplus);
							break;}
						else{
							fileBytesWritten += bytesRead;
							fileOutput.write(byteBuffer, bufferOffset, bytesRead);
						}}}
				else if (surplus > 0 && surplus == fileLength){
					fileOutput.write(byteBuffer, bufferOffset, surplus);
					bufferOffset = 0;
					surplus = 0;}
				else if (surplus > 0 && surplus > fileLength){
					fileOutput.write(byteBuffer, bufferOffset, fileLength);
					bufferOffset += fileLength;
					surplus -= fileLength;}
				fileOutput.close();
				// Установка прав доступа в Windows (без признака исполнения)
				if (permissionFlag == '1' && FtdWindow.sep.equals("\\")){
					currentFile.setReadable(false);
					currentFile.setWritable(false);}
				else if (permissionFlag == '2' && FtdWindow.sep.equals("\\")){
					currentFile.setReadable(false);
					currentFile.setWritable(true);}
				else if (permissionFlag == '3' && FtdWindow.sep.equals("\\")){
					currentFile.setReadable(true);
					currentFile.setWritable(false);}
				else if (permissionFlag == '4' && FtdWindow.sep.equals("\\")){
					currentFile.setReadable(true);
					currentFile.setWritable(true);}
				else if (permissionFlag == '5' && FtdWindow.sep.equals("\\")){
					currentFile.setReadable(false);
					currentFile.setWritable(false);}
				else if (permissionFlag == '6' && FtdWindow.sep.equals("\\")){
					currentFile.setReadable(false);
					currentFile.setWritable(true);}
				else if (permissionFlag == '7' && FtdWindow.sep.equals("\\")){
					currentFile.setReadable(true);
					currentFile.setWritable(false);}
				else if (permissionFlag == '8' && FtdWindow.sep.equals("\\")){
					currentFile.setReadable(true);
					currentFile.setWritable(true);}
				// Установка прав доступа в остальных системах (с признаком исполнения)
				else if (permissionFlag == '1'){
					currentFile.setReadable(false);
					currentFile.setWritable(false);
					currentFile.setExecutable(false);}
				else if (permissionFlag == '2'){
					currentFile.setReadable(false);
					currentFile.setWritable(true);
					currentFile.setExecutable(false);}
				else if (permissionFlag == '3'){
					currentFile.setReadable(true);
					currentFile.setWritable(false);
					currentFile.setExecutable(false);}
				else if (permissionFlag == '4'){
					currentFile.setReadable(true);
					currentFile.setWritable(true);
					currentFile.setExecutable(false);}
				else if (permissionFlag == '5'){
					currentFile.setReadable(false);
					currentFile.setWritable(false);
					currentFile.setExecutable(true);}
				else if (permissionFlag == '6'){
					currentFile.setReadable(false);
					currentFile.setWritable(true);
					currentFile.setExecutable(true);}
				else if (permissionFlag == '7'){
					currentFile.setReadable(true);
					currentFile.setWritable(false);
					currentFile.setExecutable(true);}
				else if (permissionFlag == '8'){
					currentFile.setReadable(true);
					currentFile.setWritable(true);
					currentFile.setExecutable(true);}
				currentFile.setLastModified(time);// Установка исходного времени модификации файла
				// Append mode applies to one file only, and is set again only after another '9'
				// record.
				append = false;
				// A full disk volume holds 671088640 bytes (640 × 1024 × 1024). Once that many
				// bytes have been read and none of them is left over in byteBuffer, the counters
				// reset and the next volume is opened.
				if (bytesOnDisk == 671088640 && surplus == 0){
					bytesOnDisk = 0;
					surplus = 0;
					bufferOffset = 0;
					fileBytesWritten = 0;
					diskInput.close();
					diskNumber++;
					// Volume names are padded to three digits: 2 gives "Диск 002", 10 gives "Диск
					// 010", 100 gives "Диск 100".
					if (diskNumber < 10)
						diskFile = new File(FtdWindow.папка_на_запуск.getAbsolutePath()+FtdWindow.sep+"Диск 00"+diskNumber);
					else if (diskNumber < 100)
						diskFile = new File(FtdWindow.папка_на_запуск.getAbsolutePath()+FtdWindow.sep+"Диск 0"+diskNumber);
					else
						diskFile = new File(FtdWindow.папка_на_запуск.getAbsolutePath()+FtdWindow.sep+"Диск "+diskNumber);
					// The user is asked until the next volume exists; "Продолжить" checks again,
					// while "Отмена" or closing the dialog closes the index and throws
					// InterruptedIOException to leave the loop.
					while(!diskFile.exists()){
					dialogResult = JOptionPane.showOptionDialog(
					((JButton)e.getSource()).getParent(),
					"Вставьте диск с файлом "+diskFile.getName()+" и нажмите \"Продолжить\"","Ожидание файла "+diskFile.getName(),
					JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE,null,
					new String[]{"Продолжить", "Отмена"},"Продолжить");
					switch(dialogResult){
						case JOptionPane.NO_OPTION:
						 case JOptionPane.CLOSED_OPTION:
							JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(),
							"Невозможно продолжить расшифровку ввиду отсутствия файла "+diskFile.getAbsolutePath(),
							"Ошибка расшифровки дисков!",JOptionPane.ERROR_MESSAGE);
						  indexFile.close();
					     throw new InterruptedIOException();}}
					diskInput = new FileInputStream(diskFile);}}}
while(recordIndex*1038*2 != indexFile.length());
	// Reached when the read position lands exactly on the end of the index or the marker check
	// breaks out.
	diskInput.close();
	indexFile.close();}// Закрываем файл с индексной информацией
catch (InterruptedIOException ie){} // Отмена на запросе диска: сообщение уже показано
catch (IOException ie){ // Ловим ошибки ввода-вывода: закрываем открытые файлы и сообщаем об ошибке
	// Reached for any other IOException, such as an EOFException from a short index or the
	// out-of-folder error from resolveInside; the streams are closed and errors from closing are
	// ignored.
	try{
		if (fileOutput != null) fileOutput.close();
		if (diskInput != null) diskInput.close();
		if (indexFile != null) indexFile.close();}
	catch (IOException ce){}
	JOptionPane.showMessageDialog(((JButton)e.getSource()).getParent(),
	"Расшифровка не завершена из-за ошибки: "+ie,
	"Ошибка расшифровки дисков!",JOptionPane.ERROR_MESSAGE);}
// Runs after a normal end, a cancel or an I/O error, stopping the progress thread and printing the
// difference of the progress window's time and begin fields.
worker.stop();
System.out.println(progressDialog.time-progressDialog.begin);
progressDialog.dispose();}}
