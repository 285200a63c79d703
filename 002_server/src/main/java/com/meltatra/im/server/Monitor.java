/*
 * Watches an IM server by logging in on a timer and emails an alert when a login fails. main
 * parses the options and prompts on standard input for anything missing, plus the login and
 * password. It then loops forever: it runs a Monitor on its own thread, waits for it to end, and
 * mails the captured stack trace to the alert address. Each Monitor sleeps for its period, opens a
 * session through CollaborationSessionFactory, holds it for two seconds and logs out, repeating
 * until an exception ends the run. The factory class comes from a system property that main sets
 * from the options.
 */
package com.meltatra.im.server;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.SecureSessionListener;
import com.sun.im.service.TimeoutException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Monitor implements Runnable, SecureSessionListener {


    /**
     * Sampling period in milliseconds; the constructor raises it to at least 10000, so 5000
     * becomes 10000 and 120000 stays.
     */
    long period;
    String service;
    String uid;
    String password;
    /**
     * Stack trace text of the failure that ended run; null while sampling.
     */
    String exception;
    /**
     * When false, a TimeoutException from a login is skipped and sampling goes on.
     */
    boolean raiseTimeout;

    public Monitor(long period, boolean raiseTimeout, String service, String uid, String password) {
        this.period = (period>10000?period:10000);
        this.service = service;
        this.uid = uid;
        this.password = password;
        this.raiseTimeout = raiseTimeout;
    }

    public void run() {

        // Sleeps first, so the first check comes one full period after the thread starts.
        while(true) {

            exception = null;
            try { Thread.sleep(period); } catch (Exception e) {}
            
            CollaborationSessionFactory fac = null;
            try {
                fac = new CollaborationSessionFactory();
                CollaborationSession s = fac.getSession(service, uid, password, this);
                // Holds the session briefly before logging out; a null session is not treated as a
                // failure.
                try { Thread.sleep(2000); } catch (Exception e) {}
                if (s != null) s.logout();
                fac.close();
            }
            catch (Exception e) {
                // The factory is closed on both paths, and errors from that close are ignored so
                // the original exception is the one reported.
                if (fac != null) try { fac.close(); } catch (Exception ce) {}
                // continue goes back to the sleep at the top of the loop without recording
                // anything.
                if (e instanceof TimeoutException && !raiseTimeout) continue;
                StringWriter w = new StringWriter ();
                PrintWriter writer = new PrintWriter (w, true);
                e.printStackTrace(writer);
                exception = w.toString();
                // Returning ends the thread, which main's join treats as an outage.
                return;
            }
        }
    }

    public String getException() { return exception; }

    /**
     * Checks the server chain with the platform default trust managers, built from the default key
     * store by passing null to init. The auth type comes from the leaf key's algorithm: "EC" gives
     * ECDHE_ECDSA, "DSA" gives DHE_DSS, and any other name such as "RSA" is passed unchanged.
     * Returns true only if the first X509TrustManager accepts the chain; an empty chain, a
     * rejection or any error gives false.
     */
    public boolean onX509Certificate(X509Certificate[] chain) {
        if (chain == null || chain.length == 0) return false;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            String keyAlg = chain[0].getPublicKey().getAlgorithm();
            String authType = "EC".equals(keyAlg) ? "ECDHE_ECDSA" : ("DSA".equals(keyAlg) ? "DHE_DSS" : keyAlg);
            for (int i = 0; i < tms.length; i++) {
                if (tms[i] instanceof X509TrustManager) {
                    ((X509TrustManager) tms[i]).checkServerTrusted(chain, authType);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Errors reported to the listener are ignored here.
     */
    public void onError(CollaborationException e) {}

    public static void usage() {
        System.out.println("Usage: java com.meltatra.im.server.Monitor [options]");
        System.out.println("Options:");
        System.out.println("  --help|-h       // prints help");
        System.out.println("  --ssl           // use SSL");
        System.out.println("  --raisetimeout  // do not ignore timeout exceptions");
        System.out.println("  --server|-s <host:port>");
        System.out.println("  --mail|-m <valid email address for alerts>");
        System.out.println("  --time|-t <sampling period in seconds. default=120>");
        System.out.println("  --factory|-f <session provider class>");
    }

    public static void main(String [] arg) {

        try {
            // Default period is 120 seconds in milliseconds; --time takes seconds and multiplies
            // them by 1000.
            long period = 120000;  
            String service = null;
            String mail = null;
            boolean raiseTimeout = false;

            Log.setLogLevel(0);
            // default
            System.setProperty("com.sun.im.service.CollaborationSessionFactory", "com.meltatra.im.client.api.iIMSecondarySessionFactory");
            for (int i = 0; i < arg.length; i ++) {
                if (arg[i].equalsIgnoreCase("--factory") || arg[i].equalsIgnoreCase("-f")) {
                    // Options with a value advance i to read it; one given last with no value
                    // throws ArrayIndexOutOfBoundsException, which the outer handler prints before
                    // main ends.
                    i ++;
                    System.setProperty("com.sun.im.service.CollaborationSessionFactory", arg[i]);
                }
                else if (arg[i].equalsIgnoreCase("--mail") || arg[i].equalsIgnoreCase("-m")) {
                    i ++;
                    mail = arg[i];
                }
                else if (arg[i].equalsIgnoreCase("--raisetimeout")) {
                    raiseTimeout = true;
                }
                else if (arg[i].equalsIgnoreCase("--ssl")) {
                    System.setProperty("com.sun.im.service.CollaborationSessionFactory", "com.meltatra.im.client.api.iIMSecureSecondarySessionFactory");
                }
                else if (arg[i].equalsIgnoreCase("--help") || arg[i].equalsIgnoreCase("-h")) {
                    usage();
                    System.exit(0);
                }
                else if (arg[i].equalsIgnoreCase("--debug") || arg[i].equalsIgnoreCase("-d")) {
                    System.setProperty("com.meltatra.im.client.api.debug", "true");
                    Log.setLogLevel(Log.DEBUG);
                }
                else if (arg[i].equalsIgnoreCase("--time") || arg[i].equalsIgnoreCase("-t")) {
                    i ++;
                    period = Long.parseLong(arg[i]) * 1000;
                }
                else if (arg[i].equalsIgnoreCase("--server") || arg[i].equalsIgnoreCase("-s")) {
                    i ++;
                    service = arg[i];
                }
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

            if (mail == null) {
                System.out.print("alert email address: ");
                mail = reader.readLine();
            }

            if (service == null) {
                System.out.print("IM server/port: ");
                service = reader.readLine();
            }

            System.out.print("login: ");
            String user = reader.readLine();
            System.out.print("password: ");
            String password = reader.readLine();

            String host = "localhost";
            // Falls back to "localhost" when the host name cannot be resolved; it is used only to
            // build the sender address user@host.
            try {host = InetAddress.getLocalHost().getHostName();} catch (Exception ne) {}
            String from = System.getProperty("user.name") + "@" + host;

            // Never ends on its own: each failed run sends one email and a new Monitor with the
            // same settings starts at once.
            while(true) {
                Monitor monitor = new Monitor(period, raiseTimeout, service, user, password);
                Thread t = new Thread(monitor);
                t.start();
                t.join();
                System.out.println("Monitor has returned - send alert email to " + mail);

                Email.send(from, "IM Server Monitor", mail, "IM server outage: " + service, monitor.getException(), false, null);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }
}
