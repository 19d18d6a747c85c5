package com.sybelor.app.connexion

/**
 * Each request code identifies which request a result callback is answering.
 */
const val REQ_BT_HARDWARE = 11101
const val REQ_LOCATION_PERMISSION = 3053
