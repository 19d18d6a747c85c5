/*
 * Card shown when no device has been discovered.
 */
package com.sybelor.app

class NoSybelorCard : BLECard(BLEViewType.NO_SYBELOR)
