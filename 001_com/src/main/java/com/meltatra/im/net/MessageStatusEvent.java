/*
 * Event that reports the delivery outcome of one message, named by its id, with the Destination as
 * the event source.
 */
package com.meltatra.im.net;

import java.util.EventObject;

public class MessageStatusEvent extends EventObject {
  /**
   * Codes of zero or above report success states, and negative codes report failures.
   */
  public static final int MSGSENT = 0 ;
  public static final int MSGREAD = 1 ;
  public static final int MSGSENTBUTAWAY = 2 ;
  public static final int MSGNOTONLINE = -1 ;
  public static final int MSGNOUSER = -2 ;
  public static final int MSGACCESSDENIED = -3 ;
  public static final int MSGOFFLINEBUTFORWARDED = -4 ;

  public static final int MSGREPLIED = 3 ;

  int status;
  String descr;
  String msgid;
  Destination d;
  CommandData cd;

  /**
   * The status is unboxed with intValue, so a null status throws NullPointerException.
   */
  public MessageStatusEvent( Destination destination  , Integer status , String descr , String id, CommandData cd ) {
    super(destination);
    this.status = status.intValue();
    this.descr = descr;
    this.msgid = id ;
    this.cd = cd ;
  }

  public Destination getDestination() {
    return (Destination) source ;
  }

  public int getStatus(){
    return status;
  }

  public String getDescr(){
    return descr;
  }

  public String getMsgid(){
    return msgid;
  }

  public CommandData getSourceMessage(){
    return cd ;
  }
}
