package com.meltatra.im.server;

import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * An example for writing an archive provider.
 * This is simple implementation that writes message ans events to a single file.
 * Use the iim_server.msg_archive.url to set the location of the archive file.
 *
 */

public class ExampleArchiveProvider  extends ArchiveProvider implements PollArchiveProvider, NewsArchiveProvider
{
    /**
     * Create the Archive Provider
     * and get the file to write it to.
     */
    public ExampleArchiveProvider(){        
        // The path comes from the server configuration; when the setting is absent the archive
        // goes to msg.log in the server log directory.
        ServerConfig sc = ServerConfig.getServerConfig();
        _msgLogUrl =  sc.getSetting(ARCHIVE_URL, 
                                    NMS.getLogDir() + File.separator + "msg.log");
        // One formatter instance is shared by all callers, and SimpleDateFormat is not
        // thread-safe, so calls to it are synchronized on the formatter.
        _dateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSSS");
    }
    
    /**
     * archive creation of a conference
     * @param conferenceAddress the address of the conference
     * @param initiatorUID the uid of the conference initiator.
     */    
    public void onSetup(String conferenceAddress, String initiatorUID){
        writeConferenceEvent(conferenceAddress, OPEN, initiatorUID);
    }
    
    /**
     * archive a join of a conference
     * @param conferenceAddress the address of the conference
     * @param participantUID the uid of the joining participant.
     */    
    public void onJoin(String conferenceAddress, String participantUID){
        writeConferenceEvent(conferenceAddress, JOIN, participantUID);
    }
    
    /**
     * archive a leave of a conference
     * @param conferenceAddress the address of the conference
     * @param participantUID the uid of the leaving participant.
     */    
    public void onLeave(String conferenceAddress, String participantUID){
        writeConferenceEvent(conferenceAddress, LEFT, participantUID);
    }
    
    /**
     * archive the closing of a conference
     * @param conferenceAddress the address of the conference
     * @param initiatorUID the uid of the conference-closing participant.
     */        
    public void onClose(String conferenceAddress, String initiatorUID){
        writeConferenceEvent(conferenceAddress, CLOSE, initiatorUID);
    }
    
    /**
     * archive an invite to be processed
     * @param conferenceAddress the address of the conference
     * @param message the ReadOnlyMessage object to be sent
     */        
    public void onInvite(String conferenceAddress, ReadOnlyMessage message){
        writeMessage(message);
    }
    
    /**
     * archive a chat message in the conference to be delivered
     * @param conferenceAddress the address of the conference
     * @param message the ReadOnlyMessage object to be sent
     */        
    public void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message){
        // The event line and the message record share one timestamp, so the two entries can be
        // matched up in the archive.
        Date date = writeConferenceEvent(conferenceAddress, MESSAGE, message.getOriginator());
        writeMessage(message, date);
    }

    /**
     * Archive the message
     * @param message
     */    
    public void onMessage(ReadOnlyMessage message) {
        writeMessage(message);
    }

    /**
     * Archive the message
     * @param message
     */    
   public void onMessage(List accessList, ReadOnlyMessage message) {
        // The access list is ignored here, so this overload writes exactly what the
        // single-argument form writes.
        onMessage(message);
    }

    /**
     * Archive the message
     * @param msg the ReadOnlyMessage object to be sent
     */        
    private void writeMessage(ReadOnlyMessage msg){
        Date date = new Date();
        writeMessage(msg, date);
    }
    
    /**
     * Archive the message
     * @param msg the ReadOnlyMessage object to be sent
     *        date the timestamp for this event
     */        
    private void writeMessage(ReadOnlyMessage msg, Date date){
        PrintWriter os = null;        

        try {
            os = getWriter();
            // A null writer means the archive file could not be opened; the message is dropped
            // without logging another error.
            if(os==null) return;
            StringBuffer ret = new StringBuffer();
            ret.append("From: "); ret.append(msg.getOriginator());
            ret.append("\r\nTo: ");
            String[] to = msg.getRecipients();
            // Recipients are appended with a comma separator between them in the To line.
            for(int i=0; i<to.length; i++){
                if(i>0) ret.append(", ");
                ret.append(to[i]);
            }
            ret.append("\r\nMessage-Id: "); ret.append(msg.getMessageId());
            ret.append("\r\nSubject: "); ret.append(msg.getHeader("subject"));
            ret.append("\r\nDate: "); ret.append(date.toString());
            ret.append("\r\n\r\n");
            ReadOnlyMessagePart[] parts =  msg.getReadOnlyParts();
            BufferedReader br;
            for(int i=0; i<parts.length; i++){
                ret.append("Content-type: ");
                ret.append(parts[i].getContentType());
                ret.append("\r\n");
                // A part whose stream fails to read is logged and skipped, and the rest of the
                // message is still archived.
                try {
                    InputStream is = parts[i].getInputStream();
                    if (is != null ) {
                        br = new BufferedReader( new InputStreamReader( is ) );
                        String str;
                        String separator = "";
                        // readLine strips line endings, so they are written back between the lines.
                        while ((str = br.readLine()) != null ) {
                            ret.append(separator);
                            ret.append(str);
                            separator = "\r\n";
                        }
                    }
                }catch( Exception e ) {
                    e.printStackTrace();
                }
            }
            // A lone "." line closes each message record, much like an SMTP data terminator.
            ret.append("\r\n.\r\n\r\n");
            os.print(ret.toString());
            os.flush();           
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.warning("Failed to archive message " + e);
            // Dropping the writer after a failure makes the next call reopen the file instead of
            // reusing a broken stream.
            closeWriter();
        }
    }

    /**
     * Archive the conference event by time stamping, getting type, etc.
     * @param conferenceAddress the address of the conference, or null
     * @param type int constant of the type of the event as 
     *        defined in this class
     * @param uid the uid of the user causing the event, or null
     * @return the timestamp of the event
     */            
    private Date writeConferenceEvent(String conferenceAddress, int type, String uid){
        Date date = new Date();
        PrintWriter os = null;
        
        try {
            os = getWriter();
            // The timestamp is returned even when nothing was written, so callers can still stamp
            // the paired message.
            if(os==null) return date;
            StringBuffer ret = new StringBuffer();
            
            // The pattern "yyyy.MM.dd HH.mm.ss.SSSS" pads milliseconds to four digits; for example
            // 5 ms becomes "0005".
            synchronized (_dateFormat) {
                ret.append(_dateFormat.format(date));
            }
            switch(type) {
                case JOIN:
                    ret.append(" JOIN(");
                break;
                case CLOSE:
                    ret.append(" CLOSE(");
                break;
                case LEFT:
                    ret.append(" LEFT(");
                break;
                case OPEN:
                    ret.append(" OPEN(");
                break;
                case MESSAGE:
                    ret.append(" MESSAGE(");
                break;
                case LOGIN:
                    ret.append(" LOGIN(");
                break;
                case LOGOUT:
                    ret.append(" LOGOUT(");
                break;
                // Any type without a case is recorded as "????" rather than rejected.
                default:
                    ret.append(" ????(");
                break;

            }
            if(uid!=null){
                ret.append(uid);

                // A failed name lookup is logged, and the event is still written with the uid
                // alone.
                try {
                    String dn = NMS.getDistinguishedName(uid);
                    ret.append(" <"); ret.append(dn); ret.append(">");
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
            }
            
            AccessControlList acl = null;
            if(conferenceAddress!=null) {
                ret.append(",");
                ret.append(conferenceAddress);
                // Access lists are looked up only for conference events; login and logout pass a
                // null address and so list none.
                acl = NMS.getAccessControlList(conferenceAddress);
            }
            ret.append(")");
            
            if(acl!=null){
                ret.append("\r\n Access list \n");
                ret.append("default access: ");
                ret.append(acl.getDefaultAccess());
                ret.append("\r\n");
                Enumeration e = acl.getAccessControlItems();
                while(e.hasMoreElements()){
                    AccessControlItem aci = (AccessControlItem)e.nextElement();
                    ret.append("    " + aci.subjectUID
                        + " <"+aci.subjectDistinguishedName +">"
                        + ": " + aci.access + "\r\n");
                }
            }
            // The "." line ends each event record in the same way as message records.
            ret.append("\r\n.\r\n");
            os.print(ret.toString());
            os.flush();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.warning("Failed to archive conference event " + e);
            closeWriter();
        }

        return date;
    }

    /**
     * Opens the archive in append mode on first use and caches the writer; synchronized so that
     * only one writer is created.
     */
    private synchronized PrintWriter getWriter(){
        if (_pw == null){
            try{
                _pw = new PrintWriter(new FileWriter(_msgLogUrl, true));
            }
            catch (Exception e){
                // The failure is only logged, and the method returns null, so every caller has to
                // handle a missing writer.
                Log.error("[ExampleArchive] Failed to open archive writer " +e);
            }
        }
        return (_pw);
    }

    private synchronized void closeWriter(){
        try {
            // Errors on close are ignored, because the writer is discarded either way.
            if (_pw != null) _pw.close();
        }catch (Exception e) {}
        _pw = null;
    }

    /**
     * Open the archive provider
     */
    public void open()  throws Exception{       
        // Creates the archive's parent directory ahead of time, since FileWriter does not create
        // missing directories.
        File f = new File(_msgLogUrl);
        File dir = f.getParentFile();
        if(dir != null && !dir.exists()){
            dir.mkdirs();
        }
    }
    
    /**
     * archive the fact that a user has logged on
     * @param uid the uid of the user.
     */    
    public void onLogin(String uid){
        writeConferenceEvent(null, LOGIN, uid);
    }

    /**
     * archive the fact that a user has logged off
     * @param uid the uid of the user.
     */       
    public void onLogout(String uid){
        writeConferenceEvent(null, LOGOUT, uid);
    }
    
    // implement NewsArchiveProvider
    public void onSubscribe(String newsGroupAddress, String uid) {
    }
    
    // implement NewsArchiveProvider
    public void onUnsubscribe(String newsGroupAddress, String uid) {
    }
    
    // implement NewsArchiveProvider
    public void onNewsMessage(String conferenceAddress, 
                              ReadOnlyMessage message) {
        PrintWriter os = getWriter();
        if (os != null) {
            // This marker line is written and flushed separately from the record, so another
            // thread's output can land between them.
            os.println("News Message Received");
        }
        writeMessage(message);
    }
    
    // implement PollArchiveProvider interface
    public void newPoll(String from, Poll poll) {
        Log.warning("newPoll called: ");
        try {
            PrintWriter os = getWriter();
            StringBuffer ret = new StringBuffer();
            ret.append(" poll\n");
            ret.append(poll.toString());
            // There is no null check on the writer here; an unopened file throws, which lands in
            // the catch and resets the writer.
            os.print(ret.toString());
            os.flush();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.warning("Failed to archive conference event " + e);
            closeWriter();
        }
    }
    
    public void pollAnswer(String from, String pollName, String answer) {
        Log.warning("pollAnswer called: " + answer);
        try {
            PrintWriter os = getWriter();
            StringBuffer ret = new StringBuffer();
            // Only a marker line is recorded; the sender, poll name and answer are not written to
            // the archive.
            ret.append(" poll reply\n");
            os.print(ret.toString());
            os.flush();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.warning("Failed to archive conference event " + e);
            closeWriter();
        }
    }
    
    private String _msgLogUrl;
    private PrintWriter _pw;
    private SimpleDateFormat _dateFormat;
    private static final int JOIN = 1;
    private static final int CLOSE = 2;
    private static final int LEFT = 3;
    private static final int OPEN = 4;
    private static final int MESSAGE = 5;
    private static final int LOGIN = 6;
    private static final int LOGOUT = 7;
    /**
     * The location of the archive file: iim_server.msg_archive.url <br>
     *  <blockquote> usage: <br>
     * iim_server.msg_archive.url=&lt;filename&gt;
     * </blockquote>
     */    
    public final static String ARCHIVE_URL = "iim_server.msg_archive.url";
   
}
