package com.sybelor.app

/**
 * Base of every list entry; type tells which kind of row.
 */
abstract class BLECard(val type: BLEViewType)
