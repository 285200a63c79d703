package com.meltatra.im.net;

import java.util.Hashtable;

/******************************************************************
*    Protocol Level Commands
*    All the commands follow the client/server request/reply 
*    pattern. Replies are built with createReply and carry the
*    command they answer, a reply code and a reply string.
*    Commands are grouped together from 100 to 300 according to 
*    their functionality as follows:
*    <UI>100-200 UI related commnands
*    <Server>200-300 Server related commands
*    <Server-internal>300-400 Internal server commands
*******************************************************************/

public abstract class Command {

    /* General commands */
    /**
     Ping command.
     */
    public static final int PING = 10;


    /* Message commands used from the server to the UI */

    /**
     * Hello message, sent by the server.
     */

    public static final int HELLO = 106;
    /** 
        Reply function code
        @param command command code
        @param replyCode reply code
        @param replyString message field
        @param parm1 optional field can be set to null
        @param parm2 optional field can be set to null 
     */
    public static final int REPLY = 100;

    /**
        A message has been added to the system
     */
    public static final int MSGADDED = 101;

    /**
        A message has been delete from the system
     */
    public static final int MSGDELED = 102;

    /**
        Notify the user status changes
     */
    public static final int USERSTATUS = 103;

    /**
        Notify of change in message status
      **/
    public static final int MSGSTATUS = 104;

    public static final int ROOMUSERSTATUS = 105;

    /**
       server notify client of update file.
     */
    public static final int UPDATEAVAIL = 107;

    /**
     * BYE has no entry in the name table, so toString reports it as an unknown command.
     */
    public static final int BYE = 108;
   /**
      Authenticate the user
     */
    public static final int AUTH = 200;
    /**
        Start Server object
     */
    public static final int START = 201;
    /**
       Stop Server object
     */
    public static final int STOP = 202;
    /**
       Add a message
     */
    public static final int ADDMSG = 203;
    /**
       Delete a message
     */
    public static final int DELMSG = 204;
    /**
      save settings.
     */
    public static final int SAVESETTINGS = 205;
    /**
      Add a topic
     */
    public static final int ADDTOPIC = 206;
    /**
      Remove a topic
     */
    public static final int REMOVETOPIC = 207;
    /**
      get all users in the system.
     */
    public static final int GETUSERS = 208;
    /**
      get all the groups
     */
    public static final int GETGROUPS = 209;
    /**
      watch
     */

    public static final int WATCH = 210;
    /**
       mark a message with read status
    */
    public static final int MARKREAD = 211;
    /**
       add a new room to a server
    */
    public static final int ADDROOM = 212;
    /**
       remove a room to a server
    */
    public static final int REMOVEROOM = 213;
    /**
       retrieve the access control list for a given room
    */
    public static final int GETACL = 214;
   /**
       set a  access control list for a given room
     */
    public static final int SETACL = 215;
    /**
       check an access control list
     */
    public static final int CHECKACL = 216;
    /**
     * Get all rooms on the server.
     */
    public static final int GETROOMS = 217;

    public static final int GETTOPICS = 218;
    /**
      Get queues from the server.

    */
    public static final int GETQUEUES = 219;
    /**
      Get servers from the server.

    */
    public static final int GETSERVERS = 220;
   /**
      Get settings;
    */
    public static final int GETSETTINGS = 221;

    public static final int ISMEMBEROF = 222;
    

    /**
     * Code 223 is not assigned; 224 follows 222.
     */
    public static final int SETUSERSTATUS = 224;

    /**
       get group from ID.

       @param id id ot the group.
     */
    public static final int GETGROUPFROMID = 225;

    /**
       get the first fitting user by email address.

       @param email eMail address of the user to search.
     */
    public static final int USERSEARCH = 226;


    /**
       Save the destination properties

     */
    public static final int SAVEDESTPROPS = 227;
    /**
       Archive a message

     */
    public static final int ARCHIVE = 228;
    /**
       get an object from ID.

       @param id id of the target. Can be room , group or user
     */
    public static final int GETANYFROMID = 229;
    /**
       Save attributes

     */
    public static final int SAVEATTRIBUTES = 230;

    /**
       subscribe
    */
    public static final int SUBSCRIBE = 231;
    public static final int UNSUBSCRIBE = 232;
    
    
    /* Internal server commands */

    /**
     * Server side command to send groups.
     */
    public static final int SENDGROUPS = 301;


    /**
     * Display names for command codes, used only by toString. A code with no entry here, such as
     * UPDATEAVAIL or BYE, prints as "unknown command".
     */
    private static Hashtable ht = new Hashtable();

    static {
      ht.put(new Integer(HELLO),"Hello");
      ht.put(new Integer(PING),"Ping");
      ht.put(new Integer(REPLY),"Reply");
      ht.put(new Integer(MSGADDED),"Msg Added");
      ht.put(new Integer(MSGDELED),"Msg Deled");
      ht.put(new Integer(USERSTATUS),"User Status");
      ht.put(new Integer(MSGSTATUS),"Message Status");
      ht.put(new Integer(ROOMUSERSTATUS),"Room User Status");
      ht.put(new Integer(AUTH),"Auth");
      ht.put(new Integer(START),"Start");
      ht.put(new Integer(STOP),"Stop");
      ht.put(new Integer(ADDMSG),"Add Msg");
      ht.put(new Integer(DELMSG),"Del Msg");
      ht.put(new Integer(SAVESETTINGS),"Save Settings");

      ht.put(new Integer(ADDTOPIC),"Add Topic");
      ht.put(new Integer(REMOVETOPIC),"Remove Topic");
      ht.put(new Integer(GETGROUPS),"Get Groups");
      ht.put(new Integer(GETUSERS),"Get Users");
      ht.put(new Integer(WATCH),"Watch");
      ht.put(new Integer(MARKREAD),"Mark as Read");
      ht.put(new Integer(ADDROOM),"Add Room");
      ht.put(new Integer(REMOVEROOM),"Remove Room");
      ht.put(new Integer(GETACL),"Get ACL");
      ht.put(new Integer(SETACL),"Set ACL");
      ht.put(new Integer(CHECKACL),"Check ACL");
      ht.put(new Integer(GETTOPICS),"Get Topics");
      ht.put(new Integer(GETROOMS),"Get Rooms");
      ht.put(new Integer(GETQUEUES),"Get Queues");
      ht.put(new Integer(GETSERVERS),"Get Servers");
      ht.put(new Integer(GETSETTINGS),"Get Settings");
      // SENDGROUPS is the only internal server code in the table and prints as "Groups".
      ht.put(new Integer(SENDGROUPS),"Groups");
      ht.put(new Integer(SETUSERSTATUS),"Set User Status");
      ht.put(new Integer(ISMEMBEROF),"Is Member of");
      ht.put(new Integer(GETGROUPFROMID),"Get Group");
      ht.put(new Integer(USERSEARCH),"User Search");
      ht.put(new Integer(SAVEDESTPROPS),"Save Destination Properties");
      ht.put(new Integer(ARCHIVE),"Archive Message");
      ht.put(new Integer(SAVEATTRIBUTES),"Save Attributes");
      ht.put(new Integer(SUBSCRIBE),"Subscribe");
      ht.put(new Integer(UNSUBSCRIBE),"Unsubscribe");



    }
    


    /**
       Command function. This function returns the command field 
       and the data object.
       @param c command
     */
    public  static CommandData create(int c) 
	{
	    // No args array is assigned here. Callers must not read args from a command built this way
	    // without checking it.
	    CommandData cd = new CommandData();
	    cd.command = c;
	    return cd;
	}

    /**
       Command function. This function returns the command field 
       and the data object. Args is any extra object attached with the command. 
       
       @param command command
       @param arg1 
     */

    public static CommandData create(int command,Object arg1) {
	// The args array always has exactly as many slots as arguments passed. A null argument is
	// stored as a null entry, and the length stays the same.
	CommandData cd = new CommandData();
	cd.command = command;
	cd.args = new Object[1];
	cd.args[0] = arg1;
	return cd;
    }

    /**
       Command function. This function returns the command field 
       and the data object. Args is any extra object attached with the command. 

       @param command command
       @param arg1 
       @param arg2 
     */

    public static CommandData create(int command,Object arg1,Object arg2) {
	CommandData cd = new CommandData();
	cd.command = command;
	cd.args = new Object[2];
	cd.args[0] = arg1;
	cd.args[1] = arg2;
	return cd;
    }

    /**
       Command function. This function returns the command field 
       and the data object. Args is any extra object attached with the command. 

       @param command command
       @param arg1 
       @param arg2 
       @param arg3
     */

    public static CommandData create(int command,Object arg1,Object arg2,Object arg3) {
	CommandData cd = new CommandData();
	cd.command = command;
	cd.args = new Object[3];
	cd.args[0] = arg1;
	cd.args[1] = arg2;
	cd.args[2] = arg3;
	return cd;
    }

    /**
       Command function. This function returns the command field 
       and the data object. Args is any extra object attached with the command. 

       @param command command
       @param arg1 
       @param arg2 
       @param arg3
       @param arg4
     */

    public static CommandData create(int command,Object arg1,Object arg2,Object arg3,Object arg4) {
	CommandData cd = new CommandData();
	cd.command = command;
	cd.args = new Object[4];
	cd.args[0] = arg1;
	cd.args[1] = arg2;
	cd.args[2] = arg3;
	cd.args[3] = arg4;
	return cd;
    }

    /**
       Command function. This function returns the command field 
       and the data object. Args is any extra object attached with the command. 

       @param command command
       @param arg1 
       @param arg2 
       @param arg3
       @param arg4
       @param arg5
     */

    public static CommandData create(int command,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5) {
	CommandData cd = new CommandData();
	cd.command = command;
	cd.args = new Object[5];
	cd.args[0] = arg1;
	cd.args[1] = arg2;
	cd.args[2] = arg3;
	cd.args[3] = arg4;
	cd.args[4] = arg5;
	return cd;
    }



    /**
       Reply function. Enables passing of some parameters.
       @param command command code
       @param replyCode reply code
       @param replyString message field

     */
    
    public static CommandData createReply(int command,int replyCode,String replyString){
	// Every reply travels as command REPLY, and the answered command moves into the args. Layout:
	// [0] answered command as Integer, [1] reply code as Integer, [2] reply string, [3..5]
	// optional extras. The getReply* methods below depend on this exact order.
	CommandData cd = new CommandData();
	cd.command = Command.REPLY;
	cd.args = new Object[3];  
	cd.args[0] = new Integer(command);
	cd.args[1] = new Integer(replyCode);
	cd.args[2] = replyString;   
	return cd;
    }

    /**
       Reply function. Enables passing of some parameters.
       @param command command code
       @param replyCode reply code
       @param replyString message field
     */
    
    public static CommandData createReply(int command,int replyCode,String replyString,Object arg1){
	// Four slots, so getReplyArg1 works and getReplyArg2 and getReplyArg3 are out of range.
	CommandData cd = new CommandData();
	cd.command = Command.REPLY;
	cd.args = new Object[4];  
	cd.args[0] = new Integer(command);
	cd.args[1] = new Integer(replyCode);
	cd.args[2] = replyString;
	cd.args[3] = arg1;
	return cd;
    }

    /**
       Reply function. Enables passing of some parameters.
       @param command command code
       @param replyCode reply code
       @param replyString message field
     */

    public static CommandData createReply(int command,int replyCode,String replyString,Object arg1,Object arg2){
	CommandData cd = new CommandData();
	cd.command = Command.REPLY;
	cd.args = new Object[5];  
	cd.args[0] = new Integer(command);
	cd.args[1] = new Integer(replyCode);
	cd.args[2] = replyString;
	cd.args[3] = arg1;
	cd.args[4] = arg2;
        
	return cd;
    }

    /**
       Reply function. Enables passing of some parameters.
       @param command command code
       @param replyCode reply code
       @param replyString message field
     */

    public static CommandData createReply(int command,int replyCode,String replyString,Object arg1,Object arg2,Object arg3){
	CommandData cd = new CommandData();
	cd.command = Command.REPLY;
	cd.args = new Object[6];  
	cd.args[0] = new Integer(command);
	cd.args[1] = new Integer(replyCode);
	cd.args[2] = replyString;
	cd.args[3] = arg1;
	cd.args[4] = arg2;
	cd.args[5] = arg3;
        
	return cd;
    }

    /**
       check if reply is for the corresponding command
       @param command command
       @param cd command data
     */
    public static boolean checkReplyCommand(int command,CommandData cd){
	// Assumes cd was built by createReply. This does not check that cd.command is REPLY. With null
	// args a NullPointerException is thrown, and a non-Integer in slot 0 gives a
	// ClassCastException.
	if(((Integer) cd.args[0]).intValue() == command)
	    return true;
	return false;
    }
    /**
       get reply code
       @param cd command data
     */
    public static int getReplyCode(CommandData cd){
	// Same layout assumption: slot 1 must hold an Integer.
	return ((Integer) cd.args[1]).intValue();
    }
    /**
       get reply string
       @param cd command data
     */
    public static String getReplyString(CommandData cd){
	return ((String) cd.args[2]);
    }
    /**
       get reply arg1 object
       @param cd command data 
     */
    public static Object getReplyArg1(CommandData cd){
	// Only replies built with at least one extra argument have slot 3. A three-slot reply throws
	// ArrayIndexOutOfBoundsException here.
	return cd.args[3];
    }
    /**
     * Needs a reply built with two or more extras (five slots).
     */
    public static Object getReplyArg2(CommandData cd){
	return cd.args[4];
    }
    /**
     * Needs a reply built with three extras (six slots).
     */
    public static Object getReplyArg3(CommandData cd){
	return cd.args[5];
    }
    
    /**
       Command function. This function returns the command field 
       and the data object. Args is any extra object attached with the command. 
     */

    public static CommandData create(int command,Object[] args) {
	// The caller's array is stored as given, not copied. Later changes to it show through in the
	// command.
	CommandData cd = new CommandData();
	cd.command = command;
	cd.args = args;
	return cd;
    }

    public static String toString(CommandData cd){
      return toString(cd.command);
    }

    public static String toString(int command){
      // A fresh Integer finds the entry because Integer keys compare by value.
      String s = (String)ht.get(new Integer(command));
      if(s ==null){
        s="unknown command";
      }
      // The result always carries the prefix, e.g. 203 gives "command: Add Msg" and 999 gives
      // "command: unknown command".
      return new StringBuffer().append("command: ").append(s).toString();
    }

}
