package com.ca.usm.util.seeddata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

class ReplacementsMap extends HashMap<String,String>
{
	//Returns true if key or UUID
	@Override
	public boolean containsKey(Object key)
	{
		if("__UUID_STR__".equals(key))
			return true;
		else
			return super.containsKey(key);
	}
	
	//Override keySet to also report __UUID_STR__
	@Override
	public Set<String> keySet()
	{
		Set<String> keys = new HashSet<String>(super.keySet());
		keys.add("__UUID_STR__");
		return keys;
	}
	
	//Override get to lazy load __UUID_STR__ only when requested
	@Override
	public String get(Object key)
	{
		// The key is always reported as present. Each lookup returns a new random UUID, so two
		// gets of it never match.
		if("__UUID_STR__".equals(key))
			return UUID.randomUUID().toString();
		else
			return super.get(key);
	}
}
