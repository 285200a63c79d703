package com.meltatra.im.server;

import java.util.EventListener;

/** UserLogListener listens to user log event
  */
public interface UserLogListener extends EventListener {
     BaseUser getUser();
     /**
      * Each callback receives an event whose source is a BaseUser.
      */
     void statusChanged(UserLogEvent se) ;
     void accessDenied(UserLogEvent se) ;
}
