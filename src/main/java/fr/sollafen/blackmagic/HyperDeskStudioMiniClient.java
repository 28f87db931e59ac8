/*
 * Runs a line-based TCP control client for a recording deck. connect() gives one pool thread a
 * loop that reads replies from the SocketClient, parses each numeric reply code and passes it to a
 * per-code handler. The handlers update shared fields (status, slot, clip, timecode, video format)
 * and fire HDSListener callbacks off the reading thread. Command methods write one-line commands
 * through the same socket, most of them only while activeControl is true, and record what they
 * asked for in requestedStatus. stopAndRecord spans both sides: it sends stop, and the transport
 * handler sends the record once a stopped or preview status arrives.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.commons.SocketClient;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HyperDeskStudioMiniClient {

    /**
     * Size of the fixed pool. connect() holds one thread for the whole session, so two are left
     * for the listener callbacks queued by the notify methods.
     */
    public static final int THREADPOOLNUMBER = 3;

    private final int _atemVideoInput;

    public enum HyperDeckStatus {
        PREVIEW, STOPPED, PLAY, FORWARD, REWIND, JOG, SHUTTLE, RECORD
    };
    public enum HyperDeckSlot {
        NONE, SLOT1, SLOT2
    }

    private boolean debug = false;

    private final String _name;

    private final String _ip;
    private final int _port;
    private SocketClient _sc;
    private ExecutorService _executorService;
    /**
     * Clip id to clip name with its trailing timecodes removed. process205Clips fills it;
     * updateCurrentClip, getCurrentClip and the goto methods read it. As a TreeMap it keeps ids in
     * order.
     */
    private Map<Integer, String> _clipsMap;

    /**
     * Volatile because quit() may run on another thread while the connect loop polls this flag.
     */
    private volatile boolean _running = true;
    /**
     * When false, isActiveControl makes every control command return without writing. Query
     * commands such as askClips or getSlotInfo are still sent.
     */
    private boolean activeControl = true;

    private boolean validInput = false;

    /**
     * Only stored and returned through setReady/isReady; nothing else in this class reads it.
     */
    private boolean readyToRecord = false;

    private HyperDeckStatus status = HyperDeckStatus.STOPPED;

    /**
     * The last state a command asked for. status holds what the deck last reported, so the two can
     * differ until a transport reply arrives.
     */
    private HyperDeckStatus requestedStatus = HyperDeckStatus.STOPPED;

    private HyperDeckSlot activeSlot = HyperDeckSlot.NONE;
    private Map<HyperDeckSlot, Integer> recordingTimeSlot;

    /**
     * -1 means no clip. gotoNextClip then checks key 0 in _clipsMap.
     */
    private int clipId = -1;
    private String currentClip = "";
    private String timecode = "00:00:00:00";
    private String videoFormat = "unknown";
    
    /**
     * Set by stopAndRecord() and consumed once by the status branch of process208TransportInfo.
     */
    private boolean stopAndRecord=false;
    private String stopAndRecordFileName="";
    /**
     * Filled from the current timecode by setPlayRangeIn/Out and cleared by playRangeClear.
     * playRange sends them as they are, even when empty.
     */
    private String playRangeIn="";
    private String playRangeOut="";

    /**
     * CopyOnWriteArrayList, so callbacks iterate a snapshot while listeners are added or removed
     * from other threads.
     */
    private final List<HDSListener> _eventListener;
    public void addEventListener(HDSListener listener) {
    	_eventListener.add(listener);
    }
	public void remEventListener(HDSListener listener) {
		_eventListener.remove(listener);
	}

	/**
	 * Runs on the connect thread right after the socket opens. Subscriptions and info requests go
	 * out first. An IOException there is only printed, and listeners still get connected.
	 */
	private void notifyConnected() {
    	if(debug) System.out.println(getName()+" - HyperDeck Notify connected");
    	try {
    		enableAllNotifications();
			getSlotInfo();
			getDeviceInfo();
	    	getTransportInfo();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_executorService.execute(()->{
        	for(HDSListener el : _eventListener) el.connected(this);
        });
    }
    private void notifyDisconnected() {
    	if(debug) System.out.println(getName()+" - HyperDeck Notify disconnected");
		_executorService.execute(()->{
        	for(HDSListener el : _eventListener) el.disconnected(this);
        });
    }
    /**
     * Dispatches on status as it is when called. STOPPED fires stopped only if a slot is active,
     * so a stop reported with no usable disk reaches no listener.
     */
    private void notifyStatus() {
    	if(debug) System.out.println(getName()+" - Notify status");
    	switch (status) {
		case PREVIEW -> {
	    	_executorService.execute(()->{
	        	for(HDSListener el : _eventListener) el.preview(this);
	        });
		}
		case STOPPED -> {
			if(activeSlot != HyperDeckSlot.NONE) {
		    	_executorService.execute(()->{
		        	for(HDSListener el : _eventListener) el.stopped(this);
		        });
			}
		}
		case PLAY -> {
	    	_executorService.execute(()->{
	        	for(HDSListener el : _eventListener) el.play(this);
	        });
		}
		case FORWARD -> {
	    	_executorService.execute(()->{
	        	for(HDSListener el : _eventListener) el.forward(this);
	        });
		}
		case REWIND -> {
	    	_executorService.execute(()->{
	        	for(HDSListener el : _eventListener) el.rewind(this);
	        });
		}
		case JOG -> {
	    	_executorService.execute(()->{
	        	for(HDSListener el : _eventListener) el.jog(this);
	        });
		}
		case SHUTTLE -> {
	    	_executorService.execute(()->{
	        	for(HDSListener el : _eventListener) el.shuttle(this);
	        });
		}
		case RECORD -> {
	    	_executorService.execute(()->{
	        	for(HDSListener el : _eventListener) el.record(this);
	        });
		}
    	}
    }
    /**
     * Public, unlike the other notify methods, so code outside the class can replay the current
     * slot to listeners.
     */
    public void notifySlot() {
    	_executorService.execute(()->{
        	for(HDSListener el : _eventListener) el.slot(this, activeSlot);
        });
    }
    private void notifyClip() {
    	// Unlike the pool-based notifiers, this and notifyInput start a new thread per call. The
    	// lambda reads currentClip when the thread runs, so it sees the latest value, not the one
    	// current at the call.
    	new Thread(()->{
        	for(HDSListener el : _eventListener) el.clip(this, currentClip);
        }).start();
    }
    private void notifyInput() {
    	new Thread(()->{
        	for(HDSListener el : _eventListener) el.input(this, validInput, videoFormat);
        }).start();
    }

    /**
     * Builds the client without connecting; call connect() afterwards. Both slots start with a
     * recording time of 0.
     */
    public HyperDeskStudioMiniClient(String ip, int port, String name,int videoInput, boolean debug) {
        _name = name;
        _ip = ip;
        _port = port;
        _atemVideoInput = videoInput;
        this.debug = debug;
        
        _sc = new SocketClient();

        ThreadFactory threadFactory = new NameableThreadFactory(name);
        _executorService = Executors.newFixedThreadPool(THREADPOOLNUMBER, threadFactory);
        _clipsMap = new TreeMap<Integer, String>();
        
        this.recordingTimeSlot = new HashMap<>();
        recordingTimeSlot.put(HyperDeckSlot.SLOT1, 0);
        recordingTimeSlot.put(HyperDeckSlot.SLOT2, 0);
        
        _eventListener = new CopyOnWriteArrayList<>();
        
    }
    
    private void processErrorMessage(int code, List<String> lines) throws IOException {
    	if(debug) System.out.println(getName()+" - Error code "+code+" - To process : "+lines);
    }

    private void processFieldError(int code, String data) {
    	if(debug) System.err.println(getName()+" - Error " + data);
		switch (code) {
			case 105 -> {
				// Slot ID doesn't have a valid disk
				activeSlot = HyperDeckSlot.NONE;
				notifySlot();
			}
			case 110-> {
				// No input
				validInput = false;
				notifyInput();
			}
		}
    }
    /**
     * A reply of one line, the header alone, empties the map. Otherwise each "id: entry" line is
     * added. For example, "3: intro.mov 00:00:10:00 00:01:00:00" stores 3 -> "intro.mov". A "clip
     * count" line clears the map first, so a full listing replaces the old one.
     */
    private void process205Clips(List<String> lines) {
    	if(lines.size() == 1) {
    		_clipsMap.clear();
    		return;
    	}
    	for(String line : lines) {
    		String[] info = line.split(": ",2);
    		if(info.length != 2) {
    			if(debug) System.err.println(getName()+" - Not processed line : "+line);
    			continue;
    		}
    		int id = -1;
    		try {
    			id = Integer.parseInt(info[0]);
    		}catch(NumberFormatException e) {}
    		
    		// A key that is not a number falls through to the switch below, where only "clip
    		// count" is recognised.
    		if(id != -1) {
    			if(debug) System.out.println(getName()+" - Add clip "+id+" - "+info[1]);
    			// The entry ends with the clip's start and duration timecodes.
    			_clipsMap.put(id, info[1].replaceFirst("( \\d\\d:\\d\\d:\\d\\d[:;]\\d\\d){2}$", ""));
    			continue;
    		}
			
			switch (info[0]) {
			case "clip count":
				_clipsMap.clear();
				break;
			default:
				if(debug) System.err.println(getName()+" - Not processed clip : "+lines);
				break;
			}
    	}
    	// Re-resolves currentClip: a clip id from a transport reply may have had no name until
    	// this listing arrived.
    	updateCurrentClip();
    }
    /**
     * Needs the token from the second line. Echoing it back with "format: confirm" completes the
     * exFAT format started by format().
     */
    private void process216Format(List<String> lines) throws IOException {
    	if(lines.size() < 2) {
			if(debug) System.err.println(getName()+" - Not enought data for format : "+lines);
    		return;
    	}
    	if(debug) System.out.print(getName()+" - Confirm format with code "+lines.get(1));
		_sc.write("format: confirm: "+lines.get(1));
    }
    /**
     * Only the "display timecode" key is used; other keys are skipped.
     */
    private void process513Timecode(List<String> lines) throws IOException {
    	for(String line : lines) {
    		String[] info = line.split(": ",2);
    		if(info.length != 2) continue;
    		String value = info[1];
			switch (info[0]) {
			case "display timecode":
				timecode = value;
			}
    	}
    }
    /**
     * Serves both 208 replies and 508 notifications, so fields arrive one key per line in any
     * order. An unknown clip id triggers askClips; the 205 listing then calls updateCurrentClip.
     */
    private void process208TransportInfo(List<String> lines) throws IOException {
    	for(String line : lines) {
    		String[] info = line.split(": ",2);
    		if(info.length != 2) continue;
    		String value = info[1];
    		
			switch (info[0]) {
			case "slot id":
				// Stores the slot without notifying, whereas "active slot" below also fires
				// notifySlot.
				activeSlot = processFieldSlotId(value);
				break;
			case "clip id":
				clipId = processFieldClipId(value);
				if(_clipsMap.containsKey(clipId) || clipId == -1) updateCurrentClip();
				else askClips();
				break;
			case "timecode":
				timecode = value;
				break;
			case "status":
				status = processFieldStatus(value);
				// Listeners hear the new status before any pending record command is written.
				notifyStatus();
				// Start the pending recording once the deck has stopped
				if((status == HyperDeckStatus.STOPPED || status == HyperDeckStatus.PREVIEW) && stopAndRecord) {
					stopAndRecord = false;
					record(stopAndRecordFileName);
					stopAndRecordFileName = "";
				}
				break;
			case "video format":
				videoFormat = value;
				break;
			case "active slot":
				activeSlot = processFieldSlotId(value);
				notifySlot();
				break;
			case "input video format" :
				validInput = processFieldVideoFormat(value);
				videoFormat = value;
				notifyInput();
				break;
			default:
				if(debug) System.err.println(getName()+" - Process208 - Not processed : "+line);
			}
    	}
    }
    /**
     * "1" maps to SLOT1 and "none" to NONE. Any value with no matching constant, such as "3",
     * makes valueOf throw and falls back to NONE.
     */
    private HyperDeckSlot processFieldSlotId(String id) {
    	if("none".equalsIgnoreCase(id)) return HyperDeckSlot.NONE;
    	try {
    		return HyperDeckSlot.valueOf("SLOT" + id);
    	}catch(Exception e) {
    		e.printStackTrace();
    		if(debug) System.err.println(getName()+" - Unable to change for Slot : " + id);
    		return HyperDeckSlot.NONE;
    	}
    }
    /**
     * Any value other than "none" (any case) counts as a valid input signal.
     */
    private boolean processFieldVideoFormat(String format) {
    	if("none".equalsIgnoreCase(format)) return false;
    	return true;
    }
    private int processFieldClipId(String id) {
    	if (debug) System.out.println(getName()+" - "+id);
		if("none".equalsIgnoreCase(id)) return -1;
		try {
    		return Integer.parseInt(id);
    	}catch(Exception e) {
    		e.printStackTrace();
    		if(debug) System.out.println("Erreur de conversion du clip id : "+id);
    		return -1;
    	}
    }
    /**
     * Upper-cases the reported word, so "play" becomes PLAY. A word with no matching constant
     * falls back to STOPPED.
     */
    private HyperDeckStatus processFieldStatus(String value) {
    	try {
    		if(debug) System.out.println(getName()+" - "+value.toUpperCase());
    		return HyperDeckStatus.valueOf(value.toUpperCase());
    	}catch(Exception e) {
    		e.printStackTrace();
    		if(debug) System.err.println(getName()+" - Unable to change for Slot : " + value);
    		return HyperDeckStatus.STOPPED;
    	}
    }
   
    private void process202SlotInfo(List<String> lines) throws IOException {
    	for(String line : lines) {
    		String[] info = line.split(": ",2);
    		if(info.length != 2) continue;
    		String value = info[1];
    		
			switch (info[0]) {
			case "slot id":
				activeSlot = processFieldSlotId(value);
				notifySlot();
				break;
			default:
				if(debug) System.err.println(getName()+" - Process202 - Not processed : "+line);
			}
    	}
    }
    /**
     * Routes multi-line replies by code. 208 and 508 share one handler; unknown codes are only
     * logged.
     */
    private void processMessage(int code, List<String> lines) throws IOException {
    	if(debug) System.out.println(getName()+" - Code "+code+" - To process : "+lines);
    	switch (code) {
		case 202:
			process202SlotInfo(lines);
			break;
		case 205:
			process205Clips(lines);
			break;
		case 208:
		case 508:
			process208TransportInfo(lines);
			break;
		case 216:
			process216Format(lines);
			break;
		case 513:
			process513Timecode(lines);
			break;
		default:
			if(debug) System.err.println(getName()+" - Code "+code+" - Not processed : "+lines);
			break;
		}
    }
    /**
     * Drains everything buffered in one call. The first space-separated token must parse as the
     * code. For example, "200 ok" has no trailing colon and is dropped, while "208 transport
     * info:" starts a block collected up to the blank line.
     */
    public void read() throws SocketException, IOException {
    	while(!_sc.isBufferEmpty()) {
    		String data = _sc.read();
    		String[] response = data.split(" ",2);
    		if(response.length != 2) {
				if(debug) System.out.println(getName()+" - Ignored line : "+data);
    			continue;
    		}
    		int code = -1;
    		try {
    			code = Integer.parseInt(response[0]);
    		}catch(NumberFormatException e) {}
    		
    		if(code == -1) {
				if(debug) System.out.println(getName()+" - Ignored line (no response code) : "+data);
    			continue;
    		}
    		
    		// Single-line replies have no trailing colon. Codes 100 to 199 are errors and go to
    		// processFieldError; 200 is dropped silently, and any other code is only logged.
    		// 216 has no trailing colon but its token follows on the next line.
    		if(!data.endsWith(":") && code != 216) {
    			if(code >= 100 && code <= 199) {
    				processFieldError(code,data);
    				continue;
    			}
    			if(code != 200)
    				if(debug) System.out.println(getName()+" - Ignored simple line : "+data);
    			continue;
    		}
    		// Multi-line response: read lines until an empty line
    		List<String> datas = new LinkedList<String>();
    		datas.add(data);
    		data = _sc.read();
    		// The block ends on an empty line or one equal to "\r\n", whichever the SocketClient
    		// returns.
    		while(!data.isEmpty() && !data.equalsIgnoreCase("\r\n")) {
    			datas.add(data);
        		data = _sc.read();
    		}
    		if(code >= 100 && code <= 199) processErrorMessage(code,datas);
    		else processMessage(code,datas);
    	}
    }
    /**
     * requestedStatus changes as soon as the command is written; status changes only when the deck
     * reports back.
     */
    public void record() throws IOException { 
    	if(!isActiveControl()) return;
    	_sc.write("record");
    	setRequestedStatus(HyperDeckStatus.RECORD);
    }
    /**
     * Sets currentClip locally and notifies before the deck confirms anything, so listeners see
     * the requested name right away.
     */
    public void record(String name) throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("record: name: "+name);
    	setRequestedStatus(HyperDeckStatus.RECORD);
    	currentClip = name;
    	notifyClip();
    }
    public void setTimeCode(String timecode) throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("configuration: timecode preset: "+timecode);
    }
    public void stop() throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("stop");
    	setRequestedStatus(HyperDeckStatus.STOPPED);
    }
    /**
     * Only stop is written now. The record with this name is sent later from
     * process208TransportInfo, when a STOPPED or PREVIEW status arrives.
     */
    public void stopAndRecord(String name) throws IOException {
    	if(!isActiveControl()) return;
    	this.stopAndRecordFileName = name;
		stopAndRecord = true;
    	_sc.write("stop");
    	setRequestedStatus(HyperDeckStatus.STOPPED);
    }
    public void play() throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("play: speed: 100");
    	setRequestedStatus(HyperDeckStatus.PLAY);
    }
    public void play(int speed) throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("play: speed: "+speed);
    	setRequestedStatus(HyperDeckStatus.PLAY);
    }
    /**
     * Clears the stored range even when control is disabled; only the write is gated.
     */
    public void playRangeClear() throws IOException {
    	playRangeIn = "";
    	playRangeOut = "";
    	if(!isActiveControl()) return;
    	_sc.write("playrange clear");
    }
    /**
     * Sends the stored in/out range, then a looping play at the given speed. Unlike play(), this
     * leaves requestedStatus unchanged.
     */
    public void playRange(int speed) throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("playrange set: in: "+playRangeIn+" out: "+playRangeOut);
    	_sc.write("play: loop: true speed: "+speed);
    }
    public void playLoop() throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("play: loop: true single clip: true");
    	setRequestedStatus(HyperDeckStatus.PLAY);
    }

    /**
     * Errors on write and close are ignored. Clearing _running ends the connect loop if it is
     * still running.
     */
    public void quit() {
    	try {
			_sc.write("quit");
		} catch (IOException e) {}
    	try {
    		_sc.close();
    	}catch(Exception e) {} 
        _running = false;
    }
    
    public void askClips() throws IOException {
    	 _sc.write("clips get");
    }
    
    public void enableAllNotifications() throws IOException {
    	_sc.write("notify: remote: true");
		_sc.write("notify: transport: true");
		_sc.write("notify: slot: true");
		_sc.write("notify: dropped frames: true");
		_sc.write("notify: display timecode: true");
    }
    public void getDiskList() throws IOException {
    	_sc.write("disk list");
    }
    public void getDiskList(int slotId) throws IOException {
    	_sc.write("disk list: slot id: "+slotId);
    }
    public void jogTimecode(String timecode) throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("goto: timecode: "+timecode);
    }
    /**
     * The local clipId advances only if the next id is already in _clipsMap. For example, clipId 2
     * with ids {1,2,3} becomes 3. Otherwise the value waits for the deck's next transport report.
     */
    public void gotoNextClip() throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("goto: clip id: +1");
    	_sc.write("goto: clip: start");
    	if(_clipsMap.containsKey(clipId+1)) {
    		clipId = clipId +1;
    		updateCurrentClip();
    	}
    }
    public void gotoClipStartEnd(boolean toTheEnd) throws IOException {
    	if(!isActiveControl()) return;
    	if(toTheEnd) _sc.write("goto: clip: end");
    	else _sc.write("goto: clip: start");
    }
    /**
     * Mirrors gotoNextClip: clipId 3 with ids {1,2,3} becomes 2.
     */
    public void gotoPreviousClip() throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("goto: clip id: -1");
    	_sc.write("goto: clip: start");
    	if(_clipsMap.containsKey(clipId-1)) {
    		clipId = clipId -1;
    		updateCurrentClip();
    	}
    }
    
    
    public void getSlotInfo() throws IOException {
    	_sc.write("slot info");
    }
    public void getTransportInfo() throws IOException {
    	_sc.write("transport info");
    }
    public void getDeviceInfo() throws IOException {
    	_sc.write("device info");
    }
    public void format() throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("format: prepare: exFAT");
    }
    
    public void switchToPreview(boolean b) throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write("preview: enable: "+(b ? "true" : "false"));
    }
    
    public void writeToHyperDeck(String commande) throws IOException {
    	if(!isActiveControl()) return;
    	_sc.write(commande);
    }
    
    
    public static void main(String[] args) throws IOException, InterruptedException {
    	// Debug is on. The listener is registered after connect(), so it depends on the connect
    	// task not having fired connected before registration.
    	HyperDeskStudioMiniClient hdsmc = new HyperDeskStudioMiniClient(args.length > 0 ? args[0] : "192.168.10.12", 9993,"",BMDStatic.VideoSrc.BLACK, true);
    	hdsmc.connect();

    	hdsmc.addEventListener(new HDSListener() {
			
			@Override
			public void connected(HyperDeskStudioMiniClient client) {
				System.out.println("connected");
			}
			
			@Override
			public void disconnected(HyperDeskStudioMiniClient client) {
				System.out.println("disconnected");
			}
			
			@Override
			public void clip(HyperDeskStudioMiniClient client, String newValue) {
				System.out.println("clip "+newValue);
			}
			
			@Override
			public void preview(HyperDeskStudioMiniClient client) {
				System.out.println("preview");
			}
			
			@Override
			public void stopped(HyperDeskStudioMiniClient client) {
				System.out.println("stopped");
			}
			
			@Override
			public void play(HyperDeskStudioMiniClient client) {
				System.out.println("play");
			}
			
			@Override
			public void forward(HyperDeskStudioMiniClient client) {
				System.out.println("forward");
			}
			
			@Override
			public void rewind(HyperDeskStudioMiniClient client) {
				System.out.println("rewind");
			}
			
			@Override
			public void jog(HyperDeskStudioMiniClient client) {
				System.out.println("jog");
			}
			
			@Override
			public void shuttle(HyperDeskStudioMiniClient client) {
				System.out.println("shuttle");
			}
			
			@Override
			public void record(HyperDeskStudioMiniClient client) {
				System.out.println("record");
			}
			
			@Override
			public void input(HyperDeskStudioMiniClient client, boolean isValid, String videoFormat) {
				System.out.println("Video ? "+isValid+" format "+videoFormat);
			}

			@Override
			public void slot(HyperDeskStudioMiniClient client, HyperDeckSlot slot) {
				System.out.println("Slot ? "+slot);
			}
		});
    	
    }

    /**
     * Unlike updateCurrentClip, which stores "" for an unknown id, this returns "?".
     */
    public String getCurrentClip() {
        return _clipsMap.getOrDefault(clipId,"?");
    }


	/**
	 * Queues the session on a pool thread: connect with a 3000 timeout, then loop over
	 * checkSocket, read and a 5 ms sleep. Any exception ends the loop. quit() and
	 * notifyDisconnected() then run whether or not the connection was ever made.
	 */
	public void connect() {   
		_running = true;
		_executorService.execute(() -> { 
			try {
				_sc.connect(_ip, _port, 3000);
				notifyConnected();
				while (_running)
				{
					_sc.checkSocket();
					read();
					Thread.sleep(5);
				}
			} catch (Exception e) {
				if(debug) System.err.println(getName()+" - Fail to connect "+e.getMessage());
			}
			quit();
			notifyDisconnected();
            if(debug) System.out.println(getName()+" - Fin du thread "+ _name);
        });
	}

	/**
	 * These string constants are not referenced anywhere in this class.
	 */
	public static class EventType {
		public static final String CURRENTCLIP = "CurrentClip";
		public static final String STATUS = "Status";
	}
	/**
	 * Stores "" when clipId has no entry (including -1) and always notifies listeners.
	 */
	public void updateCurrentClip() {
		 currentClip = _clipsMap.getOrDefault(clipId,"");
		 notifyClip();
	}
	public String getName() {
		return _name;
	}
	public int getAtemVideoInput() {
		return _atemVideoInput;
	}
	/**
	 * Each call while disabled writes a log line if debug is on.
	 */
	public boolean isActiveControl() {
		if(!activeControl) if(debug) System.err.println(getName()+" - Control is disabled on "+_ip);
		return activeControl;
	}
	public void setActiveControl(boolean activeControl) {
		this.activeControl = activeControl;
	}
	public boolean isReady() {
		return readyToRecord;
	}
	public void setReady(boolean ready) {
		this.readyToRecord = ready;
	}
	public HyperDeckStatus getStatus() {
		return status;
	}
	public void setStatus(HyperDeckStatus status) {
		this.status = status;
	}
	public String getTimecode() {
		return timecode;
	}
	public void setTimecode(String timecode) {
		this.timecode = timecode;
	}
	public String getVideoFormat() {
		return videoFormat;
	}
	public void setVideoFormat(String videoFormat) {
		this.videoFormat = videoFormat;
	}
	public HyperDeckStatus getRequestedStatus() {
		return requestedStatus;
	}
	public void setRequestedStatus(HyperDeckStatus requestedStatus) {
		this.requestedStatus = requestedStatus;
	}
	public boolean isValidInput() {
		return validInput;
	}
	public String getPlayRangeIn() {
		return playRangeIn;
	}
	/**
	 * Copies the last timecode received from a 208/508 or 513 message, not a value passed in.
	 */
	public void setPlayRangeIn() {
		this.playRangeIn = timecode;
	}
	public String getPlayRangeOut() {
		return playRangeOut;
	}
	public void setPlayRangeOut() {
		this.playRangeOut = timecode;
	}
	public HyperDeckSlot getActiveSlot() {
		return activeSlot;
	}
	
	/**
	 * Callbacks run on pool threads or new threads, never on the caller's thread, so
	 * implementations must handle concurrent calls.
	 */
	public static interface HDSListener {
		public void connected(HyperDeskStudioMiniClient client);
		public void disconnected(HyperDeskStudioMiniClient client);
		public void clip(HyperDeskStudioMiniClient client, String clipName);
		public void preview(HyperDeskStudioMiniClient client);
		public void stopped(HyperDeskStudioMiniClient client);
		public void play(HyperDeskStudioMiniClient client);
		public void forward(HyperDeskStudioMiniClient client);
		public void rewind(HyperDeskStudioMiniClient client);
		public void jog(HyperDeskStudioMiniClient client);
		public void shuttle(HyperDeskStudioMiniClient client);
		public void record(HyperDeskStudioMiniClient client);
		public void input(HyperDeskStudioMiniClient client, boolean isValid, String videoFormat);
		public void slot(HyperDeskStudioMiniClient client, HyperDeckSlot slot);
	}
}
