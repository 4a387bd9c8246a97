/*
 * Static helpers that read and write single string or int values in a private SharedPreferences
 * file named by path. Every call reopens that file and stores it in the shared static field.
 * Writes use commit, which saves synchronously before it returns.
 */
package com.evvinex.zhjs.help;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

@SuppressLint("WorldReadableFiles")
public class SharedPreferencesHelp {
	/**
	 * Each method overwrites this field, so it always refers to the file used by the most recent
	 * call.
	 */
	public static SharedPreferences preferences;
	
	public static String OpenDataString(Context context, String path , String key, String Default){ 
		preferences = context.getSharedPreferences(path, Context.MODE_PRIVATE); 
		// Returns Default when key has no stored value.
		return preferences.getString(key, Default); 
	} 
	
	public static int OpenDataInt(Context context, String path , String key, int Default){ 
		preferences = context.getSharedPreferences(path, Context.MODE_PRIVATE); 
		return preferences.getInt(key, Default); 
	} 
	public static void saveDataString(Context context,String path ,String key, String values){ 
		preferences = context.getSharedPreferences(path, Context.MODE_PRIVATE); 
		Editor ed = preferences.edit(); 
		ed.putString(key, values); 
		// Because commit is synchronous, a read made right after this call sees the new value.
		ed.commit(); 
	} 
	
	public static void saveDataInt(Context context,String path ,String key, int value){ 
		preferences = context.getSharedPreferences(path, Context.MODE_PRIVATE); 
		Editor ed = preferences.edit(); 
		ed.putInt(key, value); 
		ed.commit(); 
	} 
	
	public static void DeleteDataString(Context context,String path ,String key, String values){ 
		preferences = context.getSharedPreferences(path, Context.MODE_PRIVATE); 
		Editor ed = preferences.edit(); 
		// clear() removes every entry stored in the file named by path.
		ed.clear();
		ed.commit(); 
	} 
	
	public static void DeleteDataInt(Context context,String path ,String key, int Default){ 
		preferences = context.getSharedPreferences(path, Context.MODE_PRIVATE); 
		Editor ed = preferences.edit(); 
		ed.clear();
		ed.commit(); 
	} 

}
