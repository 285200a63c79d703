/*
 * Sends email through JavaMail, using SMTP settings read once from the server configuration in a
 * static initializer. The initializer writes the MIME charset and the SMTP host and port into the
 * JVM system properties, enables sending only when a host is configured, and loads a
 * language-to-charset table from the config directory. Each public send overload funnels into the
 * array-based send. That method returns at once when sending is disabled, picks a charset for the
 * language, builds a plain, HTML or multipart MimeMessage and hands it to Transport. Exceptions
 * raised while building or sending are logged, not thrown to the caller.
 */
package com.meltatra.im.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.netbeans.lib.collab.util.HostPort;

public class Email {
    public static final String SMTPHOST = "iim.smtpserver";

    static Properties javamailProperties;
    /**
     * Used when iim.mail.charset is not set, and by getMimeCharset when a language has no entry in
     * the table.
     */
    private static String defaultCharset = "utf-8";
    private static final String mailCharsetName =  "iim.mail.charset";
    /**
     * Becomes true only when a ServerConfig exists, iim.smtp.enable is not false, and
     * iim.smtpserver is set.
     */
    private static boolean isEnabled = false;
    private static MimetypesFileTypeMap mimeTypes;
    static final String langCharsetFile = "charset.properties";
    /**
     * Maps language keys to charset names. It stays empty if charset.properties cannot be read.
     */
    static Properties langCharsetMap;
  
    static {

        // System.getProperties returns the live system properties object, so the puts below change
        // JVM-wide settings, not a private copy.
        javamailProperties = System.getProperties();

        // Logs the built-in value before any configured override is applied.
        Log.info("Default platform mail charset: " + defaultCharset);
        ServerConfig sc = ServerConfig.getServerConfig();
        // Without a ServerConfig the class stays disabled and keeps utf-8, but the MIME type map
        // and charset table are still loaded.
        if(sc != null) {
            defaultCharset = sc.getSetting(mailCharsetName, 
                                           defaultCharset);
            
            // A missing iim.smtp.enable setting counts as enabled.
            if(sc.getBooleanValue("iim.smtp.enable",
                                  true)){
                Log.info( "mail mime charset: " + defaultCharset);
                // used in the absence of other charset specifications
                javamailProperties.put("mail.mime.charset", defaultCharset);
                
                // sc has been inited already;so we can use its reference
                String s = sc.getSetting(SMTPHOST, null);

                if (s != null) {
                    // 25 is passed as the fallback port, and the resolved port and host then go
                    // into mail.smtp.port and mail.smtp.host.
                    HostPort hp = new HostPort(s, 25);
                    
                    javamailProperties.put("mail.smtp.port",
                                           Integer.toString(hp.getPort()));
                    javamailProperties.put("mail.smtp.host", hp.getHostName());
                    isEnabled = true;
                } else {
                    Log.error("[Email] SMTP Host not defined.");
                }
            }else{
                Log.info("[Email] SMTP integration is disabled.");
            }
        }
        // Used by setMultipartContent to derive each attachment's content type from its filename.
        mimeTypes =  new MimetypesFileTypeMap(); 
        langCharsetMap = new Properties();
        // Must run after langCharsetMap is created, because loading writes into that object.
        loadLangCharsetMap();
    }

    /**
     * Builds a multipart body with the text part first and one part per attachments entry, keyed
     * by filename with a byte[] payload. The map must be non-null here.
     */
    private static void setMultipartContent(MimePart message,
                                            String text,
                                            boolean html,
                                            Map attachments,
                                            String charset)
        throws MessagingException, IOException {

        MimeMultipart parts = new MimeMultipart();
        InternetHeaders headers = new InternetHeaders();

        if(html) {
            headers.addHeader("Content-type", "text/html");
        } else {
            headers.addHeader("Content-type", "text/plain");
        } 

        // The Content-type header given here is replaced by setTextContent, which adds the
        // charset.
        MimeBodyPart textPart = new MimeBodyPart(headers, null);

        setTextContent(textPart, text, html, charset);
        parts.addBodyPart(textPart);

        for (Iterator i = attachments.keySet().iterator(); i.hasNext();) {
            String filename = (String)i.next();
            headers = new InternetHeaders();
            // The type comes from the filename extension; names the map does not know get its
            // default type.
            String ctype = mimeTypes.getContentType(filename);
            headers.addHeader("Content-type", ctype);
            byte [] payload = (byte [] )attachments.get(filename);
            MimeBodyPart part = new MimeBodyPart(headers, payload);
            // The data handler supplies the part's content from the byte array, so it is encoded
            // on send rather than used as raw body bytes.
            DataSource ds = new ByteArrayDataSource(payload, ctype);
            DataHandler dh = new DataHandler(ds);
            part.setDataHandler(dh);
            
            if(Log.dbgon()) {
                Log.debug("[Email] attachment: " + filename + " size=" + payload.length + " type=" + ctype);
            }
            
            // Encodes the filename as a MIME encoded-word in the message charset so non-ASCII
            // names survive. A null encoding lets MimeUtility choose.
            part.setFileName(MimeUtility.encodeWord(filename, charset, null));
            parts.addBodyPart(part);
        }

        message.setContent(parts);
    }

    private static void setTextContent(MimePart part,
                                       String text,
                                       boolean html,
                                       String charset) throws MessagingException {
        // HTML is wrapped in a data source carrying the charset. Plain text uses setText, which
        // sets text/plain with that charset.
        if (html) {
          DataSource src = new ByteArrayDataSource(text, 
                                                   "text/html",
                                                   charset);
          part.setDataHandler(new DataHandler(src));
        } else {
          part.setText(text, charset);
        }
    }

    /**
     * Send email. Attachments are all optional.
     */
    public static void send(String from, String fromDisplayName,
                            String to, 
                            String subj, String text,
                            boolean html, boolean multipart,
                            Map attachments, String lang )
  {
      // Wraps the single recipient in an array, with no cc, no bcc and no extra header.
      send(from, fromDisplayName,
          new String[] {to}, null, null,
           subj, text, html, multipart, 
           attachments, lang,
           (String)null, (String)null);
    }
    /**
     * Send email. Addresses are arrays of mail addresses
     * and html/multipart/attachments are optional.
     */
    public static void send(String from, String fromDisplayName,
                            String[] to, String[] cc, String[] bcc, 
                            String subj, String text,
                            boolean html, 
                            boolean multipart,
                            Map attachments,
                            String lang,
                            String header, String value) {

        // When disabled, the message is dropped silently and no exception reaches the caller.
        if(!isEnabled()) {
            return;
        }
        // getDefaultInstance returns one shared session, created from the properties given on the
        // first call.
        Session session = Session.getDefaultInstance(javamailProperties, null);

        // A null language, or one missing from charset.properties, yields defaultCharset.
        String charset = getMimeCharset( lang ) ;

        try {
            MimeMessage msg = new MimeMessage(session);


            // At most one custom header can be added; value is ignored when header is null.
            if (header != null)
               msg.setHeader(header, value);
            InternetAddress fromAddr = null;
            // The display name is encoded in the chosen charset.
            if (fromDisplayName != null) {
                fromAddr = new InternetAddress(from, fromDisplayName, charset);
            } else {
                fromAddr =new InternetAddress(from);
            }
            msg.setFrom(fromAddr);

            // Null arrays are skipped. A malformed address throws inside the try, so nothing is
            // sent and the error is only logged.
            if (to != null) {
                 InternetAddress[] toAddr = new InternetAddress[to.length];
                 for (int i = 0; i < to.length; i++) toAddr[i] = new InternetAddress(to[i]);
                 msg.setRecipients(Message.RecipientType.TO, toAddr);
            }
            if (cc != null) {
               InternetAddress[] ccAddr = new InternetAddress[cc.length];
               for (int i = 0; i < cc.length; i++) ccAddr[i] = new InternetAddress(cc[i]);
               msg.setRecipients(Message.RecipientType.CC, ccAddr);
            }

            if (bcc != null) {
               InternetAddress[] bccAddr = new InternetAddress[bcc.length];
               for (int i = 0; i < bcc.length; i++) bccAddr[i] = new InternetAddress(bcc[i]);
               msg.setRecipients(Message.RecipientType.BCC, bccAddr);
            }

            msg.setSubject(MimeUtility.encodeWord(subj, charset, null));
            // The html flag applies in both branches; multipart only decides whether attachments
            // are wrapped alongside the text.
            if(multipart) {
                setMultipartContent(msg, text, html, attachments, charset);
            } else {
                setTextContent(msg, text, html, charset);
            }

            // Delivers through the host and port placed in the session properties by the static
            // initializer.
            Transport.send(msg);

            Log.info("sent email message from " + from);

        } catch(Exception e) {
            Log.printStackTrace(e);
            Log.warning("error sending email from " + from + " : " + e.toString());
        }
    }

     // Send file attachments
    public static void sendWithAttachment(String fromAddress, 
                                          String fromDisplayName,
                                          String to,
                                          String subj,
                                          String text,
                                          boolean html,
                                          Map attachments, 
                                          String lang)
 {
        // Forces multipart so the attachments map is used.
        send(fromAddress, fromDisplayName, to, subj, text, html, 
             true, attachments, lang);
 }

    // simple text send
    public static void send(String fromAddress, 
                            String fromDisplayName,
                            String to,
                            String subj,
                            String text,
                            boolean html,
                            String lang)
 {
        // Passes multipart false with a null map, so setMultipartContent is never reached with
        // null attachments.
        send(fromAddress, fromDisplayName, to, subj, 
             text, html, false, null, lang);
 }

    /**
     * Reads charset.properties from NMS.getConfigDir(). Any failure is logged, and every language
     * then falls back to defaultCharset.
     */
    private static void loadLangCharsetMap() {
        try {
            File f = new File(NMS.getConfigDir() +
                              File.separator + langCharsetFile);
            FileInputStream is = new FileInputStream(f);
            langCharsetMap.load(is);
            is.close();
        } catch(Exception e) { // java.io.IOException, java.io.FileNotFoundException
            Log.error("Could not load " + langCharsetFile +
                      " file " + e.toString());
        }
    }

  /**
   * For example, if the table holds ja=iso-2022-jp, "ja" returns iso-2022-jp, while null or an
   * unlisted language returns defaultCharset.
   */
  public static String getMimeCharset( String lang )
  {
      String c = null;
      if ( lang != null ) {
          c = langCharsetMap.getProperty( lang );
      }
      if ( c == null ) {
          c = defaultCharset;
      }
      return c;
  }

    /**
     * Reports the flag set once by the static initializer; nothing changes it afterwards.
     */
    public static boolean isEnabled() {
        return isEnabled;
    }
}
