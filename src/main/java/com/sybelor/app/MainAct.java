/*
 * Runs the home screen. On create it reads a stored EULA flag and either hands off to EulaActivity
 * or builds a RecyclerView of cards. The cards come from MyAdapter's MainCardOrderHolder. Before
 * building the list it ends and nulls every static Bluetooth session object. Two seconds later it
 * starts BLE or classic discovery, as chosen by ConnexionTransceiver.LE. Refresh comes from a
 * SwipeRefreshLayout on API 23 and up, or from a hand-built drag gesture with fade animations on
 * older devices, and both paths end in persoRefresh. A denied permission or a cancelled Bluetooth
 * request goes through killSafe, so onDestroy ends the whole process.
 */
package com.sybelor.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybelor.app.MainCards.BasicCard;
import com.sybelor.app.MainCards.CardSybelorFar;
import com.sybelor.app.MainCards.CardSybelorNear;
import com.sybelor.app.MainCards.CardNoSybelor;
import com.sybelor.app.MainCards.CardSpacer;
import com.sybelor.app.connexion.BLEHandler;
import com.sybelor.app.connexion.BLEHandlerV2;
import com.sybelor.app.connexion.BTInitializer;
import com.sybelor.app.connexion.BleConnection;
import com.sybelor.app.connexion.BleConnectionV2;
import com.sybelor.app.connexion.BluetoothConnexion;
import com.sybelor.app.connexion.BluetoothConnexionHandler;
import com.sybelor.app.connexion.ConnexionTransceiver;
import com.sybelor.app.utils.MathUtils;

/**
 * Launcher screen that lists SYBELOR cards. It holds itself in the static currentInstance so other
 * screens can reach it, and it rebuilds the Bluetooth state on every fresh create.
 */
public class MainAct extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static MainAct currentInstance=null;
    public RecyclerView rec;
    public RecyclerView.Adapter recAdap;
    /**
     * The adapter actually attached to rec. Its basics holder decides the order and count of every
     * row shown.
     */
    public MyAdapter adapter;
    public RecyclerView.LayoutManager recLay;
    /**
     * Source array for MyAdapter. Only the far and near cards in it are copied into the adapter's
     * holder, and any other card type is dropped.
     */
    public BasicCard[] cards;
    public ProgressBar pb;
    /**
     * When true, onDestroy kills the process. Only killSafe sets it, while onCreate and connect
     * reset it to false.
     */
    public boolean wantToBeKilled=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("fr.hazwell.sybelor.eula", MODE_PRIVATE);
        // The flag defaults to false, so on a fresh install the home screen always goes to
        // EulaActivity first.
        boolean eulaBool = sharedPreferences.getBoolean("eula", false);
        if(!eulaBool){
            Intent intent = new Intent(this,EulaActivity.class);
            startActivity(intent);
            wantToBeKilled=false;
            // On this path none of the views, the adapter or the Bluetooth objects are built, so
            // nothing below may assume they exist.
            finish();
        }else {
            wantToBeKilled=false;
            setContentView(R.layout.activity_main);
            // Only one screen should own the Bluetooth session, so any open SybelorControl is closed
            // before this activity takes over.
            if(SybelorControl.currentInstance!=null)
            {
                SybelorControl.currentInstance.finish();
                SybelorControl.currentInstance=null;
            }
            // Published only after any SybelorControl has been closed, so at most one of the two
            // screens is held in the static fields at that point.
            currentInstance=this;

            // Each static connection object is ended or closed and then nulled, so the delayed
            // task below builds fresh ones instead of reusing a session a previous screen left
            // open. BleConnectionV2 is only nulled here, with no close call.
            if (BluetoothConnexion.getInstance() != null) {
                BluetoothConnexion.getInstance().end();
            }
            if(BluetoothConnexionHandler.instance!=null)
            {
                BluetoothConnexionHandler.instance.stop("Cleaning different classes when starting " +
                        "MainAct");
                BluetoothConnexionHandler.instance=null;

            }
            if(BleConnectionV2.instance!=null)
                BleConnectionV2.instance=null;
            if (BLEHandler.instance != null) {
                BLEHandler.instance.deco();
                BLEHandler.instance = null;
            }
            if (BLEHandlerV2.instance != null) {
                BLEHandlerV2.instance.closeAll();
                BLEHandlerV2.instance = null;
            }
            // Must run before MyAdapter is built below, because the adapter copies the cards array
            // in its constructor.
            initCards();
            TextView tv = findViewById(R.id.action_title);
            tv.setText("SYBELOR");
            rec = this.findViewById(R.id.recyc);
            rec.setHasFixedSize(true);
            recLay = new LinearLayoutManager(this);
            pb = this.findViewById(R.id.progress_load);
            Button btn = findViewById(R.id.btn_vid);
            btn.setOnClickListener((view) -> {
                // Opens the video link in whichever app handles ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/aB14qo4GTO4"));
                startActivity(browserIntent);
            });

            rec.setLayoutManager(recLay);
            // On API 23 and above the SwipeRefreshLayout drives refresh. On older devices srl
            // stays null, which persoRefresh checks before using it.
            if (Build.VERSION.SDK_INT > 22) {
                srl = findViewById(R.id.refresh_layout);
                srl.setOnRefreshListener(this);
            } else {
                // Without SwipeRefreshLayout, a drag across the list fades it out and triggers a refresh
                rec.setOnTouchListener(new View.OnTouchListener() {
                    boolean touching = false;
                    float progress = 0;
                    // A drag of 30% of the list's height counts as a full pull.
                    float maxRatio = 0.3f;
                    float bx = 0;
                    float by = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touching = true;
                            // Each touch starts a new drag.
                            progress = 0;
                            // Start point of the drag. Moves are measured from here, not from the
                            // previous event.
                            bx = event.getX();
                            by = event.getY();
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            touching = false;
                            // The drag ends, so the check below leaves the list undimmed.
                            progress = 0;
                            if (!oldRefreshing) {

                                rec.setAlpha(1);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            float h = v.getHeight();
                            float xx = event.getX();
                            float yy = event.getY();
                            float dX = xx - bx;
                            float dY = yy - by;

                            // Straight-line distance, so a sideways drag counts as much as a
                            // vertical one. Example: height 1000 px and a 150 px drag give 150 /
                            // 1000 / 0.3 = 0.5; a 300 px drag gives 1 and triggers a refresh.
                            progress = (float) Math.sqrt((dX * dX + dY * dY)) / h / maxRatio;
                        }
                        // While a refresh is running, oldRefreshing is true, so the list's alpha
                        // is left to the animations in oldRefresh and oldUnrefresh.
                        if (!oldRefreshing) {
                            System.out.println("actual: " + progress);
                            // Clamped so that a drag longer than the threshold still maps to the
                            // same end alpha as a drag of exactly the threshold.
                            if (progress >= 1) {
                                progress = 1;
                            }
                            rec.setAlpha(MathUtils.map(progress, 0, 1, 1, 0));
                            if (progress >= 1) {
                                // oldRefresh sets oldRefreshing at once, so later move events in
                                // the same drag skip this block and the refresh fires only once
                                // per pull.
                                oldRefresh();
                                persoRefresh();
                            }
                        }
                        // Returning false leaves the event unconsumed, so the RecyclerView still
                        // scrolls as usual.
                        return false;
                    }

                });

                // Static flag recording that this process uses the gesture path instead of
                // SwipeRefreshLayout.
                old = true;
            }
            adapter = new MyAdapter(cards);
            rec.setAdapter(adapter);
            // The Handler is made on the main thread, so this task runs there 2000 ms after
            // create. hasBle's answer is stored in the static LE flag, which persoRefresh and
            // onRequestPermissionsResult read later to pick the same transport.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConnexionTransceiver.LE = BleConnection.hasBle(MainAct.this);
                    if (ConnexionTransceiver.LE) {
                        new BleConnectionV2(MainAct.this);
                        // init and discover are called through the static instance straight after
                        // construction.
                        BleConnectionV2.instance.init();
                        BleConnectionV2.instance.discover();

                    } else {
                        new BluetoothConnexion(MainAct.this);
                        // The classic path discovers through getInstance(context), not through the
                        // object just constructed.
                        BluetoothConnexion.getInstance(MainAct.this).discover();
                    }
                }
            }, 2000);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On a fresh create onCreate has just nulled this instance, so nothing happens. On a later
        // onStart, such as coming back from another screen, a running BLE discovery is stopped.
        if(BleConnectionV2.instance!=null)
        {
            BleConnectionV2.instance.stopDiscovery();
        }
    }

    public void initCards() {
        new CardSybelorFar(null, "Le Parc", "30360 Saint-Privat-des-Vieux", 5, 2, 3, 5f);
        new CardSybelorFar(null, "Parc de la tour vieille", "30100 Alès", 2, 1, 3, 4.5f);
        new CardSybelorFar(null, "Place de la comédie", "34000 Montpellier", 72, 3, 3, 2.5f);
        new CardSybelorFar(null, "Tour Eiffel", "75000 Paris", 730, 2, 5, 4.2f);
        // The array is empty, so the adapter's holder starts with no near or far cards, and
        // getAllCards yields only the spacer and the no-sybelor card.
        cards = new BasicCard[]{
        };
    }

    /**
     * Ends the classic connection and waits until the adapter is no longer discovering. It then
     * opens SybelorControl, passing the name, the location and the device under the extras
     * "SybelorName", "SybelorLoc" and "SybelorDevice".
     */
    public void connect(CardSybelorNear c, @Nullable String loc) {
        // Opening the control screen is a normal exit, so the process must survive this activity's
        // onDestroy.
        wantToBeKilled=false;
        Toast.makeText(getApplicationContext(), "Connexion au SYBELOR!", Toast.LENGTH_SHORT).show();
        Handler h = new Handler();
        h.post(() -> {
            BluetoothConnexion.getInstance().end();
            // The empty loop spins on the thread that posted the task until the adapter stops
            // discovering, so the intent is only built once discovery is no longer running.
            while (BluetoothAdapter.getDefaultAdapter().isDiscovering()){
            }
            Intent intent = new Intent(getApplicationContext(), SybelorControl.class);
            intent.putExtra("SybelorName", c.bleName);
            intent.putExtra("SybelorLoc", loc);
            intent.putExtra("SybelorDevice", c.device);
            runOnUiThread(()->
            {
                startActivity(intent);
                // overridePendingTransition must follow startActivity directly to apply to this
                // launch, so both stay in the same runnable.
                MainAct.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            });
        });
    }

    @Override
    protected void onDestroy() {
        // The kill runs before super.onDestroy, so in that case the normal teardown never happens
        // and every static connection object dies with the process.
        if(wantToBeKilled){
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    /**
     * Every position, view type and count is read from basics.getAllCards(), which builds a new
     * list on each call. The rows therefore always reflect the holder's current near and far
     * lists, plus the leading spacer and any trailing card.
     */
    public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public MainCardOrderHolder basics = new MainCardOrderHolder();


        MyAdapter(BasicCard[] bcs) {
            for (BasicCard b : bcs) {
                if (b instanceof CardSybelorFar) {
                    basics.addLastFar((CardSybelorFar) b);
                }
                // Near cards go through addLastNear, so a second card with the same device address
                // replaces the first rather than adding a row.
                if (b instanceof CardSybelorNear) {
                    basics.addLastNear((CardSybelorNear) b);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each branch casts the card at this position to the type its holder implies. This
            // holds only while getItemViewType and onCreateViewHolder agree on the same type
            // number.
            if (holder instanceof NearViewHolder) {
                NearViewHolder h = ((NearViewHolder) holder);
                CardSybelorNear c = (CardSybelorNear) basics.getAllCards().get(position);
                // A name starting with ":)" is shown without those two characters. Example:
                // ":)Alpha" shows "Alpha", and "Alpha" is shown unchanged.
                h.sybelorName.setText(c.bleName.startsWith(":)") ? c.bleName.substring(2) : c.bleName);
                h.rate.setNumStars(5);
                h.rate.setRating(c.rate);
                // Both the card layout and its connect button open the control screen for this
                // card with an empty location.
                h.rel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        connect(c, "");

                    }
                });
                Button btn = h.cv.findViewById(R.id.btn_conect);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        connect(c, "");

                    }
                });

                h.cv.setVisibility(c.visible ? View.VISIBLE : View.GONE);
            } else if (holder instanceof SpacerHolder) {
                SpacerHolder h = ((SpacerHolder) holder);
                CardSpacer c = (CardSpacer) basics.getAllCards().get(position);
                h.name.setText(c.name);
                h.cv.setVisibility(c.visible ? View.VISIBLE : View.GONE);
            } else if (holder instanceof FarViewHolder) {
                FarViewHolder h = ((FarViewHolder) holder);
                CardSybelorFar c = (CardSybelorFar) basics.getAllCards().get(position);
                // Example: distance 5, dispo 2 and dispoMax 3 give "5 km    |    Disponible : 2/3
                // |".
                h.distance.setText(c.distance + " km    |    " + "Disponible : " + c.dispo + "/" + c.dispoMax + "    |");
                h.shortName.setText(c.shortName);

                // Any dispo below 1, such as 0 free slots, colours the card with nondispo, and
                // anything else uses dispo.
                int dispoColor = getResources().getColor(c.dispo < 1 ? R.color.nondispo : R.color.dispo);
                h.cv.setCardBackgroundColor(dispoColor);

                h.city.setText(c.city);
                h.rate.setNumStars(5);
                h.rate.setRating(c.rate);
                h.res.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The reserve button shows a DateChoose dialog through the activity's
                        // fragment manager.
                        DateChoose d = DateChoose.newInstance();
                        d.show(getSupportFragmentManager(), "test");

                    }
                });
                h.cv.setVisibility(c.visible ? View.VISIBLE : View.GONE);
            } else if (holder instanceof NoSybelorHolder) {
                NoSybelorHolder h = (NoSybelorHolder) holder;
                CardNoSybelor c = (CardNoSybelor) basics.getAllCards().get(position);
                h.cv.setVisibility(c.visible ? View.VISIBLE : View.GONE);
            } else if (holder instanceof SearchHolder) {
                SearchHolder h = (SearchHolder) holder;
                // The search card is shown whatever the card's visible flag holds.
                h.cv.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Every holder this adapter creates extends CustomHolder, so the cast holds. Clearing
            // the animation stops a card animating after it has scrolled off.
            CustomHolder h = (CustomHolder) holder;
            h.clearAnim();
        }

        /**
         * Base for all five holders. cv is the CardView found under the id each subclass passes
         * in, and clearAnim and the visibility calls in onBindViewHolder use it.
         */
        public abstract class CustomHolder extends RecyclerView.ViewHolder {
            public CardView cv;

            public CustomHolder(View v, int id) {
                super(v);

                cv = v.findViewById(id);
            }

            public void clearAnim() {
                cv.clearAnimation();
            }
        }

        public class NearViewHolder extends CustomHolder {
            public TextView sybelorName;
            public RatingBar rate;
            public RelativeLayout rel;

            public NearViewHolder(View v) {
                // The near and far layouts both look up their card under the same cv3 id.
                super(v, R.id.cv3);

                sybelorName = v.findViewById(R.id.sybelor_name);
                rate = v.findViewById(R.id.rating);
                rel = v.findViewById(R.id.layid);
            }
        }

        public class FarViewHolder extends CustomHolder {
            public TextView shortName;
            public TextView city;
            public TextView distance;
            public Button res;
            public Button dest;
            public RatingBar rate;

            public FarViewHolder(View v) {
                super(v, R.id.cv3);

                shortName = v.findViewById(R.id.short_name);
                city = v.findViewById(R.id.city_name);
                distance = v.findViewById(R.id.distance);
                res = v.findViewById(R.id.btn_rsr);
                dest = v.findViewById(R.id.btn_navig);
                rate = v.findViewById(R.id.rating);
            }
        }

        public class SpacerHolder extends CustomHolder {
            public TextView name;

            public SpacerHolder(View v) {
                super(v, R.id.spacer_card);

                name = v.findViewById(R.id.spacer_text);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each view type number must match the value of BasicCard.type for that card: 1 near,
            // 2 far, 3 spacer, 4 search, 5 no-sybelor. Any other value returns null.
            switch (viewType) {
                case 1:
                    View v1 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_near, parent, false);
                    return new NearViewHolder(v1);
                case 2:
                    View v2 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_far, parent, false);
                    return new FarViewHolder(v2);
                case 3:
                    View v3 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_spacer, parent, false);
                    return new SpacerHolder(v3);
                case 4:
                    View v4 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_search, parent, false);
                    return new SearchHolder(v4);
                case 5:
                    View v5 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.card_nocooxy, parent, false);
                    return new NoSybelorHolder(v5);
                default:
                    return null;
            }

        }

        public class SearchHolder extends CustomHolder {
            public SearchHolder(View v) {
                super(v, R.id.card_search);
            }
        }

        public class NoSybelorHolder extends CustomHolder {
            public NoSybelorHolder(View v) {
                super(v, R.id.card_nocooxy);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The card's type value is used directly as the view type number that
            // onCreateViewHolder switches on.
            return basics.getAllCards().get(position).type.get();
        }

        @Override
        public int getItemCount() {
            // Never below 1, because getAllCards always puts the spacer first.
            return basics.getAllCards().size();
        }

    }

    /**
     * Sets oldRefreshing before anything else so the touch listener stops changing the list's
     * alpha. It then fades the progress bar in over 100 ms and dims the list from its current
     * alpha to 0.75 over 200 ms.
     */
    public void oldRefresh() {
        Log.i("Refresher", "refreshing");
        oldRefreshing = true;
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(100);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float f2 = (Float) animation.getAnimatedValue();
                pb.setAlpha(f2);
            }
        });
        pb.setVisibility(View.VISIBLE);
        ValueAnimator animRec1 = ValueAnimator.ofFloat(rec.getAlpha(), .75f);
        animRec1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float al = (Float) animation.getAnimatedValue();
                rec.setAlpha(al);
            }
        });
        animRec1.setDuration(200);
        animRec1.start();
        anim.start();
    }

    public void oldUnrefresh() {
        Log.i("Refresher", "UnRefreshing");

        // Reverse of oldRefresh: the progress bar fades out over 120 ms while the list returns
        // from its current alpha to full opacity.
        ValueAnimator anim = ValueAnimator.ofFloat(1, 0);
        anim.setDuration(120);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float f2 = (Float) animation.getAnimatedValue();
                pb.setAlpha(f2);
                // The last frame reports the end value 0, which is when the bar is taken out of
                // the layout.
                if (f2 == 0) {
                    pb.setVisibility(View.GONE);
                }
            }
        });
        ValueAnimator animRec = ValueAnimator.ofFloat(rec.getAlpha(), 1);
        animRec.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float al = (Float) animation.getAnimatedValue();
                rec.setAlpha(al);
            }
        });
        animRec.setDuration(120);
        animRec.start();
        anim.start();
        // Cleared as soon as the animations start, not when they end, so the touch listener may
        // change the alpha again during the fade.
        oldRefreshing = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent info) {
        super.onActivityResult(requestCode, resultCode, info);
        // Compares the request code with the value BTInitializer reports. When that request comes
        // back cancelled, the app is closed through killSafe.
        if (requestCode == BTInitializer.getInstance(null).getCurrentResult() && resultCode == RESULT_CANCELED) {
            killSafe();
        }
    }

    /**
     * Both flags are static, so they outlive one MainAct and carry over to the next instance in
     * the same process.
     */
    public static boolean old = false;
    public static boolean oldRefreshing = false;
    public SwipeRefreshLayout srl;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1011 with coarse location granted as the first permission continues.
        // Any other result, including another request code or empty arrays, closes the app through
        // killSafe.
        if (permissions.length != 0 && grantResults.length != 0 && requestCode == 1011
                && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // checkBt is called on whichever transport the LE flag chose in onCreate's delayed
            // task.
            if (ConnexionTransceiver.LE) {
                BleConnectionV2.instance.checkBt();

            } else BluetoothConnexion.getInstance().checkBt();
        } else {
            killSafe();
        }
    }

    /**
     * Marks the process for killing and finishes; the kill itself happens in onDestroy.
     */
    public void killSafe() {
        wantToBeKilled=true;
        this.finish();
    }

    public void persoRefresh() {
        if (srl != null) {
            // Hides the swipe spinner at once. The discovery started below carries on without it.
            srl.setRefreshing(false);
        }
        if (ConnexionTransceiver.LE)
        {
            Log.i("Perso Refresher", "Refreshing");
            // Null until onCreate's delayed task makes it, and that task discovers anyway.
            if (BleConnectionV2.instance != null) BleConnectionV2.instance.discover();

        } else {
            // The classic path passes this activity to getInstance, unlike the BLE path, which
            // needs an existing instance.
            BluetoothConnexion.getInstance(this).discover();

        }
    }

    @Override
    public void onRefresh() {
        // Rebinds the rows from the holder's current lists before a new discovery starts.
        adapter.notifyDataSetChanged();
        persoRefresh();
    }
}
