/*
 * Callback that receives the bytes read so far, the total content length and a done flag.
 */
package com.app.phlebio.service;

public interface ProgressListener {

    void update(long bytesRead, long contentLength, boolean done);
}
