/*
 * Holds one laid-out page element, with its text, font, link number, colour or mark, alignment and
 * kind, and measures it for layout. getWidth and getHeight branch on type, and getCopy builds a
 * field-by-field duplicate that refers to the same text and font objects.
 */
import javax.microedition.lcdui.Font;

// Элемент страницы: текст, поле ввода, кнопка или линия
public class TItem {
    public String text = "";
    public String name = "";
    public String id = "";
    public int line = 0;
    public Font font;
    public int link = -1;   // номер ссылки, -1 если нет
    public int opt = 0;     // цвет текста или отметка
    public int align = 0;
    // 0 текст, 1 input, 2 textarea, 3 password, 4 radio, 5 checkbox, 6 кнопка, 7 линия
    public int type = 0;
    public int form = -1;
    public int sizew = 1;
    public int sizeh = 1;

    public int getWidth() {
        switch (type) {
            case 1:
            case 2:
            case 3:
                // Text inputs are sizew columns of the width of 'W' plus 4 pixels of border; with
                // sizew 10 and a 6-pixel W this gives 64.
                return sizew * font.charWidth('W') + 4;
            case 4:
            case 5:
                // Radio and checkbox are a fixed 10-pixel square and do not read font.
                return 10;
            case 6:
                return font.stringWidth(text) + 4;
            default:
                // Types 0, 7 and any other value measure the text alone, and every branch except 4
                // and 5 needs font to be set.
                return font.stringWidth(text);
        }
    }

    public int getHeight() {
        switch (type) {
            case 1:
            case 2:
            case 3:
                // The height is sizeh rows of the font height plus 6; with sizeh 3 and a 12-pixel
                // font this gives 42.
                return sizeh * font.getHeight() + 6;
            case 4:
            case 5:
                return 10;
            case 6:
                return font.getHeight() + 6;
            default:
                return font.getHeight();
        }
    }

    public TItem getCopy() {
        TItem item = new TItem();
        item.text = text;
        item.name = name;
        item.id = id;
        item.line = line;
        item.font = font;
        item.link = link;
        item.opt = opt;
        item.align = align;
        item.type = type;
        item.form = form;
        item.sizew = sizew;
        item.sizeh = sizeh;
        return item;
    }
}
