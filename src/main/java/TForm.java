/*
 * Collects the fields of one HTML or WML form and builds the request strings sent on submit. Each
 * field is stored as an index into the browser's shared items vector, and setRadio and getUrl read
 * the items through those indexes. The action URL gets query parameters from addHidden; getUrl
 * appends each field whose opt is 1 on HTML pages, or fills $(name) variables on WML pages. Button
 * values gathered by addPostValue become the POST body through getPostUrl. Values are
 * percent-encoded as UTF-8 or through the browser's charset table, chosen by sendUTF8.
 */
import java.util.Vector;

// Хранение данных формы
public class TForm {
   /**
    * Fields past this count are dropped without notice by addElement.
    */
   static final int MAX_ELEMENTS = 30;

   // Все элементы формы
   int elements[] = new int[MAX_ELEMENTS];
   /**
    * Count of used slots in elements; removeAll only resets it.
    */
   int size = 0;
   /**
    * Target URL, extended with query parameters by addHidden.
    */
   public String action = ""; // Действие для элемента FORM
   /**
    * Parameters joined with '&', with $(name) references left unresolved until getPostUrl.
    */
   public String postval = "";// POST-значения формы

   private WebBrowser webBrowser;
   String method;

   /**
    * The browser's item vector, shared rather than copied; elements holds indexes into it.
    */
   Vector items = null;
   /*
    * TForm() - конструктор
    */ public TForm(WebBrowser wBrowser, String act) {
	  webBrowser = wBrowser;
	  items = wBrowser.items;
	  action = act;
	  size = 0;
   }

   /*
    * removeAll() - reset form
    */
   public void removeAll() {
	  size = 0;
   }

   /*
    * addElement() - добавить элемент в форму
    */
   public void addElement(int num) {
	  // For example, after 30 adds size stays 30 and later numbers are ignored.
	  if (size < MAX_ELEMENTS) {
		 elements[size] = num;
		 size++;
	  }
   }

   public static String convertChar(int ch) {
	  // The hex digits are lower case and padded to an even length, so 10 gives "%0a" and 0xC3
	  // gives "%c3".
	  String hex = Integer.toHexString(ch);
	  if (hex.length() % 2 == 1) { // Нечётное число
		 hex = '0' + hex;
	  }
	  return "%" + hex;
   }

   public static String stringUtf8Convert(String str) {
	  String hex = "";
	  String utf = "";
	  int res;
	  char ch;

	  if (!str.equals("")) {
		 for (int i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			// A-Z, a-z, 0-9 не конвертировать
			if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) {
			   utf += ch;
			}
			else {
			   res = 0;
			   // UCS-2 конвертируем
			   boolean notRecode = false;
			   // Letters and digits pass through unchanged; every other char becomes
			   // percent-encoded UTF-8 bytes.
			   if (ch == 'Ё') res = 0xD081;
			   else if (ch == 'ё') res = 0xD191;
			   else if (ch < 0x80) // ASCII
				  notRecode = true;
			   else if (ch < 'А' || ch > 'я') { // прочие: 2 или 3 байта
				  // Three-byte chars get their lead byte here, and the two bytes after it come
				  // from res. For example, 0x20AC gives "%e2" here and res 0x82AC, so the result
				  // is "%e2%82%ac".
				  if (ch >= 0x800) utf += convertChar(0xE0 | ch >> 12);
				  // For two-byte chars, 0xE9 gives 0xC080 | 0x300 | 0x29 = 0xC3A9, which becomes
				  // "%c3%a9".
				  res = (ch < 0x800 ? 0xC080 | ch >> 6 << 8 : 0x8080 | (ch >> 6 & 0x3F) << 8) | (ch & 0x3F);
			   }
			   else {
				  // Cyrillic letters are offset from their code points: 'А' (1040) gives 0xD090,
				  // which becomes "%d0%90".
				  if (ch < 'р') // А-Яa-п
					 res = 0xD090 + ch - 1040;
				  else // р-я
					 res = 0xD180 + ch - 1088;
			   }
			   // Добавить в utf8
			   if (notRecode) {
				  // Other ASCII is sent as one byte, so a space becomes "%20".
				  utf += convertChar(ch);
			   }
			   else {
				  hex = convertChar(res >> 8);
				  utf += hex;
				  hex = convertChar(res & 0xFF);
				  utf += hex;
			   }
			}
		 }
	  }
	  return utf;
   }

   public String stringWinConvert(String str) {
	  String res = "";
	  String hex = "";
	  int ich;
	  char ch;

	  if (!str.equals("")) {
		 for (int i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			// A-Z, a-z, 0-9 не конвертировать
			if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) {
			   res += ch;
			}
			else {
			   ich = ch;
			   if (ich == 0x0401) {
				  // Ё and ё are mapped by hand; other chars above 255 are shifted down by 0x350,
				  // so 'А' (0x410) becomes 192. The result is then looked up in the browser's
				  // reconv table.
				  ich = 168;
			   }
			   else if (ich == 0x0451) {
				  ich = 184;
			   }
			   else if (ich > 255) {
				  ich -= 0x0350;
			   }

			 try {
				 ich = webBrowser.charset.reconv[ich];
			 }catch(Exception e){
				// If the lookup fails, the shifted value is encoded as it stands.
				System.out.println(e.toString());
			 }
			   
			  // Добавить рекодированую строку
			   res = res.concat(convertChar(ich)); 				         
			}
		 }
	 }
	  return res;
   }

   /*
    * addHidden() - добавить спрятанный элемент
    */
   public void addHidden(String par, String val, boolean conv) {
	  // Начало списка параметров
	  if (action.indexOf("?") == -1) action += '?';
	  // Определяем, последний параметр
	  if (!action.endsWith("&") && !action.endsWith("?")) action += '&';

	  // Before this, a '?' opens the query if there is none and a '&' separates this parameter
	  // from earlier ones, so "a.php" becomes "a.php?x=1" and then "a.php?x=1&y=2".
	  if (conv) {
		 if (webBrowser.sendUTF8) action = action.concat(par).concat("=").concat(stringUtf8Convert(val));
		 else action = action.concat(par).concat("=").concat(stringWinConvert(val));
	  }
	  else action = action.concat(par).concat("=").concat(val);
   }

   /*
    * addPostValue() - действие для кнопки
    */
   public void addPostValue(String par, String val) {
	  // Определяем, последний параметр
	  if (!postval.endsWith("&") && !postval.endsWith("?") && !postval.equals("")) postval += '&';
	  // A '&' is added before each parameter except the first, so two calls give "a=1&b=2".
	  postval = postval.concat(par).concat("=").concat(val);
   }

   /*
    * setRadio() - выставить выбранную радио кнопку
    */
   public void setRadio(String rname, String rid) {
	  TItem item;
	  for (int i = 0; i < size; i++) {
		 item = (TItem) items.elementAt(elements[i]);
		 // Only the name is upper-cased here, so rname and rid must be passed in upper case. The
		 // item whose id matches gets opt 1, and every other item with that name gets 0.
		 if (item.name.toUpperCase().equals(rname)) {
			if (item.id.toUpperCase().equals(rid)) item.opt = 1; // Выбрана
			else item.opt = 0; // Не выбрана
		 }
	  }
   }

   /*
    * getPostUrl() - получить POST URL
    */
   public String getPostUrl() {

	  int p1 = 0;
	  int p2 = 0;

	  String s = "";
	  String res = postval;
	  if (!res.equals("")) {
		 // Replaces each $(name) with the browser variable, UTF-8 encoded. For example, "q=$(x)"
		 // with x = "a b" gives "q=a%20b". A "$(" with no closing ')' stops the scan and is left
		 // in place.
		 while ((p1 = res.indexOf("$(")) != -1) {
			p2 = res.indexOf(")", p1);
			if (p2 == -1) break;
			s = res.substring(p1 + 2, p2);
			String val = webBrowser.getVar(s);
			val = stringUtf8Convert(val);
			if (p2 == res.length() - 1) res = res.substring(0, p1).concat(val);
			else res = res.substring(0, p1).concat(val).concat(res.substring(p2 + 1));
		 }
		 return res;
	  }
	  return res;
   }

   /*
    * getUrl() - получить текущий URL
    */
   public String getUrl() {

	  TItem item;
	  String res = action;
	  if (res.indexOf("?") == -1) res += '?';
	  String par, val;

	  // Тип переданной страницы
	  if (webBrowser.htmlLoader.pageType == HtmlLoader.PT_HTML) {
		 //
		 // HTML-страница
		 //
		 for (int i = 0; i < size; i++) {
			// Only items other than type 6 whose opt is 1 are sent, each as name=value after '?'
			// or '&'.
			item = (TItem) items.elementAt(elements[i]);
			// Не Кнопки (BUTTON, SUBMIT)
			if (item.type != 6) {
			   // При сабмите (тогда передаются)
			   if (item.opt == 1) {
				  // Имя и значение
				  par = item.name;
				  if (webBrowser.sendUTF8) val = stringUtf8Convert(item.text);
				  else val = stringWinConvert(item.text);
				  // Для не отмеченых CHECKBOX значение не передавать
				  if (item.type == 4 && item.opt == 0) val = "";
				  // Если в конце (res) нет символов & или ?
				  if (!res.endsWith("&") && !res.endsWith("?")) res += '&';
				  res = res.concat(par).concat("=").concat(val);
			   }
			}
		 }
	  }
	  else {
		 //
		 // WML-страница
		 //
		 int p1 = 0;
		 int p2 = 0;

		 String s = "";
		 // On WML pages the fields are not appended; instead the $(name) variables in the action
		 // URL are filled in the same way as in getPostUrl.
		 while ((p1 = res.indexOf("$(")) != -1) {
			p2 = res.indexOf(")", p1);
			if (p2 == -1) break;
			s = res.substring(p1 + 2, p2);
			val = webBrowser.getVar(s);
			val = stringUtf8Convert(val);
			if (p2 == res.length() - 1) res = res.substring(0, p1).concat(val);
			else res = res.substring(0, p1).concat(val).concat(res.substring(p2 + 1));
		 }
	  }
	  return res;
   }

}
