/*
 * Main card of type sybelor_far holding an optional location, a short name, a city, a distance,
 * two availability counts and a rating.
 */
package com.sybelor.app.MainCards;

import android.location.Location;
import android.support.annotation.Nullable;

import com.sybelor.app.CardType;

public class CardSybelorFar extends BasicCard {

    @Nullable public Location loc;
    public String shortName, city;
    public int distance, dispoMax, dispo;
    public float rate;

    /**
     * Arguments give dispo before dispoMax; each is stored in the field of the same name.
     */
    public CardSybelorFar(@Nullable Location loc, String shortName, String city, int distance, int dispo, int dispoMax, float rate) {
        super(CardType.sybelor_far);
        this.loc = loc;
        this.shortName = shortName;
        this.city = city;
        this.distance = distance;
        this.dispoMax = dispoMax;
        this.dispo = dispo;
        this.rate = rate;
    }
}
