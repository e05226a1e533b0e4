/*
 * Keeps a two-level-or-deeper bookmark tree as two parallel vectors of path names and URLs, and
 * drives the list, edit-form and confirm screens for browsing and changing it. Folders are path
 * entries ending in "/", and curFolder is the prefix of the level on screen, so getName and
 * processList show only its direct children. commandAction routes every screen's commands, using
 * selBmk and saveFolder, set when a form opens, to decide what Save does. Each change is written
 * back to a CR-separated file by save, and load reads that file into the vectors.
 */
import com.siemens.mp.io.File;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class TBookmarks implements CommandListener {
    public final static String FILENAME	= "bookmarks.ini";
    /**
     * Separator written after every name and URL in the file; load splits on this character.
     */
    public final static String CR = String.valueOf((char) 13);
    private WebBrowser webBrowser;
    private List bmkList;
    private Form bmkForm;
    private Form fldForm;
    private Form msgForm;
    public TextField bmkName;
    public TextField fldName;
    private TextField bmkUrl;
    private Command addC = new Command(Language.NEW_BOOKMARK, Command.SCREEN, 1);
    private Command newfoldC = new Command(Language.NEW_FOLDER, Command.SCREEN, 2);
    private Command editC = new Command(Language.EDIT, Command.SCREEN, 3);
    private Command deleteC	= new Command(Language.DELETE, Command.SCREEN, 4);
    private Command backC = new Command(Language.BACK, Command.BACK, 5);
    private Command yesC = new Command(Language.YES, Command.SCREEN, 1);
    private Command noC	= new Command(Language.NO, Command.SCREEN, 2);
    private Command saveC = new Command(Language.SAVE, Command.SCREEN, 1);
    private Command cancelC	= new Command(Language.CANCEL, Command.BACK, 2);
    /**
     * Parallel to bmks: element i is the URL of bmks element i, and folder entries carry an empty
     * string; every add and remove touches both vectors together to keep indexes aligned.
     */
    Vector urls   = new Vector();
    Vector bmks   = new Vector();
    /**
     * Path prefix of the folder being shown, either empty for the root or ending in "/", such as
     * "news/tech/".
     */
    private String curFolder = "";
    /**
     * List index of the item being edited, or -1 when the open form creates a new entry; set by
     * the form openers and read by the Save handler.
     */
    private int selBmk = -1;
    /**
     * Tells the Save handler whether to read the folder form or the bookmark form, since both
     * forms share the same save and cancel commands.
     */
    private boolean saveFolder = false;
    /**
     * Side result of getName, read by processList right after each call to pick the icon.
     */
    private boolean isFolder = false;
    
    //-----------------------------------------------------------------------------
public TBookmarks(WebBrowser parent) {
    super();
    webBrowser = parent;
    
    // The two forms are built once and reused; their titles and field values are reset each time
    // one is opened.
    bmkForm = new Form("");
    bmkName = new TextField(Language.NAME + ":", "", 255, TextField.ANY);
    bmkUrl = new TextField("URL:", "", 255, TextField.URL);
    bmkForm.append(bmkName);
    bmkForm.append(bmkUrl);
    bmkForm.addCommand(saveC);
    bmkForm.addCommand(cancelC);
    bmkForm.setCommandListener(this);
    
    fldForm = new Form("");
    fldName = new TextField(Language.NAME + ":", "", 255, TextField.ANY);
    fldForm.append(fldName);
    fldForm.addCommand(saveC);
    fldForm.addCommand(cancelC);
    fldForm.setCommandListener(this);
}
    //-----------------------------------------------------------------------------
private void processList() {
    String itemS = "";
    // Rebuilt from the vectors on every show, so list indexes always match the current folder's
    // visible children in vector order.
    bmkList = new List(Language.BOOKMARKS, List.IMPLICIT);
    for (int i = 0; i < bmks.size(); i++) {
        itemS = getName(i);
        if (!itemS.equals("")) {
            // Folder and bookmark are told apart later only by which image the list row holds.
            if (isFolder)
                bmkList.append(itemS, webBrowser.folderImg);
            else
                bmkList.append(itemS, webBrowser.htmlImg);
        }
    }
    bmkList.addCommand(addC);
    bmkList.addCommand(newfoldC);
    bmkList.addCommand(editC);
    bmkList.addCommand(deleteC);
    bmkList.addCommand(backC);
    bmkList.setCommandListener(this);
}
    //-----------------------------------------------------------------------------
public void show() {
    webBrowser.showWait();
    processList();
    webBrowser.show(bmkList);
}
    //-----------------------------------------------------------------------------
public String extractName(String s) {
    String res = "";
    boolean found = false;
    int len = curFolder.length();
    // With curFolder "news/" and s "news/tech/", the search starts at index 5, finds "/" at 9 and
    // returns "tech".
    int i = s.indexOf('/',len);
    found = i != -1;
    if (found)
        res = s.substring(len,i);
    else
        res = s.substring(len);
    return res;
}
    //-----------------------------------------------------------------------------
public String getName(int i) {
    String res	= "";
    String nm	= "";
    boolean found = false;
    // Returns the display name only for direct children of curFolder and "" for anything else,
    // which processList skips.
    int len = curFolder.length();
    int slen = len;
    nm = (String)bmks.elementAt(i);
    if (nm.length() < slen) {
        return "";
    }
    
    if (nm.startsWith(curFolder)) {
        // Trace with curFolder "news/": "news/bbc" has no further "/" and gives "bbc";
        // "news/tech/" has "/" at 9, its length equals 10, so it gives folder "tech";
        // "news/tech/x" is longer than 10 and gives "" because it lies deeper.
        int i2 = nm.indexOf('/',slen);
        found = i2 != -1;
        if (found) {
            slen = i2+1;
            if (nm.length() == slen) {
                res = nm.substring(len,i2);
            } else {
                res = "";
            }
        } else res = nm.substring(len);
    } else {
        res = "";
    }
    isFolder = found;
    return res;
}
    //-----------------------------------------------------------------------------
public void newFolder() {
    // An empty folder name is still accepted on Save and gives an entry ending in "/" that getName
    // never shows.
    selBmk = -1;
    saveFolder = true;
    fldForm.setTitle(Language.NEW_FOLDER);
    fldName.setString("");
    webBrowser.show(fldForm);
}
    //-----------------------------------------------------------------------------
public void newBmk(String nm, String u) {
    // Called from the Add command with the browser's current URL, so the form opens prefilled.
    selBmk = -1;
    saveFolder = false;
    bmkForm.setTitle(Language.NEW_BOOKMARK);
    bmkName.setString(nm);
    bmkUrl.setString(u);
    webBrowser.show(bmkForm);
}
    //-----------------------------------------------------------------------------
public void rename(String nm1, String nm2, String u) {
    // Both names are made absolute first; nm1 has no trailing "/", so a folder is matched through
    // the prefix test below.
    nm1 = curFolder.concat(nm1);
    int len1 = nm1.length();
    nm2 = curFolder.concat(nm2);
    String s1, s2;
    for (int i = 0; i < bmks.size(); i++) {
        s1 = (String)bmks.elementAt(i);
        // the entry itself, or a folder entry and everything inside it
        if (s1.equals(nm1) || s1.startsWith(nm1 + "/")) {
            // Keeps the part after the old name, so folder "news/tech/" with nm1 "news/tech" and
            // nm2 "news/gadgets" becomes "news/gadgets/", and child "news/tech/x" becomes
            // "news/gadgets/x".
            if (len1 < s1.length())
                s2 = s1.substring(len1);
            else
                s2 = "";
            s2 = nm2.concat(s2);
            bmks.setElementAt(s2,i);
            // Only an exact match, meaning the bookmark itself, gets the new URL; folder entries
            // and their children keep theirs.
            if (len1 == s1.length())
                urls.setElementAt(u,i);
        }
    }
    save();
}
    //-----------------------------------------------------------------------------
public void delete(String nm) {
    // Matches the exact entry or anything under s + "/", so deleting a folder also removes its
    // folder entry and all its descendants, while a sibling such as "news/techno" is kept.
    String s = curFolder.concat(nm);
    int i = 0;
    while (i < bmks.size()) {// because del during cycle
        String entry = (String)bmks.elementAt(i);
        if (entry.equals(s) || entry.startsWith(s + "/")) {
            bmks.removeElementAt(i);
            urls.removeElementAt(i);
        } else i ++;
    }
    save();
}
    //-----------------------------------------------------------------------------
public void renameFolder(int i) {
    selBmk = i;
    saveFolder = true;
    fldForm.setTitle(Language.RENAME_FOLDER);
    // Looks up the folder's stored entry to prefill its name; if none is found the field starts
    // empty.
    int j = bmks.indexOf(curFolder.concat(bmkList.getString(i)) + "/");
    if (j != -1)
        fldName.setString(extractName((String)bmks.elementAt(j)));
    else
        fldName.setString("");
    webBrowser.show(fldForm);
}
    //-----------------------------------------------------------------------------
private void editBmk(int i) {
    selBmk = i;
    saveFolder = false;
    bmkForm.setTitle(Language.EDIT_BOOKMARK);
    bmkName.setString(bmkList.getString(i));
    int j = bmks.indexOf(curFolder.concat(bmkList.getString(i)));
    if (j != -1)
        bmkUrl.setString((String)urls.elementAt(j));
    else
        bmkUrl.setString("http://");
    webBrowser.show(bmkForm);
}
    //-----------------------------------------------------------------------------
private void save() {
    // Builds the whole file as name CR url CR for every entry, in vector order.
    String s = "";
    for (int i = 0; i < bmks.size(); i++) {
        s = s.concat((String)bmks.elementAt(i));
        s = s.concat(CR);
        s = s.concat((String)urls.elementAt(i));
        s = s.concat(CR);
    }
    
    File f = new File();
    int fd = 0;
    try {
        // A negative result from exists is treated as the file being absent, which matches the
        // check in load; the old file is deleted before opening so the new content replaces it.
        if (File.exists(FILENAME) >= 0)
            File.delete(FILENAME);
		fd = f.open(FILENAME);
        byte[] buf = TStringList.string2utf(s);
        f.write(fd, buf, 0, buf.length);
    } catch (Exception e) {
        System.out.println(e.toString());
    } finally {
        try {
            f.close(fd);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
    //-----------------------------------------------------------------------------
public void load() {
    File f = new File();
    int fd = 0;
    // With no file the vectors are left as they are, empty at start.
    if (File.exists(FILENAME) < 0)
        return;
    try {
        fd = f.open(FILENAME);
        byte[] b = new byte[f.length(fd)];
        f.read(fd, b, 0, b.length);   
        String s = TStringList.utf2string(b);
        String word = "";
        // lines alternate: name, url
        boolean first = true;
        for (int i = 0; i < s.length(); i ++) {
            char ch = s.charAt(i);
            // Line feeds are dropped so files with CR LF endings parse the same as CR-only ones.
            if (ch == '\n') continue;
            // Each CR ends one field; fields alternate name, URL, starting with a name, and
            // results are appended to whatever the vectors already hold. Text after the last CR is
            // not stored.
            if (ch == 13) {
                if (first)
                    bmks.addElement(word);
                else
                    urls.addElement(word);
                word = "";
                first = !first;
            } else
                word = word + ch;
        }
    } catch (Exception e) {
        System.out.println(e.toString());
    } finally {
        try {
            f.close(fd);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
    //-----------------------------------------------------------------------------
public void messageBox(String header, String message) {
    // A new form is built for every prompt; its Yes and No are handled in commandAction.
    msgForm = new Form(header);
    msgForm.append(message);
    msgForm.addCommand(yesC);
    msgForm.addCommand(noC);
    msgForm.setCommandListener(this);
    webBrowser.show(msgForm);
}
    //-----------------------------------------------------------------------------
    public void commandAction(Command c, Displayable d) {
    // The list selection is read once here and used by every branch, including Yes on the confirm
    // screen, which therefore acts on the row that was selected before the prompt.
    int index = bmkList == null ? -1 : bmkList.getSelectedIndex();
    if (c == List.SELECT_COMMAND) {
        if (index != -1) {
            // A row is a folder when its image is the folder icon; opening it appends its name and
            // "/" to curFolder and rebuilds the list.
            if (webBrowser.folderImg.equals(bmkList.getImage(index))) { // folder
                    curFolder = curFolder.concat(bmkList.getString(index)).concat("/");
                    show();
            } else { // link
                        // The shown name is made absolute and looked up in bmks to reach its URL
                        // in urls.
                        index = bmks.indexOf(curFolder.concat(bmkList.getString(index)));
                        System.out.println(index);
                        if (index != -1) 
                        webBrowser.go((String)urls.elementAt(index), "", WebBrowser.GET, false);
            }
        }
    } else if (c == backC) {
        // At the root, Back hands control back to the browser by passing null to show.
        if (curFolder.equals("")) {
            webBrowser.show(null);
        } else {
            // Goes up one level: "news/tech/" becomes "news/tech", then is cut after its last "/"
            // to "news/"; "news/" gives "news" with no "/", so lastIndexOf returns -1 and the
            // result is "".
            curFolder = curFolder.substring(0,curFolder.length()-1);
            curFolder = curFolder.substring(0,curFolder.lastIndexOf('/')+1);
            show();
        }
        } else if (c == cancelC) {
            show();
        } else if (c == addC) {
            newBmk("", webBrowser.getUrl());
        } else if (c == newfoldC) {
            newFolder();
        } else if (c == editC) {
            if (index != -1) {
                if (webBrowser.folderImg.equals(bmkList.getImage(index))) // folder
                    renameFolder(index);
                else
                    editBmk(index);
            }
        } else if (c == deleteC) {
            if (index != -1)
                messageBox(Language.DELETE, Language.DELETE + " " + bmkList.getString(index) + "?");
        } else if (c == yesC) {
            // Deletes by the list row's name within curFolder, then rebuilds the list.
            if  (index != -1) {
                delete(bmkList.getString(index));
                show();
            }
        } else if (c == noC) {
            show();
        } else if (c == saveC) {
            // New folders are stored as curFolder + name + "/" with an empty URL so getName treats
            // them as folders.
            if (saveFolder) {
                if (selBmk == -1) {
                    bmks.addElement(
                        curFolder.concat(fldName.getString()).concat("/"));
                    urls.addElement("");
                } else {
                    // The old name comes from the list row recorded in selBmk; rename moves the
                    // folder's whole subtree and saves.
                    rename(bmkList.getString(selBmk), fldName.getString(),
                        ""); // empty url
                }
            } else {
                // New bookmarks go at the end of both vectors, so they appear last in their
                // folder's list.
                if (selBmk == -1) {
                    bmks.addElement(
                        curFolder.concat(bmkName.getString()));
                    urls.addElement(bmkUrl.getString());
                } else {
                    rename(bmkList.getString(selBmk), bmkName.getString(), bmkUrl.getString());
                }
            }
            save();
            show();
        }
    }
}
