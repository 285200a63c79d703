package com.meltatra.im.net;

import java.util.EventObject;

/**
*   A Message has been received.
*   A Message object is associated, but also possible the internal
*   commandData received reaching the event
*/

public class MessageEvent extends EventObject {
  
  String id;
  Message m;
  CommandData cd;

  /**
   * The message must be non-null, since its msgid becomes the event id.
   */
  public MessageEvent( Connection conn , Message m , CommandData cd ) {
    super(conn);
    this.m = m ;
    this.cd = cd ;
    this.id = m.getMsgid() ;
  }

  /**
   * For events where only the message id is known; getMsg then returns null.
   */
  public MessageEvent( Connection conn , String id , CommandData cd ){
    super(conn);
    this.m = null ;
    this.cd = cd ;
    this.id = id ;
  }


  public Connection getConnection() {
    return (Connection) source ;
  }

  public Message getMsg(){
    return m;
  }

  public String getMsgId(){
    return id;
  }


  /** 
   * return the internally received command data (given to the event)
   */
  public CommandData getSourceMessage(){
    return cd ;
  }
}
