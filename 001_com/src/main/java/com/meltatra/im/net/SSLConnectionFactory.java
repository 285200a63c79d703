package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.util.CertificateVerify;
import com.sun.im.service.util.HostPort;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Establishes secure connection to server.
 */

public class SSLConnectionFactory extends ConnectionFactory
{
    /**
     * Create new secure connection factory used to establish
     * secure connections to collaboration service.
     *
     * @param props configuration values
     */
    public SSLConnectionFactory (Properties props)
    {
        super (props);
    }

    /**
     * Opens the SSL socket through the trust manager class chosen at runtime, enables the
     * default cipher suites, then runs the shared _connect.
     */
    public void connect (CertificateVerify cv)
    throws UnknownHostException, IOException, CollaborationException
    {
        String nameServer = props.getProperty ("net.nms", "localhost");
	HostPort hp = new HostPort (nameServer, 9909);
        // A new provider instance is passed to addProvider on every call.
        Security.addProvider (new Provider ());
	Class X509TrustManager = null;

	try {
	    X509TrustManager = getX509TrustManagerClass();
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new CollaborationException (e.getMessage());
	}

	Constructor constructor;

	try {
	    // The trust manager constructor takes the imported CertificateVerify type.
	    Class classA[] = {Class.forName(
	    "com.sun.im.service.util.CertificateVerify")};
	    Object objs[] = {cv};
	    constructor = X509TrustManager.getConstructor(classA);
	    Object obj = constructor.newInstance(objs);
	    Method method;
	    SSLSocketFactory f;

	    method = X509TrustManager.getMethod("getSocketFactory", null);
	    f = (SSLSocketFactory) method.invoke(obj, null);
	    // The plain socket field is assigned here; _connect depends on it being set.
	    socket = (SSLSocket) f.createSocket (hp.getHostName (), hp.getPort ());
	    String list [] = f.getDefaultCipherSuites ();
	    ((SSLSocket) socket).setEnabledCipherSuites(list);
	} catch (ClassNotFoundException e) {
	    e.printStackTrace();
	    throw new CollaborationException (e.getMessage());
	} catch (IllegalAccessException e) {
	    e.printStackTrace();
	    throw new CollaborationException (e.getMessage());
	} catch (NoSuchMethodException e) {
	    e.printStackTrace();
	    throw new CollaborationException (e.getMessage());
	} catch (InstantiationException e) {
	    e.printStackTrace();
	    throw new CollaborationException (e.getMessage());
	} catch (InvocationTargetException e) {
	    e.printStackTrace();
	    throw new CollaborationException (e.getMessage());
	}

        // Reached only when socket setup succeeded. Every reflection failure above is rethrown as
        // CollaborationException.
        _connect ();
    }

    /**
     * Used to create a CollaborationService on a given socket.
     *
     * @param s socket on which we want service created
     * @throws UnknownHostException
     * @throws IOException
     * @throws CollaborationException
     */
    public void connect (Socket s)
    throws UnknownHostException, IOException, CollaborationException
    {
        this.socket = s;
        _connect ();
    }

    /**
     * Prefers the javax.net.ssl implementation, and falls back to com.sun.net.ssl if SSLContext is
     * absent. Throws if neither is present.
     */
    public static Class getX509TrustManagerClass() throws Exception
    {
	try {
	    Class.forName("javax.net.ssl.SSLContext");
	    return (Class.forName(
		    "com.meltatra.im.net.JavaxX509TrustManager"));
	} catch (ClassNotFoundException ex) {
	    Class.forName("com.sun.net.ssl.SSLContext");
	    return (Class.forName(
		    "com.meltatra.im.net.ComSunX509TrustManager"));
	}
    }
}
