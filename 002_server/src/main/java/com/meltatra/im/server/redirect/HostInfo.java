/*
 * Immutable host and port pair parsed from a host[:port] string and used as the key for per-host
 * state, with equality and hashing on host and port.
 */
package com.meltatra.im.server.redirect;

public final class HostInfo {
    public static final int DEFAULT_PORT = 5222;
    
    private String stringRep;
    private String host;
    private int port;    
    
    /**
     * @param hostinfo host[:port]
     */
    public HostInfo(String hostinfo){
        if( null == hostinfo ) 
            throw new IllegalArgumentException("hostinfo == null");
        
        // Example: srv:5269 gives host srv and port 5269, and srv gives port 5222; if the text
        // after the first colon is not a number, as in srv:x, the whole string becomes the host
        // with the default port.
        int indx = hostinfo.indexOf(':');
        boolean usedef = true;
        
        if ( -1 != indx ) {
            try {
                // Only this split path trims the host; without a colon the string is kept as
                // given.
                host = hostinfo.substring(0, indx).trim();
                String portStr = hostinfo.substring(indx+1).trim();
                
                port = Integer.parseInt(portStr);
                usedef = false;                
            } catch ( NumberFormatException nfEx ) {                
            }
        } 
        
        if (usedef) {
            port = DEFAULT_PORT;
            host = hostinfo;
        }
        
        stringRep = new StringBuffer().append(host).append(":").append(port).toString();        
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
    
    public boolean equals(Object obj) {
        if ( null == obj )
            return false;
        
        if ( !(obj instanceof HostInfo) )
            return false;
        
        final HostInfo other = (HostInfo)obj;
        
        return other == this ? true :
            other.getHost().equals(getHost()) && getPort() == other.getPort();
    }
    
    public int hashCode() {
        return getHost().hashCode() ^ getPort();
    }
    
    public String toString() {
        return stringRep;
    }
}
