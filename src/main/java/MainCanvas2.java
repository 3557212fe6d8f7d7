import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Key input is kept as a bit mask: 0x10000 for the left soft key, 0x20000 for the right, and 1 <<
 * game action for other keys.
 */
public class MainCanvas2 extends GameCanvas implements CommandListener
{
    public static BinLifeMidlet midlet;

    public Image background;    //game background image
    public boolean paused;      //is game paused?

    public static String inputText = ""; //text in textbox
    public static String smsMessage;     //SMS message text

    public static int leftSoftKey  = -6; //left soft key
    public static int rightSoftKey = -7; //right soft key
    public static int altLeftSoftKey  = 0; //extra key treated as the left soft key
    public static int altRightSoftKey = 0; //extra key treated as the right soft key

    private long lastFrameTime; //system time when last frame was started
    private long frameDelta;    //real time elapsed between last two frames

    private long elapsedTime; //how much time has elapsed this frame?

    private long heldKeys;        //bit mask of currently pressed game keys
    private long pendingKeys;     //bit mask of game keys to process
    private long softKeyCode;     //key mask that counts as a soft key hit

    private Command softKeyCommand; //soft key command on-screen label
    private Graphics screenGraphics; //canvas's graphics object

    private int screenWidth;  //screen width, in pixels
    private int screenHeight; //screen height, in pixels

    private boolean smsSent; //was the text box confirmed?
    private boolean textBoxOpen; //is text box open?
    public boolean keyHit; //has a key been hit since last process cycle?

    public MainCanvas2()
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which fill the key
        // masks.
        super(false);
        background = null;
        this.setFullScreenMode(true);
        frameDelta = 1000;
        // Starts one second in the past so the first waitFrame sees a full interval elapsed and
        // does not sleep.
        lastFrameTime = System.currentTimeMillis() - frameDelta;
        elapsedTime = frameDelta;
    }

    public Graphics getGraphics()
    {
        // Caches the Graphics and screen size. The prompt methods draw with these, so this must be
        // called before them.
        screenGraphics = super.getGraphics();
        screenWidth  = this.getWidth();
        screenHeight = this.getHeight();
        return screenGraphics;
    }

    //launches a URL, specified by an application property, and returns
    //whether or not it was successful
    public static final boolean launchUrl(String urlKey)
    {
        boolean result = false;
        String url = UiUtils.getString(urlKey); //extract url from app props
        // A lookup that yields the key itself means no URL is set, and true is returned without
        // launching anything.
        if(urlKey.equals(url)) return true;
        // platformRequest returns true when the MIDlet must exit before the request can be served.
        // An exception leaves the result false.
        try
        {
            //open url in browser, the proper way...
            result = midlet.platformRequest(url);
        }
        catch(Exception e) { /* fail */ }
        return result;
    }

    //returns whether app should be closed, after asking user if they want
    //to visit the developer's website (grabbed from the OS_URL app property)
    public final boolean confirmPrompt(BitmapFont font)
    {
        //when the image is drawn onscreen, can/should we exit?
        boolean result = false;

        //this is a long message, so break it apart...
        String[] lines = UiUtils.wrapText(UiUtils.getString("OS_TEXT")+'$', font, screenWidth-10);
        // Centres the text block plus one spare line. For example, 3 lines of 20 pixels on a
        // 320-pixel screen start at (320 - 80) >> 1 = 120.
        int startY = (screenHeight-(lines.length+1)*font.getLineHeight())>>1;
        int spaceY = font.getLineHeight();

        //get yes/no message strings
        String yesMessage = UiUtils.getString("YES");
        String noMessage  = UiUtils.getString("NO");

        //loop until user presses a soft key (0x10000 = left, 0x20000 = right)
        int keyMask = getKeyStates(); int oldKeyMask;
        // Exits only on a rising edge, where a soft key bit is set now but was clear in the
        // previous sample. A key already held when the prompt opens does not count. Because of
        // pendingKeys, a press released within the 50 ms wait still shows up.
        do
        {
            oldKeyMask = keyMask;
            if(background != null)
                screenGraphics.drawImage(background, screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
            else
            {
                //no background image, so just clear the screen to a light color
                screenGraphics.setColor(0xE9ECF9);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            //display the prompt text
            for(int i = 0; i < lines.length; i++)
                font.drawText(screenGraphics, lines[i], screenWidth>>1, startY + spaceY*i, Graphics.TOP | Graphics.HCENTER);

            //display 'Yes' and 'No' messages
            font.drawText(screenGraphics, yesMessage, 1, screenHeight-1,
                    Graphics.BOTTOM | Graphics.LEFT);
            font.drawText(screenGraphics, noMessage, screenWidth-1, screenHeight-1,
                    Graphics.BOTTOM | Graphics.RIGHT);

            flushGraphics();

            waitFrame(50);
            keyMask = getKeyStates();
            } while(((keyMask & 0x20000L)<=(oldKeyMask & 0x20000L))
                && ((keyMask & 0x10000L)<=(oldKeyMask & 0x10000L)));

        // The left soft key launches OS_URL and returns its result; the right soft key returns
        // false.
        if ((keyMask & 0x10000L) == 0x10000L)
        {
            result = launchUrl("OS_URL");
        }

        return result;
    }

    //displays a text box onscreen, that the user can use to enter
    //a phone number
    public final void showTextInput()
    {
        //create new text box control, titled with the current input text,
        //starting with '+' and accepting a phone number
        Display display = Display.getDisplay(midlet);
        // The title is the last number entered, the initial text is "+", and input is limited to
        // 256 characters of phone number.
        TextBox textInput = new TextBox(inputText, "+", 256, TextField.PHONENUMBER);
        // The YES label carries type BACK and the BACK label carries type OK. handleTextInput
        // takes Command.BACK as confirmation, so the types and that check must change together.
        textInput.addCommand(new Command(UiUtils.getString("YES"), Command.BACK, 1));
        textInput.addCommand(new Command(UiUtils.getString("BACK"), Command.OK, 2));
        textInput.setCommandListener(new CommandListener()
        {
            public final void commandAction(Command com, Displayable dis)
            {
                handleTextInput(com, dis);
            }
        });

        //show text box onscreen...
        display.setCurrent(textInput);
        textBoxOpen = true;
    }

    //called when user finishes inputting text in the text box
    public final void handleTextInput(Command com, Displayable dis)
    {
        // Reset on every command so that only a confirmation leaves it true.
        smsSent = false;
        if (com.getCommandType() == Command.BACK)
        {
            //get text input by user
            inputText = ((TextBox)dis).getString();
            smsSent = true;
        }
        //return to game screen
        Display.getDisplay(midlet).setCurrent(midlet.game);
        // Cleared last, after inputText and smsSent are set, because askAndSendSms stops waiting
        // as soon as this turns false.
        textBoxOpen = false;
    }

    //prompts the user to see if they want to send an SMS
    //(tell a friend about the game)
    public final void askAndSendSms(BitmapFont font)
    {
        String[] lines = UiUtils.wrapText(UiUtils.getString("TELL_Q")+'$', font, screenWidth-10);
        int startY = (screenHeight-(lines.length+1)*font.getLineHeight())>>1;
        int spaceY = font.getLineHeight();

        //get yes/no message strings
        String yesMessage = UiUtils.getString("YES");
        String noMessage  = UiUtils.getString("NO");

        //loop until user presses a soft key...
        int keyMask = getKeyStates(); int oldKeyMask;
        do
        {
            oldKeyMask = keyMask;
            if(background != null)
                screenGraphics.drawImage(background, screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
            else
            {
                //no background image, so just clear the screen to a light color
                screenGraphics.setColor(0xE9ECF9);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            //display the question
            for(int i = 0; i < lines.length; i++)
                font.drawText(screenGraphics, lines[i], screenWidth>>1, startY + spaceY*i, Graphics.TOP | Graphics.HCENTER);

            //display 'Yes' and 'No' messages
            font.drawText(screenGraphics, yesMessage, 1, screenHeight-1,
                Graphics.BOTTOM | Graphics.LEFT);
            font.drawText(screenGraphics, noMessage, screenWidth-1, screenHeight-1,
                Graphics.BOTTOM | Graphics.RIGHT);

            flushGraphics();

            waitFrame(50);
            keyMask = getKeyStates();
        } while(((keyMask & 0x20000L)<=(oldKeyMask & 0x20000L))
            && ((keyMask & 0x10000L)<=(oldKeyMask & 0x10000L)));

        // The right soft key declines, so no text box is shown.
        if ((keyMask & 0x20000L) == 0x20000L)
            return;

        //get telephone number from user input
        showTextInput();
        // Polls every 50 ms until handleTextInput closes the box. waitFrame also holds here while
        // the game is paused.
        do { waitFrame(50); } while (textBoxOpen); //wait for input to complete
        
        if (!smsSent)
            return; //user canceled text box

        String[] msg;

        if (SmsSender.sendSms(inputText, UiUtils.getString("TELL_TXT")))
            msg = UiUtils.wrapText(UiUtils.getString("SMS_OK")+'$', font, screenWidth-10);
        else
            msg = UiUtils.wrapText(UiUtils.getString("SMS_FAIL")+'$', font, screenWidth-10);

        int yPos = (screenHeight-(msg.length+1)*font.getLineHeight())>>1;

        //manually run the GC to avoid unintentional pauses
        System.gc();

        //get continue message string
        String contMessage = UiUtils.getString("MENU");

        int keyMask2 = getKeyStates(); int oldKeyMask2;
        // Only a fresh right soft key press leaves this screen; the left key is ignored.
        do
        {
            oldKeyMask2 = keyMask2;
            if(background != null)
                screenGraphics.drawImage(background,screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
            else
            {
                //no background image, so just clear the screen to a light color
                screenGraphics.setColor(0xE9ECF9);
                screenGraphics.fillRect(0,0,screenWidth,screenHeight);
            }

            //display the SMS result
            for(int i = 0; i < msg.length; i++)
                font.drawText(screenGraphics, msg[i], screenWidth>>1, yPos + spaceY*i, Graphics.TOP | Graphics.HCENTER);

            //display 'Continue' message
            font.drawText(screenGraphics, contMessage, screenWidth-1, screenHeight-1,
                Graphics.BOTTOM | Graphics.RIGHT);

            flushGraphics();
            waitFrame(50);

            keyMask2 = getKeyStates();
        } while((keyMask2 & 0x20000L)<=(oldKeyMask2 & 0x20000L));

        System.gc();
    }

    //sends an SMS message containing the partner id (if any) and the score
    //to the number given by the SMS_NUM property
    public final void sendScoreSms(int score, BitmapFont font)
    {
        //if SMS API isn't available, skip this silently
        if(!SmsSender.isAvailable()) return;

        //get telephone number
        inputText = UiUtils.getString("SMS_NUM");
        // The lookup yields the key itself when no number is configured, and then no SMS is
        // offered.
        if(inputText.equals("SMS_NUM")) return;

        //construct SMS message text
        String partnerId = midlet.getAppProperty("PartnerID");
        // Without a PartnerID, the text is the prefix, the score and "++". With one, it is the ID,
        // a space, the prefix, a space, the score and a trailing space. The checksum is computed
        // over this text and appended after it.
        smsMessage = (partnerId == null)
            //no partner ID code found
            ? UiUtils.getString("SMS_PREFIX")+ score +"++"
            //found partner ID code
            : partnerId+ ' '+ UiUtils.getString("SMS_PREFIX")+ ' '+ score +" ";

        //append a checksum to the message
        smsMessage += Checksum.compute(smsMessage);

        //load background image
        Image titleImage = UiUtils.loadImage("/MainBG");

        //get SMS prompt message string
        String[] lines = UiUtils.wrapText(UiUtils.getString("SMS_TEXT")+'$', font, screenWidth-10);
        int startY = (screenHeight-(lines.length+1)*font.getLineHeight())>>1;
        int spaceY = font.getLineHeight();

        //get menu labels
        String contMessage = UiUtils.getString("CONT");
        String sendMessage = UiUtils.getString("SEND");

        //start with the send prompt...
        int state = 0;

        // Resets the clip to the full screen so a clip left by earlier drawing cannot cut off the
        // prompt.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);

        //loop until user chooses to continue...
        do
        {
            int keyMask = getKeyStates(); int oldKeyMask;
            do
            {
                oldKeyMask = keyMask;
                //draw title image / logo to background
                if(titleImage != null)
                    screenGraphics.drawImage(titleImage,screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
                else
                {
                    //no background image, so just clear the screen to a light color
                    screenGraphics.setColor(0xE9ECF9);
                    screenGraphics.fillRect(0,0,screenWidth,screenHeight);
                }

                //display current message
                for(int i = 0; i < lines.length; i++)
                    font.drawText(screenGraphics, lines[i], screenWidth>>1, startY + spaceY*i, Graphics.TOP | Graphics.HCENTER);

                //display 'Send' (left softkey, only while asking)
                //and 'Continue' messages (right softkey)
                if (state == 0) font.drawText(screenGraphics, sendMessage, 1, screenHeight-1,
                    Graphics.BOTTOM | Graphics.LEFT);
                font.drawText(screenGraphics, contMessage, screenWidth-1, screenHeight-1,
                    Graphics.BOTTOM | Graphics.RIGHT);

                flushGraphics();
                waitFrame(50);

                keyMask = getKeyStates();
            } while(((keyMask & 0x20000L)<=(oldKeyMask & 0x20000L))
                && ((keyMask & 0x10000L)<=(oldKeyMask & 0x10000L)));

            // States are 0 asking to send, 1 reporting success, 2 reporting failure, and 3 ending
            // the loop. The left soft key acts only in state 0, where Send is drawn. The right key
            // ends the loop from 0 or 1 and returns to the prompt from 2.
            switch(state)
            {
            case 0: //asking to send...
                if ((keyMask & 0x10000L) == 0x10000L) //prompt, send chosen...
                {
                    //try to send the message...
                    if(SmsSender.sendSms(inputText, smsMessage))
                    {
                        //success
                        state = 1;
                        lines = UiUtils.wrapText(UiUtils.getString("SMS_OK")+'$', font, screenWidth-10);
                    }
                    else
                    {
                        //failure
                        state = 2;
                        lines = UiUtils.wrapText(UiUtils.getString("SMS_FAIL")+'$', font, screenWidth-10);
                    }

                    //recalculate display message position
                    startY = (screenHeight-(lines.length+1)*font.getLineHeight())>>1;

                    //manually run the GC to avoid unintentional pauses
                    System.gc();
                    break;
                }
                if ((keyMask & 0x20000L) == 0x20000L) //prompt, continue chosen...
                    state = 3;
                break;

            case 1: //SMS was sent OK...
                if ((keyMask & 0x20000L) == 0x20000L)
                    state = 3;
                break;

            case 2: //SMS failed to send...
                if ((keyMask & 0x20000L) == 0x20000L)
                {
                    //get the send prompt message string again
                    lines = UiUtils.wrapText(UiUtils.getString("SMS_TEXT")+'$', font, screenWidth-10);
                    //recalculate display message position
                    startY = (screenHeight-(lines.length+1)*font.getLineHeight())>>1;
                    state = 0;
                    //manually run the GC to avoid unintentional pauses
                    System.gc();
                }
                break;

            default:
                break;
            }   //end switch
            // Clearing held keys makes each new screen wait for a fresh press. A key still down is
            // not reported again until it is pressed anew.
            heldKeys = 0;
        } while(state != 3);

        //manually run the GC to avoid unintentional pauses
        System.gc();
    }

    //asks whether to synchronize the high scores online, and does so
    public final void showDownloadScreen(BitmapFont font)
    {
        String[] lines = UiUtils.wrapText(UiUtils.getString("DWNLQ")+'$', font, screenWidth-10);
        int startY = (screenHeight-(lines.length+1)*font.getLineHeight())>>1;
        int spaceY = font.getLineHeight();

        screenGraphics.setClip(0, 0, screenWidth, screenHeight);

        //loop until user presses a soft key...
        int keyMask = getKeyStates(); int oldKeyMask;
        do
        {
            oldKeyMask = keyMask;
            screenGraphics.drawImage(background, screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);

            //display the question
            for(int i = 0; i < lines.length; i++)
                font.drawText(screenGraphics, lines[i], screenWidth>>1, startY + spaceY*i, Graphics.TOP | Graphics.HCENTER);

            //display 'yes' and 'no' messages
            font.drawText(screenGraphics, UiUtils.getString("YES"),
                1, screenHeight-1, Graphics.BOTTOM | Graphics.LEFT);
            font.drawText(screenGraphics, UiUtils.getString("NO"),
                screenWidth-1, screenHeight-1, Graphics.BOTTOM | Graphics.RIGHT);

            flushGraphics();
            waitFrame(50);

            keyMask = getKeyStates();
            } while(((keyMask & 0x20000L)<=(oldKeyMask & 0x20000L))
                && ((keyMask & 0x10000L)<=(oldKeyMask & 0x10000L)));

        if ((keyMask & 0x20000L) == 0x20000L) return;

        //prevent repeated keypresses
        keyReleased(0);

        screenGraphics.drawImage(background, screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
        font.drawText(screenGraphics, UiUtils.getString("DWNLDNG"),
            screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
        // Flushed before the blocking network call so the downloading text shows while it runs.
        flushGraphics();

        //synchronize scores; show an error if that failed
        if(!syncHighScores())
        {
            screenGraphics.drawImage(background, screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
            font.drawText(screenGraphics, UiUtils.getString("ERR"),
                screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);

            //display 'Continue' message
            font.drawText(screenGraphics, UiUtils.getString("CONT"),
                screenWidth-1, screenHeight-1, Graphics.BOTTOM | Graphics.RIGHT);

            flushGraphics();
            keyMask = getKeyStates();
            // Only a fresh right soft key press leaves the error screen.
            do{
                oldKeyMask = keyMask;
                waitFrame(50);
                keyMask = getKeyStates();
              } while((keyMask & 0x20000L)<=(oldKeyMask & 0x20000L));
        }

        //prevent repeated keypresses
        keyReleased(0);
        System.gc();
    }

    //reads a line of text from a stream
    public static String readLine(DataInputStream dis) throws Exception
    {
        // Reads single bytes up to '\r' and drops the byte after it, which is expected to be '\n'.
        // Each byte becomes one char, so bytes above 0x7F become chars from U+FF80 up. An empty
        // line returns null, and end of stream throws EOFException.
        StringBuffer lineBuffer = new StringBuffer();
        byte aChar;
        while ((aChar = dis.readByte()) != '\r')
            lineBuffer.append((char)aChar);
        dis.readByte(); //read the trailing \n

        if (lineBuffer.length() > 0)
            return lineBuffer.toString();
        else
            return null;
    }

    //synchronizes the player's high scores with the online high scores
    private static boolean syncHighScores()
    {
        boolean result = false;
        //URL of script to contact
        String address = UiUtils.getString("SCRIPT");

        //append the locally stored names and scores to the request
        try
        {
            // Each stored record is 14 bytes: a 7-character name, a space and a 6-digit score.
            byte[] record = new byte[14];
            RecordStore recordStore = RecordStore.openRecordStore("HighScores",false);
            // Record IDs start at 1, so entry i lives in record i+1.
            for(int i = 0; i < UiUtils.scoreCount; i++)
            {
                int score;
                String scoreStr;

                //find score as a number
                recordStore.getRecord(i+1, record, 0);
                scoreStr = new String(record);
                // The last six characters hold the score, and anything unparsable counts as 0.
                try { score = Integer.parseInt(scoreStr.substring(scoreStr.length()-6)); }
                catch(NumberFormatException nfe) { score = 0; }
                //add name and score to HTTP request
                address += "&n"+ i +"="+ scoreStr.substring(0, 7) +"&s"+ i +"="+ score;
            }
            recordStore.closeRecordStore();
        }
        catch(Exception e) {/* ignore */}
        System.gc();

        //replace spaces with underscores in URL address
        address = address.replace(' ', '_');
        //escape '#' (a mode mark in names), which would end the URL address
        for(int i; (i = address.indexOf('#')) > -1; )
            address = address.substring(0, i) +"%23"+ address.substring(i+1);

        //best scores will be read from the response...
        HttpConnection con = null;
        InputStream is = null;
        DataInputStream dis = null;
        RecordStore recordStore = null;

        try
        {
            //clear the display while the HTTP connection opens
            Display.getDisplay(midlet).setCurrent(null);

            //open connection and create reader...
            con = (HttpConnection)Connector.open(address, Connector.READ_WRITE, true);

            //after connection is open, bring the game screen back
            Display.getDisplay(midlet).setCurrent(midlet.game);

            //ensure HTTP connection is post and text
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Content-Type", "text/xml");
            con.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            con.setRequestProperty("Accept-Language", "en");
            con.setRequestProperty("Accept-Charset", "utf-8; q=0.8");
            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("Connection", "close");

            //ensure connection succeeded
            is = con.openInputStream();
            // Only a 200 response replaces the local scores. HighScores is deleted before any line
            // is read, so it must already exist, or deleteRecordStore throws and the method
            // returns false. A failure partway through leaves only the lines stored so far.
            if(con.getResponseCode() == HttpConnection.HTTP_OK)
            {
                //ready to read response
                dis = new DataInputStream(is);
                String nameAndScore;
                //find occurrence of '-*-'
                String separator = "-*-";
                int separatorLen = separator.length();
                int separatorPos = 0;
                //response is ready -- read in scores,
                //and add them to our RMS
                //Unfortunately, it's also necessary to make
                //the scores nice, friendly strings ... and
                //keep a copy around...
                RecordStore.deleteRecordStore("HighScores");
                recordStore = RecordStore.openRecordStore("HighScores",true);

                int newIndex = 0;
                // Reading ends at the first empty line, so the response must contain one. If the
                // stream ends inside readLine, the EOFException skips result = true and the method
                // returns false.
                while ((nameAndScore = readLine(dis)) != null)
                {
                    //chop string into name and score...
                    if((separatorPos = nameAndScore.indexOf(separator)) > -1)
                    {
                        try
                        {
                            int score;
                            //read score from the response
                            try
                            {
                                // Everything after the separator is the score, and a non-numeric
                                // tail counts as 0.
                                score = Integer.parseInt(nameAndScore.substring(separatorPos+separatorLen, nameAndScore.length()), 10);
                            }
                            catch(NumberFormatException nfe) { score = 0; }

                            //read name from the response
                            String name = nameAndScore.substring(0, separatorPos);
                            //make sure name is not too long
                            if(name.length() > 7)
                            {
                                //name is too long, so just truncate it...
                                name = name.substring(0, 7);
                            }

                            //create final string composite from name and score, to display...
                            String zeros = "00000";
                            // Leading zeros pad the score to six digits, so 42 gets "0000". Scores
                            // of a million or more get no padding and keep all their digits.
                            if(score >= 10)
                                zeros = "0000";
                            if(score >= 100)
                                zeros = "000";
                            if(score >= 1000)
                                zeros = "00";
                            if(score >= 10000)
                                zeros = "0";
                            if(score >= 100000)
                                zeros = "";
                            // Builds the 14-byte layout read back above: the name, a space, then
                            // the score padded to six digits. For example, "ANNA_ZZ" with 1234
                            // gives "ANNA ZZ 001234". Underscores turn back into spaces, undoing
                            // the replacement made on the request.
                            String scoreRecord = name.replace('_', ' ') +' '+ zeros + score;

                            //copy to RMS
                            recordStore.addRecord(scoreRecord.getBytes(), 0, 14);
                            //copy to local scores for display
                            UiUtils.scoreLines[newIndex++] = scoreRecord;
                        }
                        catch(Exception e) {/* ignore */}
                    }
                }
                //whole response read, so indicate success
                result = true;
            } //end if HTTP_OK
        } //end try
        catch(Exception e) { /* ignore */ }
        finally
        {
            // Each close has its own try, so a null reference or a failing close does not stop the
            // rest. Resources close in reverse order of opening.
            try {recordStore.closeRecordStore();} catch(Exception e) {}
            try {dis.close();} catch(Exception e) {}
            try {is.close();} catch(Exception e) {}
            try {con.close();} catch(Exception e) {}
        }
        //report results to caller
        System.gc();
        return result;
    }

    //Enables use of the right soft key (create menu command)
    public final void enableSoftKey(long key, boolean useCommand)
    {
        //remember which key mask counts as a soft key hit
        softKeyCode = key;
        if (useCommand)
        {
            // Adds a blank-label OK command and makes this canvas listen for it; commandAction
            // turns it into a right soft key press.
            softKeyCommand = new Command("", Command.OK, 1);
            this.setCommandListener(this);
            this.addCommand(softKeyCommand);
        }
    }

    //disables use of the right soft key
    public final void disableSoftKey()
    {
        // A softKeyCode of 0 stops keyPressed from setting keyHit.
        softKeyCode = 0;
        if (softKeyCommand != null) this.removeCommand(softKeyCommand);
        setCommandListener(null);
        softKeyCommand = null;
    }

    //get key bit mask
    public int getKeyStates()
    {
        // Combines keys still down with presses since the last call, then forgets the presses, so
        // a tap shorter than the polling interval is seen exactly once. Any key release clears
        // every held key. The soft key bits 0x10000 and 0x20000 fit in an int.
        int keyState = (int)(heldKeys | pendingKeys);
        pendingKeys = 0;
        return keyState;
    }

    //key pressed event
    public void keyPressed(int keyCode)
    {
        //convert keycode to bitmask value
        long keyMask = keyToMask(keyCode);
        //add key pressed to key queue
        heldKeys |= keyMask;
        pendingKeys |= keyMask;
        //continuing key code support -- first soft key hit?
        if(softKeyCode != 0)
            if(keyMask == softKeyCode) keyHit = true;
    }

    //key released event
    public void keyReleased(int keyCode)
    {
        //clear all held keys
        heldKeys = 0;
    }

    //translate keycode to bit mask
    public final long keyToMask(int keyCode)
    {
        //process soft keys first
        if(keyCode == leftSoftKey || keyCode == altLeftSoftKey)
            //left soft key and its extra key share the same bit mask
            return 0x10000L;

        // Numeric keys 2, 4, 5, 6 and 8 are mapped before getGameAction, so they act as directions
        // and fire whatever game actions the device gives them.
        if(keyCode == rightSoftKey || keyCode == altRightSoftKey)
            //right soft key and its extra key share the same bit mask
            return 0x20000L;

        //process numeric keypad keys
        else if(keyCode == KEY_NUM2)
            return 1 << Canvas.UP;
        else if(keyCode == KEY_NUM4)
            return 1 << Canvas.LEFT;
        else if(keyCode == KEY_NUM5)
            return 1 << Canvas.FIRE;
        else if(keyCode == KEY_NUM6)
            return 1 << Canvas.RIGHT;
        else if(keyCode == KEY_NUM8)
            return 1 << Canvas.DOWN;

        //process directional keys
        int gameCode = getGameAction(keyCode);
        // getGameAction gives 0 for keys with no game action, and those map to no bit. Other
        // actions become 1 << action, all below the soft key bits.
        return (gameCode == 0) ? 0 : 1 << gameCode;
    }

    //command action (soft key selected)
    public void commandAction(Command cmd, Displayable scr)
    {
        // The blank command stands in for the right soft key and produces the 0x20000 bit.
        if (cmd == softKeyCommand)
            keyPressed(rightSoftKey);
    }

    //
    //utility methods
    //

    //waits until the next frame
    public final long waitFrame(int interval)
    {
        // elapsedTime is measured before any sleep, and only the rest of the interval is slept, so
        // 20 ms elapsed of 50 gives a 30 ms sleep. Time spent paused ends up in frameDelta but not
        // in elapsedTime.
        try
        {
            //how much real time has elapsed?
            elapsedTime = System.currentTimeMillis() - lastFrameTime;
            //is game paused?
            while(paused) //halt until unpaused
                Thread.sleep(interval);
            //take a nap?
            if(elapsedTime < interval)
                Thread.sleep(interval - elapsedTime);
            else
                Thread.yield();
            //calculate the time that has passed between the two frames
            long currentTime = System.currentTimeMillis();
            // Covers work, pause and sleep since the last frame start. An interrupted sleep
            // reports 1000 instead.
            frameDelta = currentTime - lastFrameTime;
            //reset frame start time
            lastFrameTime = currentTime;
        }
        //sleep interruption?
        catch(Exception e)
        {
            //assume 1-second delay
            frameDelta = 1000;
        }
        //if too much time has elapsed, forget the held keys
        if(elapsedTime > 3000)
        {
            //dummy up the game key states...
            heldKeys = 0;
        }
        //return elapsed real time to caller
        return frameDelta;
    }

    //waits until a key is pressed
    public final void waitForKey(boolean lastPressed)
    {
        // Waiting for release goes through getKeyStates, which also discards pending presses.
        // keyHit ends the wait too, but nothing here clears it.
        try
        {
            //wait for release?
            if(lastPressed)
                while(getKeyStates() != 0) Thread.sleep(20);
            //wait for keypress
            while(getKeyStates() == 0 && !keyHit) Thread.sleep(20);
        }
            //sleep interruption?
        catch(Exception e) { /* ignore */ }
    }

    //waits until a key is pressed, up to a certain amount of time
    public final void waitKeyTimeout(int interval, boolean lastPressed)
    {
        // Negative intervals return at once. The loop polls every 20 ms while the interval stays
        // positive, so 50 gives three polls, about 60 ms.
        if(interval < 0) return;
        try
        {
            //wait for release?
            if(lastPressed)
                while(getKeyStates() != 0) Thread.sleep(20);
            //wait for keypress
            for(;interval>0;interval-=20)
            {
                Thread.sleep(20);
                if (getKeyStates() != 0) break;
                if(keyHit) break;
            }
        }
        //sleep interruption?
        catch(Exception e) { /* ignore */ }
    }
}
