/*
 * Command-line tool that moves price-list data between XML files, flist text files and the
 * database through one shared PortalContext. With program arguments, main passes them to
 * doNonInteractive. That method applies modifier flags from left to right, then runs the first
 * action option (export, import, commit, purge, retrieve, zone-map write or help), and on most
 * failures ends the process with System.exit. Without arguments, main connects first and runs the
 * doloop prompt, which passes each entered line to executeCommand. All state is static and shared:
 * currFlist holds the working price list, debugLevel decides what is printed, and errMsg gathers
 * pending error text, newest first, until it is printed. The constructor must run before any
 * message is printed, and createPortalContext must run before any database work, because it hands
 * the context to the reader and the database helper.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.PortalContext;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldLogin;
import com.portal.pcm.fields.FldPasswdClear;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldResult;
import com.portal.pcm.fields.FldType;
import com.portal.pcm.fields.FldZonemaps;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Every field is static, so the one instance that main creates only serves to run the
 * constructor's setup and the instance methods doloop and executeCommand.
 */
public class LoadPriceList {
					   
    /**
     * Codes that parsePromptLine gives for each command word. executeCommand switches on them, and
     * doloop inspects the codes that executeCommand returns.
     */
    private static final int PLIST_PROMPT_UNKNOWN = 0;
    private static final int PLIST_PROMPT_READ = 1;
    private static final int PLIST_PROMPT_WRITE = 2;
    private static final int PLIST_PROMPT_COMMIT = 3;
    private static final int PLIST_PROMPT_RETRIEVE = 4;
    private static final int PLIST_PROMPT_PURGE = 5;
    private static final int PLIST_PROMPT_DELETE = 6;
    private static final int PLIST_PROMPT_HELP = 7;
    private static final int PLIST_PROMPT_LIST = 8;
    
    private static final int PLIST_PROMPT_VERBOSE = 16;
    private static final int PLIST_PROMPT_DEBUG = 17;
    private static final int PLIST_PROMPT_DUMP = 18;
    
    /**
     * executeCommand returns EMPTY after every command it recognises, whether that command
     * succeeded or failed. Only QUIT and UNKNOWN come back as anything else, so callers can't tell
     * a failed command from a successful one by the code.
     */
    private static final int PLIST_PROMPT_EMPTY = 33;
    private static final int PLIST_PROMPT_QUIT = 32;
    
    private static final int PLIST_PROMPT_KNOWN = 33;
    
    /**
     * Most bytes taken from standard input for one prompt: 10 * 1024 = 10240. Longer pasted input
     * arrives over several reads, and each read is handled as its own line.
     */
    private static final int SCRIPT_SIZE = 10*1024;
	
// debug Level
    static final int VERBOSE_NONE = 0;
    /**
     * The levels are ordered so that comparisons work. printMessage and the console half of
     * printErrMessage stay silent only at NONE. Success messages are also guarded by >=
     * VERBOSE_ON. DUMP adds raw flist printing.
     */
    static final int VERBOSE_OFF = 1;
    static final int VERBOSE_ON = 2;
    static final int VERBOSE_DEBUG = 3;
    static final int VERBOSE_DUMP = 4;

	/**
	 * Conversion mode passed to writePriceListToXMLFile. Every call in this class passes
	 * NO_CONVERT.
	 */
	static final int NO_CONVERT = 0;
    static final int UTF8_CONVERT = 1;
    static final int UTF8_OCTAL_CONVERT = 2;

    static final String DEFAULT_VERSION = "6.0";
    static final String CURRENT_VERSION = "7.2";
    /**
     * Starts at CURRENT_VERSION. No code in this class assigns it afterwards.
     */
    static String targetVersion = CURRENT_VERSION;

    static final int PLIST_PARTIAL_UPDATE = 1;

    /**
     * OFF is above NONE, so by default error text and plain messages reach the console, while
     * success messages that need VERBOSE_ON stay hidden.
     */
    static int debugLevel = VERBOSE_OFF;
    static PLKeyTable keytable = new PLKeyTable();

    /**
     * Pending error text. The print and append methods put the newest message in front, and
     * printErrMessage clears it only after it has been printed to the console. errMsgTitle and
     * errTitle are filled by the constructor.
     */
    static String errMsg;
    static String errMsgTitle;
    static String errTitle;
    
    /**
     * Loaded when the class initialises. Every message, prompt and usage line is looked up here by
     * key, and ResourceBundle.getString throws MissingResourceException for an absent key.
     */
    private static ResourceBundle res =
    	ResourceBundle.getBundle("com.portal.loadpricelist.LoadPriceListResources");
    
    /**
     * Null until createPortalContext connects. That method returns early once this is set, so
     * repeated calls reuse one connection.
     */
    private static PortalContext dbctx;
    /**
     * Database number taken from the connected context. writeErrFlistToFile and
     * writePassFlistToFile use it for their /message poids, and it stays 0 if no connection was
     * made.
     */
    private static long dbno = 0;
    private static FList allFlist; 
    /**
     * Filled only by the constructor. doloop calls indexOf with it, so an instance must exist
     * before the loop runs.
     */
    private static String LINE_SEPARATOR;
    /**
     * One shared reader, writer and database helper serve every command. createPortalContext gives
     * the reader and dbop their context, but not the writer.
     */
    private static PLReadXML xmlReader = new PLReadXML();
    private static PLWriteXML xmlWriter = new PLWriteXML();
    private static PLDBOperation dbop = new PLDBOperation();
    /**
     * Working price list. read, retrieve, -c, -e, -i, -r and -z replace it, and write, commit,
     * delete and list need it to be non-null.
     */
    private static FList currFlist;
    /**
     * Result of PLUtil.doTranslateArgs for write, delete and import. The working list itself stays
     * as it was.
     */
    private static FList tempFlist;
	/**
	 * Set by main before any other work, according to whether program arguments were given.
	 */
	public static boolean isNonInteractive = false;

    /**
     * Fills the static separator and error titles. Without it, printErrMessage would print "null"
     * as its title, and doloop's indexOf(LINE_SEPARATOR) would throw NullPointerException.
     */
    public LoadPriceList() {
        LINE_SEPARATOR = (String) System.getProperties().get("line.separator");

        errMsgTitle = res.getString("LoadPriceList.string.error.message");
        errTitle = res.getString("LoadPriceList.string.error");
    }
    
    /**
     * Give the database number, context and resource bundle to the other classes of this package.
     */
    static long getDB() {
        return (dbno);
    }
    
    static PortalContext getContext() {
    	return (dbctx);
    }
    
    static ResourceBundle getResourceBundle() {
    	return (res);	
    }


    /**
     * The match is case-insensitive but whole-word. For example, "READ" gives READ, while "reads"
     * and "rd" give UNKNOWN. An empty string gives EMPTY, which executeCommand treats as a no-op.
     */
    private static int parsePromptLine(String targ) {
        String target = targ.toLowerCase();

        if (target.length() == 0) return (PLIST_PROMPT_EMPTY);
        if (target.equals("read")) return(PLIST_PROMPT_READ);
        if (target.equals("write")) return(PLIST_PROMPT_WRITE);
        if (target.equals("commit")) return(PLIST_PROMPT_COMMIT);
        if (target.equals("list")) return(PLIST_PROMPT_LIST);
        if (target.equals("retrieve")) return(PLIST_PROMPT_RETRIEVE);
        if (target.equals("delete")) return(PLIST_PROMPT_DELETE);
        if (target.equals("purge")) return(PLIST_PROMPT_PURGE);
        
        if (target.equals("verbose")) return(PLIST_PROMPT_VERBOSE);
        if (target.equals("debug")) return(PLIST_PROMPT_DEBUG);
        if (target.equals("dump")) return(PLIST_PROMPT_DUMP);
        if (target.equals("help")) return(PLIST_PROMPT_HELP);
        if (target.equals("quit")) return(PLIST_PROMPT_QUIT);
        
        return (PLIST_PROMPT_UNKNOWN);
    }

    /**
     * Parses one argument starting at index[0]. It moves index[0] to the start of the next
     * argument (txtlen minus the length of the trimmed remainder), sets it to txtlen when nothing
     * is left, or sets it to -1 after printing an error for a badly placed or unclosed double
     * quote. Callers reset index[0] and pass the remaining substring to take further arguments.
     */
    static String getNextArgument(String txt, int[] index) {
        String argum = null, remainder = null;
        int endQuoteIdx = 0, txtlen = txt.length();
        int                  startIdx = index[0];
        
        if (txt == null) return (null); 
        if (startIdx >= txtlen) return (null);
        
        // Skips leading blanks, so "   a b" parses the same as "a b". The offsets below are taken
        // within this trimmed copy.
        String now = txt.substring(startIdx).trim();
        if (now.length() == 0) {
            index[0] = txtlen;
            return (null);
        }
        
        int spaceIdx = now.indexOf(" ");
        int quoteIdx = now.indexOf("\"");
        
        // The branch is chosen from where the first space and first quote fall. No quote, or a
        // space before the quote, gives a plain word. A quote with no space needs the whole token
        // to be quoted. A quote before a space starts a quoted name that may hold spaces.
        if ((spaceIdx == -1) && (quoteIdx == -1)) {
            // no space and no double quote left
            argum = now;
            index[0] = txtlen;
            return (argum);
        } else if (((quoteIdx == -1) && (spaceIdx >= 0)) || ((spaceIdx > 0) && (spaceIdx < quoteIdx))) {
            // get first argument as string and prepare for next argument
            argum = now.substring(0, spaceIdx);
            remainder = now.substring(spaceIdx+1);
            // Example: txt "a.xml b c" gives argum "a.xml" and remainder "b c", so index[0] = 9 -
            // 3 = 6, the position of "b" in txt.
            index[0] = txtlen - remainder.trim().length();
            return (argum);
        } 
        else if ((spaceIdx == -1) && (quoteIdx >= 0)) {
           // quoted argument
           if (quoteIdx > 0) {
              printErrMessage("LoadPriceList.err.invalid.doublequote");
              index[0] = -1;	
              return (null);
           }
           
           // quoteIdx == 0
           remainder = now.substring(1);
           endQuoteIdx = remainder.indexOf("\"");
           if ((endQuoteIdx < 0) || (endQuoteIdx != (remainder.length()-1))) {
              printErrMessage("LoadPriceList.err.invalid.doublequote");
              index[0] = -1;	
              return (null);
           }
           argum = remainder.substring(0, endQuoteIdx).trim(); 
           index[0] = txtlen;
           return(argum);
        }
        else if (spaceIdx > quoteIdx) {
           // double quoted argument
           if (quoteIdx > 0) {
              printErrMessage("LoadPriceList.err.invalid.doublequote");	
              index[0] = -1;	
              return (null);
           }
           // quoteIdx == 0
           remainder = now.substring(1);
           endQuoteIdx = remainder.indexOf("\"");
           // Example: txt "\"my file.xml\" x" gives argum "my file.xml" and remainder " x", so
           // index[0] = 15 - 1 = 14, the position of x. An empty pair such as "" x is refused as
           // an invalid argument.
           if (endQuoteIdx == 0) {
              printErrMessage("LoadPriceList.err.invalid.argument");
              index[0] = -1;	
              return (null);
           }
           if (endQuoteIdx < 0) {
              printErrMessage("LoadPriceList.err.missing.end.doublequote");	
              index[0] = -1;	
              return (null);
           }
           
           // <argum>"<whitespace>
           argum = remainder.substring(0, endQuoteIdx);
           remainder = remainder.substring(endQuoteIdx+1);
           index[0] = txtlen - remainder.trim().length();
           return (argum);
        }
        
        return (null);
    }
    

    /**
     * Prompt loop for interactive use. It reads raw input, then runs the input either as one
     * command or as several commands when a single read holds more than one line.
     */
    private void doloop() {
        String target = null;
        String line = null;
        int rc, readcnt;
        byte[] buff;
        int numcount = 0;
        boolean quit = false;
        boolean script_test = false;

        while (!quit) {
            System.out.print("load_price_list > ");
            try {
                if (script_test == false) {
                    // A new buffer for each read, filled with zero bytes past readcnt. The trim()
                    // below strips those bytes together with the trailing newline.
                    buff = new byte[SCRIPT_SIZE];
                    readcnt = System.in.read(buff, 0, SCRIPT_SIZE);
                    // The end of the input ends the session as quit does.
                    if (readcnt < 0) {
                        quit = true;
                        continue;
                    }
                    // The bytes are decoded with the platform default charset.
                    line = (new String(buff)).trim();
                } else {
                    switch (numcount) {
                    case 0:
                        line = new String("read selector.xml");
                        break;
                    case 1:
                        line = new String("dump");
                        break;
                    case 2:
                        line = new String("write test.xml");
                        break;
                    default:
                        line = new String("quit");
                        break;
                    }
                    System.out.println(line);
                    ++numcount;
                }

                target = line;
                // The line is trimmed, so the separator is either absent (-1) or inside the text,
                // never at 0. A single command only ends the loop on quit, and an unknown word
                // just gives a new prompt.
                if (line.indexOf(LINE_SEPARATOR) <= 0) {
                    rc = executeCommand(target);
                    if (rc == PLIST_PROMPT_QUIT)
                        quit = true;
                    continue;
                }

                // several commands in one input: stop at the first one that does not succeed
                StringTokenizer stk = new StringTokenizer(line, 
                LINE_SEPARATOR);
                // StringTokenizer treats each character of the separator as a delimiter. With a
                // two-character separator such as \r\n, either character splits the input, and the
                // empty pieces are dropped.
                while (stk.hasMoreTokens()) {
                    target = stk.nextToken().trim();
                    rc = executeCommand(target);
                    // Any result other than EMPTY, which means quit or an unknown word, ends the
                    // whole session, not just the rest of this batch, because quit is set as well
                    // as the loop being broken.
                    if (rc != PLIST_PROMPT_EMPTY) {
                        quit = true;
                        break;
                    }
                }
            } catch (IOException ex) {
                printErrMessage("LoadPriceList.err.unable.read.stream");
            }
        }
    }

    /**
     * The text before the first space is the command and the rest is its raw argument. For
     * example, "write out.xml a b" gives the command "write", the argument "out.xml a b" and
     * parray {out.xml, a, b}. parray is used only by retrieve, and it stays null when no argument
     * follows.
     */
    private int executeCommand(String line) {
        String putativePrompt, prompt, argument;
        String parray[];
        int pindex;
        int targeti;
        int[] index = new int[2];

      	putativePrompt = null;
      	prompt = null;
        pindex = 0;
        argument = null;
        parray = null;
        
        try {
            // The line comes in trimmed, so a space found here is never at index 0, and the
            // argument after it is never empty.
            pindex = line.indexOf(" ");
            if (pindex > 0) {
                putativePrompt = line.substring(0, pindex);
                if (line.length() > pindex) {
                   argument = line.substring(pindex+1);
                   StringTokenizer stk = new StringTokenizer(argument, " ");
                   parray = new String[stk.countTokens()];
                   targeti = 0;
                   while (stk.hasMoreTokens()) {
                       parray[targeti++] = stk.nextToken();
                   }
                 }
            } else {
                putativePrompt = line;
            }

            // Unknown words return UNKNOWN after an error. Every handled command, failed or not,
            // returns EMPTY, and quit returns QUIT.
            switch (parsePromptLine(putativePrompt)) {
                case PLIST_PROMPT_READ:
                    index[0] = 0;
                    if (argument == null) {
                        printErrMessage("LoadPriceList.err.name.required");
                        return(PLIST_PROMPT_EMPTY);
                    }
                    
                    // Only the first argument is used as the XML file name, and a quoted name may
                    // hold spaces. A quote error has already been printed by getNextArgument, so
                    // this only returns.
                    prompt = getNextArgument(argument, index);
                    if ((prompt == null) || (index[0] == -1)) {
                       return(PLIST_PROMPT_EMPTY);
                    }
                    
                    
                    if (xmlReader.readPriceListFromXMLFile(prompt) > 0) {
                        if (debugLevel >= VERBOSE_ON) {
                            printMessage("LoadPriceList.read.success");
                        }
                    } else {
                        printErrMessage("LoadPriceList.err.Unable.read");
                    }
                    
                    // The working list is taken from the reader whether or not the read succeeded.
                    currFlist = xmlReader.getFlist();
                    return (PLIST_PROMPT_EMPTY);

                case PLIST_PROMPT_WRITE:
                    if (currFlist == null) {
                        printErrMessage("LoadPriceList.err.empty.flist");
                        return (PLIST_PROMPT_EMPTY);
                    }
                    index[0] = 0;
                    if (argument == null) {
                        printErrMessage("LoadPriceList.err.name.required");
                        return(PLIST_PROMPT_EMPTY);
                    }
                    
                    // The first argument is the output file. Everything after it, found through
                    // index[0], is passed on as translation arguments. For example, "write out.xml
                    // a b" gives the file out.xml and the arguments "a b", and with no extra words
                    // the arguments are an empty string.
                    prompt = getNextArgument(argument, index);
                    if (debugLevel >= VERBOSE_DUMP) {
                        System.out.println("wtfname: " + prompt);
                    }
                    if ((prompt == null) || (index[0] == -1)) {
                       printErrMessage("LoadPriceList.err.name.required");
                       return(PLIST_PROMPT_EMPTY);
                    }
                    else {
                      String wp = argument.substring(index[0]).trim();
                      tempFlist = PLUtil.doTranslateArgs(currFlist, wp, false);
                      if (tempFlist == null) {
                          printErrMessage("LoadPriceList.err.Unable.write");
                          return (PLIST_PROMPT_EMPTY);
                      }
        	    if (debugLevel >= VERBOSE_DUMP) {
                        System.out.println(tempFlist);
        	    }
        	    xmlWriter.setFlist(tempFlist);
                    if (xmlWriter.writePriceListToXMLFile(prompt, NO_CONVERT) <= 0) {
        	        printErrMessage("LoadPriceList.err.Unable.write");
        	        return (PLIST_PROMPT_EMPTY);
        	    }
    
                   	if (debugLevel >= VERBOSE_ON) {
                           printMessage("LoadPriceList.write.success");
    		    } 
    		    
    	    	    return (PLIST_PROMPT_EMPTY);
                    }

                case PLIST_PROMPT_COMMIT:
      		    if (currFlist == null) {
                        printErrMessage("LoadPriceList.err.empty.flist");
                        return (PLIST_PROMPT_EMPTY);
      		    }
      		    
      		    // Only a return value of exactly 1 counts as a successful commit here.
      		    if (dbop.doCommit(currFlist) == 1) {
                   	    if (debugLevel >= VERBOSE_ON) {
                               printMessage("LoadPriceList.commit.success"); 	
                   	    }
                   	    return (PLIST_PROMPT_EMPTY);
      		    }
                    printErrMessage("LoadPriceList.err.Unable.commit");
                    return (PLIST_PROMPT_EMPTY);

                case PLIST_PROMPT_RETRIEVE:
      		    // A failed retrieve also replaces the working list with null, so a later write,
      		    // commit, delete or list reports an empty flist.
      		    currFlist = dbop.doRetrieve(parray);
                    if (currFlist == null) {
                        printErrMessage("LoadPriceList.err.Unable.retrieve");
                    } else {
                        if (debugLevel >= VERBOSE_ON) {
                            printMessage("LoadPriceList.retrieve.success");                            
                        }
                    }

                    if (debugLevel >= VERBOSE_DUMP) {
        	        System.out.println(currFlist);
        	    }
        	    
        	    return(PLIST_PROMPT_EMPTY);


                case PLIST_PROMPT_DELETE:
      		    if (currFlist == null) {
                        printErrMessage("LoadPriceList.err.empty.flist");
                        return (PLIST_PROMPT_EMPTY);
                    }
                    
      		    // Translates with the delete flag set. The argument may be null when "delete" is
      		    // typed alone. The working list itself is left unchanged.
      		    tempFlist = PLUtil.doTranslateArgs(currFlist, argument, true);
      		    if (tempFlist == null) {
                        printErrMessage("LoadPriceList.err.Unable.delete");
                        return (PLIST_PROMPT_EMPTY);			
      		    }
      		    
      		    if (dbop.doDelete(tempFlist) < 1) {
                        printErrMessage("LoadPriceList.err.Unable.delete");
                        return (PLIST_PROMPT_EMPTY);	
      		    }
      		    
                    if (debugLevel >= VERBOSE_ON) {
                        printMessage("LoadPriceList.delete.success");
                    }
    		    return (PLIST_PROMPT_EMPTY);

                case PLIST_PROMPT_PURGE:
                   // Needs no working list. Any return value of 1 or more counts as success.
                   if (dbop.doPurge() < 1) {
       	               printErrMessage("LoadPriceList.err.Unable.cleanup");
                       return (PLIST_PROMPT_EMPTY);
    	           }
    
                   if (debugLevel >= VERBOSE_ON) {
                       printMessage("LoadPriceList.cleanup.success");
                   }
    	           return (PLIST_PROMPT_EMPTY);

                case PLIST_PROMPT_LIST:
      		    if (currFlist == null) {
                        printErrMessage("LoadPriceList.err.empty.flist");
                        return (PLIST_PROMPT_EMPTY);
      		    }
                    
      		    PLUtil.doList(currFlist);
      		    return (PLIST_PROMPT_EMPTY);
    
                case PLIST_PROMPT_VERBOSE:
                    // The whole argument is compared, lowercased, so "on" and "ON" work but "on
                    // now" is rejected as invalid.
                    if (argument != null) {
                        prompt = argument.toLowerCase();
                        if (prompt.equals("on")) {
                                debugLevel = VERBOSE_ON;
                                if (debugLevel >= VERBOSE_ON) {
                                    printMessage("LoadPriceList.verbose.turnon");
                                }
                                return (PLIST_PROMPT_EMPTY);
                        }
                        if (prompt.equals("off")) {
	                        // The "off" message is printed before the level drops, so it still
	                        // shows while output is on.
	                        if (debugLevel >= VERBOSE_ON) {
    	                        printMessage("LoadPriceList.verbose.turnoff");
        	                }
  		        	        debugLevel = VERBOSE_OFF;
			                    return (PLIST_PROMPT_EMPTY);
                        }                        
                        if (prompt.equals("debug"))
                        {
                           debugLevel = VERBOSE_DEBUG;
                           printMessage("LoadPriceList.verbose.debug");	
                           return (PLIST_PROMPT_EMPTY);
                        }
                        if (prompt.equals("dump"))
                        {
                           debugLevel = VERBOSE_DUMP;
                           printMessage("LoadPriceList.verbose.dump");	
                           return (PLIST_PROMPT_EMPTY);
                        }
                        printErrMessage("LoadPriceList.err.invalid.verbose");
                        return (PLIST_PROMPT_EMPTY);
                    } 
                    // A bare "verbose" is the same as "verbose on".
                    debugLevel = VERBOSE_ON;
                    printMessage("LoadPriceList.verbose.turnon");
                    return (PLIST_PROMPT_EMPTY);	

                case PLIST_PROMPT_DEBUG:
                    debugLevel = VERBOSE_DEBUG;
                    if (debugLevel >= VERBOSE_ON) {
                        printMessage("LoadPriceList.verbose.debug");
                    }
                    return (PLIST_PROMPT_EMPTY);
      
      	  	case PLIST_PROMPT_DUMP:
      	  	    debugLevel = VERBOSE_DUMP;
      	  	    if (debugLevel >= VERBOSE_ON) {
                        printMessage("LoadPriceList.verbose.dump");
                    }
                    return (PLIST_PROMPT_EMPTY);
  
      	  	case PLIST_PROMPT_HELP:
                    showUsage();
                    return (PLIST_PROMPT_EMPTY);

                case PLIST_PROMPT_QUIT:
                    return (PLIST_PROMPT_QUIT);

                case PLIST_PROMPT_EMPTY:
      		    return (PLIST_PROMPT_EMPTY);

                default:
                    printErrMessage("LoadPriceList.err.unknow.prompt", 
                        putativePrompt);
                    return (PLIST_PROMPT_UNKNOWN);
            }
        } catch (EBufException e1) {
            // Exceptions from the translation, reader, writer or database calls are reported, and
            // the prompt then goes on.
            printErrMessage("LoadPriceList.err.running");
            return (PLIST_PROMPT_EMPTY);
        } catch (IOException e) {
            printErrMessage("LoadPriceList.err.unable.read.stream");
            return (PLIST_PROMPT_EMPTY);
        }
    }
    
    /**
     * Writes the localized message for key msg as an error /message file, then clears errMsg. Any
     * error text that was pending before this call is replaced and lost.
     */
    private static void createConditionErrFile(String wtfname, String msg ) throws IOException {
    	errMsg = res.getString(msg);
    	writeErrFlistToFile(wtfname);
    	errMsg = null;
    }
    
    /**
     * Writes a /message flist with FldResult 0 and FldDescr set to the pending error text, or to
     * the localized unknown-error text when none is pending. A null file name writes nothing.
     */
    private static void writeErrFlistToFile(String wtfname) throws IOException {
    	Poid tmppoid = null;
    	FList worklist = null;
    	FileOutputStream fos = null;
    	
    	try {
    	    if (wtfname != null) {
    	        int result = 0;
				worklist = new FList();
				tmppoid = new Poid(LoadPriceList.dbno, -1, "/message");
				worklist.set(FldPoid.getInst(), tmppoid);
				worklist.set(FldResult.getInst(), result);

				// Joins the lines with the two characters backslash and n, so the description
				// stays on one flist line. For example, "A\nB" becomes A\nB written literally, and
				// "A\n\nB" also becomes A\nB, because a line that starts with a newline adds no
				// marker.
				StringBuffer errdesc = null;
				if (errMsg != null) {
				    int lineNo= 0;
				    String data = errMsg;
				    errdesc = new StringBuffer();
				    while (data != null) {
				        lineNo = data.indexOf("\n");
				        // When lineNo is 0, the empty line adds no text and no marker, and the
				        // loop only skips past the newline.
				        if (lineNo > 0) {
				            errdesc.append(data.substring(0,lineNo));
				            errdesc.append("\\n");
				        }
				        if (lineNo >= 0) {
				           data = data.substring(lineNo+1);
				        } else {
				           errdesc.append(data);
				           data = null;
				        }
				    }
				} else {
				    errdesc = new StringBuffer(res.getString("LoadPriceList.err.unknown"));
				}
				worklist.set(FldDescr.getInst(), errdesc.toString());

				// Creates the file or truncates an existing file of the same name.
				fos = new FileOutputStream(wtfname);
				fos.write((worklist.toString()).getBytes());
				fos.close();
    	    }  
    	} catch (IOException e) {
    	    throw e;
    	}
    }    



    /**
     * Same /message layout as writeErrFlistToFile but with FldResult 1 and no description, which
     * marks success. It is package-visible for the other classes.
     */
    static void writePassFlistToFile(String wtfname) throws IOException {
    	Poid tmppoid = null;
    	FList worklist = null;
    	FileOutputStream fos = null;
    	
    	try {
    	    if (wtfname != null) {
    	        int result = 1;
				worklist = new FList();
				tmppoid = new Poid(LoadPriceList.dbno, -1, "/message");
				worklist.set(FldPoid.getInst(), tmppoid);
				worklist.set(FldResult.getInst(), result);

				fos = new FileOutputStream(wtfname);
				fos.write((worklist.toString()).getBytes());
				fos.close();
    	    }  
    	} catch (IOException e) {
    	    throw e;
    	}
    }


    /**
     * Returns 1 for the localized yes word, -1 for no or the end of the input and 0 for anything
     * else; the match is exact and case-sensitive. A read failure ends the process with status 1.
     */
    private static int getResponse() {
        byte[] buff = new byte[256];
        String cmd = null;
        String YESTOKEN = res.getString("LoadPriceList.response.yes");
        String NOTOKEN = res.getString("LoadPriceList.response.no");
    
        try {
	    int readcnt = System.in.read(buff, 0, 256);
	    // At the end of the input no answer can come, so it counts as no.
	    if (readcnt < 0) {
	        return(-1);
	    }
	    // trim() drops the newline and the unused zero bytes of the buffer, so typing the word and
	    // pressing Enter still matches.
	    cmd = (new String(buff)).trim();
	    if (cmd.equals(YESTOKEN)) {
	        return (1);
	    } else {
	        if (!cmd.equals(NOTOKEN)) {
	            return(0);
 	        }
	        return(-1);
	    }
	} catch (IOException x) {
    	    x.printStackTrace();
    	    System.exit(1);
    	}
	
	return 0;  // never go here
    }

    
    /**
     * Prints the 65 resource keys LoadPriceList.usage.line1 through LoadPriceList.usage.line65 in
     * order. Every one of those keys must exist, or getString throws.
     */
    private static void showUsage() {
    	String uline = new String("LoadPriceList.usage.line");
    	String s_uline = null;
    	int lineNo = 65;
    	
    	// Example: i = 3 looks up the key "LoadPriceList.usage.line3".
    	for (int i=1; i <= lineNo; i++) {
    		s_uline = uline.concat(String.valueOf(i));
    		s_uline = res.getString(s_uline);
    		System.out.println(s_uline);
    	}
    }
    
    /**
     * The key is looked up before the level check, so an absent key throws even when nothing would
     * be printed. Output appears at every level except NONE, followed by a blank line.
     */
    static void printMessage(String msg, String insertStr) {
        String msg1 = res.getString(msg);
        if (debugLevel > VERBOSE_NONE) {
            System.out.println(msg1 + ": " + insertStr + "\n");
        }
    }

    static void printMessage(String msg) {
        String msg1 = res.getString(msg);
        if (debugLevel > VERBOSE_NONE) {
            System.out.println(msg1 + "\n");
        }
    }
               
    /**
     * Lets other classes read the pending error text, for example after their own failures.
     */
    public static String getErrMessage() {
    	return errMsg;
    }
    
    /**
     * Puts the new text in front of the pending text, with older entries following on the next
     * line indented by two spaces. For example, pending "X" with insertStr "f.xml" gives
     * text+"f.xml\n  X". Nothing is printed or logged here.
     */
    static void appendErrMessage(String msg, String insertStr) {
    	String msg1 = res.getString(msg);
    	errMsg = msg1 + insertStr + "\n  " + errMsg;
    }

    static void appendErrMessage(String msg) {
    	errMsg = res.getString(msg) + "\n  " + errMsg;
    }
    
    /**
     * Replaces any pending text with the title and message, with insertStr after " -- ", without
     * printing.
     */
    static void createErrMessage(String msg, String insertStr) {
    	String msg1 = res.getString(msg);
    	errMsg = errMsgTitle + " " + msg1 + " -- " + insertStr;
    }
    
    static void createErrMessage(String msg) {
    	errMsg = errMsgTitle + " " + res.getString(msg);
    }

    /**
     * Puts the message and insertStr in front of the pending text, and logs the whole chain
     * through DefaultLog at level 2 at every verbosity.
     */
    static void printErrMessage(String msg, String insertStr) {
        String msg1 = res.getString(msg);
        if (errMsg != null) {
        	errMsg = msg1 + " " + insertStr + "\n  " + errMsg;
        } else {
        	errMsg = msg1 + " " + insertStr;
        }
        
        // Every call logs the whole pending chain, so while the text is not cleared, earlier
        // entries show up again in later log lines.
        DefaultLog.log(2, errMsg);
    	
        // Only printing to the console clears the pending text. At NONE, which -e and -i set, the
        // text stays for the caller: executeExport prints it itself with System.err.
        if (debugLevel > VERBOSE_NONE) {
        	System.err.println(errTitle + " " + errMsg + "\n");
        	errMsg = null;
        }    	
    }
    
    static void printErrMessage(String msg) {
    	String msg1 = res.getString(msg);

    	if (errMsg != null) {
    		errMsg = msg1 + "\n  " + errMsg;
    	} else {
    		errMsg = msg1;
    	}

		DefaultLog.log(2, errMsg);
    	
        if (debugLevel > VERBOSE_NONE) {
    		System.err.println(errTitle + " " + errMsg + "\n");
    		errMsg = null;    	
    	}
    }
    
    /**
     * Asks the question, and keeps asking with the yes/no reminder text for any answer that is
     * neither word. It returns true only for the yes word, and false for no or the end of input.
     */
    private static boolean userConfirmed (String str_in) {
    	boolean response = false;
    	int answer = 0;
    	
    	while (!response) {
	    System.out.print(str_in + " ");
	    answer = getResponse();
	    // After a bad answer, the reminder replaces the original question for every later prompt.
	    if (answer == 0) {
	    	str_in = res.getString("LoadPriceList.type.yes.no");
	    	System.out.print(str_in + "\n\n");
	    } else {
	    	if (answer == 1) {
	    	    return true;
	    	}
	    	return false;
	    }
        }
    	return false;
    }

    /**
     * Import for -i: reads the XML file rdfname, translates the whole list with no extra
     * arguments, and writes it as flist text to wtfname. When that write fails, an error /message
     * flist is written to the same wtfname.
     */
    private static void executeImport(String rdfname, String wtfname) throws IOException
    {
        if (debugLevel >= VERBOSE_DUMP )
        {
        	System.out.println("doNonInteractive::rdfname = " + rdfname);
            System.out.println("doNonInteractive::wtfname = " + wtfname);
        }
        
         
      	if (xmlReader.readPriceListFromXMLFile(rdfname) <= 0) {
   			System.err.println(errMsg);
	        return;
    	}

	// Replaces the working list only after a successful read, unlike the interactive read command.
	currFlist = xmlReader.getFlist();
    	try {
			// A null argument string means nothing narrows the translation, with the delete flag
			// false.
			tempFlist = PLUtil.doTranslateArgs(currFlist, null, false);
            if (tempFlist == null) {
            printErrMessage("LoadPriceList.err.Unable.write");
            return;
        }
    	} catch (EBufException ex) {
    	    System.out.println("EBuf exception during flist file creation.");
	    printErrMessage("LoadPriceList.err.Unable.write");
           
        	return;
    	} catch (IOException iex) {
    	    System.out.println("IO exception during flist file creation.");
	    printErrMessage("LoadPriceList.err.Unable.write");
        	return;
    	}
        
	xmlWriter.setFlist(tempFlist);
    	// A return value below 1 is a failure. The /message error file then takes the pending
    	// error text as its description.
    	if (xmlWriter.writeFlistToFile(wtfname) < 1) {
    	    printErrMessage("LoadPriceList.err.import.failed");
       	    writeErrFlistToFile(wtfname);
    	} else {
   	    printMessage("LoadPriceList.import.success");
    	}
    }

    
    /**
     * Export for -e: reads flist text from rdfname and writes it as a price-list XML file to
     * wtfname without conversion. On failure the pending error text is printed directly, because
     * -e has set the level to NONE and printErrMessage stays silent.
     */
    private static void executeExport(String rdfname, String wtfname)
    	throws IOException {
    	    if (debugLevel >= VERBOSE_DUMP )
        {
        	DefaultLog.log(8, "doNonInteractive::rdfname = " + rdfname);
            DefaultLog.log(8, "doNonInteractive::wtfname = " + wtfname);
        	System.out.println("doNonInteractive::rdfname = " + rdfname);
            System.out.println("doNonInteractive::wtfname = " + wtfname);       	
        }
	        	
      	// A return value of 0 or less counts as a failed read, as the XML reads elsewhere also do.
      	if (xmlReader.readFlistFromFile(rdfname) <= 0) {
	        printErrMessage("LoadPriceList.err.export.failed");
	    	System.err.println(errMsg);
	        return;
    	}
		
		currFlist = xmlReader.getFlist();
		xmlWriter.setFlist(currFlist);
		
    	// A return value below 1 is a failed write.
    	if (xmlWriter.writePriceListToXMLFile(wtfname, NO_CONVERT) < 1) {
    	    if (debugLevel >= VERBOSE_DUMP )
        	   DefaultLog.log(2, "LoadPriceList.err.export.failed\n"+errMsg);
        	   
    	   printErrMessage("LoadPriceList.err.export.failed");
    	   System.err.println(errMsg);
        } else {
            if (debugLevel >= VERBOSE_DUMP )
               DefaultLog.log(8, "Export successful");

             printMessage("LoadPriceList.export.success");
        }
     }
    
    /**
     * Options must each be one token of exactly a dash and one letter. -s, -d, -v and -f only
     * change state and processing goes on. The first action option (-e, -i, -c, -p, -r, -z, -h) or
     * an unknown letter ends processing and returns false. It returns true only when every token
     * was a modifier.
     */
    private static boolean doNonInteractive(String tokens[]) throws IOException
    {
    	char argument;
    	String prompt;
      	prompt = null;

        int counter;
        boolean stat = true;
    
    	boolean comForce = false;
        int optionIndex = 0;

        try {
            // Order matters: a flag takes effect only if it comes before the action. For example,
            // "-f -c plan.xml" commits without asking, while "-c plan.xml -f" asks, because the -f
            // is never reached.
            for (counter=0; counter < tokens.length; counter++) {
                if (!tokens[counter].startsWith("-")) {
   											// find "-" in line
                    printErrMessage("LoadPriceList.err.unknow.prompt");
	        
                    showUsage();
                    return (false);
                }

                // A longer token such as -cf exits with status 1 here, before the switch.
                if (tokens[counter].length() != 2) {
                    printErrMessage("LoadPriceList.err.unknow.prompt");
	        
      		    showUsage();
      		    System.exit(1);
                }
            
      		    // optionIndex counts the option tokens seen so far, including the action. -r
      		    // relies on this to find where its retrieve arguments start.
      		    argument = tokens[counter].charAt(1);
      		    
      		    optionIndex++;
      		    switch(argument) 
      		    {
      		    
      		        // -s and -d raise the verbosity and turn on DefaultLog flag 8, which the
      		        // level-8 log calls in this class use.
      		        case 's':
           			debugLevel = LoadPriceList.VERBOSE_DUMP;
           			DefaultLog.setFlags(8);
           			break;
           			
			    case 'd':
				    debugLevel = LoadPriceList.VERBOSE_DEBUG;
				    DefaultLog.setFlags(8);
				    break;

			    // Skips the confirmation prompt of a later -c, -p or -r.
			    case 'f':
				    comForce = true;
				    break;

			    case 'v':
				    debugLevel = LoadPriceList.VERBOSE_ON;
				    break;
                    
                    // export
                case 'e':
      		        // Sets the level to NONE, which overrides any earlier -s, -d or -v, so errors
      		        // are logged but not printed by printErrMessage.
      		        debugLevel = LoadPriceList.VERBOSE_NONE;
         			stat = false;

                    createPortalContext();

					// The remaining tokens are joined with single spaces, a token that holds a space
					// in double quotes, and re-parsed with getNextArgument. The first call skips -e
					// itself, and the input flist file and the output XML file follow. Example: -e
					// in.flist out.xml gives rdfname in.flist and wtfname out.xml.
					String tmpString = "";
                    for (int ii = counter; ii < tokens.length; ++ii) {
				        tmpString += (tokens[ii].indexOf(' ') >= 0 ? "\"" + tokens[ii] + "\"" : tokens[ii]) + " ";
				    }
    				tmpString = tmpString.trim();
					
					int [] index1 = {0};
					
					// The first call only steps over the option itself.
					getNextArgument(tmpString, index1);
									
					tmpString = tmpString.substring(index1[0]).trim();
					
			     	index1[0] = 0;					
					String rdfname = getNextArgument(tmpString, index1);
					
					tmpString = tmpString.substring(index1[0]).trim();
					
					index1[0] = 0;					
					String wtfname = getNextArgument(tmpString, index1);

                    executeExport( rdfname, wtfname );

      		     	return false;
      		     	
                    // import
                case 'i':
                	debugLevel = LoadPriceList.VERBOSE_NONE;
         			stat = false;

  				    createPortalContext();

          			// Same scheme as -e, with the roles swapped: the first name is the XML input
          			// and the second receives the flist text or the error /message. A bad quote in
          			// the first name sets the index to -1, and the substring call after it then
          			// throws StringIndexOutOfBoundsException, which is caught below and shows the
          			// usage text.
          			tmpString = "";
    			    for (int ii = counter; ii < tokens.length; ++ii) {
    			    	tmpString += (tokens[ii].indexOf(' ') >= 0 ? "\"" + tokens[ii] + "\"" : tokens[ii]) + " ";
    			    }
    				tmpString = tmpString.trim();
    			    
					int [] index2 = {0};
				        
					getNextArgument(tmpString, index2);

					tmpString = tmpString.substring(index2[0]).trim();
					
  				    index2[0] = 0;					
					String inputfile = getNextArgument(tmpString, index2);
					
					tmpString = tmpString.substring(index2[0]).trim();
					
					index2[0] = 0;					
					String logfile = getNextArgument(tmpString, index2);

                    executeImport( inputfile, logfile );
                    return false;
      		     	
		        // Commit: connects, takes the next token as the XML file, confirms unless -f came
		        // earlier, reads the file and commits it. Each failure exits with status 1.
		        case 'c':
	           		if ((tokens[counter].length() > 2) && (tokens[counter].charAt(2) == 'f'))
        			        comForce = true;
        			stat = false;

  				    createPortalContext();
        			
        			// The file name is consumed here. A next token that starts with "-" is taken
        			// as a missing name and exits.
        			counter++;
        			
        			if (counter >= tokens.length) {
      				    printErrMessage("LoadPriceList.err.name.required");
      		  		    System.exit(1);        		
        			}
        			
        			prompt = tokens[counter];
        			if ((prompt != null) && (prompt.startsWith("-"))) {
        			  prompt = null;
        			  counter--;
        			}
        			
        			if (prompt == null) {
      				    printErrMessage("LoadPriceList.err.name.required");
      		  		    System.exit(1);        		
        			}

                	// Declining the confirmation returns without reading or committing anything.
                	if (!comForce)
                	{
                  		if (!userConfirmed(res.getString("LoadPriceList.force.read")))
                  		{
                  		    return false;	
                  		}	
                	}
                     
                	// Here a commit result below 1 is a failure, so any positive result succeeds.
                	if (xmlReader.readPriceListFromXMLFile(prompt) <= 0) {
       	                printErrMessage("LoadPriceList.err.Unable.read");
                    		System.exit(1);        		
					}
                
                	currFlist = xmlReader.getFlist();
                
                	if (dbop.doCommit(currFlist) < 1) {
    		        printErrMessage("LoadPriceList.err.commit");
                 		System.exit(1);
                 		
                		return false;
                	}
                        	
	 		        printMessage("LoadPriceList.commit.success");
                    return false;

			    // Purge: connects, confirms unless -f came earlier, and exits with status 1 when
			    // doPurge returns 0 or less.
			    case 'p':
       		    	if ((tokens[counter].length() > 2) && (tokens[counter].charAt(2) == 'f'))
        			        comForce = true;
        			stat = false;

      				createPortalContext();

                    if (!comForce)
                	{
                        if (!userConfirmed(res.getString("LoadPriceList.force.purge")))
                        {
                        	
                            return false;	
                        }
                	}
                    if (dbop.doPurge() <= 0) 
                    {
    		            printErrMessage("LoadPriceList.err.Unable.cleanup");
    		            System.exit(1);
    		            
    		            return false;
    	            }
                    if (debugLevel >= VERBOSE_ON) 
                    {
    	                printMessage("LoadPriceList.cleanup.success");
                    }
    	            
    	            return false;

                // Retrieve: the next token is the output XML file, and the tokens after it, if
                // any, are passed to the retrieve.
                case 'r':
        			if ((tokens[counter].length() > 2) && (tokens[counter].charAt(2) == 'f'))
        			        comForce = true;
        			stat = false;

        			createPortalContext();
        			
        			counter++;
        			
        			if (counter >= tokens.length) {
      				    printErrMessage("LoadPriceList.err.name.required");
      		  		    System.exit(1);        		
        			}
        			
        			prompt = tokens[counter];
        			if ((prompt != null) && (prompt.startsWith("-"))) {
        			  prompt = null;
        			  counter--;
        			}
        			
        			if (prompt == null) {
      				    printErrMessage("LoadPriceList.err.name.required");
      		  		    System.exit(1);        		
        			}

            		if (!comForce) {
                  		if (!userConfirmed(res.getString("LoadPriceList.force.write"))) {
                  			return (false);
                  		}
                	}

                        	
                      // A positive batchsize user property selects batch mode. A value that is not
                      // an integer throws NumberFormatException, which none of this method's
                      // handlers catch.
                      int nBatchSize = 0;
            
                      String sBatchSize = PortalContext.getUserProperty("batchsize");
                      if(sBatchSize != null){
                       
                        nBatchSize = Integer.parseInt(sBatchSize);
                      }
        			int iswrite = 0;
        			
        			// In batch mode, dbop retrieves and writes to the file itself. The retrieve
        			// arguments after the file name are not passed on.
        			if(nBatchSize >0 ){
        		          PLUtil.setBatchMode(true);
           		    	iswrite = dbop.doRetrieveAndWrite(nBatchSize,prompt);

        			}
        			else{
                     String[] _tokens = null;  
                     int i, len1;

                      // The retrieve arguments start after the options and the file name. For
                      // example, "-v -r out.xml a" has 4 tokens and optionIndex 2, so len1 = 4 - 2
                      // - 1 = 1 and the arguments are {a}. With no words after the file, the array
                      // is empty.
                      len1 = tokens.length - optionIndex -1;
                      _tokens = new String[len1];

                      for(i=0; i< len1; i++)
                      _tokens[i] = tokens[i+optionIndex+1];

      					// A null result exits with status 1, so the writer below gets a list.
      					currFlist = dbop.doRetrieve(_tokens);

      					if (currFlist == null) {
                            printErrMessage("LoadPriceList.err.Unable.retrieve");
    		            	System.exit(1);		
    		            }
                	
                    	PLWriteXML tmpWriter = new PLWriteXML(currFlist);
                    	iswrite = tmpWriter.writePriceListToXMLFile(prompt, NO_CONVERT);
        			}

                	if (iswrite <= 0) {
     	                printErrMessage("LoadPriceList.err.Unable.write");
                	    System.exit(1);        		
                	    
                	    return false;
                	} 

	            	if (debugLevel >= VERBOSE_ON) {
    	                printMessage("LoadPriceList.write.success");
                	}
                	
                	return false;
			    
			    // Zone-map export: the next token is the output XML file. It must exist and must
			    // not start with "-", or the process exits with status 1.
			    case 'z':
        			stat = false;

        			createPortalContext();
        			
        			counter++;

                	if (counter >= tokens.length) {
                    	printErrMessage("LoadPriceList.err.name.required");
       		  		    System.exit(1);        		
                	}
        			
        			prompt = tokens[counter];
        			if ((prompt != null) && (prompt.startsWith("-"))) {
      				    printErrMessage("LoadPriceList.err.name.required");
       		  		    System.exit(1);
        			}
        			
        			// Loads the database's reference data into the reader. The list written out
        			// must hold FldZonemaps, or the process exits with status 1.
        			xmlReader.loadDBZoneMap();    
        			currFlist = xmlReader.getDbRefFlist();
        			
        			if ( currFlist == null) {
                   		printErrMessage("LoadPriceList.err.Unable.retrieve.zonemap");
        		    	System.exit(1);
					}
					
        			if (!currFlist.hasField(FldZonemaps.getInst()) ) {
      				    printErrMessage("LoadPriceList.err.Unable.no.zonemap");
        		  		System.exit(1);
        			}   

        			PLWriteXML plWriterXML = new PLWriteXML(currFlist);
        			if (plWriterXML.writePriceListToXMLFile(prompt, NO_CONVERT) <= 0) {
        				printErrMessage("LoadPriceList.err.Unable.write");
        		  		System.exit(1);
        		  		
        		  		return false;
        			}
        			
        			return false;

                // Shows the usage text and ends processing without connecting.
                case 'h':
                	stat = false;
                	showUsage();
			        return false;

                // An unknown option letter shows the error and the usage text, then returns.
                default:
                	printErrMessage("LoadPriceList.err.unknow.prompt");
		    
      	  		    showUsage();
                	return false;
      		    }
      		    
            }
      	
			// Reached only when every token was a modifier flag, so no action ran.
			return(stat);
        } catch (EBufException e1) {
            printErrMessage("LoadPriceList.err.running");
            return (stat);
        } catch (IOException e) {
            printErrMessage("LoadPriceList.err.write.logfile");
	    DefaultLog.log(8, "doNonInteractive -- io exception");
            throw e;
        } catch (StringIndexOutOfBoundsException e2) {
            // This includes a bad quote in an -e or -i file name, where the -1 index from
            // getNextArgument reaches substring.
            showUsage();
            return (stat);
        }

    }
    
    /**
     * Gives the reader and dbop the shared context. Both use it for database access, so this must
     * run before any command that reads references or touches the database.
     */
    private static void initPortalContext() {    						   
    	xmlReader.setContext(dbctx);
		dbop.setContext(dbctx);
    }

    /**
     * Connects once and then does nothing on later calls. If any exception occurs, the error is
     * printed and the process exits with status 99.
     */
    private static void createPortalContext()
    {
	if (dbctx != null) {
	    return;
	}
	    
	boolean cmdline_auth = false;
	try {
	    if (cmdline_auth == true) {
    	        FList       flist = new FList();
    	        String      connect = PortalContext.getUserProperty("connection");
    	        String      username = PortalContext.getUserProperty("login.type");
/* --- Start Authentication messing with connect and username --- */
                if (connect == null || username == null) {
        		    printErrMessage("LoadPriceList.err.connect.database");
            	            System.exit(99);
    		}

		PortalContext.parseConnectString(connect, flist);
        	Poid        poid = flist.get(FldPoid.getInst());
        	Poid        newpoid = new Poid(poid.getDb(), poid.getId(), poid.getType());

        	flist.set(FldPoid.getInst(), newpoid);
        	if (username != null) {
                    flist.set(FldType.getInst(), new Integer(username));
		}

		System.err.println(flist);

                // If both FldLogin and FldPasswdClear already exist in flist
                // then 'otherwise' section needs to be skipped.
		if (!flist.hasField(FldLogin.getInst()) || !flist.hasField(FldPasswdClear.getInst())) {
            		System.out.print("Loginname: ");
            		byte bt[] = new byte[256];
            		System.in.read(bt, 0, 256);
            		String ln = (new String(bt)).trim();

	    		System.out.print("Password: "); 
            		byte bt1[] = new byte[256]; 
	    		System.in.read(bt1, 0, 256); 
	    		String password = (new String(bt1)).trim();		
    	    		flist.set(FldLogin.getInst(), ln); 
        		flist.set(FldPasswdClear.getInst(), password);
		}
/* --- End Authentication messing with connect and username --- */
		dbctx = new PortalContext(flist);
		            PortalContext.initHostnameAndProgramName("loadpricelist");
	    } else {
		// Builds the context with its default constructor, registers the program name, then
		// connects.
		dbctx = new PortalContext();
        PortalContext.initHostnameAndProgramName("loadpricelist");
		dbctx.connect();
	    }
	    // Runs only after a successful connect, so the reader, dbop and dbno all see the live
	    // context.
	    LoadPriceList.initPortalContext();
	    dbno = dbctx.getCurrentDB();
	} catch (Exception e) {
    	    printErrMessage("LoadPriceList.err.connect.database");
            System.exit(99);
	}
    }
    
    /**
     * Closes the connection if one was opened. A failure to close prints the localized message and
     * exits with status 99.
     */
    private static void releasePortalContext() {
	if (dbctx == null) {
	    return;
    }
	try {
	    dbctx.close(true);
	} catch (Exception e) {
	    System.err.println(res.getString("LoadPriceList.err.disconnect.database"));
	    System.exit(99);
	}
    }


    /**
     * Any exception that reaches here is logged at level 2 and rethrown, so the JVM reports it and
     * exits with an error status.
     */
    public static void main(String[] args) throws Exception {
	try {
       // Any argument selects the one-shot option mode. Its failures mostly end the process inside
       // doNonInteractive with a non-zero exit status.
       if( args.length > 0 ){
			isNonInteractive = true;
			// The instance is discarded. It is created only so that the constructor fills the
			// static separator and error titles before any message is printed.
			new LoadPriceList();
			doNonInteractive(args);
       } else {
           isNonInteractive = false;
           LoadPriceList priceList = new LoadPriceList();
           // Interactive mode connects before the first prompt, so database commands work at once.
           createPortalContext();
           priceList.doloop();
       }

        // Option modes that never connect, such as -h, leave the context null and skip the close.
        if (dbctx != null) {
            LoadPriceList.releasePortalContext();
        }
        
        // The closing message appears only at verbose level or above.
        if (debugLevel >= VERBOSE_ON) {
            printMessage("LoadPriceList.thank");
        }
       } catch (Exception err) {
           DefaultLog.log(2, "LoadPriceList: " + err.toString());
           throw err;
       }
    }
}
