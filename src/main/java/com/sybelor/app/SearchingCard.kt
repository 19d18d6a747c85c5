/*
 * Card appended to the end of the list while discovery is refreshing.
 */
package com.sybelor.app

class SearchingCard : BLECard(BLEViewType.SEARCHING)
