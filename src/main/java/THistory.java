import com.siemens.mp.io.File;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Хранит History, Список, Cache
public class THistory implements CommandListener {
   public static final int MAX_HISTORY = 20;

   WebBrowser webBrowser;
   int maxHistory;

   private String history[] = new String[MAX_HISTORY]; // HISTORY
   private int cacheIndex[] = new int[MAX_HISTORY]; // CACHE FILES NUMS
   private Vector pages; // CACHE FILES URLS
   private Vector charsets;

   private int historyPos = 0; // Текущая позиция
   private int fwdPos = 0; // Последняя позиция

   private List historyList = null;  // Список истории

   private Command clearC = new Command("Удалить все", Command.CANCEL, 1);
   private Command clearcacheC = new Command("Отчистить кеш",Command.CANCEL, 2);
   private Command clearcookiesC = new Command("Удалить cookies",Command.CANCEL, 2);
   private Command backC = new Command("Назад", Command.BACK, 4);

   // Конструктор
   public THistory(WebBrowser wBrowser) {
	  pages = new Vector();
	  webBrowser = wBrowser;
	  // The configured size replaces MAX_HISTORY for both arrays and must be at least 1.
	  maxHistory = webBrowser.getProperty("History-Size", MAX_HISTORY);
	  history = new String[maxHistory];
	  cacheIndex = new int[maxHistory];
	  // Первичная иницализация
	  for (int i = 0; i < maxHistory; i++) {
		 history[i] = "";
		 cacheIndex[i] = -1;
	  }

	  historyPos = 0;
	  fwdPos = 0;

	  historyList = new List("История", List.IMPLICIT);
	  historyList.addCommand(clearC);
	  historyList.addCommand(clearcacheC);
	  historyList.addCommand(clearcookiesC);
	  historyList.addCommand(backC);
	  historyList.setCommandListener(this);
   }

   /*
    * getHistoryPos() - получить текущую позицию History
    * return: Текущая позиция
    */
   public int getHistoryPos() {
	  return historyPos;
   }

   /*
    * findCache() - найить позицию файла с указанным URL в Cache
    * return: -1 если не найден
    */
   public int findCache(String url) {
	  // A cache number is the URL's position in pages and names the file page[N].html.
	  return pages.indexOf(url);
   }

   /*
    * cached() - есть ли в кеше текущий URL
    */
   public boolean cached() {
	  // A negative index means no cache file was assigned for this entry.
	  if (cacheIndex[historyPos] < 0) return false;
	  return (File.exists(getCacheName()) >= 0);
   }

   /*
    * addHistory() - добавить адрес в историю
    */
   public void addHistory(String his, boolean useCache) {
	  // Re-adding the current URL is ignored; an empty current slot, at start or after clear, is
	  // filled without advancing.
	  if (!his.equals(history[historyPos])) {
		 if (!history[historyPos].equals("")) {
			// Переходим на новую позицию
			historyPos++;
			// When full, the oldest entry is dropped by shifting, e.g. with size 20 the new URL
			// lands at position 19.
			if (historyPos >= maxHistory) {
			   // Сдвигаем на одну позицию вниз весь History, начиная сверху
			   for (int i = 0; i < maxHistory - 1; i++) {
				  history[i] = history[i + 1];
				  cacheIndex[i] = cacheIndex[i + 1];
			   }
			   historyPos = maxHistory - 1;
			}
			// Сбросить значение позиции на максимальное
			fwdPos = historyPos;
		 }
		 // Добавляем в текущую позицию новый адрес
		 history[historyPos] = his;
		 // Если используем кэш, ищем URL
		 if (useCache) cacheIndex[historyPos] = findCache(his);
		 else cacheIndex[historyPos] = -1;
	  }
   }

   /*
    * getCacheName() - получить имя кеш-файла для текущей позиции
    * return: Текущий кеш-путь
    */
   public String getCacheName() {
	  // A number is assigned on first use, so pages may hold the same URL more than once;
	  // findCache returns the first.
	  if (cacheIndex[historyPos] < 0) {
		 pages.addElement(history[historyPos]);
		 cacheIndex[historyPos] = pages.size() - 1;
	  }
	  return webBrowser.tempFiles + "page["
		 + Integer.toString(cacheIndex[historyPos]) + "].html";
   }

   /*
    * getHistory() - получить текущий адрес
    * return: Текущий адрес
    */
   public String getHistory() {
	  return history[historyPos];
   }

   /*
    * clear() - очистить
    */
   public void clear() {
	  // Удаляем CAHCE
	  clearCache();

	  {
		 // Уаляем историю
		 for (int i = 0; i < maxHistory; i++) {
			history[i] = "";
			cacheIndex[i] = -1;
		 }
		 // Позиция
		 historyPos = 0;
		 fwdPos = 0;
	  }
	  // Вызываем окно истории (с обновлённым списком)
	  show();
   }

   /*
    * clearCache() - очистить только кеш
    */
   public void clearCache() {
	  // CACHE
	  for (int i = 0; i < maxHistory; i++) cacheIndex[i] = -1;
	  // Уаляем кеш
	  try {
		 // Only files starting with "page[" are deleted; other temporary files stay.
		 String[] names = File.list(webBrowser.tempFiles);
		 // Существуют кеш-файлы
		 if (names != null) {
			// папка не пустая
			if (names.length != 0) {
			   // Просматриваем папку
			   for (int i = 0; i < names.length; i++) {
				  String cName = names[i];
				  try {
					 // Это файл для кеширования?
					 if (cName.startsWith("page[")) {
						File.delete(webBrowser.tempFiles + cName);
					 }
				  }
				  catch (Exception e) {
					 System.out.println(e.toString());
				  }
			   }
			}
		 }
	  }
	  catch (Exception e) {
		 System.out.println(e.toString());
	  }
	  // pages is emptied after every cacheIndex was reset, so numbering restarts at 0 with no
	  // stale references.
	  pages.removeAllElements();
   }

   /*
    * show() - вызвать окно, со списком
    */
   public void show() {
	  // The list is rebuilt from scratch so cleared entries disappear.
	  while (historyList.size() > 0) {
		 historyList.delete(0);
	  }
	  // Добавляем в List
	  for (int i = 0; i < maxHistory; i++) {
		 if (!history[i].equals("")) historyList.append(history[i], null);
	  }
	  webBrowser.show(historyList);
   }

   /*
    * back() - перейти на предыдущую страницу
    * return: Получить предыдущий адрес
    */
   public String back() {
	  historyPos--;
	  // Back stops at the oldest entry instead of going negative.
	  if (historyPos < 0) historyPos = 0;
	  return history[historyPos];
   }

   /*
    * forward() - перейти на следующию страницу
    * return: Получить следующий адрес
    */
   public String forward() {
	  // Forward never passes fwdPos, the newest entry of the current branch.
	  if (historyPos < fwdPos) historyPos++;
	  return history[historyPos];
   }

   // Возврат HISTORY
   public void commandAction(Command c, Displayable s) {
	  if ( c == List.SELECT_COMMAND ){
		 int i = historyList.getSelectedIndex();
		 // The URL is read from the list text, because empty history slots are skipped and list
		 // positions do not match history positions.
		 webBrowser.showOpen(historyList.getString(i));
	  }
	  else if (c == clearC) {
		 clear(); // Очистка истории
	  }
	  else if (c == backC) {
		 webBrowser.show(null);
	  }
	  else if (c == clearcacheC) {
		 webBrowser.showWait();
		 clearCache();
		 webBrowser.show(historyList);
	  }
	  else if (c == clearcookiesC) {
		 webBrowser.showWait();
		 webBrowser.cookies.deleteCookies();
		 webBrowser.show(historyList);
	  }
   }
}
