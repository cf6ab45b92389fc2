/*
 * Builds and shows the program's one window: a frame half the size of the screen with four tabs.
 * Two tabs hold path fields and buttons, one shows read-only help text, and one shows explanatory
 * text plus e-mail and code inputs. Every widget is placed by hand with setBounds on null layouts,
 * measured in thirtieths of the frame size. Each button gets a listener built from this frame or
 * from the field next to it. Before the window is shown, the constructor looks for a per-user
 * directory and, if it holds a file, fills and locks the e-mail and code fields from it.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Widget fields have package access, so any class in the same package that holds a reference to
 * this frame can read or change them.
 */
public class FtdWindow extends JFrame {
	
	/**
	 * The File fields and sep are static, so there is one shared copy for the whole program, and
	 * they are public so any class can reach them. Nothing in this class assigns the File fields,
	 * so they stay null until other code sets them.
	 */
	public static File 	декодер_новый = null
					;
	public static File	папка_на_разбивку		= null
					,	папка_для_новых_дисков	= null
					;
	public static File	декодер_на_запуск		= null
					;
	public static File	папка_на_запуск			= null
					,	папка_для_расшифровки		= null
					;
	/**
	 * The platform's path separator; the constructor also uses it to tell Windows ("\\") from
	 * other systems.
	 */
	public static String 	sep = System.getProperty("file.separator")
					;
	/**
	 * Screen rectangle captured once in the constructor; it sizes the frame and later the tabbed
	 * pane.
	 */
	Rectangle bounds;

	/**
	 * SCROLL_TAB_LAYOUT keeps all tabs on one row with scroll arrows instead of wrapping them onto
	 * extra rows.
	 */
	JTabbedPane панель_с_вкладками = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

	/**
	 * One panel per tab, in the order they are added: p1 splitting, p2 decoding, p3 about, p4
	 * donation; each is switched to a null layout in the constructor.
	 */
	JPanel p1 = new JPanel()
		 , p2 = new JPanel()
		 , p3 = new JPanel()
		 , p4 = new JPanel()
		 ;
	/**
	 * Most of these text fields act as captions: the constructor makes them non-editable and
	 * transparent.
	 */
	JTextField предупреждение = new JTextField("ДЛЯ КОРРЕКТНОЙ РАБОТЫ ПРОГРАММЫ ТРЕБУЕТСЯ ПОКЛЮЧЕНИЕ К СЕТИ INTERNET!");
	JTextField путь_исходной_папки = new JTextField("Исходная папка (диск) с данными:");
	JButton кнопка_выбрать_исходную_папку = new JButton("ВЫБРАТЬ");
	JTextField путь_целевой_папки = new JTextField("Папка для готовых псевдодисков:");
	JButton кнопка_выбрать_целевую_папку  = new JButton("ВЫБРАТЬ");
	JTextField пояснение_по_разбивке = new JTextField("Чтобы разбить исходную папку на диски нажмите кнопку \"РАЗБИТЬ\"");
	JButton разбить = new JButton("РАЗБИТЬ");
	JTextField путь_к_папке_с_декодером = new JTextField("Путь к файлу \"Декодер\":");
	JButton кнопка_выбрать_декодер = new JButton("ВЫБРАТЬ");
	JTextField путь_к_папке_с_дисками = new JTextField("Путь к файлу \"Диск 001\":");
	JButton кнопка_выбрать_диск = new JButton("ВЫБРАТЬ");
	JTextField путь_к_папке_восстановления = new JTextField("Папка для расшифровки данных:");
	JButton кнопка_выбрать_папку_восстановления  = new JButton("ВЫБРАТЬ");
	JTextField пояснение_по_восстановлению = new JTextField("Чтобы восстановить файлы с псевдодисков нажмите кнопку \"ВОССТ\"");
	JButton восстановить = new JButton("ВОССТ");
	JTextArea		поле_о_программе = new JTextArea();
	/**
	 * sp3 wraps the about text; line wrap is turned on for the area, so long lines fold instead of
	 * needing the horizontal bar that is turned off here.
	 */
	JScrollPane		sp3 = new JScrollPane(поле_о_программе, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	JTextArea		поле_приобрести = new JTextArea();
	JScrollPane		sp4 = new JScrollPane(поле_приобрести, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	JLabel метка_почта = new JLabel("E-mail:", SwingConstants.CENTER);
	/**
	 * почта and код are the only fields the user can type into, and the constructor may lock both
	 * from the saved file.
	 */
	JTextField почта = new JTextField();
	JButton кнопка_запрос = new JButton("ЗАПРОС");
	JLabel метка_код = new JLabel("Код:", SwingConstants.CENTER);
	JTextField код = new JTextField();
	JButton кнопка_принять = new JButton("ПРИНЯТЬ");
	
	FtdWindow(String title) {
		super(title);
		Container contentPane = getContentPane();
		// With a null layout nothing is sized automatically, so a component added without
		// setBounds would have zero size and stay invisible.
		contentPane.setLayout(null);

		// The frame is centred at half the screen size; with a 1920x1080 screen it goes to (480,
		// 270) with size 960x540.
		bounds = this.getGraphicsConfiguration().getBounds();
		this.setBounds(bounds.width/4, bounds.height/4, bounds.width/2, bounds.height/2);
		
		// Font size follows the frame height, so the text scales with the screen; 540 / 36 gives
		// 15.
		Font font = new Font(null, Font.ITALIC,this.getSize().height/36);
		Border border = new LineBorder(Color.black, 1);
		Color colorBackground = new Color(100, 255, 150);
		
		//	Р А З Б И В К А
		
		предупреждение.setBounds(this.getSize().width/30, this.getSize().height/30, this.getSize().width/30*28, this.getSize().height/6);
		предупреждение.setFont(new Font(null, Font.BOLD,this.getSize().height/36));
		предупреждение.setHorizontalAlignment(SwingConstants.CENTER);
		предупреждение.setEditable(false);
		предупреждение.setOpaque(false);
		p1.add(предупреждение);

		// Rows sit at 7, 13 and 19 thirtieths of the height and are height/6 tall; each button
		// starts one thirtieth lower and is height/9 tall, so it fits inside its row. With a
		// height of 540 this gives a row at y=126, height 90, and a button at y=144, height 60.
		// Division happens before multiplication, so a width of 1000 puts buttons at 33*26 = 858,
		// not 866.
		путь_исходной_папки.setBounds(this.getSize().width/30, this.getSize().height/30*7, this.getSize().width/30*24, this.getSize().height/6);
		путь_исходной_папки.setFont(font);
		путь_исходной_папки.setEditable(false);
		путь_исходной_папки.setOpaque(false);
		p1.add(путь_исходной_папки);
		
		кнопка_выбрать_исходную_папку.setBounds(this.getSize().width/30*26, this.getSize().height/30*8, this.getSize().width/30*3, this.getSize().height/9);
		кнопка_выбрать_исходную_папку.setFont(font);
		кнопка_выбрать_исходную_папку.setBorder(border);
		кнопка_выбрать_исходную_папку.setBackground(colorBackground);
		кнопка_выбрать_исходную_папку.setEnabled(true);
		// Each of the five file-chooser listeners gets its own number from 1 to 5, a dialog title
		// and the caption field beside its button.
		кнопка_выбрать_исходную_папку.addActionListener(new FileChooserListener(1, "Выбрать исходную папку для разбиения на диски", путь_исходной_папки));
		p1.add(кнопка_выбрать_исходную_папку);

		путь_целевой_папки.setBounds(this.getSize().width/30, this.getSize().height/30*13, this.getSize().width/30*24, this.getSize().height/6);
		путь_целевой_папки.setFont(font);
		путь_целевой_папки.setEditable(false);
		путь_целевой_папки.setOpaque(false);
		p1.add(путь_целевой_папки);
		
		кнопка_выбрать_целевую_папку.setBounds(this.getSize().width/30*26, this.getSize().height/30*14, this.getSize().width/30*3, this.getSize().height/9);
		кнопка_выбрать_целевую_папку.setFont(font);
		кнопка_выбрать_целевую_папку.setBorder(border);
		кнопка_выбрать_целевую_папку.setBackground(colorBackground);
		кнопка_выбрать_целевую_папку.setEnabled(true);
		кнопка_выбрать_целевую_папку.addActionListener(new FileChooserListener(2, "Выбрать папку для готовых псевдодисков", путь_целевой_папки));
		p1.add(кнопка_выбрать_целевую_папку);

		пояснение_по_разбивке.setBounds(this.getSize().width/30, this.getSize().height/30*19, this.getSize().width/30*24, this.getSize().height/6);
		пояснение_по_разбивке.setFont(font);
		пояснение_по_разбивке.setEditable(false);
		пояснение_по_разбивке.setOpaque(false);
		p1.add(пояснение_по_разбивке);

		разбить.setBounds(this.getSize().width/30*26, this.getSize().height/30*20, this.getSize().width/30*3, this.getSize().height/9);
		разбить.setFont(font);
		разбить.setBorder(border);
		разбить.setBackground(colorBackground);
		разбить.setEnabled(true);
		// The split action receives the frame itself rather than a single field.
		разбить.addActionListener(new DiskSplitAction(this));
		p1.add(разбить);
		
		p1.setLayout(null);
		p1.setOpaque(true);
		p1.setBackground(new Color(180, 255, 180));
		// Tabs appear in the order they are added, so this one is first.
		панель_с_вкладками.add("Создание псевдодисков", p1);
		
		//	Р А С Ш И Ф Р О В К А

		путь_к_папке_с_декодером.setBounds(this.getSize().width/30, this.getSize().height/30, this.getSize().width/30*24, this.getSize().height/6);
		путь_к_папке_с_декодером.setFont(font);
		путь_к_папке_с_декодером.setEditable(false);
		путь_к_папке_с_декодером.setOpaque(false);
		p2.add(путь_к_папке_с_декодером);
		
		кнопка_выбрать_декодер.setBounds(this.getSize().width/30*26, this.getSize().height/30*2, this.getSize().width/30*3, this.getSize().height/9);
		кнопка_выбрать_декодер.setFont(font);
		кнопка_выбрать_декодер.setBorder(border);
		кнопка_выбрать_декодер.setBackground(colorBackground);
		кнопка_выбрать_декодер.setEnabled(true);
		кнопка_выбрать_декодер.addActionListener(new FileChooserListener(3, "Укажите папку (диск) с файлом \"Декодер\"", путь_к_папке_с_декодером));
		p2.add(кнопка_выбрать_декодер);

		путь_к_папке_с_дисками.setBounds(this.getSize().width/30, this.getSize().height/30*7, this.getSize().width/30*24, this.getSize().height/6);
		путь_к_папке_с_дисками.setFont(font);
		путь_к_папке_с_дисками.setEditable(false);
		путь_к_папке_с_дисками.setOpaque(false);
		p2.add(путь_к_папке_с_дисками);

		кнопка_выбрать_диск.setBounds(this.getSize().width/30*26, this.getSize().height/30*8, this.getSize().width/30*3, this.getSize().height/9);
		кнопка_выбрать_диск.setFont(font);
		кнопка_выбрать_диск.setBorder(border);
		кнопка_выбрать_диск.setBackground(colorBackground);
		кнопка_выбрать_диск.setEnabled(true);
		кнопка_выбрать_диск.addActionListener(new FileChooserListener(4, "Укажите папку (диск) с файлом \"Диск 001\"", путь_к_папке_с_дисками));
		p2.add(кнопка_выбрать_диск);

		путь_к_папке_восстановления.setBounds(this.getSize().width/30, this.getSize().height/30*13, this.getSize().width/30*24, this.getSize().height/6);
		путь_к_папке_восстановления.setFont(font);
		путь_к_папке_восстановления.setEditable(false);
		путь_к_папке_восстановления.setOpaque(false);
		p2.add(путь_к_папке_восстановления);

		кнопка_выбрать_папку_восстановления.setBounds(this.getSize().width/30*26, this.getSize().height/30*14, this.getSize().width/30*3, this.getSize().height/9);
		кнопка_выбрать_папку_восстановления.setFont(font);
		кнопка_выбрать_папку_восстановления.setBorder(border);
		кнопка_выбрать_папку_восстановления.setBackground(colorBackground);
		кнопка_выбрать_папку_восстановления.setEnabled(true);
		кнопка_выбрать_папку_восстановления.addActionListener(new FileChooserListener(5, "Выбрать папку (диск) для распаковки данных", путь_к_папке_восстановления));
		p2.add(кнопка_выбрать_папку_восстановления);
		
		пояснение_по_восстановлению.setBounds(this.getSize().width/30, this.getSize().height/30*19, this.getSize().width/30*24, this.getSize().height/6);
		пояснение_по_восстановлению.setFont(font);
		пояснение_по_восстановлению.setEditable(false);
		пояснение_по_восстановлению.setOpaque(false);
		p2.add(пояснение_по_восстановлению);

		восстановить.setBounds(this.getSize().width/30*26, this.getSize().height/30*20, this.getSize().width/30*3, this.getSize().height/9);
		восстановить.setFont(font);
		восстановить.setBorder(border);
		восстановить.setBackground(colorBackground);
		восстановить.setEnabled(true);
		// The restore button's listener is also handed the whole frame.
		восстановить.addActionListener(new DiskImageExtractor(this));
		p2.add(восстановить);
		
		p2.setLayout(null);
		p2.setOpaque(true);
		p2.setBackground(new Color(180, 255, 180));
		панель_с_вкладками.add("Расшифровка псевдодисков", p2);

		//	О П Р О Г Р А М М Е

		поле_о_программе.setBounds(0, 0, this.getSize().width/30*28, this.getSize().height/30*24);
		поле_о_программе.setLineWrap(true);
		поле_о_программе.setWrapStyleWord(true);
		// A tab size of 3 turns the leading \t of each paragraph into a short indent.
		поле_о_программе.setTabSize(3);
		// Paragraphs are appended in reading order and separated by blank lines; wrapping is by
		// word because of setWrapStyleWord.
		поле_о_программе.append("\tFTD 01.11 — простая утилита, предназначенная для разбиения большого объема информации (до 625 Гб) на файлы, объемом не более 640 Мб (псевдодиски). Такие файлы вмещаются на любой CD-диск. 7 таких файлов умещаются на любой DVD-диск.\n\n");
		поле_о_программе.append("\tПрограмма является межплатформенной, т. е. работает одинаково в операционных системах Windows, Linux, MacOS и др.\n\n");
		поле_о_программе.append("\tПрограмма не требует установки, но требует наличия среды Java. Текущую версию Java можно легко установить с сайта www.java.com/ru (нажмете на кнопку «Скачать Java бесплатно»).\n\n");
		поле_о_программе.append("\tПрограмма полезна при переустановке операционной системы для сохранения данных, при переносе больших объемов информации с одного компьютера на другой и с одной опрационной системы на другую. Программа пригодится для создания больших архивов на CD- и DVD-дисках.\n\n");
		поле_о_программе.append("\tПРИНЦИП РАБОТЫ:\n");
		поле_о_программе.append("1. Выбрать исходный диск (папку), информацию из которого нужно сохранить на внешний носитель.\n");
		поле_о_программе.append("2. Выбрать (создать новую) папку для готовых псевдодисков.\n");
		поле_о_программе.append("3. Нажать кнопку «РАЗБИТЬ».\n");
		поле_о_программе.append("4. Полученные псевдодиски (файлы типа «Диск ХХХ») записать на удобный Вам носитель (CD- или DVD-диск).\n");
		поле_о_программе.append("5. Обязательно сохранить служебный файл «Декодер». Без этого файла восстановить данные будет нельзя!\n\n");
		поле_о_программе.append("\tДля восстановления данных во вкладке «Расшифровка псевдодисков» укажите путь к папке с фалом «Декодер», путь к папке (диску) с файлом «Диск 001», укажите путь для восстановления данных, нажмите на кнопку «ВООСТ».\n\n");
		поле_о_программе.append("\tИнформация о программе размещена также на сайте http://software.example");
		// append is a program call and works whatever the editable state is, so locking the area
		// after filling it only blocks the user from typing.
		поле_о_программе.setEditable(false);
		sp3.setBounds(this.getSize().width/30, this.getSize().height/30, this.getSize().width/30*28, this.getSize().height/30*24);
		p3.add(sp3);
		p3.setLayout(null);
		p3.setOpaque(true);
		p3.setBackground(new Color(180, 255, 180));
		панель_с_вкладками.add("О программе", p3);

		//	П О Ж Е Р Т В О В А Н И Е

		поле_приобрести.setBounds(0, 0, this.getSize().width/30*28, this.getSize().height/30*19);
		поле_приобрести.setLineWrap(true);
		поле_приобрести.setWrapStyleWord(true);
		поле_приобрести.setTabSize(3);
		поле_приобрести.append("\tВы можете оказать поддержку разработчикам утилиты. Для этого достаточно пожертвовать любую сумму от 90 рублей. Взамен Вам будет открыт доступ к быстрому шифрованию со скоростью около 1 Гб/мин (по умолчанию программа работает в режиме медленного шифрования).\n\n");
		поле_приобрести.append("\tЧтобы оказать поддержку, сначала зарегистрируйте свой e-mail на нашем сервере. Для этого заполните поле e-mail слева внизу и нажмите кнопку «ЗАПРОС» (при этом соединение Internet должно быть активным). На указанный Вами адрес будет выслано уведомление о регистрации в системе (Your e-mail now is registered in system.).\n\n");
		поле_приобрести.append("\tПосле получения уведомления о регистрации зачислите Ваше пожертвование на счет № 00000000000000 в системе Яндекс.Деньги (donate@software.example) одним из способов:\n");
		поле_приобрести.append("1. Через терминал мгновенного зачисления платежей (QIWI, Элекснет, Кампэй и др.). Для этого в разделе электронная коммерция/торговля выберите Яндекс.Деньги, введите номер счета № 00000000000000, оплатите желаемую сумму. Терминалы обычно удерживают комиссию 3-10 %. Сохраните квитанцию.\n");
		поле_приобрести.append("2. Путем прямого перевода с Вашего счета в системе Яндекс.Деньги (перевод без протекции).\n");
		поле_приобрести.append("3. Любым иным доступным способом (через банк, WebMoney, МТС, Евросеть и др.).\n\n");
		поле_приобрести.append("\tПосле внесения пожертвования с зарегистрированного ранее e-mail отправьте письмо на donate@software.example следующего содержания:\n");
		поле_приобрести.append("1. В теме письма написать: FTD 01.11\n");
		поле_приобрести.append("2. В тексте письма написать способ оплаты (оплата через терминал, перевод со счета в системе Яндекс.Деньги или др.).\n");
		поле_приобрести.append("3. В тексте письма написать сумму к зачислению.\n");
		поле_приобрести.append("4. В тексте письма написать основную информацию из полученной квитанции (№ квитанции, дата и время оплаты, прочее).\n\n");
		поле_приобрести.append("\tПосле проверки платежа на Ваш e-mail будет выслан код разблокировки. Этот код введите в правое нижнее поле и нажмите кнопку «ПРИНЯТЬ». Теперь Вам будет доступно быстрое шифрование. Для корректной работы программы требуется подключение к сети Internet.");
		поле_приобрести.setEditable(false);
		sp4.setBounds(this.getSize().width/30, this.getSize().height/30, this.getSize().width/30*28, this.getSize().height/30*19);
		p4.add(sp4);

		// The bottom row starts at 21 thirtieths of the height. The x positions 1, 3, 10, 16, 18
		// and 25 with widths 2, 6, 4, 2, 6 and 4 thirtieths leave no overlaps, for example 3+6=9,
		// which is less than 10, and the last item ends at 29.
		метка_почта.setBounds(this.getSize().width/30, this.getSize().height/30*21, this.getSize().width/30*2, this.getSize().height/9);
		метка_почта.setFont(font);
		метка_почта.setOpaque(false);
		p4.add(метка_почта);

		почта.setBounds(this.getSize().width/30*3, this.getSize().height/30*21, this.getSize().width/30*6, this.getSize().height/9);
		почта.setFont(font);
		почта.setOpaque(true);
		p4.add(почта);
		
		кнопка_запрос.setBounds(this.getSize().width/30*10, this.getSize().height/30*21, this.getSize().width/30*4, this.getSize().height/9);
		кнопка_запрос.setFont(font);
		кнопка_запрос.setBorder(border);
		кнопка_запрос.setBackground(colorBackground);
		кнопка_запрос.setEnabled(true);
		// The request listener receives the frame, so it can reach the e-mail field.
		кнопка_запрос.addActionListener(new MailRequestListener(this));
		p4.add(кнопка_запрос);

		метка_код.setBounds(this.getSize().width/30*16, this.getSize().height/30*21, this.getSize().width/30*2, this.getSize().height/9);
		метка_код.setFont(font);
		метка_код.setOpaque(false);
		p4.add(метка_код);

		код.setBounds(this.getSize().width/30*18, this.getSize().height/30*21, this.getSize().width/30*6, this.getSize().height/9);
		код.setFont(font);
		код.setOpaque(true);
		p4.add(код);

		кнопка_принять.setBounds(this.getSize().width/30*25, this.getSize().height/30*21, this.getSize().width/30*4, this.getSize().height/9);
		кнопка_принять.setFont(font);
		кнопка_принять.setBorder(border);
		кнопка_принять.setBackground(colorBackground);
		кнопка_принять.setEnabled(true);
		// The accept listener receives the frame; this button may be disabled below if a stored
		// code is found.
		кнопка_принять.addActionListener(new ActivationCodeListener(this));
		p4.add(кнопка_принять);
		
		p4.setLayout(null);
		p4.setOpaque(true);
		p4.setBackground(new Color(180, 255, 180));
		панель_с_вкладками.add("Пожертвование", p4);
		
		// The tabbed pane gets the full screen rectangle, which is larger than this half-screen
		// frame, so its right and bottom parts reach past the content pane's edge.
		панель_с_вкладками.setBounds(bounds);
		contentPane.add(панель_с_вкладками);
		
		// Starting values; s holds the first line read from the saved file.
		File f = null;
		String s = "";
		
		// The separator "\\" is taken to mean Windows and selects a fixed folder; on other systems
		// a hidden ".FTD" folder under the user's home is used.
		if(sep.equals("\\"))	//	для ОС windows
			f = new File("C:\\Program files\\FTD");
		else
			f = new File(System.getProperty("user.home")+sep+".FTD");
		
		// Nothing is loaded unless that path exists and is a directory.
		if(f.exists() && f.isDirectory()) {
		  try {
			// The first entry returned by listFiles is used, and its file name is taken as the
			// e-mail address. An empty directory makes the index throw before any field is
			// changed.
			DataInputStream dis = new DataInputStream(new FileInputStream(f.listFiles()[0]));
			почта.setText(f.listFiles()[0].getName());
			почта.setEditable(false);
			// readLine returns the first line or null at end of file. For an empty file, s.equals
			// then throws and the catch below runs, leaving the e-mail filled and locked but the
			// code field still editable.
			s = dis.readLine();
			// A non-empty stored code is shown, and both the field and the accept button are
			// locked, so no code can be entered again.
			if(!s.equals("")) {
				код.setText(s);
				код.setEditable(false);
				кнопка_принять.setEnabled(false);
			}
			dis.close();
		  }
		  catch(Exception exception) { s = ""; }
		}
		
		// Positions were computed once from the starting size, so resizing would not move any
		// widget; locking the size keeps the layout intact.
		setResizable(false);
		// Closing the window ends the whole program.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    // Called last, so the window appears only after all tabs and stored values are in place.
	    setVisible(true);
	}

	/**
	 * The constructor shows the window itself, so main only needs to create it.
	 */
	public static void main(String[] args) {
		new FtdWindow(" FTD — программа для записи содержимого папки на диск(и)");
	}

}
