package com.meltatra.im.server;

import com.sun.im.provider.MessageConverter;
import com.sun.im.service.MessagePart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.netbeans.lib.collab.util.StringUtility;

/**
 * This class invokes an external command  to convert a document.
 */
public class ExternalDocumentConverter extends  MessageConverter {
    static final String INPUTFILE_MACRO = "%i";
    static final String OUTPUTFILE_MACRO = "%o";
    static final String FILENAME_MACRO = "%f";
    static final String CONTENTTYPE_MACRO = "%c";
    static final String FORMAT_OPTION = "iim_server.conversion.external.command";
    
    public ExternalDocumentConverter() {
    }

    static {        
        ServerConfig sc = ServerConfig.getServerConfig();
        // Read once, when the class loads, so a change to the setting needs a restart to take
        // effect.
        _cmdFormat = sc.getSetting(FORMAT_OPTION);
    }
    
    public void convert(MessagePart part) 
            throws Exception {
        if (Log.dbgon()) {
            Log.debug("Invoking external converter: ");
        }
        
        // try converting the attachment
        String contentType = part.getContentType();
        
        // let text type messages go through
        // without attempting to convert it
        if (!contentType.startsWith("text/")) {
            InputStream in = part.getInputStream();                
            InputStream converted = convertAttachment( contentType, part.getContentName(), in);
            // Returning the same stream means the part is left untouched.
            if (converted == in) {
                return;
            } else if (converted == null) {
                // A null result means the converter produced no output, so the part content is
                // cleared.
                part.clearContent();
            } else {
                part.setContent( converted, null);
            }
        }
        return ;
    }
    
    
    /**
     * Return new InputStream for the converted attachment,
     * the original InputStream if the command exits with status 0,
     * or null if the command produced no output file.
     */
    public InputStream convertAttachment(String type, String filename, InputStream in) throws Exception
    {
        // make temporary file
        File inputFile = File.createTempFile("edc_", null);
        
        FileOutputStream fos = new FileOutputStream(inputFile, false);
        byte[] b = new byte[1024];
        int len;
        // Copy until end of stream.
        while ((len = in.read(b)) != -1) {
            fos.write(b, 0, len);
        }
        fos.close();
        
        String outputFileName = inputFile.getAbsolutePath() + ".cvt";
        // substitute each argument separately so that values stay single arguments
        StringTokenizer st = new StringTokenizer(_cmdFormat);
        String[] cmd = new String[st.countTokens()];
        for (int i = 0; i < cmd.length; i++) {
            String arg = StringUtility.substitute(st.nextToken(), INPUTFILE_MACRO, inputFile.getAbsolutePath());
            arg = StringUtility.substitute(arg, OUTPUTFILE_MACRO, outputFileName);
            arg = StringUtility.substitute(arg, FILENAME_MACRO, filename != null ? filename : "");
            cmd[i] = StringUtility.substitute(arg, CONTENTTYPE_MACRO, type);
        }
                
        if (Log.dbgon()) {
            Log.debug("Invoking external command: " + Arrays.asList(cmd));
        }
        // The command's output is discarded so that it cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        int status = p.waitFor();
        if (Log.dbgon()) {
            Log.debug("external command status: " + status);
        }

        inputFile.delete();
        
        switch (status) {
            // Exit status 0 means the command leaves the attachment as it is, and the original
            // stream goes back to the caller.
            case 0:  // keep the original
                return(in);
                
            // Exit status -1 signals converted output in the %o file. On many systems this arrives
            // as 255.
            case -1:
            case 255:
                FileInputStream out = null;
                File outputFile = new File(outputFileName);
                if (outputFile.exists())
                {
                    out = new FileInputStream(outputFile);
                    // The file is deleted while still open for reading; on Unix the open stream
                    // can still read it, but elsewhere the delete may fail.
                    outputFile.delete();
                }
                return(out);
            default:
                throw new Exception("converter failed with status " + status);
        }
    }
    private static String _cmdFormat;
}
