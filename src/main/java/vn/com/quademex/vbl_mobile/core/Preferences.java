/*
 * Reads and writes single values in one private SharedPreferences file named by KEY, fetched from
 * the application context on every call. Each getter returns a fallback (null or false) when the
 * value is absent or reading throws. Each writer commits synchronously and returns commit's
 * result, or false if an exception occurs. Integers use Integer.MIN_VALUE as the stored form of
 * null, so put(name, null) and getInt agree on that marker.
 */
package vn.com.quademex.vbl_mobile.core;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static String KEY = "SHS_SHARED";

    /**
     * Returns the raw stored object whatever its type, or null when absent, so the caller must
     * cast it.
     */
    public static Object get(String name){
        SharedPreferences preferences = YApp.getContext().getSharedPreferences(KEY,Context.MODE_PRIVATE);
        Object value = null;
        try {
            value = preferences.getAll().get(name);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return value;
    }

    public static String getString(String name){
        SharedPreferences preferences = YApp.getContext().getSharedPreferences(KEY,Context.MODE_PRIVATE);
        String value = null;
        try {
            // If the name holds a value of another type, getString throws ClassCastException; the
            // catch turns that into a null result.
            value = preferences.getString(name,null);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return value;
    }

    public static boolean getBoolean(String name){
        SharedPreferences preferences = YApp.getContext().getSharedPreferences(KEY,Context.MODE_PRIVATE);
        boolean value =  false;
        try {
            value = preferences.getBoolean(name,false);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return value;
    }

    public static Integer getInt(String name){
        SharedPreferences preferences = YApp.getContext().getSharedPreferences(KEY,Context.MODE_PRIVATE);
        Integer value = null;
        try {
            // Integer.MIN_VALUE marks a missing or null value
            int val = preferences.getInt(name, Integer.MIN_VALUE);
            value = val == Integer.MIN_VALUE ? null : val;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return value;
    }


    public static boolean put(String name , String value){
        SharedPreferences preferences = YApp.getContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        boolean result = false;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(name, value);
            // commit writes synchronously and returns true only when the change reached storage.
            result = editor.commit();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    public static boolean remove(String name){
        SharedPreferences preferences = YApp.getContext().getSharedPreferences(KEY,Context.MODE_PRIVATE);
        boolean result = false;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(name);
            result = editor.commit();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the string writer, this one ignores failures without printing them and simply returns
     * false.
     */
    public static boolean put(String name , boolean value){
        SharedPreferences preferences = YApp.getContext().getSharedPreferences(KEY,Context.MODE_PRIVATE);
        boolean result = false;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(name, value);
            result = editor.commit();
        }catch (Exception ignored){

        }
        return result;
    }


    public static boolean put(String name , Integer value){
        SharedPreferences preferences = YApp.getContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        boolean result = false;
        // A null Integer is stored as Integer.MIN_VALUE, which getInt turns back into null.
        // Storing the real value Integer.MIN_VALUE therefore also reads back as null.
        value = value == null ? Integer.MIN_VALUE : value;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(name, value);
            result = editor.commit();
        }catch (Exception ignored){

        }
        return result;
    }
}
