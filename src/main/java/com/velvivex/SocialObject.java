/*
 * Turns a JSON response into a tree of Bundles: objects become nested Bundles, arrays become
 * Bundles keyed "0", "1" and so on, and every other value is stored as its toString text. A string
 * that is neither a JSON object nor an array raises SocialJSONException carrying the first parse
 * error and the raw text. The no-argument constructor gives an empty container that callers fill
 * with putFieldValue, and because it sets jsonObjIsNull to true, isValid returns false for it.
 */
package com.velvivex;

import android.os.Bundle;

import com.velvivex.exceptions.SocialJSONException;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialObject {
	/**
	 * jsonObjIsNull is assigned inside parse while the constructor runs, before jsonString and
	 * fromJson are set.
	 */
	Bundle values;
	String jsonString;
	Boolean fromJson;
	Boolean jsonObjIsNull;
	
	public static final String ARRAY = "array";
	
	public SocialObject (String json) {
		values = parse(json);
		jsonString = json;
		fromJson = true;
	}
	
	/**
	 * includeKeys filters only top-level keys: nested objects go through the unfiltered parse, and
	 * for a top-level array the filter is not used.
	 */
	public SocialObject (String json, String [] includeKeys) {
		values = parse(json, includeKeys);
		jsonString = json;
		fromJson = true;
	}
	
	public SocialObject () {
		values = new Bundle();
		jsonString = "";
		fromJson = false;
		jsonObjIsNull = true;
	}
	
	/**
	 * Method to check, the response was parsed properly without errors, such q: missing fields;
	 * @param errorFields keys that mark an error response
	 */
	public boolean isValid(String [] errorFields) {
		// Returns true only when no error key is present, the source string is not empty and JSON
		// was parsed. errorFields must not be null.
		return (!hasError(errorFields) && !SocialUtility.isEmpty(jsonString) && !jsonObjIsNull);
	}
	
	public Bundle getFieldsValues () {
		return values;
	}
	
	public void putFieldValue (String field, Bundle value) {
		values.putBundle(field, value);
	}
	
	public void putFieldValue (String field, String value) {
		values.putString(field, value);
	}
	
	public Bundle getFieldValueBundle (String key) {
		return values.getBundle(key);
	}
	
	public String getFieldValueString (String key) {
		return values.getString(key);
	}	
	
	/**
	 * Returns at the first error key found in values. An empty array gives false.
	 */
	public boolean hasError (String [] errorFields) {
		boolean res = false;
		for (String err : errorFields)
			if (values.containsKey(err)) {
				res = true;
				break;
			}
		
		return res;
	}
	
	/**
	 * A null or empty list includes every key. For example, with fields {"id"} the key "id" gives
	 * true and "name" gives false.
	 */
	private boolean isMustIncluded (String currentKey, String [] fields) {
		if (fields != null && fields.length > 0) {
			boolean inc = false;
			for (String key : fields) {
				if (currentKey.equals(key)) {
					inc = true;
					break;
				}
			}
			
			return inc;
		} else {
			return true;
		}
	}
	
	/**
	 * A top-level array becomes a Bundle keyed by index. For example, [{"a":1},"x"] becomes
	 * {"0":{"a":"1"},"1":"x"}.
	 */
	private Bundle createFirstFromArray(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		JSONObject obj = new JSONObject();
		obj.put(ARRAY, array);
		
		jsonObjIsNull = (obj == null);
		
		return createBundleFromJsonArray(array);
	}
	
	private Bundle parse(String json, String [] includeKeys)  {
		Bundle bundle; 
		try {
			JSONObject obj = new JSONObject(json);
			jsonObjIsNull = (obj == null);
			bundle = parse(obj, includeKeys);
		} catch (JSONException e) {
			// not a JSON object, try it as a JSON array
			try {
				bundle = createFirstFromArray(json);
			} catch (JSONException e1) {
				// The message joins the object-parse error with the raw JSON, and the array-parse
				// error e1 is dropped.
				throw new SocialJSONException(e.toString() + json);
			}
		}
		return bundle;
	}
	
	/**
	 * Convert json string into Bundle content. Results Bundle will have same structure like json.
	 */
	private Bundle parse(String json) {
		Bundle bundle; 
		try {
			JSONObject obj = new JSONObject(json);
			
			jsonObjIsNull = (obj == null);
			bundle = parse(obj);
		} catch (JSONException e) {
			// not a JSON object, try it as a JSON array
			try {
				bundle = createFirstFromArray(json);
			} catch (JSONException e1) {
				throw new SocialJSONException(e.toString() + json);
			}
		}
			
		return bundle;
	}
	
	private Bundle parse(JSONObject json, String [] includeKeys) {
		Bundle bundle; 
		if (json == null) 
			bundle = null;
		else {
			bundle = new Bundle();
				
			@SuppressWarnings("unchecked")
			Iterator <String> iterator = json.keys();
			String currentKey;
			    
			while (iterator.hasNext()) {
				currentKey = iterator.next();
				if (isMustIncluded(currentKey, includeKeys)) {
					Object o = json.opt(currentKey);
					doParseStep(bundle, o, currentKey);
				}
			}
		}
		return bundle;
	} 
	
	private Bundle parse(JSONObject json)  {
		Bundle bundle; 
		if (json == null) 
			bundle = null;
		else {
			bundle = new Bundle();
				
			@SuppressWarnings("unchecked")
			Iterator <String> iterator = json.keys();
			String currentKey;
			    
			while (iterator.hasNext()) {
				currentKey = iterator.next();
				Object o = json.opt(currentKey);
				doParseStep(bundle, o, currentKey);
			}
		}
		return bundle;
	}
	
	/**
	 * Objects and arrays recurse, and anything else becomes a string. For example, 5 becomes "5",
	 * true becomes "true", and a JSON null, which opt returns as JSONObject.NULL, becomes "null".
	 */
	private void doParseStep (Bundle bundle, Object o, String key) {
		if (o instanceof JSONObject) {
			bundle.putBundle(key, parse((JSONObject) o));
			
		} else if (o instanceof JSONArray) {			
			bundle.putBundle(key, createBundleFromJsonArray((JSONArray) o));
		} else
			bundle.putString(key, o.toString());
	}
	
	private Bundle createBundleFromJsonArray(JSONArray a) {
		Bundle bundle = new Bundle();
		for (int i=0; i < a.length(); i++) {
			Object o = a.opt(i);
			// The array index becomes the key, so element 2 is stored under "2".
			String key = String.valueOf(i);
			doParseStep(bundle, o, key);
		}
		
		return bundle;
	}
	
	public void showStructInLog() {
		SocialUtility.printStructureInLogs(values, 1);
	}
	
	public boolean containsKey(String key) {
		return values.containsKey(key);
	}
	
	public boolean hasValue(String key) {
		// A key counts as having a value only if it holds a non-empty Bundle or a non-empty
		// string. For example, "name":"" gives false, and so does a key that holds an empty object
		// or array.
		return !isEmpty() && containsKey(key) && (values.get(key) instanceof Bundle ? !((Bundle)values.get(key)).isEmpty() : !SocialUtility.isEmpty(values.getString(key)));
	}
	
	public boolean isEmpty() {
		return values.isEmpty();
	}
}
