/*
 * Keeps dated notes in two parallel vectors, dates and texts, where index i in both belongs to the
 * same note. Every add or delete rewrites memo.txt in full through TStringList, and the
 * constructor reads the file back, which keeps the file and the vectors in step. The list shows
 * each date with the first 20 characters of its note; selecting an entry opens the whole text in a
 * form, and back on that form returns to the list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

// Заметки с датой, хранятся в memo.txt
public class TMemo implements CommandListener {
    public final static String FILENAME = "memo.txt";
    /**
     * CR ends the date and END ends the record, so a date must not contain CR and a text must not
     * contain END if the records are to read back intact.
     */
    public final static String CR = String.valueOf((char) 13);
    public final static String END = String.valueOf((char) 0);
    private WebBrowser webBrowser;
    private List memoList;
    private Form memoForm;
    private Vector dates = new Vector();
    private Vector texts = new Vector();
    private Command deleteC = new Command(Language.DELETE, Command.SCREEN, 1);
    private Command backC = new Command(Language.BACK, Command.BACK, 2);

    public TMemo(WebBrowser wBrowser) {
        webBrowser = wBrowser;
        memoList = new List(Language.MEMO, List.IMPLICIT);
        memoList.addCommand(deleteC);
        memoList.addCommand(backC);
        memoList.setCommandListener(this);
        memoForm = new Form(Language.MEMO);
        memoForm.addCommand(backC);
        memoForm.setCommandListener(this);
        load();
    }

    public void addMemo(String text) {
        dates.addElement(webBrowser.getDateTime());
        texts.addElement(text);
        save();
    }

    public void show() {
        memoList.deleteAll();
        for (int i = 0; i < texts.size(); i++) {
            String text = (String) texts.elementAt(i);
            // Only the list label is cut to 20 characters; the stored text stays whole.
            if (text.length() > 20) {
                text = text.substring(0, 20);
            }
            memoList.append(dates.elementAt(i) + " " + text, null);
        }
        webBrowser.show(memoList);
    }

    // Записи: дата CR текст END
    private void save() {
        String s = "";
        for (int i = 0; i < texts.size(); i++) {
            // A note with date d and text hi is written as d, CR, hi, END, and records follow one
            // another with no other separator.
            s += dates.elementAt(i) + CR + texts.elementAt(i) + END;
        }
        TStringList.save(FILENAME, s);
    }

    private void load() {
        String s = TStringList.load(FILENAME);
        int pos;
        // Each pass takes one record: the part before the first CR is the date, the part up to END
        // is the text, and the string then drops that record; a missing file gives "" and no
        // notes.
        while ((pos = s.indexOf(END)) != -1) {
            int cr = s.indexOf(CR);
            dates.addElement(s.substring(0, cr));
            texts.addElement(s.substring(cr + 1, pos));
            s = s.substring(pos + 1);
        }
    }

    public void commandAction(Command c, Displayable d) {
        // The index is -1 when the list is empty, which blocks the select and delete branches.
        int i = memoList.getSelectedIndex();
        // Any command from the note form returns to the list instead of leaving it.
        if (d == memoForm) {
            show();
        } else if (c == List.SELECT_COMMAND && i != -1) {
            memoForm.deleteAll();
            memoForm.setTitle((String) dates.elementAt(i));
            memoForm.append((String) texts.elementAt(i));
            webBrowser.show(memoForm);
        } else if (c == deleteC && i != -1) {
            // Both vectors lose the same index so that they stay parallel.
            dates.removeElementAt(i);
            texts.removeElementAt(i);
            save();
            show();
        } else if (c == backC) {
            webBrowser.show(null);
        }
    }
}
