/*
 * Builds and caches the server's TLS context and creates secure channels and SSL server sockets
 * from configuration settings. The static initializer reads iim_server.usessl, turns TLS off on
 * JVMs older than 1.5, looks up the SecureByteChannelImpl constructor by reflection and builds the
 * context at once through getInstance. Any failure there disables TLS. getInstance loads a JKS
 * keystore whose password comes from getKeyStorePassword, and getChannel hands that context and a
 * Worker to the reflected constructor. getSSLServerSocket takes a separate path, initializing the
 * JSS CryptoManager from key and certificate databases, while the shared _useStartTLS flag gates
 * the JKS path.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.SecureByteChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.channels.ByteChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.mozilla.jss.CertDatabaseException;
import org.mozilla.jss.CryptoManager;
import org.mozilla.jss.InitializationValues;
import org.mozilla.jss.KeyDatabaseException;
import org.mozilla.jss.crypto.AlreadyInitializedException;
import org.mozilla.jss.ssl.CipherPolicy;
import org.mozilla.jss.ssl.SSLServerSocket;
import org.mozilla.jss.ssl.SSLSocket;
import org.netbeans.lib.collab.util.StringUtility;
import org.netbeans.lib.collab.util.Worker;

public class SSLContextManager {
    /**
     * Setting names come in pairs; where both are read, the iim_server.* name is looked up second
     * with the iim.* value as its default, so it takes precedence.
     */
    public static final String SERVER_SECCONFIGDIR =  "iim_server.secconfigdir";
    public static final String SECCONFIGDIR = "iim.secconfigdir";
    public static final String SERVER_KEYDBPREFIX =  "iim_server.keydbprefix";
    public static final String KEYDBPREFIX = "iim.keydbprefix";
    public static final String SERVER_CERTDBPREFIX =  "iim_server.certdbprefix";
    public static final String CERTDBPREFIX = "iim.certdbprefix";
    public static final String SERVER_SECMODFILE =  "iim_server.secmodfile";
    public static final String SECMODFILE = "iim.secmodfile";
    public static final String SERVER_CERTNICKNAME =  "iim_server.certnickname";
    public static final String CERTNICKNAME = "iim.certnickname";
    public static final String KEYSTORE =  "iim_server.sslkeystore";
    public static final String SERVER_KEYSTOREPASSWORDFILE =  "iim_server.keystorepasswordfile";
    public static final String KEYSTOREPASSWORDFILE = "iim.sslpasswordfile";
    public static final String SERVER_TRUST_ALL_CERT =  "iim_server.trust_all_cert";
    
    /**
     * Set from iim_server.usessl at class load and afterwards only ever cleared: by an old JVM, a
     * failed initializer, or getInstance finding no keystore setting or password.
     */
    static boolean _useStartTLS = true;
    static boolean _forceStartTLS = false;
    static boolean _forceOldSSL = false;
    static boolean useJSS = false;
    /**
     * Default certificate nickname; initJSS replaces it from iim.certnickname, then
     * iim_server.certnickname, before getSSLServerSocket passes it to the socket.
     */
    static String _certNickname = "Server-Cert";
    /**
     * Resolved only when TLS is enabled at class load, so it stays null when the flag was already
     * false then.
     */
    private static Constructor _sbcConstructor;
    
    static {
        ServerConfig sc = ServerConfig.getServerConfig();

        // The version check below matches strings like "1.4.2_19" (the "1.4" prefix followed by a
        // non-digit) but not "1.5.0" or "1.10", because the optional group must start with a
        // non-digit.
        _useStartTLS = StringUtility.getBoolean(
        		sc.getSetting("iim_server.usessl", "true"), true); 
        // only JVMs older than 1.5 lack the TLS support
        if (System.getProperty("java.version").matches("1\\.[0-4](\\D.*)?")) {
  	      Log.warning("TLS is not supported in JVM versions prior to 1.5.0");
  	      _useStartTLS = false;
        }
        try {
            if (_useStartTLS) {
            	// Loading the types and the implementation by name means a missing or mismatched
            	// SecureByteChannelImpl throws here, and the catch below then switches TLS off.
            	Class[] paramTypes = new Class[3];
            	
            	paramTypes[0] = ClassLoader.getSystemClassLoader().loadClass("java.nio.channels.ByteChannel");
            	paramTypes[1] = ClassLoader.getSystemClassLoader().loadClass("javax.net.ssl.SSLContext");
            	paramTypes[2] = ClassLoader.getSystemClassLoader().loadClass("org.netbeans.lib.collab.util.Worker");
            	
                _sbcConstructor = Class.forName(
                	"com.meltatra.im.server.tiger.SecureByteChannelImpl"
                	).getDeclaredConstructor(paramTypes);

            }
            // Building the context at class load makes keystore or password problems show up at
            // startup.
            if (SSLContextManager.getInstance() != null) {
              Log.info("SSL initialized");
            }
        }
        catch (Exception e) {
            Log.error("SSL init failed: "+e.getMessage());
            Log.printStackTrace(e);
            _useStartTLS = false;
        }
    }
    
    /**
     * Resolves the password file (iim_server.keystorepasswordfile, else iim.sslpasswordfile, else
     * sslpassword.conf in secconfdir) and scans it line by line. A line starting with "Internal
     * (Software) Token" and containing ':' returns the text between the first and second colon, so
     * "Internal (Software) Token:pw" yields "pw". Without such a line the last line read is
     * returned; a missing or empty file gives null.
     */
    private static String getKeyStorePassword(String secconfdir) {
        ServerConfig sc = ServerConfig.getServerConfig();
        String passfile = 
            sc.getSetting( KEYSTOREPASSWORDFILE, secconfdir+File.separator+"sslpassword.conf");
        passfile = sc.getSetting(SERVER_KEYSTOREPASSWORDFILE, passfile);
        String pass = null;
        try {
            String nextLine;
            BufferedReader br = new BufferedReader(new FileReader(passfile));
            pass = br.readLine();
            for (nextLine = pass;
                 nextLine != null;
                 nextLine = br.readLine()) {
                if (nextLine.indexOf(':') != -1 && nextLine.startsWith("Internal (Software) Token")) {
                    StringTokenizer st = new StringTokenizer(nextLine, ":");
                    if (st.hasMoreTokens())
                      st.nextToken();
                    if (st.hasMoreTokens()) {
                        return st.nextToken();
                    }
                }
                // Keeps the latest non-matching line as the fallback result.
                pass = nextLine;
            }
        }
        catch (IOException ie) {
            Log.error("[JSS] Error reading "+passfile);
        }
        catch (Exception e) {
        Log.printStackTrace(e);
        }
        return pass;
    }

    /**
     * Assigned only after setup succeeds; an exception leaves the flag set, so a later call tries
     * again.
     */
    private static SSLContext _instance;
    /**
     * Returns the cached context, or null when TLS is off or cannot be set up.
     */
    public static SSLContext getInstance() {
        if (!_useStartTLS)
          return null;

        if (_instance != null)
          return _instance;
        
        ServerConfig sc = ServerConfig.getServerConfig();
        String confDir = NMS.getConfigDir();
        if (confDir == null)
          confDir = ".";
        String secconfdir = sc.getSetting(SECCONFIGDIR, confDir);
        String keyStorePath = sc.getSetting(KEYSTORE, null);
        if (keyStorePath == null) {
            _useStartTLS = false;
            return null;
        }

        // A path without '/' is taken as relative to the security directory, e.g. "server.jks"
        // becomes secconfdir + "/server.jks".
        if (keyStorePath.indexOf('/') < 0)
          keyStorePath = secconfdir + "/" + keyStorePath;
        
        String pass = getKeyStorePassword(secconfdir);

        if (pass == null) {
            _useStartTLS = false;
            return null;
        }

        char[] passphrase = pass.toCharArray();

        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            if (!useJSS) {
                // One JKS keystore supplies both the key managers and the trust material; the
                // trust factory is wrapped in MyTrustManager, and a null SecureRandom leaves JSSE
                // to choose its default.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                KeyStore ks = KeyStore.getInstance("jks");
                ks.load(new FileInputStream(keyStorePath), passphrase);
                kmf.init(ks, passphrase);
                TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmFactory.init(ks);
                TrustManager[] trustManagers = new TrustManager[1];
                trustManagers[0] = new MyTrustManager(tmFactory);
                ctx.init(kmf.getKeyManagers(),
                         trustManagers,
                         null);
                Log.info("SSL initialized - using JKS");
            }               
            _instance = ctx;
            return _instance;
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
        return null;
    }
    
    /**
     * Takes a worker from ThreadPoolManager when the caller supplies none.
     */
    static SecureByteChannel getChannel(ByteChannel byteChannel) throws InstantiationException, IllegalAccessException, InvocationTargetException {
      return getChannel(byteChannel, ThreadPoolManager.getWorker());
    }
    
    /**
     * Wraps the plain channel with the shared context and worker through the reflected
     * constructor; returns null when TLS is off and lets reflection failures reach the caller.
     */
    static SecureByteChannel getChannel(ByteChannel byteChannel, Worker worker) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        if (_useStartTLS) {
            
              Object[] params = new Object[3];
              
              params[0] = byteChannel;
              params[1] = SSLContextManager.getInstance();
              params[2] = worker;
              
              return (SecureByteChannel)_sbcConstructor.newInstance(params);
        }
        else
          return null;          
    }

    	
    /**
     * Reads each JSS setting with iim_server.* overriding iim.*, copies the trust-all setting into
     * a system property, and initializes CryptoManager with the databases in secconfdir and a
     * callback holding the password. Returns false when no password is found or initialization
     * throws, a second initialization included.
     */
    private static boolean initJSS() {    
        ServerConfig sc = ServerConfig.getServerConfig();
        
        String confDir = NMS.getConfigDir();
        if (confDir == null)
          confDir = ".";
        String secconfdir = sc.getSetting(SECCONFIGDIR , confDir);
        secconfdir = sc.getSetting (SERVER_SECCONFIGDIR, secconfdir);
        
        String keydbprefix = sc.getSetting(KEYDBPREFIX, "");
        keydbprefix = sc.getSetting (SERVER_KEYDBPREFIX, keydbprefix);
        
        String certdbprefix = sc.getSetting(CERTDBPREFIX, "");
        certdbprefix = sc.getSetting (SERVER_CERTDBPREFIX, certdbprefix);
        
        String secmodfile = sc.getSetting(SECMODFILE, "secmod.db");
        secmodfile = sc.getSetting (SERVER_SECMODFILE, secmodfile); 
        
        _certNickname = sc.getSetting(CERTNICKNAME, _certNickname);
        _certNickname = sc.getSetting(SERVER_CERTNICKNAME, _certNickname);

        // Defaults to "false" and is passed unchanged to com.meltatra.im.trust_all_server_certs.
        String trust_all_cert=sc.getSetting(SERVER_TRUST_ALL_CERT, "false");
        System.setProperty("com.meltatra.im.trust_all_server_certs",trust_all_cert);

        String pass = getKeyStorePassword(secconfdir);
        if (pass == null)
          return false;

        try {
          InitializationValues vals = new InitializationValues(secconfdir,
                                                                                           keydbprefix,
                                                                                           certdbprefix,
                                                                                           secmodfile);
          vals.passwordCallback = new CertPasswordCallback(pass);
           CryptoManager.initialize (vals);
         
           Log.info("JSS is initialized");           
           return true;
        }
        catch (KeyDatabaseException kdbe) {
            Log.error("Couldn't open the key database");
        }
        catch (CertDatabaseException cdbe) {
            Log.error("Couldn't open the certificate database");
        }
        catch (AlreadyInitializedException aie) {
            Log.error("CryptoManager already initialized");
        }
        catch (GeneralSecurityException e) {
          Log.error("General security exception while initializing");
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
        return false;
    }  
    
    /**
     * Configures the session cache and cipher policy, then binds a JSS server socket with a
     * backlog of 10 that presents the _certNickname certificate; creation failures are logged and
     * yield null instead of an exception.
     */
    public static ServerSocket getSSLServerSocket(int port, InetAddress addr) throws SocketException {
        initJSS();

        SSLServerSocket.configServerSessionIDCache (0,0,0,null);
        SSLSocket.setCipherPolicy (CipherPolicy.DOMESTIC);

        try {
          SSLServerSocket socket = new SSLServerSocket (port, 10, addr);
          socket.setServerCertNickname (_certNickname);
          return socket;
        }
        catch (Exception e) {
          Log.error("[SSLContextManager] Exception occured while creating ssl socket");
          Log.printStackTrace(e);
        }
        return null;
         
    }

    static boolean useStartTLS() {
        return _useStartTLS;
    }
}
