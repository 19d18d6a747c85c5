/*
 * Main card of type spacer whose only data is a public name.
 */
package com.sybelor.app.MainCards;

import com.sybelor.app.CardType;

public class CardSpacer extends BasicCard{
    public CardSpacer(String name) {
        super(CardType.spacer);
        this.name = name;
    }
    public String name;
}
