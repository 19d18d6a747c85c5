/*
 * Contract for sending and handling raw byte messages.
 */
package com.sybelor.app.connexion;

public interface SybelorConnection {
    void sendMessage(byte[] message) throws Exception;
    void handleMessage(byte[] byteMsg) throws Exception;
}
