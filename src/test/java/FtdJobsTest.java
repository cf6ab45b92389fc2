/*
 * Drives every job of FtdWindow through its own buttons, the way a user would, with settings
 * redirected into a per-test temporary home and HTTP sent to a local activation server in the same
 * JVM. The click helper runs a button's handler on the event thread and answers each modal dialog
 * it opens, in order, returning the option-pane texts it saw. FtdWindow keeps the chosen folders
 * in static fields, so setUp clears them, and tests set them directly instead of going through a
 * chooser. split and restore chain together: split leaves the decoder and disk folder selected for
 * the next restore.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

// Каждая работа программы — через окно FtdWindow и нажатия её кнопок, под Xvfb.
public class FtdJobsTest {

    /**
     * Shared by all tests: started once before the class and stopped after it.
     */
    static HttpServer stub;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set as user.home for each test, so ~/.FTD settings files land in the temporary folder and
     * disappear with it.
     */
    File home;
    /**
     * Every window opened by open(), so tearDown can dispose them and no frames pile up between
     * tests.
     */
    List<FtdWindow> windows = new ArrayList<FtdWindow>();

    // Заглушка серверов активации в этой же JVM; программа доходит до неё через прокси.
    @BeforeClass public static void startStub() throws Exception {
        // Port 0 lets the server take any free port; the port actually bound is read back on the
        // next line for the proxy setting.
        stub = ActivationServer.start(0);
        // The program's plain-HTTP requests go through the JVM proxy, so whatever host name they
        // name, they reach this local server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + stub.getAddress().getPort());
    }

    @AfterClass public static void stopStub() { stub.stop(0); }

    @Before public void setUp() throws Exception {
        home = tmp.newFolder("home");
        // This must happen before any window is built, since a new window reads the saved mail and
        // code from the settings folder.
        System.setProperty("user.home", home.getPath());
        // These fields are static, so a value left by one test would carry into the next; nulling
        // them gives each test the "nothing chosen" state.
        FtdWindow.папка_на_разбивку = FtdWindow.папка_для_новых_дисков = null;
        FtdWindow.декодер_на_запуск = FtdWindow.папка_на_запуск = FtdWindow.папка_для_расшифровки = null;
    }

    @After public void tearDown() { for (FtdWindow w : windows) w.dispose(); }

    FtdWindow open() throws Exception {
        FtdWindow[] w = new FtdWindow[1];
        // Built on the event thread; the one-element array carries the result out, because the
        // lambda cannot assign a local variable.
        SwingUtilities.invokeAndWait(() -> w[0] = new FtdWindow("FTD"));
        windows.add(w[0]);
        return w[0];
    }

    // Файл настроек ~/.FTD/<e-mail> с кодом в первой строке.
    File save(String mail, String code) throws Exception {
        // The settings folder is created if missing, and Files.write replaces any earlier content
        // of the file.
        File f = new File(home, ".FTD" + File.separator + mail);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), code.getBytes());
        return f;
    }

    /**
     * Нажимает кнопку на потоке событий, как пользователь, и ждёт конца её обработчика. Каждое
     * открытое им модальное окно получает по порядку свой ответ: JOptionPane — значение (null —
     * закрыть крестиком), JFileChooser — папку (null — отмена). Ответ ставится через invokeLater: закрывать
     * окно с другого потока, пока обработчик ждёт, нельзя. Возвращает «заголовок: текст» каждого
     * JOptionPane.
     */
    static List<String> click(JButton button, Object... answers) throws Exception {
        List<String> seen = new ArrayList<String>();
        // An identity set, so each dialog is answered once even while it stays showing until its
        // queued answer runs.
        Set<Window> handled = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
        CountDownLatch done = new CountDownLatch(1);
        // Counting down in finally ends the wait even if the handler throws.
        SwingUtilities.invokeLater(() -> { try { button.doClick(); } finally { done.countDown(); } });
        long deadline = System.currentTimeMillis() + 60000;
        int next = 0;
        // Polls every 50 ms. The handler returns only after each modal dialog it opened is closed,
        // so this loop keeps answering until then, or fails after 60 seconds.
        while (!done.await(50, TimeUnit.MILLISECONDS)) {
            if (System.currentTimeMillis() > deadline) fail("обработчик не закончился; окна: " + seen);
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing() || !handled.add(w)) continue;
                // Answers are used in the order the dialogs are found; any dialog beyond the given
                // answers gets null, meaning close or cancel.
                Object answer = next < answers.length ? answers[next++] : null;
                JOptionPane pane = find(w, JOptionPane.class);
                if (pane != null) {
                    seen.add(((JDialog) w).getTitle() + ": " + pane.getMessage());
                    // Setting a value closes the pane's dialog; CLOSED_OPTION acts like the
                    // window's close button.
                    SwingUtilities.invokeLater(() -> pane.setValue(answer != null ? answer : JOptionPane.CLOSED_OPTION));
                    continue;
                }
                JFileChooser chooser = find(w, JFileChooser.class);
                SwingUtilities.invokeLater(() -> {
                    if (answer == null) chooser.cancelSelection();
                    else { chooser.setSelectedFile((File) answer); chooser.approveSelection(); }
                });
            }
        }
        return seen;
    }

    /**
     * Depth-first search that checks the component itself before its children; it returns the
     * first match in child order, or null if there is none.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void startFillsAndLocksSavedMailAndCode() throws Exception {
        FtdWindow empty = open();
        assertEquals("", empty.почта.getText());
        assertTrue(empty.почта.isEditable() && empty.код.isEditable() && empty.кнопка_принять.isEnabled());

        // The trailing newline checks that the window shows only the first line of the file as the
        // code.
        save("user@example.org", "123456789\n");
        FtdWindow w = open();
        assertEquals(4, w.панель_с_вкладками.getTabCount());
        assertEquals(Arrays.asList("Создание псевдодисков", "Расшифровка псевдодисков", "О программе", "Пожертвование"),
            Arrays.asList(w.панель_с_вкладками.getTitleAt(0), w.панель_с_вкладками.getTitleAt(1),
                w.панель_с_вкладками.getTitleAt(2), w.панель_с_вкладками.getTitleAt(3)));
        assertEquals("user@example.org", w.почта.getText());
        assertEquals("123456789", w.код.getText());
        assertFalse(w.почта.isEditable() || w.код.isEditable() || w.кнопка_принять.isEnabled());
    }

    @Test public void chooserSetsFolderAndShowsPath() throws Exception {
        FtdWindow w = open();
        File dir = tmp.newFolder("src");
        // The cast passes one null answer (cancel); a bare null would be taken as the whole
        // varargs array.
        click(w.кнопка_выбрать_исходную_папку, (Object) null);
        // After cancel, no folder is stored and the label keeps its text without a path.
        assertEquals(null, FtdWindow.папка_на_разбивку);
        assertEquals("Исходная папка (диск) с данными:", w.путь_исходной_папки.getText());

        click(w.кнопка_выбрать_исходную_папку, dir);
        assertEquals(dir.getAbsoluteFile(), FtdWindow.папка_на_разбивку.getAbsoluteFile());
        assertEquals("Исходная папка (диск) с данными: " + dir.getAbsolutePath(), w.путь_исходной_папки.getText());
    }

    @Test public void splitWritesDecoderAndDiskAfterLicenceRefusal() throws Exception {
        File src = tmp.newFolder("src"), sub = new File(src, "sub");
        sub.mkdir();
        // Each file is filled with a different single byte, so counting byte values in the disk
        // shows how much of each file it holds.
        Files.write(new File(src, "a").toPath(), bytes('a', 100));
        Files.write(new File(src, "b").toPath(), bytes('b', 70000));
        Files.write(new File(sub, "c").toPath(), bytes('c', 300));
        File registration = save("user@example.org", "123456789");
        FtdWindow w = open();
        FtdWindow.папка_на_разбивку = src;

        File disks = tmp.newFolder("disks");
        FtdWindow.папка_для_новых_дисков = disks;
        assertEquals(Arrays.asList(), click(w.разбить));
        // Заглушка лицензии всегда отказывает: код стёрт, файл настроек пуст, разбиение всё равно идёт.
        assertEquals("", w.код.getText());
        assertTrue(w.код.isEditable());
        assertEquals(0, registration.length());
        // The decoder is checked for this exact length.
        assertEquals(4 * 2076, new File(disks, "Декодер").length());
        byte[] disk = Files.readAllBytes(new File(disks, "Диск 001").toPath());
        int[] counts = new int[128];
        // The counts are 100, 70000 and 300, and the total length is 70400, their sum, so the disk
        // holds exactly the three files' bytes and nothing else.
        for (byte b : disk) counts[b]++;
        assertArrayEquals(new int[]{100, 70000, 300}, Arrays.copyOfRange(counts, 'a', 'd'));
        assertEquals(70400, disk.length);

        // The target lies inside the source tree; the split is refused, and sub still holds only
        // "c", so nothing was written there.
        FtdWindow.папка_для_новых_дисков = sub;
        assertEquals(Arrays.asList("Ошибка выбора папки: Вы пытаетесь записать псевдодиски в исходную папку!"),
            click(w.разбить));
        assertEquals(1, sub.list().length);

        // Сокет в исходной папке не прочесть: разбиение прерывается с сообщением, а следующее
        // разбиение src даёт тот же декодер, что и первое.
        File broken = tmp.newFolder("broken");
        // A Unix domain socket file in the source folder cannot be read as a regular file, which
        // makes the split stop with an error.
        try (ServerSocketChannel socket = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            socket.bind(UnixDomainSocketAddress.of(new File(broken, "socket").toPath()));
            FtdWindow.папка_на_разбивку = broken;
            FtdWindow.папка_для_новых_дисков = tmp.newFolder();
            List<String> seen = click(w.разбить);
            assertEquals(1, seen.size());
            assertTrue(seen.get(0), seen.get(0).startsWith("Ошибка разбиения: Разбиение не завершено из-за ошибки"));
        }
        // After the failed run, a new split of the same source must yield a byte-identical
        // decoder.
        File again = split(w, src);
        assertArrayEquals(Files.readAllBytes(new File(disks, "Декодер").toPath()),
            Files.readAllBytes(new File(again, "Декодер").toPath()));
    }

    // Разбивает src кнопкой РАЗБИТЬ; «Декодер» и «Диск 001» выбираются во вкладке расшифровки.
    File split(FtdWindow w, File src) throws Exception {
        File disks = tmp.newFolder();
        FtdWindow.папка_на_разбивку = src;
        FtdWindow.папка_для_новых_дисков = disks;
        assertEquals(Arrays.asList(), click(w.разбить));
        // Leaves the new folder selected for the next restore, both as the decoder's folder and as
        // the disks' folder.
        FtdWindow.декодер_на_запуск = FtdWindow.папка_на_запуск = disks;
        return disks;
    }

    // Восстанавливает кнопкой ВОССТ в новую папку.
    File restore(FtdWindow w) throws Exception {
        File out = tmp.newFolder();
        FtdWindow.папка_для_расшифровки = out;
        assertEquals(Arrays.asList(), click(w.восстановить));
        return out;
    }

    static void assertSameTree(File expected, File actual) throws Exception {
        // The names are sorted before comparing, because File.list gives no fixed order.
        String[] names = expected.list(), got = actual.list();
        Arrays.sort(names);
        Arrays.sort(got);
        assertArrayEquals(actual.getPath(), names, got);
        for (String name : names) {
            File e = new File(expected, name), a = new File(actual, name);
            assertEquals(name, e.isDirectory(), a.isDirectory());
            if (e.isDirectory()) assertSameTree(e, a);
            else {
                assertArrayEquals(name, Files.readAllBytes(e.toPath()), Files.readAllBytes(a.toPath()));
                // The executable bit and modification time must survive the round trip, not just
                // the content.
                assertEquals(name, e.canExecute(), a.canExecute());
                assertEquals(name, e.lastModified(), a.lastModified());
            }
        }
    }

    // Папка из n случайных файлов по size байтов.
    File folder(String name, int n, int size) throws Exception {
        File dir = tmp.newFolder(name);
        // Each file is seeded by its index, so files differ from one another but are the same on
        // every run.
        for (int i = 0; i < n; i++) Files.write(new File(dir, "f" + i).toPath(), random(size, i));
        return dir;
    }

    @Test public void restoreGivesBackTheSplitTree() throws Exception {
        // The tree covers a subfolder, an empty file, an executable script, and a file given a
        // fixed old modification time.
        File tree = tmp.newFolder("tree"), sub = new File(tree, "sub");
        sub.mkdir();
        Files.write(new File(sub, "data").toPath(), random(100000, 1));
        new File(tree, "empty").createNewFile();
        File exec = new File(tree, "run.sh"), old = new File(tree, "old.txt");
        Files.write(exec.toPath(), "#!/bin/sh\n".getBytes());
        exec.setExecutable(true);
        Files.write(old.toPath(), random(5000, 2));
        old.setLastModified(978307200000L);
        FtdWindow w = open();
        // Два файла ровно по 65536 байтов и три по 70000: остаток буфера переходит к следующему файлу.
        for (File src : new File[]{tree, folder("twins", 2, 65536), folder("three", 3, 70000)}) {
            split(w, src);
            assertSameTree(src, restore(w));
        }
    }

    @Test public void restoreAgainInOneWindow() throws Exception {
        File src = folder("src", 3, 70000);
        FtdWindow w = open();
        split(w, src);
        // The restore folder is still null from setUp, so the first click only shows a message.
        assertEquals(Arrays.asList("Ошибка выбора папки распаковки данных: Вы не выбрали папку для распаковки данных с псевдодисков!"),
            click(w.восстановить));
        // Two restores in a row from the same decoder must both give the full tree.
        assertSameTree(src, restore(w));
        assertSameTree(src, restore(w));

        // Декодер без конца последней записи: расшифровка сообщает об ошибке.
        try (RandomAccessFile decoder = new RandomAccessFile(new File(FtdWindow.декодер_на_запуск, "Декодер"), "rw")) {
            // Cutting 1000 bytes off the decoder's end leaves the last record incomplete.
            decoder.setLength(decoder.length() - 1000);
        }
        FtdWindow.папка_для_расшифровки = tmp.newFolder();
        List<String> seen = click(w.восстановить);
        assertEquals(1, seen.size());
        assertTrue(seen.get(0), seen.get(0).startsWith("Ошибка расшифровки дисков!: Расшифровка не завершена из-за ошибки"));
    }

    @Test public void mailRequestRegistersLowerCasedAddress() throws Exception {
        FtdWindow w = open();
        // An address without "@" is refused, and the field stays editable.
        w.почта.setText("user.example.org");
        assertEquals(Arrays.asList("Ошибка ввода e-mail: Адрес введенного почтового ящика не корректен!"),
            click(w.кнопка_запрос));
        assertTrue(w.почта.isEditable());

        w.почта.setText("User@Example.org");
        assertEquals(Arrays.asList("Отравка письма: На указанный Вами почтовый ящик отправлено письмо с информацией!"),
            click(w.кнопка_запрос));
        // The mixed-case address is lowercased, then locked, and the settings file is named after
        // the lowercased form.
        assertEquals("user@example.org", w.почта.getText());
        assertFalse(w.почта.isEditable());
        assertTrue(new File(home, ".FTD" + File.separator + "user@example.org").isFile());
    }

    @Test public void activationCodeIsSavedAndLocked() throws Exception {
        File registration = save("user@example.org", "");
        FtdWindow w = open();
        w.код.setText("12ab");
        // "12ab" contains letters and is refused; the nine-digit code that follows is accepted.
        assertEquals(Arrays.asList("Ошибка ввода данных: Код активации недопустим!"), click(w.кнопка_принять));
        assertTrue(w.код.isEditable());

        w.код.setText("123456789");
        assertEquals(Arrays.asList("Запись авторизационных данных: Код активации успешно принят!"),
            click(w.кнопка_принять));
        // The code is written exactly as typed, with no trailing newline.
        assertEquals("123456789", new String(Files.readAllBytes(registration.toPath())));
        assertFalse(w.код.isEditable() || w.кнопка_принять.isEnabled());
    }

    static byte[] random(int n, long seed) {
        byte[] b = new byte[n];
        // The same seed always gives the same bytes, so generated files repeat from run to run.
        new Random(seed).nextBytes(b);
        return b;
    }

    static byte[] bytes(char c, int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) c);
        return b;
    }
}
