package com.meltatra.im.server;

import java.util.EventObject;

/** UserLogEvent represents a user log event .
  */
public class UserLogEvent extends EventObject {
    public UserLogEvent(BaseUser source) {
        // The source is always the BaseUser, which getUser casts back.
        super(source) ;
    }
    public BaseUser getUser() {
        return (BaseUser) source ;
    }
}
