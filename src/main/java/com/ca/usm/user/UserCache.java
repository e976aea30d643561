package com.ca.usm.user;

import com.ca.usm.common.Configuration;
import com.ca.usm.util.Cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps up to 50 users in a Cache keyed by user id, plus a map from each user's UUID bytes, turned
 * into a String, to that cache key so users can be found by UUID too. When the useridcasesensitive
 * setting is on at class load, ids are lowercased before every lookup, insert and delete. UUID
 * entries are dropped on remove, on clear, or lazily when a UUID lookup finds its user gone from
 * the cache.
 */
public class UserCache {

    public static final int USER_CACHE_SIZE = 50;
    private Cache cache = new Cache(USER_CACHE_SIZE);
    private Map<String,String> uuidIdMap = new ConcurrentHashMap<String, String>(50);
    
    public static boolean useridCaseSensitive=false;
    private static Object obj= new Object();
    static{
	synchronized(obj){
    // Read once when the class loads; later configuration changes are not seen.
    useridCaseSensitive=Configuration.isConfigurationEnabled("userdefaults", "useridcasesensitive");
	}
    }
    
    public User getUser(String userId) {
    	if(userId==null)
    		return null;
    	if(useridCaseSensitive)
    		return (User) cache.get(userId.toLowerCase());
    	else
    		return (User) cache.get(userId);
    }

    public User getUser(byte[] userUuid) {
        // addUser and remove turn the bytes into a String the same way, so the map keys match.
        String uuid = new String(userUuid);
        String userId = uuidIdMap.get(uuid);
        if (userId == null) { return null; }
        User user = getUser(userId);
        // the get checks if the user is still valid in usm cache
        // and removes from uuid map in case needed.
        // this saves us from rewriting the cache "get" to work for uuids
        if (user == null && userId != null) {
            // The user is gone from the cache, for example evicted, so the stale UUID entry is
            // dropped here instead of in the cache itself.
            uuidIdMap.remove(uuid);
        }
        return user;
    }
    
    public void addUser(String userId, User user) {
        // Null or blank ids are ignored; user must be non-null since its UUID is read below.
        if( userId == null || userId.trim().length() == 0) 
            return;
        String id = userId;
        if(useridCaseSensitive)
        		 id = userId.toLowerCase();
        
        cache.put(id, user);
        byte[] userUUID=(byte[])user.getUserUUID();
        if (userUUID != null) {
        	uuidIdMap.put(new String((byte [])user.getUserUUID()), id);
        }
    }

    public void remove(String userId){
    	String id = userId;
        if(useridCaseSensitive)
        		 id =userId.toLowerCase();
        // The UUID entry is removed only when the cache still held the user; otherwise a later
        // UUID lookup removes it.
        User user = (User) cache.delete(id);
        if(user != null && user.getUserUUID() != null) {
        	uuidIdMap.remove(new String((byte[]) user.getUserUUID()));
        }
    }
    
    public void clear() {
        // Swaps in a fresh Cache rather than emptying the existing one.
        cache = new Cache(USER_CACHE_SIZE);
        uuidIdMap.clear();
    }
}
