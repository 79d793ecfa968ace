/*
 * Schedules named broadcast alarms through AlarmManager and keeps a copy of each one in a
 * serialized HashMap in a private app file, so rescheduleAllAlarms can set them again later. Each
 * public static method builds a fresh AlarmCache, loads the file, changes the map and writes it
 * back, so no map is kept between calls. Every broadcast Intent is the action plus the package
 * name as category, with request code 0. As a result, add, cancel and reschedule for one action
 * all address the same PendingIntent.
 */
package net.renmenex.OneSpeak.Tool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.HashMap;

import net.renmenex.OneSpeak.OneSpeakHelper;

public final class AlarmCache {
	private static final String CACHE_FILE_NAME = "__#onespeak_alarm_cache__.dat";
	
    /**
     * Null until loadAlarms or resetAlarms runs. storeAlarmInfo, forgetAlarm and rescheduleAlarms
     * rely on one of them having run first.
     */
    private HashMap<String, OneSpeakAlarmInfo> alarms = null;

    private final void resetAlarms(){
        alarms = new HashMap<String, OneSpeakAlarmInfo>();
    }

	private void loadAlarms(Context context){
        File file = context.getFileStreamPath(CACHE_FILE_NAME);
        // A missing file gives an empty map without opening any stream.
        if(!file.exists()){
            resetAlarms();
            return;
        }
        
        FileInputStream fis = null;
        try{
            fis = context.openFileInput(CACHE_FILE_NAME);
            ObjectInputStream ois = new ObjectInputStream(fis);
            readAlarms(ois);
            ois.close();
        }catch(Exception e){
            // a broken cache file is closed, discarded and replaced by an empty map
            e.printStackTrace();
            try{
                if(fis != null) fis.close();
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
            context.deleteFile(CACHE_FILE_NAME);
            resetAlarms();
        }
    }
    
	@SuppressWarnings("unchecked")
    private final void readAlarms(ObjectInputStream stream)
    		throws OptionalDataException, ClassNotFoundException, IOException {
        // The generic cast is unchecked. A stored object that is not a HashMap throws
        // ClassCastException, which loadAlarms catches like any other read failure.
        alarms = (HashMap<String, OneSpeakAlarmInfo>)stream.readObject();
    }
    
    private void saveAlarms(Context context){
        FileOutputStream fos = null;
        try{
            // MODE_PRIVATE truncates the file and rewrites the whole current map. If writing fails
            // partway, the next loadAlarms cannot read the file and discards it.
            fos = context.openFileOutput(CACHE_FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(alarms);
            oos.flush();
            oos.close();
        }catch(Exception e){
            e.printStackTrace();
            try{
                if(fos != null) fos.close();
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
        }
    }
    
    public final static void addAlarm(Context context, String action, Bundle extras, long interval){
    	OneSpeakHelper.logDebug("[Alarm] add:" + action);
        // ELAPSED_REALTIME counts from boot, so the trigger is relative: for example,
        // elapsedRealtime 10000 plus interval 60000 gives 70000. This non-WAKEUP type does not
        // wake a sleeping device; the alarm goes off when the device next wakes.
        long triggerAtMillis = SystemClock.elapsedRealtime() + interval;
        Intent it = new Intent(action);
        it.addCategory(context.getApplicationContext().getPackageName());
        if(extras != null)
        	it.putExtras(extras);
        // A PendingIntent with the same action, category and request code is reused, and
        // FLAG_UPDATE_CURRENT replaces its extras. set() then replaces the earlier alarm, so one
        // action has at most one pending alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, sender);
        AlarmCache ac = new AlarmCache();
        ac.loadAlarms(context);
        // The cache entry is keyed by action, so adding the same action again overwrites its
        // stored info.
        ac.storeAlarmInfo(action, extras, triggerAtMillis);
        ac.saveAlarms(context);
    }
    
    private final void storeAlarmInfo(String action, Bundle extras, long triggerAtMillis){
    	OneSpeakAlarmInfo ai = new OneSpeakAlarmInfo();
        if(extras != null){
        	for(String key : extras.keySet()){
        		// Only values Bundle can return as Serializable are kept; getSerializable gives
        		// null for other extra types.
        		Serializable s = extras.getSerializable(key);
        		ai.extras.put(key, s);
        	}
        }
        ai.triggerAtMillis = triggerAtMillis;
        // Recorded on the same clock as triggerAtMillis, so rescheduleAlarms can detect that the
        // clock restarted.
        ai.setAtMillis = SystemClock.elapsedRealtime();
        alarms.put(action, ai);
    }
    
    public final static void cancelAlarm(Context context, String action){
        Intent it = new Intent(action);
        it.addCategory(context.getApplicationContext().getPackageName());
        // Extras are left out because PendingIntent matching ignores them, so this still finds the
        // PendingIntent addAlarm registered for the action.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        removeAlarm(context, action);
    }
    
    /**
     * Only drops the cache entry and does not cancel the system alarm; cancelAlarm does both.
     */
    public final static void removeAlarm(Context context, String action){
    	OneSpeakHelper.logDebug("[Alarm] remove:" + action);
        AlarmCache ac = new AlarmCache();
        ac.loadAlarms(context);
        ac.forgetAlarm(action);
        ac.saveAlarms(context);
    }

    private final void forgetAlarm(String action){
    	alarms.remove(action);
    }

    /**
     * Sets every cached alarm again at its stored trigger time; a time already in the past, or one
     * from before a reboot that restarted the clock, makes it fire at once.
     */
    public final static void rescheduleAllAlarms(Context context){
    	AlarmCache ac = new AlarmCache();
    	ac.loadAlarms(context);
    	ac.rescheduleAlarms(context);
    }
    
    private final void rescheduleAlarms(Context context){
    	AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	// Entries are not removed here, so each one stays cached and is set again on every call
    	// until removeAlarm drops it.
    	for(String action : alarms.keySet()){
    		OneSpeakAlarmInfo ai = alarms.get(action);
        	OneSpeakHelper.logDebug("[Alarm] retry:" + action);
    		Intent it = new Intent(action);
    		it.addCategory(context.getApplicationContext().getPackageName());
    		for(String key : ai.extras.keySet()){
    			Serializable s = ai.extras.get(key);
    			it.putExtra(key, s);
    		}
    		PendingIntent pi = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
    		long now = SystemClock.elapsedRealtime();
    		// A setAtMillis greater than now means the clock restarted. For example, set at 500000
    		// and now 20000 after a reboot, so it fires at 20000. Without a reboot, set at 500000
    		// with trigger 560000 and now 530000 keeps 560000.
    		alarmMgr.set(AlarmManager.ELAPSED_REALTIME, ai.setAtMillis > now ? now : ai.triggerAtMillis, pi);
    	}
    }
}
