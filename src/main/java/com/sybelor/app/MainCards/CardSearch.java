/*
 * Main card with no data of its own, tagged with the search type.
 */
package com.sybelor.app.MainCards;

import com.sybelor.app.CardType;

public class CardSearch extends BasicCard {
    public CardSearch() {
        super(CardType.search);
    }
}
