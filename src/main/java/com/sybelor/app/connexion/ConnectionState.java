/*
 * States held in ConnexionTransceiver.state; the handler tests only for run.
 */
package com.sybelor.app.connexion;

public enum ConnectionState {
    deco, handshake, first_rand, auth, run, end, recoing
}
