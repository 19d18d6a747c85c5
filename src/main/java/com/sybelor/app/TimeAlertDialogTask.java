package com.sybelor.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Waits in the background for a number of minutes, then broadcasts ACTION_SEND_ALERT.
 */
public class TimeAlertDialogTask extends AsyncTask<Integer, Void, Boolean> {

    private Context parent;
    private int last;
    public final static String ACTION_SEND_ALERT="com.sybelor.app.TimeAlertDialog";
    public TimeAlertDialogTask(Context parent){
        this.parent=parent;
    }


    @Override
    protected Boolean doInBackground(Integer... m) {
        long then=System.currentTimeMillis();

        // m must hold at least two values. When m[1] is above 3 the task returns false without
        // waiting, and onPostExecute sends nothing.
        if(m[1]>3)
            return false;
        last=m[1];
        // m[0] is the wait duration in minutes
        while((System.currentTimeMillis()-then)<=(m[0]*60*1000)){
            try{
                Thread.sleep(2000);
            }catch(Exception e){}
        }
        return true;
    }


    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (!aBoolean)
            return;
        Intent i= new Intent(ACTION_SEND_ALERT);
        parent.sendBroadcast(i);
        Log.i("TAGGII","onPostExecute: DOING THE CHANGE IN THE SCREEN");
    }

}
