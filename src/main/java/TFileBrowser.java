/*
 * Lets the user browse the phone's file system to pick a file or folder path, which it writes into
 * a caller's TextBox or TextField. It also lets the user move, copy, delete and rename files,
 * create folders, change drive and see free space. open() stores the target and canCreate, then
 * openFiles() joins dir with fileName: a folder becomes the new dir and is listed by
 * processList(), while a file is exported and the caller's screen is shown again. Every screen
 * here reports to commandAction, which branches on the command. The fields dir, names, images,
 * action, actionFolder and selFileName carry state from one command to the next, so move and copy
 * take two steps: mark a file, then paste it in another folder.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Файловый обозреватель
public class TFileBrowser implements CommandListener {
   // Простые константы
   private static final int ACT_NONE = 0;
   /**
    * ACT_MOVE and ACT_COPY are values of action, set when a file is marked and read by paste;
    * ACT_NONE means nothing is marked.
    */
   private static final int ACT_MOVE = 1;
   private static final int ACT_COPY = 2;
   /**
    * ACT_RENAME, ACT_CREATE and ACT_DRIVE are values of actionFolder, which tells the okinpC
    * branch what the text in inpText means.
    */
   private static final int ACT_RENAME = 3;
   private static final int ACT_CREATE = 4;
   private static final int ACT_DRIVE = 5;
   /**
    * Kinds for messageBox: MB_YESNO adds Yes and No commands, and any other value adds only OK.
    */
   private static final int MB_OK = 0;
   private static final int MB_YESNO = 1;

   // Ссылки
   private WebBrowser webBrowser;
   /**
    * Screen shown again when browsing ends: on cancel, on back at the drive root, and after a file
    * path is exported.
    */
   private Displayable backElement;
   /**
    * After open() exactly one of these two is non-null, and exportFileName writes to that one.
    */
   private TextBox textBoxElement;
   private TextField textFieldElement;

   /**
    * One input box shared by new folder, rename and drive choice; actionFolder records which of
    * these it serves.
    */
   private TextBox inpText;      // Для ввода текста
   private Form msgForm;         // Показ сообщений
   private Form infoForm;        // Вывод информации

   // Команды стандартные
   private Command backC = new Command("Назад", Command.BACK, 1);
   private Command savehereC = new Command("Сохранить", Command.SCREEN, 2);
   private Command moveC = new Command("Переместить", Command.SCREEN, 3);
   private Command copyC = new Command("Копировать", Command.SCREEN, 4);
   private Command pasteC = new Command("Вставить", Command.SCREEN, 5);
   private Command deleteC = new Command("Удалить", Command.SCREEN, 6);
   private Command newfolderC = new Command("Новая папка", Command.SCREEN, 7);
   private Command renameC = new Command("Переименовать", Command.SCREEN, 8);
   private Command infoC = new Command("Инфо", Command.SCREEN, 9);
   private Command driveC = new Command("Выбрать диск", Command.SCREEN, 10);
   private Command cancelC = new Command("Отмена", Command.SCREEN, 11);

   private Command yesC = new Command("Да", Command.SCREEN, 1);
   private Command noC = new Command("Нет", Command.SCREEN, 2);
   private Command okC = new Command("OK", Command.SCREEN, 1);
   /**
    * A separate object from okC so commandAction can tell an input confirmation apart from a
    * message OK.
    */
   private Command okinpC = new Command("OK", Command.SCREEN, 1);
   private Command cancelinpC = new Command("Отмена", Command.SCREEN, 2);

   /**
    * Rebuilt on every processList call, and commandAction reads its selection whatever screen sent
    * the command.
    */
   private List files;           // Список

   /**
    * Parallel arrays, one entry per listed name; names is null when the folder is empty.
    */
   private String names[];
   private Image images[];

   /**
    * Ends with ":/" when set by the constructor, but the drive command stores the typed text
    * exactly as entered.
    */
   public String drive;          // Текущий диск
   private String dir;           // Текущий путь
   /**
    * Holds a name relative to dir when openFiles starts, the full path while it runs, and ""
    * afterwards.
    */
   public String fileName;       // Имя файла

   /**
    * Full path of the file marked for move or copy, kept so the user can open another folder
    * before pasting.
    */
   private String selFileName = ""; // Выделенный файл
   private String renFileName = ""; // Переименуемый файл

   private boolean canCreate = false; // Действие - FileCreate

   private int action = ACT_NONE;  // Действие - Перемещение, копирование, пусто
   private int actionFolder = ACT_CREATE; // Действие - Создание папки и переименование

   // Конструктор
   public TFileBrowser(WebBrowser wBrowser, Displayable d) {
	  webBrowser = wBrowser;
	  backElement = d;

// Getting start drive
	  drive = webBrowser.getProperty("Start-Drive", "A") + ":/";

	  dir = drive;

	  inpText = new TextBox("", "", 255, 0);
	  inpText.addCommand(okinpC);
	  inpText.addCommand(cancelinpC);
	  inpText.setCommandListener(this);

	  infoForm = new Form("Инфо");
	  infoForm.addCommand(okC);
	  infoForm.setCommandListener(this);

	  fileName = "";
   }

   // Вернуться в обозреватель или в предыдущую папку
   public void back() {
	  // The comparison ignores case; at the drive root, back leaves the browser instead of going
	  // up.
	  if (dir.toUpperCase().equals(drive.toUpperCase())) webBrowser.show(backElement);
	  else {
		 // Removes the trailing slash and then the last segment, so "A:/Docs/Sub/" becomes
		 // "A:/Docs/".
		 dir = dir.substring(0, dir.length() - 1);
		 dir = dir.substring(0, dir.lastIndexOf('/') + 1);
		 // fileName is "" here, so openFiles lists the new dir itself.
		 openFiles();
	  }
   }

   // Список файлов в папке
   private void processList() {
	  try {
		 // fileName holds the full folder path that openFiles built.
		 names = File.list(fileName);
		 if (names != null) {
			if (names.length != 0) {
			   images = new Image[names.length];
			   for (int i = 0; i < names.length; i++) {
				  String allName = dir.concat(names[i]);
				  try {
					 // Folders get the folder icon and .htm or .html files get the page icon;
					 // other files get no icon.
					 if (File.isDirectory(allName)) images[i] = webBrowser.folderImg;
					 else {
						String tmpName = allName.toUpperCase();
						if (tmpName.endsWith(".HTML") || tmpName.endsWith(".HTM")) images[i] = webBrowser.htmlImg;
						else images[i] = null;
					 }
				  }
				  catch (Exception e) {
					 // If the check fails, the icon for that entry stays null and the list is
					 // still built.
					 System.out.println(e.toString());
				  }
			   }
			}
			else names = null;
		 }
	  }
	  catch (Exception e) {
		 System.out.println(e.toString());
	  }

	  // The list title shows the current dir.
	  if (names != null) files = new List(dir, List.IMPLICIT, names, images);
	  else files = new List(dir, List.IMPLICIT);

	  files.addCommand(backC);
	  // "Save here" appears only when the caller allowed creating a new file.
	  if (canCreate) files.addCommand(savehereC);
	  files.addCommand(moveC);
	  files.addCommand(copyC);
	  files.addCommand(pasteC);
	  files.addCommand(deleteC);
	  files.addCommand(newfolderC);
	  files.addCommand(renameC);
	  files.addCommand(infoC);
	  files.addCommand(driveC);
	  files.addCommand(cancelC);
	  files.setCommandListener(this);

	  webBrowser.show(files);
   }

   // Удаление файлов
   public void delete(String selDir, String name) {
	  // Deletes a folder's contents depth-first before the entry itself. For example,
	  // delete("A:/", "X") with a child "y" removes "A:/X/y" and then "A:/X". Each call catches
	  // its own errors, so one failing child does not stop its siblings or the parent.
	  String fullName = selDir + name;
	  try {
		 if (File.isDirectory(fullName)) {
			String[] fList = File.list(fullName);
			if (fList != null) {
			   if (fList.length != 0) {
				  for (int i = 0; i < fList.length; i++) {
					 delete(fullName + '/', fList[i]);
				  }
			   }
			}
		 }
		 System.out.println(fullName);
		 File.delete(fullName);
	  }
	  catch (Exception e) {
		 System.out.println(e.toString());
	  }
   }

   // Загрузка файла в TEXT-box
   public void open(TextBox elem, boolean create) {
	  // dir is kept from earlier calls, so browsing starts in the last folder visited.
	  canCreate = create; // Разрешить только создание файла
	  textBoxElement = elem;
	  textFieldElement = null;
	  openFiles();
   }

   // Загрузка файла в TEXT-field
   public void open(TextField elem, boolean create) {
	  canCreate = create; // Разрешить только создание файла
	  textFieldElement = elem;
	  textBoxElement = null;
	  openFiles();
   }

   // Возврат полного имени файла
   private void exportFileName() {
	  if (textFieldElement == null) {
		 // A fileName ending in '/' comes from "Save here", so the name part of the current text
		 // is kept. For example, text "A:/old/p.html" with fileName "A:/Docs/" becomes
		 // "A:/Docs/p.html".
		 if (fileName.endsWith("/")) textBoxElement.setString(fileName + extractFileName(textBoxElement.getString()));
		 else textBoxElement.setString(fileName);
	  }
	  else {
		 if (fileName.endsWith("/")) textFieldElement.setString(fileName + extractFileName(textFieldElement.getString()));
		 else textFieldElement.setString(fileName);
	  }
   }

   // Корректировка имени файла переданного
   private void openFiles() {
	  webBrowser.showWait();
	  try {
		 // For example, dir "A:/Docs/" and fileName "a.txt" give "A:/Docs/a.txt"; with fileName ""
		 // the result is dir itself.
		 fileName = dir.concat(fileName);
		 if (File.isDirectory(fileName)) {
			// Entering a subfolder makes it the new dir; a path already ending in '/' is dir
			// unchanged.
			if (!fileName.endsWith("/")) dir = fileName + '/';
			processList();
		 }
		 else {
			exportFileName();
			webBrowser.show(backElement);
		 }
	  }
	  catch (Exception e) {
		 System.out.println(e.toString());
	  }
	  // Reset so the next call is relative to dir again.
	  fileName = "";
   }

   // Извлечь с дискриптора имя файла
   public static String extractFileName(String name) {
	  // "A:/x/y.htm" gives "y.htm"; a name without '/' is returned whole, because the index is -1.
	  int i = name.lastIndexOf('/');
	  return name.substring(i + 1);
   }

   // Извлечь с дискриптора путь к файлу (с "/")
   public static String extractFileDir(String name) {
	  // "A:/x/y.htm" gives "A:/x/"; a name without '/' gives "".
	  int i = name.lastIndexOf('/');
	  return name.substring(0, i + 1);
   }

   // Сообщение от браузера
   public void messageBox(String title, String msg, int tp) {
	  // A new form is built on every call, and its commands come back to commandAction.
	  msgForm = new Form(title);
	  msgForm.append(msg);
	  if (tp == MB_YESNO) {
		 msgForm.addCommand(yesC);
		 msgForm.addCommand(noC);
	  }
	  else msgForm.addCommand(okC);
	  msgForm.setCommandListener(this);
	  webBrowser.show(msgForm);
   }

   // Вызов команд
   public void commandAction(Command c, Displayable s) {
	  // The index is -1 when the list is empty; the branches that use it check for this first.
	  int i = files.getSelectedIndex();
	  // Кнопка Назад
	  if (c == backC) {
		 back();
	  }
	  // Сохранить здесь
	  else if (c == savehereC) {
		 // dir ends with '/', so exportFileName keeps the file name already in the target text.
		 fileName = dir;
		 exportFileName();
		 fileName = "";
		 webBrowser.show(backElement);
	  }
	  // Вставить
	  else if (c == pasteC) {
		 if (action != ACT_NONE) {
			files.setTitle("Подождите...");
			String error = null;
			try {
			   switch (action) {
			   case ACT_MOVE:
				  // After a move, action is cleared so the same file cannot be pasted again; after
				  // a copy it is kept, so the file can be pasted into more folders.
				  File.rename(selFileName, dir + extractFileName(selFileName));
				  action = ACT_NONE;
				  break;

			   case ACT_COPY:
				  File.copy(selFileName, dir + extractFileName(selFileName));
				  break;
			   }
			}
			catch (Exception e) {
			   System.out.println(e.toString());
			   error = e.toString();
			}
			// The list is refreshed first, so any error message appears over the updated folder.
			openFiles();
			if (error != null) messageBox("Ошибка", error, MB_OK);
		 }
		 else messageBox("Ошибка", "Файл не выбран", MB_OK);
	  }
	  // Удалить (подтверждено)
	  else if (c == yesC) {
		 // yesC comes only from the delete confirmation, and i still points at the entry the user
		 // chose.
		 files.setTitle("Подождите...");
		 try {
			delete(dir, names[i]);
		 }
		 catch (Exception e) {
			System.out.println(e.toString());
		 }
		 openFiles();
	  }
	  // Подтверждение
	  else if (c == noC || c == okC || c == cancelinpC) {
		 webBrowser.show(files);
	  }
	  // Создание папки
	  else if (c == newfolderC) {
		 actionFolder = ACT_CREATE;
		 inpText.setTitle("Имя");
		 inpText.setString("");
		 webBrowser.show(inpText);
	  }
	  // Кнопка ввода названия
	  else if (c == okinpC) {
		 try {
			// Empty input changes nothing, but the list is still refreshed.
			if (!inpText.getString().equals(""))
			   switch (actionFolder) {
			   // Создание папки
			   case ACT_CREATE:
				  File folder = new File();
				  // Opens a handle for the path ending in '/' and closes it at once.
				  folder.close(folder.open(dir + inpText.getString() + '/'));
				  break;
			   // Переименование
			   case ACT_RENAME:
				  File.rename(dir + renFileName, dir + inpText.getString());
				  break;
			   // Диск
			   case ACT_DRIVE:
				  // dir is reset to the typed drive, so openFiles then lists its root.
				  drive = inpText.getString();
				  dir = drive;
				  break;
			   }
		 }
		 catch (Exception e) {
			System.out.println(e.toString());
		 }
		 openFiles();
	  }
	  // Отмена
	  else if (c == cancelC) {
		 webBrowser.show(backElement);
	  }
	  // Выбор диска
	  else if (c == driveC) {
		 actionFolder = ACT_DRIVE;
		 inpText.setTitle("Диск");
		 inpText.setString(drive);
		 webBrowser.show(inpText);
	  }
	  // Информация
	  else if (c == infoC) {
		 try {
			// Removes the previous line; on first use the form is empty, and the exception from
			// that is caught.
			infoForm.delete(0);
		 }
		 catch (Exception e) {
			System.out.println(e.toString());
		 }
		 try {
			// Free space in bytes divided by 1024, rounded down.
			infoForm.append("Свободно на диске: " + File.spaceAvailable() / 1024 + "Kb");
		 }
		 catch (Exception e) {
			System.out.println(e.toString());
		 }
		 webBrowser.show(infoForm);
	  }
	  // Список не пустой
	  else if (i != -1) {
		 // Selecting an entry runs openFiles with its name, which enters a folder or exports a
		 // file.
		 if (c == List.SELECT_COMMAND) {
			fileName = names[i];
			openFiles();
		 }
		 else if (c == renameC) {
			actionFolder = ACT_RENAME;
			inpText.setTitle("Имя");
			renFileName = names[i];
			inpText.setString(renFileName);
			webBrowser.show(inpText);
		 }
		 // Удаление
		 else if (c == deleteC) messageBox("Удалить", "Удалить " + names[i] + "?", MB_YESNO);
		 else if (!webBrowser.folderImg.equals(images[i])) {
			// Перемещение файла
			if (c == moveC) {
			   // Reached only when the entry's icon is not the folder icon, so folders cannot be
			   // marked for move or copy.
			   selFileName = dir + names[i];
			   action = ACT_MOVE;
			}
			// Копирование файла
			else if (c == copyC) {
			   selFileName = dir + names[i];
			   action = ACT_COPY;
			}
		 }
	  }
   }
}
