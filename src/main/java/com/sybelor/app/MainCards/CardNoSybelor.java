/*
 * Main card that carries no data; its only state is the nocooxy type and visibility.
 */
package com.sybelor.app.MainCards;

import com.sybelor.app.CardType;

public class CardNoSybelor extends BasicCard{


    public CardNoSybelor() {
        super(CardType.nocooxy);
    }
}
