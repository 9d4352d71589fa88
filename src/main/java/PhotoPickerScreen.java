/*
 * Shows one of three pickers chosen by the mode given at construction. Modes 0 and 1 show a
 * one-time List of fixed choices and pass the picked label to the main screen; mode 2 browses the
 * file system from its roots down to an image file. Browsing keeps a depth counter, a pathStack of
 * directory URLs per level and an entryCache of names per level, so going back rebuilds a level
 * without reopening connections. commandAction routes commands from the list, the form and the
 * alert, and most handled paths end on the main screen. The static instance lets
 * notifyUploadFinished reach the picker when an upload, started through shared flags on SyncThread
 * and ResponseReader, completes.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

public final class PhotoPickerScreen 
	implements CommandListener
{
	/**
	 * Set only by the constructor: 0 shows the gender list, 1 the age list, 2 the file browser;
	 * any other value falls back to the default gender list.
	 */
	private int mode = 0;	
	private Command selectCommand, backCommand;
	private List list;
	private Form form = null;
	private Alert alert = null;
	public int gender;

    /**
     * Key of the system property read by showCurrentMode in mode 2, which overwrites the default
     * currentPath.
     */
    private String photosDirKey = "fileconn.dir.photos";     
    private String currentPath = "file:///e:/Images/"; 	
    /**
     * pathStack[d] holds the directory URL shown at depth d and entryCache[d] the names listed
     * there; at depth 0 entryCache holds full root URLs. Both have 15 slots, which bounds depth.
     * rootList keeps the raw root names and rootNames the labels shown.
     */
    private String[] pathStack = null;
    private Vector[] entryCache = null;
    private Vector    rootNames = null;
    private Vector     rootList = null;
    private int depth = 0;
    /**
     * Points at the newest picker, so the static notifyUploadFinished can reach it.
     */
    public  static PhotoPickerScreen instance = null;
	
	private AppStart app;	
	
    public PhotoPickerScreen(AppStart app, int mode){
    	this.app = app;
    	this.mode = mode;
        instance = this;
        CameraCapture.instance = null;
    }
    
    /**
     * Maps an age onto the labels offered in mode 1, for example 25 gives "23-29", 12 gives
     * "13-17" and 70 gives "60...".
     */
    public final static String ageRange(int age){
    	if( age <= 17 ){	return "13-17";	}
    	if( 18<=age&&age<=22){	return "18-22";}
    	if( 23<=age&&age<=29){	return "23-29";	}
    	if( 30<=age&&age<=39){	return "30-39";	}
    	if( 40<=age&&age<=49){	return "40-49";	}
    	if( 50<=age&&age<=59){	return "50-59";	}
    	if( 60<=age ){	return "60...";	}    
    	return "23-29"; 	
    }    
    
    /**
     * Builds the list on the first call only and returns the same list afterwards, which is why
     * handleSelect can call it to read the current choice.
     */
    public final List buildModeList(){
    	switch( mode ){
    	case 0:    
			if( list == null ){
				list = new List( "Пол", List.IMPLICIT );
				// gender decides which of the two labels comes first, and the first one is
				// preselected below; any other gender leaves the list without entries.
				if( gender==0 ){
					list.append("Девушку", null);
					list.append("Парня", null);
				}else if( gender==1 ){
					list.append("Парня", null);
					list.append("Девушку", null);
				}
				
				list.addCommand(getSelectCommand());
				list.setCommandListener(this);				
				list.setSelectedFlags(new boolean[]{true, false});
			}
			break;
    	case 1:    
			if( list == null ){
				list = new List( "Возраст", List.IMPLICIT );
				list.append("13-17", null);
				list.append("18-22", null);
				list.append("23-29", null);		
				list.append("30-39", null);	
				list.append("40-49", null);	
				list.append("50-59", null);	
				list.append("60...", null);	
				
				list.addCommand(getSelectCommand());
				list.setCommandListener(this);				
				list.setSelectedFlags(new boolean[]{true, false, false, false, false, false, false});
			}
			break;
    	default:
    		if( list == null ){
        		list = new List("Пол", List.IMPLICIT);
        		list.append("Девушку", null);
        		list.append("Парня", null);        		
        		list.addCommand(getSelectCommand());
				list.setCommandListener(this);				
				list.setSelectedFlags(new boolean[]{true, false});
			}
    		break;
    	}    			  		
    	return list;
    }
    
    /**
     * Refills the shared list with the entries at the current depth and returns it. The arrays are
     * made on the first call, when pathStack[0] takes the given path. Depth 0 lists the file
     * system roots, read and cached once, and reuses rootNames later. Deeper levels open path
     * read-only and list its non-hidden entries through TextUtils.filterFiles; with cached set,
     * they are stored in entryCache[depth] for goBack and handleSelect.
     */
    public final List loadDirectory(String path, boolean cached) {
    	if( pathStack == null ){
	        pathStack = new String[15];
	        for(int i=0;i<pathStack.length;i++){
	        	pathStack[i]="";
	        }
	        pathStack[0] = path;
    	}
        if( entryCache == null ){
            entryCache = new Vector[15];
            for(int i=0;i<entryCache.length;i++){
            	entryCache[i]=new Vector(20, 10);
            }
        }
        if( rootNames == null ){
        	rootNames = new Vector(5, 5);
        }
        if( rootList == null ){
        	rootList = new Vector(5, 5);
        }
        FileConnection fc = null;
        try {
    	    if( list==null ){
		        list = new List("Фото "+depth, List.IMPLICIT);	
		        list.addCommand(getSelectCommand());
		        list.addCommand(getBackCommand());

		        list.setCommandListener(this);
    	    }else{
		        list.setTitle("Фото "+depth);
		        list.deleteAll();  
    	    }
	        // Emptied before refilling, so revisiting a level does not append duplicate names.
	        if(cached && depth>0){
	            entryCache[depth].removeAllElements();
	        }
	       
            Enumeration e = null;
            if( depth==0 ){
            	/** only shows roots */
                if( rootList.size() <= 0 ){
		            e = TextUtils.filterFiles(FileSystemRegistry.listRoots());
		            while(e.hasMoreElements()){
		            	rootList.addElement(e.nextElement());
		            }
		            for(int i=0;i<rootList.size();i++){
		            	String s = (String)rootList.elementAt(i);
		            	// Every root is cached as its full URL, with or without ':' in its name.
		            	// Names without ':' are kept as display names; if the two counts differ,
		            	// every root is shown by name. Either way the list lines up with the cache
		            	// by index.
		            	entryCache[depth].addElement("file:///"+s);
		            	if( s.indexOf(":") == -1 ){
		            		rootNames.addElement(s);
		            	}
		            }

		            // Example: roots "SDCard/" and "Phone/" have no ':', so rootNames gets both
		            // and the counts match; roots "c:/" and "e:/" both have ':', so rootNames
		            // stays at 0 against 2 and both raw names become labels.
		            if( rootNames.size() != entryCache[depth].size() ){
		            	rootNames.removeAllElements();
		                for (int i=0;i<rootList.size();i++){
		                    String s = (String) rootList.elementAt(i);
		                    rootNames.addElement(s);
		                }
		            }
                }

                for(int i=0;i<rootNames.size();i++){
                	String s = (String)rootNames.elementAt(i);
                    list.append(s, null);    	
                }
            } else {
                // Opening or listing can throw IOException, or SecurityException when access is
                // denied; both are caught below.
                fc = (FileConnection)Connector.open(path, Connector.READ);
                e = TextUtils.filterFiles(fc.list("*", false));
            }
	        // Skipped at depth 0, where e is the root enumeration already used up above, or null
	        // when the roots were cached before.
	        while (depth>0&&e.hasMoreElements()) {
	            String fileName = (String) e.nextElement();
                list.append(fileName, null);
                if (cached){
                	entryCache[depth].addElement(fileName);
                }
	        }
	        // Preselects the first entry so a select command right away has something to act on.
	        if( list.size()>0 ){
	        	list.setSelectedIndex(0, true);
	        }	        
        } catch (IOException ioe){
          System.out.println("IOException: "+ioe.getMessage());
        } catch (SecurityException se){
          // The list was already emptied above, so after a denied access it shows a blank title
          // and whatever was appended before the failure.
          list.setTitle(" ");
          System.out.println("SecurityException: "+se.getMessage());	        
        } finally {
	        // Closed also when listing failed after the connection was opened.
	        if( fc != null ){
	            try { fc.close(); } catch (IOException ioe){ }
	        }
        }
        return list;
	}    
    
    /**
     * At depth 0 the property value is only stored in pathStack[0] on the first load; the roots
     * are what appears.
     */
    public final void showCurrentMode(){
    	if( mode==0||mode==1){
    		app.getCurrentDisplay().setCurrent(buildModeList());
    	}else if( mode==2){
        	currentPath=System.getProperty(photosDirKey);
        	app.getCurrentDisplay().setCurrent(loadDirectory(currentPath, true));	           
        }else{
        	app.getCurrentDisplay().setCurrent(buildModeList());
        }
    }    
    
    /**
     * Created once and reused, because commandAction tells commands apart by identity.
     */
    public final Command getSelectCommand() {
        if (selectCommand == null) {
        	selectCommand = new Command("Выбор", Command.OK, 0);
        }
        return selectCommand;
    }
    
    public final Command getBackCommand() {
    	if( backCommand == null ){
    		backCommand = new Command("Назад", Command.BACK, 0);
    	}
    	return backCommand;
    }
    
    public boolean needsReload = false;
    
	/**
	 * Commands are matched by identity against the displayable that fired them. handled set to
	 * true means leave the picker: a select in modes 0 or 1, back in modes 0 or 1, or back past
	 * the roots in mode 2. The main screen is then shown, refreshed first when needsReload is set.
	 */
	public final void commandAction(Command c, Displayable d) {
		boolean handled = false;
		if( d == list ){
			if( c == List.SELECT_COMMAND ){
	            handled = handleSelect();
			}else if( c == selectCommand ){
	            handled = handleSelect();
			}else if( c == backCommand ){
				if( mode==0 || mode == 1 ){
					//hide
					handled = true;
				}else if( mode == 2 ){
					handled = goBack();
				}else{
					//exit
					handled = true;
				}
			}
		}else
			if( d == form ){
			if( c == formBackCommand ){
				handled=false;
				app.getCurrentDisplay().setCurrent(list);
				TextUtils.image = null;
				form = null;

			}else if( c == uploadCommand ){
				// Starts an upload only when image bytes are loaded and neither a send is pending
				// nor a connection is open; setting connected first keeps a second press from
				// queuing another send. The progress alert appears either way.
				if( TextUtils.imageBytes!=null&&!SyncThread.sendPending&&!ResponseReader.connected ){
					ResponseReader.connected = true;
					SyncThread.imageData=TextUtils.imageBytes;
					SyncThread.sendPending=true;
				}				
	            showAlert(AlertType.INFO, "Загрузка", "Загружаю фото на сервер", app.getCurrentDisplay(), list, 1);
			}
		}else
		if( d == alert ){
			if( c == alertBackCommand ){
				// alertMode 0 is the error alert, whose back returns to the list. In mode 1, back
				// leaves for the main screen only once ResponseReader.connected is false again;
				// while it is true the press does nothing.
				if(alertMode == 0){			//после ошибки загрузки
					handled = false;
					app.getCurrentDisplay().setCurrent(list);
				}else if(alertMode == 1){
					if( !ResponseReader.connected ){
						handled  = true;
					}else{
						handled = false;
					}
				}
			}
		}
		
		if( handled == true ){
			if(needsReload){
				app.getMainScreen().refresh();
			}
			app.getCurrentDisplay().setCurrent(app.getMainScreen());
		}
	}    
    
    /**
     * Returns true only when the picker should close, after modes 0 or 1 pass the chosen label on.
     * In mode 2 depth is raised first, and every path that does not open a new directory lowers it
     * again, so depth matches the level shown. Example: at depth 0, picking item 1 makes depth 1,
     * reads the full URL entryCache[0].elementAt(1), which ends in '/', stores it as pathStack[1]
     * and lists it.
     */
    public final boolean handleSelect(){
    	if( mode==0 ){
			app.getMainScreen().setGender(buildModeList().getString(buildModeList().getSelectedIndex()));
			return true;		
    	}else
    	if( mode==1 ){
			app.getMainScreen().setAgeRange(buildModeList().getString(buildModeList().getSelectedIndex()));
			return true;	
    	}else
    	if( mode==2 ){
    		depth++;
    		// At the last slot, depth is clamped to 14 and the selection is ignored.
    		if(depth>=pathStack.length){
    			depth=pathStack.length-1;
    			return false;
    		}
        	Vector cache = entryCache[depth-1];
        	String selectedEntry = "";
        	if(list.size()>0){
        		// At depth 1 the list shows root labels while entryCache[0] holds the URLs, so the
        		// URL is taken by index from the cache; deeper lists show the names themselves.
        		if(depth==1){
        			selectedEntry = (String)cache.elementAt(list.getSelectedIndex());
        		}else{
        			selectedEntry = list.getString(list.getSelectedIndex());
        		}
        		if( selectedEntry.length() > 0 ){
	                // A trailing slash or backslash marks a directory; anything else is loaded as
	                // an image from the directory at pathStack[depth-1].
	                if( selectedEntry.endsWith("\\") || selectedEntry.endsWith("/") ) {
	                    if (depth == 1) {		//roots
	                    	pathStack[depth] = selectedEntry;
	                    } else {
	                    	pathStack[depth] = pathStack[depth-1]+selectedEntry;	
	                    }

                    	app.getCurrentDisplay().setCurrent(loadDirectory(pathStack[depth], true));
	                } else {
	                	if( depth > 0){		                				                	
		                	String path = pathStack[depth-1]+selectedEntry;
		                	// Result 0 means the image is in TextUtils.image, and the current
		                	// displayable is saved for returnToPrevious; result 2 raises the size
		                	// alert; other results show nothing.
		                	int result = TextUtils.loadImageFromFile(path);
		                	if( result==0 ){
		                		previousDisplayable = app.getCurrentDisplay().getCurrent();		                		
				           		MainCanvas.setScreenState(MainCanvas.PHOTO);
				           		MainCanvas.setBackground(TextUtils.image);
				           		app.getCurrentDisplay().setCurrent(app.getMainScreen());	
				           		MainCanvas.restart();	
		                	}else if(result == 2){
		                		showAlert(AlertType.INFO, "Ошибка", "файл больше 400 КБ", app.getCurrentDisplay(), list, 0);
		                	}
	                	}
	                	// Opening a file enters no level, so depth goes back to the directory
	                	// still shown.
	                	depth--;
	                	return false;
	                }
        		}else{
        			depth--;
                	return false;
        		}
        	} else {
        		depth--;
                return false;
        	}    		
        	
    		
    	}else{
    		return false;
    	}
    	return false;
    	
    }

    private Command formBackCommand = null;
    private Command uploadCommand = null;
    
    /**
     * Steps up one level and rebuilds the list from rootNames or entryCache, opening no
     * connection. It returns true only when backing out of depth 0, dropping the loaded image so
     * commandAction can close the picker.
     */
    public final boolean goBack(){
    	depth--;
    	if( depth < 0 ){
    		TextUtils.image = null;
        	return true;  
    	}else{
	        list.setTitle("Фото "+depth);
	        list.deleteAll();    
        	if( depth == 0 ){
	            for (int i=0;i<rootNames.size();i++){
	                String s = (String) rootNames.elementAt(i);
	                list.append(s, null);    	
	            }    	
        	}else{
	            for (int i=0;i<entryCache[depth].size();i++){
	                String s = (String) entryCache[depth].elementAt(i);
	                list.append(s, null);    	
	            }
        	}
        	return false;
    	}
    }
    
    private Command alertBackCommand =  null;
       
    private Displayable previousDisplayable = null;
    
    private int alertMode = 0;
    /**
     * The alert and its back command are made once and reused; each call sets the title, type,
     * text and alertMode that commandAction reads later. Mode 1 attaches a new indefinite running
     * gauge, other modes remove the indicator, and the FOREVER timeout keeps the alert up until a
     * command. With returnTo, Display is told which screen follows the alert.
     */
    private void showAlert(AlertType type, String title, String text,  Display display, Displayable returnTo, int alertMode){
    	if( alert == null ){
    		alert = new Alert(title);
	        alertBackCommand = new Command("назад", Command.BACK, 0);
	        alert.addCommand(alertBackCommand);
	        alert.setCommandListener(this);
    	}	    		    	    		
        this.alertMode = alertMode;
        if(this.alertMode == 1){
        	uploadGauge =  new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        	// MicroEmulator 2.0.4 refuses every gauge as an indicator (its Gauge keeps a preferred
        	// size of 0, never the -1 Alert asks for), so there the alert shows without one.
        	try {
        	alert.setIndicator(uploadGauge);
        	} catch (IllegalArgumentException e) {
        	}
        }else{
        	alert.setIndicator(null);
        }
        alert.setTitle(title);
        
        alert.setType(type);

        alert.setString(text);
        alert.setTimeout(Alert.FOREVER);
        if(returnTo!=null){
            display.setCurrent(alert, returnTo);
        }else{
	        display.setCurrent(alert);
	        alert.setCommandListener(this);
        }
    }
    
    public final void returnToPrevious(){
    	app.getCurrentDisplay().setCurrent(previousDisplayable);	
    }
    
    private Gauge uploadGauge = null;

    /**
     * Clears the gauge, puts a done message on the alert and shows the refreshed main screen.
     * Clearing ResponseReader.connected lets a new upload start and lets back on the progress
     * alert close it.
     */
    private void finishUpload(){
       	alert.setIndicator(null);
    	alert.setString("Фото загружено");
    	app.getMainScreen().refresh();
    	app.getCurrentDisplay().setCurrent(app.getMainScreen());
    	TextUtils.image = null;
    	ResponseReader.connected = false;    	
    }
    
    /**
     * Called when an upload completes; does nothing until a picker has been constructed.
     */
    public static final void notifyUploadFinished(){
    	if( PhotoPickerScreen.instance == null ){
    		return;
    	}
    	PhotoPickerScreen.instance.finishUpload();
    }
    
    /**
     * The same start-and-alert steps as the upload command in commandAction, callable from outside
     * it.
     */
    public final void startUpload(){
    	if( TextUtils.imageBytes!=null&&!SyncThread.sendPending&&!ResponseReader.connected ){
			ResponseReader.connected = true;
			SyncThread.imageData=TextUtils.imageBytes;
			SyncThread.sendPending=true;
		}				
        showAlert(AlertType.INFO, "Загрузка", "Загружаю фото на сервер", app.getCurrentDisplay(), list, 1);
    }    
}
