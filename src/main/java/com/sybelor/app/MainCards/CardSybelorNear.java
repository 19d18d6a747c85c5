/*
 * Main card of type sybelor_near holding a Bluetooth device with its name, rating and BleQuality
 * value.
 */
package com.sybelor.app.MainCards;

import android.bluetooth.BluetoothDevice;

import com.sybelor.app.BleQuality;
import com.sybelor.app.CardType;

public class CardSybelorNear extends BasicCard {
    public String bleName;
    public float rate;
    public BluetoothDevice device;

    public BleQuality qual;

    public CardSybelorNear(String bleName, float rate, BleQuality qualBle, BluetoothDevice device) {
        super(CardType.sybelor_near);
        // Trim runs first, so " Box :) " becomes "Box :)" and then "Box ", keeping the space that
        // stood before the removed pair.
        this.bleName = bleName.trim().replace(":)", "");
        this.rate = rate;
        this.qual = qualBle;
        this.device = device;
    }
}
