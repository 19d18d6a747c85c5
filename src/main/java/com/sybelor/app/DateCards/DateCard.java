/*
 * Pairs a day string with a count; both fields are public and can be changed after construction.
 */
package com.sybelor.app.DateCards;

public class DateCard {
   public String day;
   public int nb;

   public DateCard(String d, int n){
       this.day = d;
       this.nb = n;
   }
}
