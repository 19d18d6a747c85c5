/*
 * Keeps ordered lists of near and far cards behind synchronized methods and flattens them into the
 * list the home screen's adapter displays. Near cards are keyed by device address: adding one
 * whose address is already present replaces it at the same index instead of adding a second entry.
 * Far cards are stored with no duplicate check. The discover flag only decides which card closes
 * the list when there are no near cards.
 */
package com.sybelor.app;

import android.util.Log;

import com.sybelor.app.MainCards.BasicCard;
import com.sybelor.app.MainCards.CardSybelorFar;
import com.sybelor.app.MainCards.CardSybelorNear;
import com.sybelor.app.MainCards.CardNoSybelor;
import com.sybelor.app.MainCards.CardSearch;
import com.sybelor.app.MainCards.CardSpacer;

import java.util.LinkedList;

public class MainCardOrderHolder
{
    /**
     * Holds at most one card per device address as long as cards are added only through
     * addLastNear, addFirstNear or addNear.
     */
    private LinkedList<CardSybelorNear> nears;
    private LinkedList<CardSybelorFar> fars;
    @Deprecated
    private boolean discover;
    {
        // Instance initializer, so both lists exist before any method can be called.
        nears=new LinkedList<CardSybelorNear>();
        fars=new LinkedList<CardSybelorFar>();
        discover=false;
    }
    /**
     * Builds a new list on each call: a "Connectable" spacer, the near cards, the far cards, and
     * then, only when there are no near cards, a search card if discover is set or a no-sybelor card
     * if not. Example: 0 near and 2 far give 4 items.
     */
    public synchronized LinkedList<BasicCard> getAllCards()
    {
        LinkedList<BasicCard> ret=new LinkedList<BasicCard>();
        ret.addFirst(new CardSpacer("Connectable"));
        ret.addAll(nears);
        ret.addAll(fars);
        // The loop runs over the spacer, near and far cards before the trailing card is appended.
        for(BasicCard b: ret){
            if(b.type==CardType.search)
            {
                b.visible=true;
            }
        }
        if(nears.size()==0)
        {
            if(discover)
            {
                ret.addLast(new CardSearch());
            }else ret.addLast(new CardNoSybelor());

        }
        return ret;
    }

    public synchronized int getNearCount(){return nears.size();}
    public synchronized void addLastNear(CardSybelorNear near)
    {
        // Example: with nears [A, B, C], adding B2 with B's address removes B at index 1 and
        // inserts B2 there, giving [A, B2, C]. A card with a new address goes to the end.
        int indexRm=remove(near);
        if(indexRm>-1)
        {
            nears.add(indexRm,near);

        }else nears.addLast(near);
    }
    public synchronized void addFirstNear(CardSybelorNear near)
    {
        // Same replacement rule as addLastNear, but a card with a new address goes to the front.
        int indexRm=remove(near);
        if(indexRm>-1){nears.add(indexRm,near);}
        else nears.addFirst(near);
    }
    public synchronized void removeNearOnNList(int index)
    {
        // An index past the end is ignored. A negative index still reaches LinkedList.remove,
        // which throws.
        if(index<nears.size())
        {
            nears.remove(index);
        }
    }
    public synchronized void removeNearOnNList(CardSybelorNear near)
    {
       remove(near);
    }
    /** use only addLast and addFirst */
    @Deprecated
    public synchronized void addNear(CardSybelorNear near)
    {
        try{
            remove(near);
            nears.addLast(near);
        } catch (Exception e)
        {
        }
    }
    /**
     * Matches on device address, ignoring case, and stops at the first match. It returns that
     * card's former index, or -1 when nothing matches. Both cards must have a non-null device. A
     * card with the same name but another address is only logged and stays in the list.
     */
    public synchronized int remove(CardSybelorNear near)
    {
        CardSybelorNear toRemove=null;
        for(CardSybelorNear near1 :nears)
        {
            if(near1.device.getAddress().equalsIgnoreCase(near.device.getAddress()))
            {
                toRemove=near1; break;
            }else if(near1.bleName.equalsIgnoreCase(near.bleName)&& !(near1.device.getAddress().equalsIgnoreCase(near.device.getAddress())))
            {
                Log.i("MainCardOrderHolder","Some BT devices have the same name");

            }
        }
        if(toRemove!=null){
            int index= nears.indexOf(toRemove);
            nears.remove(toRemove);
            return index;}
        return -1;
    }

    public synchronized void checkBTDevice()
    {
        Log.i("MainCardOrderHolder", "Finals BTDevices");
        for(CardSybelorNear near1 : nears)
        {
            Log.i("MainCardOrderHolder:","     - "+near1.bleName+"  //  "+near1.device.getAddress());
        }
    }

    public synchronized void clearNears()
    {
        nears.clear();
    }

    public synchronized int getFarCount(){return fars.size();}
    @Deprecated
    public synchronized void addFar(CardSybelorFar far)
    {
        fars.add(far);
    }
    public synchronized void addLastFar(CardSybelorFar far)
    {
        fars.addLast(far);
    }
    public synchronized void addFirstFar(CardSybelorFar far)
    {
        fars.addFirst(far);
    }
    /**
     * Unlike the near version, an index out of range is passed straight to LinkedList.remove,
     * which throws.
     */
    public synchronized void removeFarOnFList(int index){fars.remove(index);}
    /**
     * Removes by equals, so only a card equal to the one passed is removed.
     */
    public synchronized void removeFarOnFList(CardSybelorFar far){fars.remove(far);}

    @Deprecated
    public void discover(){discover=true;}
    public void undiscover(){discover=false;}




}
