/*
 * Loads a page over HTTP or from a local file, turns each byte into a character and feeds it to
 * parseChar, a character-at-a-time tag parser that fills item, link and form vectors and a
 * variable table shared with the WebBrowser; load separately saves a URL to a file with progress
 * display. browse drives page loading: it picks cache, network or file, then repeats while a
 * refresh timer names a new target. Every successful page load calls clearAll before parsing, and
 * the network paths end in disconnect. The mustStop flag, set by stop and cleared by init, is
 * polled by every loop to abort work.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;

public class HtmlLoader 
{
 
   /**
    * Slot 0 of tagParam holds the tag name; later slots alternate attribute name (even index) and
    * value (odd index), so at most nine pairs fit, and positions are clamped to TAG_SIZE-1 so
    * extra attributes pile into the last slot.
    */
   final static public int TAG_SIZE =         20;
   final static public int SCROLL_COLOR =     0x000000;
   final static public int TEXT_COLOR =       0x000000;
   final static public int BODY_COLOR =       0xFFFFFF;
   final static public int LINK_COLOR =       0x0000FF;
   final static public int SELECT_COLOR =     0xFFFF00;
   final static public int PT_HTML =          0;
   /**
    * pageType switches to PT_WML when a WML tag is seen; it changes how '&' is handled inside tags
    * and how SELECT reads its attributes.
    */
   final static public int PT_WML =           1;
   /**
    * numRedirects counts every request in the redirect loop and the loop continues while it is at
    * most this value, so one page load makes at most eleven requests.
    */
   final static public int MAX_REDIRECTS =    10;
   final static public String UA_MSIE =       "Mozilla/4.0 (compatible; MSIE 6.0; Win32)";
   final static public String UA_OPERA =      "Opera/7.5 (Win32; U)";
 
  /**
   * This class only adds to the two traffic counters: incoming bytes in loadFromNet and load,
   * outgoing URL lengths and POST bodies in loadFromNet.
   */
  public int inTraffic=0;
  public int outTraffic=0;
  /**
   * Polled by every read loop and by browse; browse and load leave it true on return, so init must
   * run before the next load or those loops exit at once.
   */
  private boolean mustStop=false;
  private String userAgent=UA_OPERA;
  private String acceptLanguage="ru";

  /**
   * The plain names (bodyColor, linkColor, scrollColor) are the current page's colours; the *Cl
   * fields are the user defaults read from properties in clearAll, which BODY attributes fall back
   * to.
   */
  public int bodyColor=BODY_COLOR;
  public int linkColor=LINK_COLOR;
  public int scrollColor=SCROLL_COLOR;
  public int scrollCl=SCROLL_COLOR;
  public int textCl=TEXT_COLOR;
  public int bodyCl=BODY_COLOR;
  public int linkCl=LINK_COLOR;
  public int selCl=SELECT_COLOR;

  /**
   * Connection and streams stay open across the whole load and are closed together by disconnect.
   */
  protected HttpConnection conHttp = null;
  protected int rc;
  protected InputStream inps = null;
  protected OutputStream outs = null;
  public int pageType=PT_HTML;
  /**
   * The constructor hands these same objects to the WebBrowser, so they must be emptied in place
   * rather than replaced, or the browser would keep showing the old lists.
   */
  private Vector items=null;
  private Vector links=null;
  public Vector forms=null;
  public Hashtable vars=null;
  private WebBrowser webBrowser;
  private WebCanvas webCanvas;
  /**
   * Bytes parsed within the current kilobyte; parseChar wraps it to 0 at 1024 and bumps kbCount,
   * and callers use bCount==0 to detect a kilobyte boundary. load reuses it as its buffer fill
   * count.
   */
  private int bCount;
  public int kbCount;
  public String type;

  private int w,h;
  private String[] tagParam=new String[TAG_SIZE];
  /**
   * quoteCh is the quote character that opened the current quoted value, 32 just after a quote
   * closed, and 120 otherwise.
   */
  int tagParamPos,quoteCh;
  private boolean inTag,noQuote,extChar,hasLink;
  private boolean hasForm,hasSelect,lastSpace;
  private boolean wasEqual,hasAnchor,mult;
  /**
   * Non-zero while inside SCRIPT (2) or STYLE (1); text is then not collected, and '&' is ignored
   * entirely.
   */
  private int skip,lastSkip;
  private int curSize,curStyle,curColor,textColor;
  private int curAlign;
  /**
   * Line layout state: curWidth is the pixel width already used on curLine; cutItem and cutPos
   * record the last space seen so a word can be moved to the next line on wrap, with cutPos -1
   * meaning no break point.
   */
  int curWidth,curLine,cutItem,cutPos;
   /**
    * timer is the refresh delay in milliseconds (-1 for none) and ontimer its target, both
    * consumed by browse after the page is parsed.
    */
   int timer;
  String ontimer;
  int numRedirects;
  /**
   * Filled once by the constructor with decode(i) for every byte value, so parseChar maps a code
   * with one array lookup.
   */
  private int[] win2utf=new int[256];
  Font webFont;
  Font curFont;
  TItem item;
  String optName,loadUrl,selName,selVal,sword,tag,text,strColor,tmpLink,chr;
   /**
    * When true, parseChar treats bytes from 192 up as the lead of a two-byte sequence.
    */
   boolean isUTF8=false;
   boolean hasBufCh=false;
   /**
    * True between TEXTAREA and /TEXTAREA: the textarea item stays current and the collected text
    * becomes its value instead of new items.
    */
   boolean isItemText=false;
   boolean isComment=false;
   String bufStr="";
   int bufCh=0;
   /**
    * Platform file handle and its numeric descriptor, used for local pages, the page cache and
    * downloads.
    */
   File f;
   int fileDesc;
   String cacheName="";
        /**
         * Only setRequestMethod and disconnect assign this, so one of them must run before
         * loadFromNet reads it.
         */
        String method;
        String location;
        String request;
  /**
   * Total bytes parsed on the current page; OPTION uses it as an id that differs for every option.
   */
  private int counter;

  public HtmlLoader( WebBrowser wBrowser ) 
  {
    webBrowser=wBrowser;
    webCanvas=webBrowser.webCanvas;
    webFont=webBrowser.webFont;
    w=webBrowser.w;
    h=webBrowser.h;
    items=new Vector();
    links=new Vector();
    forms=new Vector();
    vars=new Hashtable();
    // Sharing the same Vector and Hashtable objects is what lets clearAll and the parser update
    // the browser's view without copying.
    webBrowser.items=items;
    webBrowser.links=links;
    webBrowser.forms=forms;
    webBrowser.vars=vars;
    for( int i=0; i<win2utf.length; i++ )
    {
      win2utf[i]=decode(i);
    }
  }

  /**
   * Takes the entity body between '&' and ';'. Numeric forms parse decimal or, after 'X', hex:
   * "#x41" becomes "#X41", then "41" in base 16 gives 65. Named entities use a fixed table, with
   * NBSP mapped to a plain space and MDASH to a hyphen. Unknown names and unparsable numbers both
   * give a space.
   */
  public char extendChar( String str)
  {
    String strch=str.toUpperCase();
    if( strch.startsWith("#") )
    {
      strch=strch.substring(1);
      try
      {
        if( strch.startsWith("X") )
        {
          strch=strch.substring(1);
          return (char)(Integer.valueOf(strch,16).intValue());
        }
        else return (char)(Integer.valueOf(strch).intValue());
      }
      catch( Exception e){}
    }
    else 
    {
      if( strch.equals("NBSP")   ) return (char)32;
      if( strch.equals("LT")     ) return (char)60;
      if( strch.equals("GT")     ) return (char)62;
      if( strch.equals("AMP")    ) return (char)38;
      if( strch.equals("QUOT")   ) return (char)34;
      if( strch.equals("COPY")   ) return (char)169;
      if( strch.equals("RAQUO")  ) return (char)187;
      if( strch.equals("LAQUO")  ) return (char)171;
      if( strch.equals("MDASH")  ) return (char)45;
      if( strch.equals("PARA")   ) return (char)182;
      if( strch.equals("CURREN") ) return (char)164;
      if( strch.equals("SECT")   ) return (char)167;
      if( strch.equals("REG")    ) return (char)174;
      if( strch.equals("DEG")    ) return (char)176;
    }
    return (char)32;
  }

  /**
   * Returns the curAlign code used by items: 1 for CENTER, 2 for RIGHT, 0 for anything else,
   * compared without case.
   */
  public static int stringAlign( String strAlign)
  {
    strAlign=strAlign.toUpperCase();
    if( strAlign.equals("CENTER") ) return 1;
    if( strAlign.equals("RIGHT")  ) return 2;
    return 0;
  }

  /**
   * "#ff0000" parses as hex into 0xFF0000; a '#' with no valid hex digits, an unknown name or an
   * empty string all return defColor, which is how clearAll and BODY fall back to defaults.
   */
  public static int stringColor( String strColor, int defColor)
  {

    strColor=strColor.toUpperCase();
    if( strColor.startsWith("#") )
    {
      try
      {
        return Integer.valueOf(strColor.substring(1),16).intValue();
      }
      catch( Exception e){return defColor;}
    }
    else
    {
      if( strColor.equals("BLUE")      ) return 0x0000FF;
      if( strColor.equals("CYAN")      ) return 0x00FFFF;
      if( strColor.equals("DARKGRAY")  ) return 0xA9A9A9;
      if( strColor.equals("GRAY")      ) return 0x808080;
      if( strColor.equals("GREEN")     ) return 0x008000;
      if( strColor.equals("LIGHTGRAY") ) return 0xD3D3D3;
      if( strColor.equals("MAGENTA")   ) return 0xFF00FF;
      if( strColor.equals("ORANGE")    ) return 0xFFA500;
      if( strColor.equals("PINK")      ) return 0xFFC0CB;
      if( strColor.equals("RED")       ) return 0xFF0000;
      if( strColor.equals("YELLOW")    ) return 0xFFFF00;
      if( strColor.equals("BLACK")     ) return 0x000000;
    }
   
    return defColor;
  }

  /**
   * Also resets method to GET, so a POST applies only to the load that requested it. Each resource
   * is closed in its own try, so a failure closing one does not stop the others being closed.
   */
  public void disconnect() 
  {
    setRequestMethod("GET");
    try{
        if (f!=null) f.close(fileDesc);
    }catch(Exception e){System.out.println(e.toString());}
    try{
        if (conHttp != null) conHttp.close();
    }catch(Exception e){System.out.println(e.toString());}
    try{
        if (inps != null) inps.close();
    }catch(Exception e){System.out.println(e.toString());}
    try{
        if (outs != null) outs.close();
    }catch(Exception e){System.out.println(e.toString());}
  }

  public void stop() 
  {
    mustStop=true;
  }

  public boolean isStopped() 
  {
    return mustStop;
  }

  public void init() 
  {
    mustStop=false;
  }

  /**
   * The comparison is case-sensitive: only exactly "POST" survives, anything else becomes "GET".
   */
  public void setRequestMethod( String newMethod )
    {
    	method=newMethod;
    	if( !method.equals("POST") ) method="GET";
    }
  /**
   * Resets all per-page parser state and empties the shared vectors; it must run before the first
   * parseChar of a page, since parsing reads item.font, tagParam and the colour fields. Colour
   * defaults are re-read from properties on every call, so property changes apply on the next
   * page.
   */
  private void clearAll()
  {
    curFont=webFont;
    item=new TItem();
    item.font=curFont;
    webBrowser.startItem=0;
    webBrowser.startLine=1;
    webBrowser.curItem=0;
    webBrowser.selLink=-1;
    vars.clear();
    items.removeAllElements();
    links.removeAllElements();
    forms.removeAllElements();
    // Missing properties come back as "", which stringColor turns into the built-in default.
    bodyCl=stringColor(webBrowser.getProperty("Body-Color",""),BODY_COLOR);
    textCl=stringColor(webBrowser.getProperty("Text-Color",""),TEXT_COLOR);
    linkCl=stringColor(webBrowser.getProperty("Link-Color",""),LINK_COLOR);
    scrollCl=stringColor(webBrowser.getProperty("Scroll-Color",""),SCROLL_COLOR);
    selCl=stringColor(webBrowser.getProperty("Select-Color",""),SELECT_COLOR);
    bodyColor=bodyCl;
    textColor=textCl;
    linkColor=linkCl;
    scrollColor=scrollCl;
    curColor=textColor;
    // tagParam slots must be "" rather than null, because the '<' case calls startsWith on slot 0.
    for( int i=0; i<TAG_SIZE; i++ ) tagParam[i]="";
    tagParamPos=0;
    inTag=false;
    noQuote=true;
    extChar=false;
    hasLink=false;
    hasForm=false;
    hasAnchor=false;
    hasSelect=false;
    lastSpace=false;
    hasBufCh=false;
    isItemText=false;
    isComment=false;
    mult=false;
    curSize=webFont.getSize();
    curStyle=webFont.getStyle();
    curWidth=0;
    curLine=1;
    curAlign=0;
    ontimer="";
    tag="";
    sword="";
    strColor="";
    chr="";
    selName="";
    optName="";
    selVal="";
    bufStr="";
    cutItem=0;
    cutPos=-1;
    timer=-1;
    skip=0;
    numRedirects=0;
    counter=0;
    bCount=0;
    kbCount=0;
   }

  /**
   * Scans even slots from 2 up to, but not including, tagParamPos and returns the slot after a
   * name match; callers pass names in upper case. For <a href=x> the slots are "a", "",
   * "HREF"-matching "href", "x" with tagParamPos 3, so getParameter("HREF","") gives "x". The
   * first match wins for duplicated names.
   */
  private String getParameter( String par, String defVal )
  {
    for( int i=2; i<tagParamPos; i+=2 )
    {
      if( tagParam[i].toUpperCase().equals(par) ) return tagParam[i+1];
    }
    return defVal;
  }

  /**
   * Uses <= so that a valueless attribute written last, as in <option selected>, is found: there
   * tagParamPos stops at 2, which the strict loop of getParameter would not reach.
   */
  private boolean hasParameter( String par )
  {
    for( int i=2; i<=tagParamPos; i+=2 )
    {
      if( tagParam[i].toUpperCase().equals(par) ) return true;
    }
    return false;
  }

  /**
   * Each character from 192 up, plus 168 and 184, becomes two characters holding the high and low
   * byte of a 16-bit code; others pass through unchanged. For c=192, res=53392=0xD090, giving
   * characters 208 and 144; for c=240, res=53632=0xD180, giving 209 and 128.
   */
  public String winToutf8( String wins )
  {
    String utf="";
    int res=0;
    boolean notRecode=false;
    for( int i=0; i<wins.length(); i++ )
    {
      int c=wins.charAt(i);
      notRecode=false;
      if( c==168 ) res=53377;
      else if( c==184 ) res=53649;
      else if( c<192 ) notRecode=true;
      else if( c<240 ) res=c+53200;
      else res=c+53392;
      if( notRecode ) utf+=(char)c;
      else utf+=""+(char)(res>>8)+(char)(res&255);
    }
    return utf;
  }

/**
 * Consumes one input byte. Decoding runs first, then a switch on markup characters ('<', '>', '&'
 * and quotes) whose cases deliberately fall into one another, then either tag tokenizing or text
 * collection with word wrap. Text is accumulated in sword and moved into item and the items vector
 * at tag boundaries and line wraps.
 */
private void parseChar( int ch) throws IOException
{
  bCount++;
  counter++;
  // Once per kilobyte, free heap and free file space are checked against STOP_SIZE; the
  // IOException aborts the whole load and the caller shows it as a message.
  if( bCount>=1024 )
  {
    bCount=0;
    kbCount++;
    if(
      webBrowser.runtime.freeMemory()<WebBrowser.STOP_SIZE
      ||
      File.spaceAvailable()<WebBrowser.STOP_SIZE
     )
    {
      throw new IOException("Нехватает памяти");
    }
  }
  // CR becomes a space, while LF returns at case 10 with no output, so a CRLF pair yields a single
  // space.
  if( ch==13 ) ch=32;
  try
  {
    // UTF-8 path: a byte from 192 up is held as a lead byte; the next byte joins it into a 16-bit
    // value that is mapped back to a single-byte code and then through win2utf, the inverse of
    // winToutf8. Bytes 208,144 give 0xD090, below 0xD0C0, so 53392-0xCFD0=192; bytes 209,128 give
    // 0xD180, so 53632-0xD090=240. Other paths go through the current charset table and win2utf.
    // Any out-of-range lookup lands in the catch as a space.
    if( isUTF8 )
    {
      if( hasBufCh )
      {
        ch=(bufCh<<8)+ch;
        if( ch==53377 ) ch=168;          
        else if( ch==53649 ) ch=184;
        else if( ch<0xD0C0 ) ch=ch-0xCFD0;
        else ch=ch-0xD090;
        ch=win2utf[ch];
        hasBufCh=false;
      } 
      else
      {
        if( ch>=192 )
        {
          bufCh=ch;
          hasBufCh=true;
        }
      }
    }
    else ch=win2utf[webBrowser.charset.conv[ch]];
  }
  catch( Exception e ){ch=32; hasBufCh=false;}
  // While a lead byte is pending nothing else happens; the character is handled when its second
  // byte arrives.
  if( !hasBufCh )
  {
  switch (ch)
  {
    case 10: return;
    case 60:
    {
      // a '<' outside a tag (or inside a skipped block) opens a new tag
      if( !(inTag&&skip<=0)&&!tagParam[0].startsWith("!--") )
      {
        inTag=true;
        noQuote=true;
        wasEqual=false;
        lastSpace=false;
        // 120 marks "no quote just closed", so unquoted characters are appended to the current
        // slot.
        quoteCh=120;
        for( int i=0; i<TAG_SIZE; i++ ) tagParam[i]="";
        tagParamPos=0;
        return;
      }
    }
    // falls through
    case 62:
    {
      // '>' inside a tag ends it; outside a tag it drops through to the '&' case and is treated as
      // text.
      if( inTag )
      {
        // A tag beginning "!--" is a comment: it ends only at a '>' whose current slot ends in
        // "--" and is not just "!--", so '>' inside the comment is skipped; slot 0 is then cleared
        // so the next '<' opens a tag again.
        if( tagParam[0].startsWith("!--") )
        {
          inTag=!tagParam[tagParamPos].endsWith("--")||tagParam[tagParamPos].endsWith("!--");
          if( !inTag ) tagParam[0]="";
          return;
        }
        inTag=false;
        // Pending text is flushed into the current item before the tag acts, except inside ANCHOR,
        // where GO uses it as its label, and except when both it and the last item are blank,
        // which avoids runs of empty items.
        if( ( !hasAnchor )&&(items.size()==0 ||!sword.trim().equals("")||
          !((TItem)items.lastElement()).text.trim().equals("")))
        {
          item.text=sword;
          item.line=curLine;
          item.font=Font.getFont(Font.FACE_PROPORTIONAL,curStyle,curSize);
          if( hasLink )
          {
            item.link=links.size()-1;
            if( curColor==textColor ) item.opt=linkColor;
          }
          else item.link=-1;
          item.align=curAlign;
          sword="";
          curWidth+=item.getWidth();
          if( !isItemText )
          {
            items.addElement(item);
            item=new TItem();
          }
        }
        // A self-closing name such as "br/" is reduced to "br" so it matches the same branch.
        if( tagParam[0].endsWith("/") )
        {
          tagParam[0]=tagParam[0].substring(0,tagParam[0].length()-1);
        }
        tag=tagParam[0].toUpperCase();
        // Each CARD adds a title item and an empty type-7 item on the next line, and publishes its
        // ID as the "id" variable; only the first card's ONTIMER is kept.
        if( tag.equals("CARD") )
        {
          if( curWidth!=0 ) curLine++;
          item.text=getParameter("TITLE"," ");
          item.name=getParameter("ID","");
          webBrowser.setVar("id",item.name);
          if( ontimer.equals("") ) ontimer=getParameter("ONTIMER","");
          item.type=0;
          item.line=curLine;
          item.font=webFont;
          item.opt=textColor;
          items.addElement(item);
          item=new TItem();
          curLine++;
          item.text="";
          item.type=7;
          item.line=curLine;
          item.font=webFont;
          item.opt=textColor;
          items.addElement(item);
          item=new TItem();
          curLine++;
          curWidth=0;
        }
        else if( tag.equals("WML") )
        {
          webBrowser.charset.set("UTF-8");
          pageType=PT_WML;
        }
        else if( tag.equals("HTML") ) pageType=PT_HTML;
        else if( tag.equals("META") )
        {
          // For CONTENT "5; url=next.html", the part before ';' gives 5000 ms and the part after
          // '=' gives "next.html"; without '=', the whole remainder after ';' is used, and without
          // ';' nothing is set.
          tmpLink=getParameter("HTTP-EQUIV","").toUpperCase();
          if( tmpLink.equals("SET-COOKIE") )
          {
            webBrowser.cookies.setCookie(webBrowser.getUrl(),getParameter("CONTENT",""));
          }
          else if( tmpLink.equals("REFRESH") )
          {
            tmpLink=getParameter("CONTENT","");
            int pos=tmpLink.indexOf(';');
            if( pos!=-1 )
            {
              try
              {
                timer=1000*Integer.parseInt(tmpLink.substring(0,pos).trim());
                tmpLink=tmpLink.substring(pos+1);
                pos=tmpLink.indexOf('=');
                ontimer=tmpLink.substring(pos+1).trim();
              }
              catch( Exception e )
              {
                timer=-1;
              }
            }
          }
        }
        else if( tag.equals("A") )
        {
          // While hasLink is true, every item produced takes links.size()-1 as its link index, so
          // the href must stay the last element of links until /A.
          tmpLink=getParameter("HREF","");
          hasLink=!tmpLink.equals("");
          if( hasLink )
          {
            curStyle=Font.STYLE_UNDERLINED;
            links.addElement(tmpLink);
          }
          else item.name=getParameter("NAME","");
        }
        else if( tag.equals("/A") )
        {
          hasLink=false;
          curStyle=webFont.getStyle();
        }
        else if( tag.equals("IMG") )
        {
          // Inside a link with images on, links goes from [.., href] to [.., href, src] for the
          // "[img]" item; the href is re-appended so the ALT item and the following link text
          // still point to it through links.size()-1.
          curLine++;
          if( webBrowser.useImages )
          {
            item.line=curLine;
            item.font=webFont;
            item.opt=linkColor;
            item.text="[img]";
            tmpLink=getParameter("SRC","");
            links.addElement(tmpLink);
            item.link=links.size()-1;
            items.addElement(item);
          }
          if( hasLink )
          {
            tmpLink=getParameter("ALT","[link]");
            item=new TItem();
            item.line=curLine;
            item.font=webFont;
            item.opt=linkColor;
            if( webBrowser.useImages )
            {
              links.addElement(links.elementAt(links.size()-2));
            }
            item.link=links.size()-1;
            item.text=tmpLink;
            items.addElement(item);
          }
          item=new TItem();
          curLine++;
          curWidth=0;
        }
        else if( tag.equals("B") ) curStyle=Font.STYLE_BOLD;
        else if( tag.equals("/B") ) curStyle=webFont.getStyle();
        else if( tag.equals("BR")||tag.equals("/TR")||tag.equals("/LI"))
        {
          // The line advances only if something is already on it, so repeated breaks do not create
          // blank lines; cutPos is reset so a later wrap never moves text back across the break.
          if( curWidth!=0 )
          {
            curLine++;
            curWidth=0;
          }
          cutPos=-1;
        }
        else if( tag.equals("P") )
        {
          if( curWidth!=0 )
          {
            curLine++;
            curWidth=0;
          }
          cutPos=-1;
          curAlign=stringAlign(getParameter("ALIGN","LEFT"));
        }
        else if( tag.equals("CENTER") )
        {
          if( curWidth!=0 )
          {
            curLine++;
            curWidth=0;
          }
          cutPos=-1;
          curAlign=1;
        }
        else if( tag.equals("/P")||tag.equals("/CENTER") )
        {
          cutPos=-1;
          curAlign=0;
        }
        else if( tag.equals("TIMER") )
        {
          // VALUE is in tenths of a second: 10 gives 1000 ms.
          try{timer=100*Integer.parseInt(getParameter("VALUE","0"));}
          catch( Exception e ){timer=-1;}
        }
        else if( tag.equals("LI") )
        {
          if( curWidth!=0 )
          {
            curLine++;
            curWidth=0;
          }
          // Prefixes the item with VALUE, or with character 183 when there is none.
          sword+=getParameter("VALUE",String.valueOf((char)183));
        }
        else if( tag.equals("SELECT") )
        {
          // In WML a form is created if none exists, and VALUE preselects the option whose text
          // matches; for a multiple select that value is stored as the variable up front.
          hasSelect=true;
          if( pageType==PT_WML )
          {
            mult=getParameter("MULTIPLE","").toUpperCase().equals("TRUE");
            if( forms.size()==0 )
            {
              forms.addElement(new TForm(webBrowser,""));
            }
            selVal=getParameter("VALUE","");
          }
          selName=getParameter("NAME","");
          if( mult ) webBrowser.setVar(selName,selVal);
        }
        else if( tag.equals("/SELECT") )
        {
          hasSelect=false;
          mult=false;
        }
        else if( tag.equals("OPTION") )
        {
          // Each option goes on its own line: curWidth is left at 10 so the next OPTION or INPUT
          // advances curLine. Single-choice options get a per-option id from counter;
          // multiple-choice ones use type 5 and, with no id set, fall back to the option text.
          // With no form yet, item.form becomes -1 and the option is not registered with any form.
          if( curWidth!=0 ) curLine++;
          item.line=curLine;
          item.font=webFont;
          if( mult )
          {
            item.type=5;
          }
          else
          {
            item.id=Integer.toString(counter);
            item.type=4;
          }
          item.text=getParameter("VALUE","");
          item.name=selName;
          if( item.id.equals("") ) item.id=item.text;
          if( hasParameter("SELECTED")||selVal.equals(item.text) )
          {
            item.opt=1;
            webBrowser.setVar(item.name,item.text);
          }
          else item.opt=0;
          item.form=forms.size()-1;
          items.addElement(item);
          if( forms.size()>0 )
          {
            ((TForm)forms.lastElement()).addElement(items.size()-1);
          }
          item=new TItem();
          curWidth=10;
        }
        else if( tag.equals("DO") )
        {
          // A WML DO opens a form with an empty action; its LABEL becomes the text of the GO
          // button.
          hasForm=true;
          optName=getParameter("LABEL","");
          forms.addElement(new TForm(webBrowser,""));
        }
        else if( tag.equals("/DO") )
        {
          optName="";
          hasForm=false;
        }
        else if( tag.equals("ANCHOR") )
        {
          hasAnchor=true;
          forms.addElement(new TForm(webBrowser,""));
        }
        else if( tag.equals("/ANCHOR") )
        {
          hasAnchor=false;
        }
        else if( tag.equals("GO")&&( hasForm || hasAnchor ))
        {
          // GO makes a button only inside DO or ANCHOR. The HREF is resolved against the current
          // URL as the last form's action, any METHOD other than POST becomes GET, and the button
          // is registered with that form.
          if( curWidth!=0 ) curLine++;
          item.line=curLine;
          item.font=webFont;
          item.type=6;
          if( hasForm ) item.text=optName;
          else
          {
            item.text=sword;
            sword="";
          }
          item.form=forms.size()-1;
          ((TForm)forms.lastElement()).action=
            webBrowser.globalUrl(getParameter("HREF",""),webBrowser.getUrl());
          tmpLink=getParameter("METHOD","GET").toUpperCase();
          if( tmpLink.equals("POST") )
          {
            ((TForm)forms.lastElement()).method="POST";
          }
          else
          {
            ((TForm)forms.lastElement()).method="GET";
          }
          items.addElement(item);
          ((TForm)forms.lastElement()).addElement(items.size()-1);
          item=new TItem();
          curLine++;
          curWidth=0;
        }
        else if( tag.equals("POSTFIELD") )
        {
          if( hasAnchor )
          {
            tmpLink=getParameter("VALUE","");
            // Inside ANCHOR a value like "$user" is rewritten to "$(user)", while values already
            // in "$(...)" form pass unchanged.
            if( tmpLink.startsWith("$") && !tmpLink.startsWith("$(") )
            {
              if(forms.size()>0) tmpLink="$("+tmpLink.substring(1)+')';
            }
            ((TForm)forms.lastElement()).addPostValue(getParameter("NAME",""),tmpLink);
          }
        }
        else if( tag.equals("SETVAR") )
        {
          webBrowser.setVar(getParameter("NAME",""),getParameter("VALUE",""));
        }
        else if( tag.equals("HR")||tag.equals("/TITLE") )
        {
          // HR and /TITLE add an empty type-7 item on its own line, coloured with the current
          // colour.
          curLine++;
          item.text="";
          item.type=7;
          item.line=curLine;
          item.font=webFont;
          item.opt=curColor;
          items.addElement(item);
          item=new TItem();
          curLine++;
          curWidth=0;
        }
        else if( tag.equals("SCRIPT") )
        {
          // SCRIPT and STYLE both stop text collection until a matching closing tag sets skip back
          // to 0.
          skip=2;
        }
        if( tag.equals("STYLE") )
        {
          skip=1;
        }
        else if( tag.equals("/SCRIPT")||tag.equals("/STYLE") )
        {
          skip=0;
        }
        else if( tag.equals("H1") )
        {
          // Headings change only the font size and start a new line on both open and close.
          curSize=Font.SIZE_LARGE;
          curLine++;
          curWidth=0;
        }
        else if( tag.equals("/H1") )
        {
          curSize=webFont.getSize();
          curLine++;
          curWidth=0;
        }
        else if( tag.equals("H2") )
        {
          curSize=Font.SIZE_MEDIUM;
          curLine++;
          curWidth=0;
        }
        else if( tag.equals("/H2") )
        {
          curSize=webFont.getSize();
          curLine++;
          curWidth=0;
        }
        else if( tag.equals("FONT") )
        {
          // An unknown or unparsable COLOR falls back to the page text colour.
          curColor=stringColor(getParameter("COLOR",""),textColor);
        }
        else if( tag.equals("/FONT") )
        {
          curColor=textColor;
        }
        else if( tag.equals("FORM") )
        {
          // With no ACTION the form posts back to the current URL.
          hasForm=true;
          forms.addElement(new TForm(webBrowser,
            webBrowser.globalUrl(getParameter("ACTION",webBrowser.getUrl()),webBrowser.getUrl())));
          tmpLink=getParameter("METHOD","GET").toUpperCase();
          if( tmpLink.equals("POST") )
          {
            ((TForm)forms.lastElement()).method="POST";
          }
          else
          {
            ((TForm)forms.lastElement()).method="GET";
          }
        }
        else if( tag.equals("/FORM") )
        {
          hasForm=false;
        }
        else if( tag.equals("BODY") )
        {
          // Each BODY attribute falls back to the user default, not the built-in constant.
          bodyColor=stringColor(getParameter("BGCOLOR",""),bodyCl);
          textColor=stringColor(getParameter("TEXT",""),textCl);
          curColor=textColor;
          linkColor=stringColor(getParameter("LINK",""),linkCl);
        }
        else if( tag.equals("TEXTAREA") )
        {
          // ROWS and COLS default to 1 on a parse error, and COLS is capped at maxSizew; the
          // textarea variable starts as VALUE and the item stays open via isItemText.
          item.line=curLine;
          item.font=webFont;
          item.type=2;
          try{item.sizeh=Integer.valueOf(getParameter("ROWS","1")).intValue();}
          catch( Exception e ){item.sizeh=1;}
          try{item.sizew=Math.min((Integer.valueOf(
            getParameter("COLS","1"))).intValue(),webBrowser.maxSizew);}
          catch( Exception e ){item.sizew=1;}
          item.text=getParameter("VALUE","");
          item.name=getParameter("NAME","");
          webBrowser.setVar(item.name,item.text);
          item.opt=1;
          item.form=forms.size()-1;
          items.addElement(item);
          isItemText=true;
        }
        else if( tag.equals("/TEXTAREA") )
        {
          // Nothing is added between TEXTAREA and here, so items.size()-1 is still the textarea's
          // index.
          if( forms.size()>0 )
          {
            ((TForm)forms.lastElement()).addElement(items.size()-1);
          }
          item.opt=1;
          item=new TItem();
          curLine++;
          curWidth=0;
          isItemText=false;
        }
        else if( tag.equals("INPUT") )
        {
          if( curWidth!=0 ) curLine++;
          // TYPE defaults to TEXT, so an INPUT without TYPE is a text field.
          tmpLink=getParameter("TYPE","TEXT").toUpperCase();
          if(
             tmpLink.equals("TEXT")
             ||
             tmpLink.equals("PASSWORD")
             )
           {
            item.font=webFont;
            // SIZE defaults to and is capped at maxSizew.
            try{item.sizew=Math.min((Integer.valueOf(
              getParameter("SIZE",Integer.toString(webBrowser.maxSizew)))).intValue(),webBrowser.maxSizew);}
            catch( Exception e ){item.sizew=webBrowser.maxSizew;}
            if( tmpLink.startsWith("P") ) item.type=3;
            else item.type=1;
            item.text=getParameter("VALUE","");
            item.name=getParameter("NAME","");
            webBrowser.setVar(item.name,item.text);
            item.opt=1;
            item.form=forms.size()-1;
            // The form is given items.size() before addElement, which equals the field's index
            // once it is added.
            if( forms.size()>0 )
            {
              ((TForm)forms.lastElement()).addElement(items.size());
            }
            item.line=curLine;
            items.addElement(item);
            item=new TItem();
            curLine++;
            curWidth=0;
          } 
          else if( forms.size()>0 )
          {
            // Other input types need at least one form. Checkboxes and SUBMIT register with the
            // last form unconditionally, while RADIO and the IMAGE named SUBMIT register only
            // inside an open FORM; HIDDEN adds a value to the form without creating an item.
            if( tmpLink.equals("CHECKBOX") )
            {
              item.line=curLine;
              item.font=webFont;
              item.type=5;
              item.text=getParameter("VALUE","");
              item.name=getParameter("NAME","");
              if( hasParameter("CHECKED") )
              {
                item.opt=1;
              }
              else item.opt=0;
              item.form=forms.size()-1;
              items.addElement(item);
              ((TForm)forms.lastElement()).addElement(items.size()-1);
              curWidth=item.getWidth();
              item=new TItem();
            }
            else if( tmpLink.equals("RADIO") )
            {
              item.line=curLine;
              item.font=webFont;
              item.type=4;
              item.text=getParameter("VALUE","");
              item.name=getParameter("NAME","");
              item.id=getParameter("ID",item.text);
              if( hasParameter("CHECKED") )
              {
                item.opt=1;
              }
              else item.opt=0;
              item.form=forms.size()-1;
              items.addElement(item);
              if( hasForm )
              {
                ((TForm)forms.lastElement()).addElement(items.size()-1);
              }
              curWidth=item.getWidth();
              item=new TItem();
            }
            else if(
              tmpLink.equals("IMAGE")
              &&
              getParameter("NAME","").toUpperCase().equals("SUBMIT")
            )
            {
              item.line=curLine;
              item.font=webFont;
              item.type=6;
              item.text=getParameter("ALT","Submit");
              item.name=getParameter("NAME","");
              item.form=forms.size()-1;
              items.addElement(item);
              if( hasForm )
              {
                ((TForm)forms.lastElement()).addElement(items.size()-1);
              }
              item=new TItem();
              curLine++;
              curWidth=0;
            }
            else if( tmpLink.equals("SUBMIT") )
            {
              item.line=curLine;
              item.font=webFont;
              item.type=6;
              item.text=getParameter("VALUE","Submit");
              item.name=getParameter("NAME","");
              item.form=forms.size()-1;
              items.addElement(item);
              ((TForm)forms.lastElement()).addElement(items.size()-1);
              item=new TItem();
              curLine++;
              curWidth=0;
            }
            else if( tmpLink.equals("HIDDEN") && hasForm )
            {
              ((TForm)forms.lastElement()).addHidden(getParameter("NAME",""),getParameter("VALUE",""),
                true);
            }
          }
        }
        // After any tag outside SCRIPT or STYLE, the next item is set up with the current font,
        // colour, alignment, line and link so following text inherits them.
        if( skip==0 )
        {
          item.font=Font.getFont(Font.FACE_PROPORTIONAL,curStyle,curSize);
          item.opt=curColor;
          item.align=curAlign;
          item.line=curLine;
          item.text=sword;
          sword="";
          if( hasLink )
          {
            item.link=links.size()-1;
            if( curColor==textColor ) item.opt=linkColor;
          }
          else item.link=-1;
        }
        return;
      }
    }
    // falls through
    case 38:
    {
      // '&' is dropped entirely inside SCRIPT or STYLE. Outside tags, or anywhere in WML, it
      // starts entity collection into chr; in an HTML tag it continues into the quote handling
      // below.
      if( skip!=0 ) return;
      extChar=!inTag||pageType==PT_WML;
      chr="";
      if( extChar ) return;
    }
    // falls through
    case 34:
    case 39:
    {
      // Inside a tag the first quote opens quoted mode, and only the same character closes it, so
      // an apostrophe inside a double-quoted value is kept.
      if( inTag&&skip==0 )
      {
        if( noQuote )
        {
          noQuote=false;
          quoteCh=ch;
          return;
        }
        else if( quoteCh==ch )
        {
          noQuote=true;
          quoteCh=32;
          return;
        }
      }
    }
  }
    // ';' ends the entity and its collected name goes through extendChar; a space or another '&'
    // ends it as a literal '&'.
    if( extChar&&skip==0)
    {
      if( ch==32||ch==38 )
      {
        extChar=false;
        ch=38;
      }
      else if( ch==59 )
      {
        extChar=false;
        ch=extendChar(chr);
      }
      else chr+=(char)ch;
    }
    if( !extChar )
    {
      if( inTag )
      {
        // Unquoted tag text is split into slots. For <input type=text name=q> the slots become
        // "input", "", "type", "text", "name", "q": a space moves 2 slots to start a new name, or
        // 1 slot after a value, and '=' moves 1 slot to the value. Runs of spaces count once
        // through lastSpace.
        if( noQuote )
        {
          if( ch==32&&( !lastSpace ) )
          {
            if( wasEqual ) tagParamPos=Math.min(tagParamPos+1,TAG_SIZE-1);
            else tagParamPos=Math.min(tagParamPos+2,TAG_SIZE-1);
            tagParam[tagParamPos]="";
            wasEqual=false;
          }
          else if( ch==61&&( !wasEqual ) )
          {
            tagParamPos=Math.min(tagParamPos+1,TAG_SIZE-1);
            tagParam[tagParamPos]="";
            wasEqual=true;
          }
          else if( quoteCh!=32 ) tagParam[tagParamPos]+=(char)ch;
        }
        else
        {
          tagParam[tagParamPos]+=(char)ch;
        }
        if( quoteCh==32 ) quoteCh=120;
      }
      else
      {
        if( skip==0 )
        {
          // Wraps when the used width plus the pending text plus one 'W' of margin reaches the
          // screen width: with curWidth 60, text 30 and 'W' 12, the total 102 wraps a 100-pixel
          // screen.
          if(
             curWidth+ item.font.stringWidth(sword)+
             item.font.charWidth('W')>=w
          )
          {
            item.text=sword;
            sword="";
            curLine++;
            curWidth=0;
            if( !isItemText )
            {
              items.addElement(item);
              item=new TItem();
              // With word wrapping on, the text after the last recorded space moves to the new
              // line if that space is on the line just closed. For "hello wor" with cutPos 5, the
              // old item keeps "hello" and a copy holding "wor" is inserted after it; every item
              // from there gets the new line number and its width counted into curWidth.
              if( webBrowser.useWords&&cutPos>=0&&cutItem<items.size() )
              {
                TItem item2=(TItem)(items.elementAt(cutItem));
                if( item2.line==curLine-1 )
                {
                  item=item2.getCopy();
                  item.text=item2.text.substring(cutPos+1);
                  item.line=curLine;
                  item2.text=item2.text.substring(0,cutPos);
                  items.insertElementAt(item,cutItem+1);
                  for( int i=cutItem+1; i<items.size(); i++ )
                  {
                    ((TItem)items.elementAt(i)).line=curLine;
                    curWidth+=((TItem)items.elementAt(i)).getWidth();
                  }
                  cutPos=-1;
                  item=new TItem();
                }
              }
            }
            item.font=Font.getFont(Font.FACE_PROPORTIONAL,curStyle,curSize);
            item.opt=curColor;
            item.line=curLine;
            item.align=curAlign;
            if( hasLink )
            {
              item.link=links.size()-1;
              if( curColor==textColor ) item.opt=linkColor;
            }
            else item.link=-1;
          }
          // Runs of spaces collapse to one, and each kept space becomes the new break point.
          if( !lastSpace||ch!=32 )
          {
            sword+=(char)ch;
            if( ch==32 )
            {
              cutItem=items.size();
              cutPos=sword.length()-1;
            }
          }
        }
      }
      lastSpace=ch==32;
    }
  }
}

  /**
   * Reads the file in 1024-byte blocks through parseChar, using the charset from getCp. Every 256
   * bytes the canvas is repainted and at each kilobyte boundary the status line is updated;
   * stopping breaks out of both loops. Errors are shown as a message.
   */
  public void loadFromFile( String url )
  {
    byte[] buf;
    int readCount=0;
    int i;
    if( url.startsWith("file://") ) url=url.substring(7);
    if( File.exists(url)<0 )
    {
      webBrowser.showMessage("Ошибка","Файл не найден");
      return;
    }
    try
    {
      clearAll();
      f=new File();
      fileDesc=f.open(url);
      buf=new byte[1024];
      webBrowser.charset.set(webBrowser.getCp());
      do
      {
        readCount=f.read(fileDesc,buf,0,buf.length);
        for( i=0; i<readCount; i++ )
        {
          int ch=buf[i];
          // Java bytes are signed, so -1 becomes 255 before use as a table index.
          if( buf[i]<0 ) ch=256+buf[i];
          parseChar(ch);
          if( (bCount%256)==0 )
          {
            if( bCount==0 )
            {
              webBrowser.showStatus("Загрузка... "+kbCount+"Kb");
            }
            webCanvas.repaint();
          }
          if( mustStop ) break;
        }
      }
      while( readCount>0 && !mustStop );
    }
    catch (Exception e)
    {
      webBrowser.showMessage("Ошибка", e.toString());
    }
    finally
    {
      try
      {
        f.close(fileDesc);
      }
      catch(Exception e2) { System.out.println(e2.toString()); }
    }
      
  }

  /**
   * useMSIE forces the MSIE string; otherwise the User-Agent property is used, defaulting to the
   * Opera string.
   */
  public String getUserAgent(){
    if(webBrowser.useMSIE) return UA_MSIE;
    return webBrowser.getProperty("User-Agent", UA_OPERA);
  }

  public void loadFromNet( String url, String postval)
  {
    char[] chars = null;
    byte[] bytes = null;
    int pos = url.indexOf('?');
    request="";
    location=url;
    if (
      method.equals("POST")
      &&
      postval.equals("")
      &&
      (pos != -1 && pos < url.length()-1)
    ){
      request = url.substring(pos+1);
      location = url.substring(0,pos);
    }
    if(method.equals("POST")){
    	if (postval.equals("")) chars = request.toCharArray();
    	else chars=postval.toCharArray();
    	bytes = new byte[chars.length];
    	// The (byte) cast keeps only the low 8 bits of each character.
    	for (pos=0; pos<chars.length; pos++) bytes[pos] = (byte) chars[pos];
    }
    userAgent=getUserAgent();
    System.out.println("User agent:"+userAgent);
    acceptLanguage=webBrowser.getProperty("Accept-Language", "ru");
    System.out.println("Location: "+location);
    if( chars!=null )System.out.println("Post: "+chars.length+" bytes");
    try {
      webBrowser.setUrl(location);
      // Each pass requests location. After the first, location holds the previous Location header
      // and is resolved against the current URL. Only the first request carries the POST body;
      // later ones use the default method. Cookies are sent and stored on every pass, and the loop
      // ends when no Location header comes back or the redirect limit is reached.
      do 
      {
        System.out.println("Current URL: "+location);
        if( numRedirects>0 )
        {
          location=webBrowser.globalUrl(location,webBrowser.getUrl());
          webBrowser.setUrl(location);
        }
        conHttp = (HttpConnection) Connector.open(location);
        outTraffic+=location.length();
        if( method.equals("POST") && numRedirects==0 )
        {
          conHttp.setRequestMethod(HttpConnection.POST);
        }
        conHttp.setRequestProperty("User-Agent",userAgent);
        conHttp.setRequestProperty("Accept-language", acceptLanguage);
        if( !isUTF8&&!webBrowser.sendUTF8 ) conHttp.setRequestProperty("Accept-Charset", "windows-1251");
        else  conHttp.setRequestProperty("Accept-Charset", "UTF-8");
        String cook = webBrowser.cookies.getCookie(location);
        if (cook != null) conHttp.setRequestProperty("Cookie", cook);
        System.out.println("Send cookie:"+(cook!=null));
        if( method.equals("POST") && numRedirects==0 )
        {
          conHttp.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          conHttp.setRequestProperty("Content-Length", Integer.toString(bytes.length));
          outs = conHttp.openOutputStream();
          outs.write(bytes);
          outs.flush();
          outTraffic+=bytes.length;
        }
        if (conHttp == null) {
          throw new IOException("Unable to open connection");
        }
        numRedirects++;
        if( mustStop ) break;
        
        System.out.println("Redirect to: "+conHttp.getHeaderField("Location"));
        System.out.println("Length: "+conHttp.getHeaderField("Content-Length"));
        System.out.println("Response: "+conHttp.getResponseCode());
        System.out.println("Language: "+conHttp.getHeaderField("Content-language"));
        System.out.println("Charset: "+conHttp.getHeaderField("Accept-Charset"));
        System.out.println("Cookie: "+(conHttp.getHeaderField("Set-Cookie")!=null));
        System.out.println("Content-Range: "+conHttp.getHeaderField("Content-Range"));
        webBrowser.setUrl(location);
        webBrowser.cookies.setCookie(location,cook=conHttp.getHeaderField("Set-Cookie"));
        rc = conHttp.getResponseCode();
        System.out.println("rc - HTTP " + rc + ": " + conHttp.getResponseMessage());
          System.out.println("Receive cookie:"+(cook!=null));
      
      } while ( (location = conHttp.getHeaderField("Location")) != null && ( numRedirects<=MAX_REDIRECTS ) );
      if( !mustStop )
      {
        rc = conHttp.getResponseCode();
        // Only a final 200 response is parsed; anything else becomes an error message and the
        // previous page stays.
        if (rc != HttpConnection.HTTP_OK) {
          throw new IOException("HTTP " + rc + ": " + conHttp.getResponseMessage());
        }

        // A charset from getCp takes precedence over the response's Accept-Charset header.
        tmpLink=webBrowser.getCp();
        if( tmpLink!=null ) webBrowser.charset.set( tmpLink );
        else webBrowser.charset.set(conHttp.getHeaderField("Accept-Charset"));
        
        inps = conHttp.openInputStream();
        
        type=conHttp.getType();
        // Content that is neither HTML nor WML is handed to save and the URL goes back in history;
        // returning before clearAll leaves the current page's items intact, and finally still
        // disconnects.
        if(type.toUpperCase().indexOf("HTML")==-1&&type.toUpperCase().indexOf("WML")==-1)
        {
        	webBrowser.save();
			webBrowser.setUrl(webBrowser.history.back());
			return;
     	}

        // Cleared only now, after a usable response, so failed loads do not blank the current
        // page.
        clearAll();
  	    int read;
	    int bufPos=0;
	    byte[] buf=new byte[1024];
	    if( webBrowser.useCache )
	    {
	      cacheName=webBrowser.history.getCacheName();
	      f=new File();
	      // Any old cache file for this URL is deleted first so the new copy is not appended to
	      // stale data.
	      if( File.exists(cacheName)>=0 ) File.delete(cacheName);
	      fileDesc=f.open(cacheName);
	    }
        
       // Reads one byte at a time; with caching each byte is also buffered and written to the
       // cache file every 1024 bytes, and the status updates when parseChar has just wrapped
       // bCount to 0.
       while ((read = inps.read()) != -1) {
          parseChar(read);

	      if( webBrowser.useCache )
	      {
	        buf[bufPos]=(byte)read;
        	bufPos++;
	        inTraffic++;
	        if( bufPos==buf.length )
	        {
	          f.write(fileDesc,buf,0,bufPos);
	          bufPos=0;
	          if( bCount==0 )
	          {
	            webBrowser.showStatus("Данные... "+kbCount+"Kb");
	            webCanvas.repaint();
	          }
	        }
	      }
	      else
	      {
	          inTraffic++;
	          if( bCount==0 )
	          {
	            webBrowser.showStatus("Данные... "+kbCount+"Kb");
	            webCanvas.repaint();
	          }
	      }
          if( mustStop ) break;
        }
        if( webBrowser.useCache )
	    {
	      // Writes the last partial block so the cache holds the whole page.
	      if( bufPos>0 )
	      {
	        f.write(fileDesc,buf,0,bufPos);
	      }
	      
	    }

      }
    }
    catch (Exception e) 
    {
      webBrowser.showMessage("Ошибка", e.toString());
    } 
    finally
    {
      disconnect();
    }
    
 }

 /**
  * Returns the text after the first '#', or "" without one: "page#top" gives "top".
  */
 public static String extractBmk(String url)
 {
   int bmkPos=url.indexOf("#");
   if( bmkPos!=-1 ) return url.substring(bmkPos+1,url.length());
   return "";
 }

  /**
   * Repeats one load per pass while a refresh timer points somewhere new. Each pass strips the
   * fragment, loads the page unless only the fragment differs from the current history entry, then
   * jumps to the fragment. A refresh to "#name" jumps within the page and ends the loop; a refresh
   * to the same URL, or from http to a non-http target, also ends it.
   */
  public void browse(String url, String postval, boolean update) throws IOException
  {
    do
    {
      webBrowser.runtime.gc();
      int bmkPos=url.indexOf("#");
      String bmk="";
      if( bmkPos!=-1 )
      {
        bmk=extractBmk( url );
        url=url.substring(0,bmkPos);
      }
      // getHistory is read before addHistory, so this compares with the page already shown;
      // without update, same page plus a fragment means jump without reloading.
      if( (!update) && url.equals(webBrowser.history.getHistory()) && (bmkPos!=-1) )
      {
        
      }
      else
      {
        webBrowser.showStatus("Соединение");
        kbCount=0;
        webCanvas.repaint();
        if( url.startsWith("http://") )
        {
          webBrowser.history.addHistory(url,webBrowser.useCache);
          // Without update and with caching on, a cached copy is loaded from file instead of the
          // network; update always fetches again.
          if( !update&&webBrowser.useCache )
          {
            if( webBrowser.history.cached() )
            {
              System.out.println("Cache found: "+webBrowser.history.getCacheName());
              loadFromFile( webBrowser.history.getCacheName() );
            }
            else
            {
              loadFromNet(url,postval);
            }
          }
          else
          {
            loadFromNet(url,postval);
          }
        }
        else
        {
          webBrowser.history.addHistory(url,false);
          loadFromFile(url);
        }
      }
      webBrowser.showStatus(null);
      if( !bmk.equals("") ) webBrowser.goName(bmk);
      webCanvas.repaint();
      // A timer with no target is cancelled, so a TIMER tag alone never triggers a reload.
      if( ontimer.equals("") ) timer=-1;
      if( !mustStop && timer!=-1 )
      {
        long oldTime=System.currentTimeMillis();
        while( !mustStop && ((System.currentTimeMillis()-oldTime)<timer) ){};
        if( ontimer.startsWith("#") )
        {
          timer=-1;
          webBrowser.goName(extractBmk(ontimer));
          webCanvas.repaint();
        }
        else
        {
          System.out.println("Ontimer:"+ontimer);
          System.out.println("URL:"+url);
            ontimer=webBrowser.globalUrl(ontimer,webBrowser.getUrl());
            if( ontimer.equals(url) ) timer=-1;
            else if( url.startsWith("http://") && !ontimer.startsWith("http://") ) timer=-1;
            else
            {
              url=ontimer;
              postval="";
            }
        }
      }
    }
    while( !mustStop && timer!=-1 );
    mustStop=true;
  }
  /**
   * Downloads url into filename. With resume, the existing length becomes the start offset of a
   * Range request, and a 200 reply means the server ignored it. Without resume, the file is
   * deleted and reopened empty. fast selects bulk reads of downloadBufSize bytes instead of
   * byte-at-a-time reads with a progress update per kilobyte.
   */
  public void load( String url, String filename, boolean fast, boolean resume) throws IOException
  {
    webBrowser.initProgress(
      "Соединение",
      "Соединение",
      "",
      "",
      0
    );
    f=new File();
    try 
    {
      fileDesc=f.open(filename);
      if( fileDesc<0 ) throw new IOException("Ошибка при открытии файла");
        
      conHttp = (HttpConnection) Connector.open(url);
      int begSize=0;
      if( resume )
      {
        begSize=f.length(fileDesc);
        f.seek(fileDesc,begSize);
        conHttp.setRequestProperty("Range","bytes="+begSize+"-");
        if( conHttp.getResponseCode()==HttpConnection.HTTP_OK ) // the whole file again
        {
          throw new IOException("Сервер не поддерживает докачки");
        }
      }  
      rc = conHttp.getResponseCode();
      if (rc != HttpConnection.HTTP_OK && rc != HttpConnection.HTTP_PARTIAL) {
          throw new IOException("HTTP " + rc + ": " + conHttp.getResponseMessage());
      }
      if( !resume )
      {
          f.close(fileDesc);
          File.delete(filename);
          fileDesc=f.open(filename);
      }
      
      int len = (int) conHttp.getLength();
      // A 206 reply reports only the remaining bytes, so begSize is added to get the total size.
      if( rc==HttpConnection.HTTP_PARTIAL && len>0 ) len+=begSize; // the rest only
      // Reading is skipped when resuming a file that is already complete, or when the total size
      // is unknown.
      if( begSize==0 || ( len>0&&begSize<len ) )
      {          
        int curSpeed=0;
        long time=0;
        long startTime,curTime;
        startTime=System.currentTimeMillis();
        curTime=startTime;
        if(len>0)
        {
          len/=1024;
          webBrowser.initProgress(
            "Сохранение",
            "Размер: "+len+"Kb",
            "Осталось: ?",
            "Скорость: ?",
            len
          );
        }
        else
        {
          len=0;
          webBrowser.initProgress(
            "Сохранение",
            "Размер: ?",
            "Скорость: ?",
            "",
            len
          );
        }
        inps = conHttp.openInputStream();
        kbCount=0;
        if( !fast )
        {
          int read;
          byte[] buf=new byte[1024];
          bCount=0;
          while ((read = inps.read()) != -1) 
          {
            buf[bCount]=(byte)read;
            inTraffic++;
            bCount++;
            if( bCount==buf.length )
            {
              f.write(fileDesc,buf,0,bCount);
              // Progress figures: speed is bytes times 1000 over elapsed ms. With len 500 Kb,
              // curSize 100 Kb and speed 2048 B/s, the time left is 1024*400/2048 = 200 s, shown
              // as "3:20".
              int curSize= (begSize+bCount)/1024+kbCount;
              curTime=System.currentTimeMillis();
              time=curTime-startTime;
              if( time!=0 ) curSpeed=(int)(1000L*(kbCount*1024+bCount)/time);
              bCount=0;
              kbCount++;
              if( len>0 )
              {
                int timeLeft=1024*(len-curSize)/Math.max(curSpeed,1);
                int mTime=timeLeft/60,sTime=timeLeft%60;
                webBrowser.setProgress(
                  "Сохранение "+(curSize*100/len)+"%",
                  curSize+"Kb/"+len+"Kb",
                  "Осталось: "+mTime+":"+(sTime<10?"0":"")+sTime,
                  "Скорость: "+curSpeed+" B/s",
                  curSize
                );
              }
              else
              {
                webBrowser.setProgress(
                  "Сохранение",
                  curSize+"Kb",
                  "Скорость: "+curSpeed+" B/s",
                  "",
                  0
                );
              }
            }
            if( mustStop ) break;
          }
          // Writes the final partial block.
          if( bCount>0 ) f.write(fileDesc,buf,0,bCount);
          inTraffic+=(bCount);
        } 
        else
        {
          int bufSize=webBrowser.downloadBufSize;
          byte[] buf=new byte[bufSize];
          int loaded=0;
          do
          {
            // read returns -1 at end of stream, which ends the loop.
            bCount=inps.read(buf);
            if( bCount>0 )
            {
              inTraffic+=(bCount);
              f.write(fileDesc,buf,0,bCount);
              loaded+=bCount;
            }
            int curSize=(begSize+loaded)/1024;
            curTime=System.currentTimeMillis();
            time=curTime-startTime;
            if( time!=0 ) curSpeed=(int)(1000L*loaded/time);
            if( len>0 )
            {
              int timeLeft=1024*(len-curSize)/Math.max(curSpeed,1);
              int mTime=timeLeft/60,sTime=timeLeft%60;
              webBrowser.setProgress(
                "Сохранение "+(curSize*100/len)+"%",
                curSize+"Kb/"+len+"Kb",
                "Осталось: "+mTime+":"+(sTime<10?"0":"")+sTime,
                "Скорость: "+curSpeed+" B/s",
                curSize
              );
            }
            else
            {
              webBrowser.setProgress(
                "Сохранение",
                curSize+"Kb",
                "Скорость: "+curSpeed+" B/s",
                "",
                0
              );
            }
          }
          while(!mustStop&&bCount!=-1);
        }
      }
      // The completion message is skipped when the download was stopped.
      if( !mustStop ) webBrowser.showMessage("Загрузить","Загрузка завершена");
    } 
    catch (Exception e) 
    {
      webBrowser.showMessage("Ошибка", e.toString());
    } 
    finally
    {
      disconnect();
    }
    mustStop=true;
  }

  /**
   * Printable ASCII passes through, 168 and 184 map to the two literal letters, and 192..255 shift
   * onto the contiguous range starting at 1040 (192 gives 1040, 255 gives 1103); every other code
   * is returned unchanged.
   */
  char decode( int code )
  {
    if( code>31&&code<127 ) return (char)code;
    else if( code==168 ) return 'Ё';
    else if( code==184 ) return 'ё';
    else if( code>191&&code<256 ) return (char)(code-192+1040);
    return (char)code;
  }
  
}
