/*
 * Shows an undecorated yellow box, owned by FtdWindow, with one bold italic centred label per
 * string in words. The box is sized as fractions of window.bounds and is displayed and painted at
 * once from the constructor.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

class WaitWindow extends Window implements Runnable{

long begin = System.currentTimeMillis(), time = System.currentTimeMillis();

FtdWindow window;
int x, y;
String[] words;

WaitWindow(FtdWindow window, int x, int y, String[] words){
super(window);
  this.window = window;
this.x = x; this.y = y; this.words = words;

setLayout(null);

JPanel panel = new JPanel(null);
// Example: bounds 800x600, x=4, y=10 and three words give rows 60 high, a 200x180 box at (300,
// 210) and a 30-point font.
panel.setBounds(0, 0, window.bounds.width / x, window.bounds.height / y * words.length);
panel.setOpaque(true);
panel.setBorder(new LineBorder(Color.BLACK, 4));
panel.setBackground(Color.YELLOW);

for(int i = 0; i < words.length; i++){
panel.add(new JLabel(words[i], JLabel.CENTER));
panel.getComponent(i).setBounds(0, i * window.bounds.height / y, window.bounds.width / x, window.bounds.height / y);
panel.getComponent(i).setFont(new Font(null, Font.BOLD | Font.ITALIC, window.bounds.height / y / 2));
}

add(panel);

setBounds(window.bounds.width / 2 - window.bounds.width / x / 2,
 window.bounds.height / 2 - window.bounds.height / y * words.length / 2,
 window.bounds.width / x, window.bounds.height / y * words.length);
show();
update(getGraphics());
}

public void run(){
// Never returns. It keeps refreshing time, so time minus begin is the elapsed milliseconds.
while(true){
time = System.currentTimeMillis();
}
}

}
