/*
 * Keeps one lazily created reader of the service configuration, loaded from a file path that
 * defaults to a relative location and can be replaced through init. Calling init after the first
 * getInstance does not reload the instance already created.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ConfigReader;

import java.util.Properties;

/**
 * Provides a way to read the service properties file
 */ 
public class PropertiesReader extends ServerConfig implements ConfigReader {
    
    private static String _configFile = "../config/iim.conf";
   
    private Properties props;
    private static PropertiesReader _singleton = null;
         
    
  
    
    //Constructor
    /** 
     * Creates a new instance of PropertiesReader
     */
    protected PropertiesReader() {   
    }
    
    
    protected static synchronized PropertiesReader getInstance() {
        if (_singleton == null) {
            _singleton = new PropertiesReader();  
            _singleton.load(_configFile);
        }
        return _singleton;
    }
           
    public static void init(String configFileName) {
        _configFile = configFileName;
    }
}
