// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import org.netbeans.lib.collab.SASLData;

/**
 * A SASL exchange step with setters for both sides.
 */
public class SASLDataImpl implements SASLData {

    private byte[] _requestData;
    private int _requestStatus;
    private byte[] _responseData;
    private int _responseStatus;

    public byte[] getRequestData() {
        return _requestData;
    }

    public void setRequestData(byte[] data) {
        _requestData = data;
    }

    public int getRequestStatus() {
        return _requestStatus;
    }

    public void setRequestStatus(int status) {
        _requestStatus = status;
    }

    public byte[] getResponseData() {
        return _responseData;
    }

    public void setResponseData(byte[] data) {
        _responseData = data;
    }

    public int getResponseStatus() {
        return _responseStatus;
    }

    public void setResponseStatus(int status) {
        _responseStatus = status;
    }
}
