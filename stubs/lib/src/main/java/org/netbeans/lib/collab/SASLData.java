// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * One step of a SASL exchange as a provider sees it: the request (data and status) that came in,
 * the response it sets. Status codes: 0 auth, 1 challenge, 2 response, 3 failure, 4 success,
 * 5 abort.
 */
public interface SASLData {

    byte[] getRequestData();

    int getRequestStatus();

    void setResponseData(byte[] data);

    void setResponseStatus(int status);
}
