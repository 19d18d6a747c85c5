package com.sybelor.app.MainCards;

import com.sybelor.app.CardType;

/**
 * Abstract class for all the main cards that will contain the differents cooxys
 * properties
 */
public abstract class BasicCard {

    public CardType type;
    public boolean visible = true;

    public BasicCard(CardType type) {
        this.type = type;
    }
}
