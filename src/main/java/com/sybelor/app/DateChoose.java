/*
 * Dialog that lists weekday cards in a vertical RecyclerView. After the layout is inflated,
 * onViewCreated fills the cs array and gives it to a DateAdapter. The adapter binds each
 * DateCard's day text and number into a DateViewHolder. The adapter keeps a reference to the same
 * array as cs, so updateItem changes what both see.
 */
package com.sybelor.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelor.app.DateCards.DateCard;

public class DateChoose extends DialogFragment {

    public RecyclerView.Adapter adapter;
    public RecyclerView rv;
    public DateCard[] cs;
    public RecyclerView.LayoutManager recLay;

    /**
     * The argument Bundle is empty; it is attached so the fragment has arguments when Android
     * recreates it.
     */
    public static DateChoose newInstance(){
        Bundle args = new Bundle();

        DateChoose fragment = new DateChoose();
        fragment.setArguments(args);
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_date_choose, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv = view.findViewById(R.id.rsrv_date_recyc);
        rv.setHasFixedSize(true);
        recLay = new LinearLayoutManager(view.getContext());
        rv.setLayoutManager(recLay);

        // Must run before the adapter is built, because cs is null until initCards sets it and
        // getItemCount reads its length.
        initCards();

        DateAdapter adap = new DateAdapter(cs);
        rv.setAdapter(adap);
    }

    public void initCards(){
        // Fixed list of four cards, for example "Lundi" with number 2; nothing here changes it at
        // runtime.
        cs = new DateCard[]{new DateCard("Lundi", 2), new DateCard("Mardi", 3), new DateCard("Mercredi", 4), new DateCard("Jeudi", 5)};
    }

    public class DateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private DateCard[] cards;

        public DateAdapter(DateCard[] cards){
            this.cards = cards;
        }

        /**
         * pos must be a valid index into cards, or the array store throws; the whole list is
         * refreshed rather than just one row.
         */
        public void updateItem(DateCard datecard, int pos){
            cards[pos] = datecard;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DateViewHolder(LayoutInflater.from(parent.getContext())
            .inflate(R.layout.card_date, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DateCard temp = cards[position];

            DateViewHolder ver = (DateViewHolder) holder;

            ver.day.setText(temp.day);
            // The int is joined with an empty string, because TextView.setText(int) would treat
            // the number as a string resource id.
            ver.nb.setText(temp.nb + "");
        }

        @Override
        public int getItemCount() {
            return cards.length;
        }

        public class DateViewHolder extends RecyclerView.ViewHolder{
            public RelativeLayout rl;
            public CardView cv;
            public TextView day;
            public TextView nb;

            /**
             * Looks up the card's views once per holder, so binding only sets text.
             */
            public DateViewHolder(View v){
                super(v);
                rl = v.findViewById(R.id.date_rel_layout);
                cv = v.findViewById(R.id.cv_date);
                day = v.findViewById(R.id.date_day);
                nb = v.findViewById(R.id.date_day_nb);
            }
        }
    }

}
