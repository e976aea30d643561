package com.ca.usm.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 Size limited cache that evicts the least recently used entry when full.
 Access times are kept per key in a separate map.
 */
public class Cache extends ConcurrentHashMap {

        private int m_size_limit;
        private AtomicInteger m_size=new AtomicInteger(0); // not quite equivalent to super.size()
        private ConcurrentHashMap timestamps=new ConcurrentHashMap();

        private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        private Lock readLock   = readWriteLock.readLock();
        private Lock writeLock  = readWriteLock.writeLock();

        public Cache(int size)
        {
          super(size);
          m_size_limit = size;
        }

        //records the current time as the last access of the key
        private void update(Object key)
        {
          long milis=System.currentTimeMillis();
          timestamps.put(key,milis);
        }

        public Object delete(Object key)
        {
          if ( key == null )
          {
            return null;
          }
          if ( m_size.get() < 1)
          {
            return null;
          }

          timestamps.remove(key);
          Object ret = remove(key);
          if ( ret != null)
          {
            m_size.getAndDecrement();
          }
          return ret;


        }

        private Object delete()
        {

          if ( m_size.get() < 1)
          {
            return null;
          }
          //remove only one
          return delete(leastUsed());
        }


        //finds the key with the oldest timestamp
        private Object leastUsed()
        {
          if ( m_size.get() < 1)
          {
            return null;
          }

          //get collection of keys
          Object[] key = timestamps.keySet().toArray();

          if ( key.length > 0)
          {
            Long min = ( Long)timestamps.get(key[0]);
            Object minKey = key[0];

            for ( int i=1;i<key.length;i++)
            {
              Long time =  (Long)timestamps.get(key[i]);
              if ( null != time)
              {
                if ( null != min)
                {
                  if ( time.compareTo(min) < 0)
                  {
                    min=time;
                    minKey=key[i];
                  }
                }
              }
            }

            return minKey;
          }
          else
          {
            return null;
          }

        }

        public boolean containsKey(Object key)
        {
          boolean containsKey=false;
          writeLock.lock();
          try
          {
            if ( super.containsKey(key) )
            {
              containsKey = true;
            }
          }
          finally
          {
            writeLock.unlock();
          }
          return containsKey;
        }


        /* Maintains limited use cache on a least recenty used basis.
           Each get updates a timestamp.
           If the cache is not full when a put occurs it is added without any
           extra handling. If it is full it determines the oldest timestamp
           and removes it then adds the new ellemnt with a timestamp of now.
        */
        public Object put(Object key, Object val)
        {
          //cache cannot have null values or keys
          if ( (null == key) || (null == val ) )
          {
            return null;
          }
          Object oldval=null;

          writeLock.lock();
          try
          {
            oldval = super.get(key);

            if ( oldval != null || m_size.get() < m_size_limit)
            {
              super.put(key,val);
              update(key);
              if ( oldval == null)
              {
                m_size.getAndIncrement();
              }
            }
            else
            {
              delete();
              super.put(key,val);
              update(key);
              m_size.getAndIncrement();
            }
          }
          finally
          {
            writeLock.unlock();
          }

          return oldval;
        }

        /* Unlike the default class, get updates the timestamp of the entry
        */
        public Object get(Object key){

          writeLock.lock();

          try{
            Object ret = super.get(key);
            if ( ret == null)
            {
              return null;
            }

            update(key);
            return ret;
          }
          finally{
            writeLock.unlock();
          }
        }

        public void clear()
        {
          writeLock.lock();
          try
          {
            m_size.set(0);
            super.clear();
            timestamps.clear();
          }
          finally
          {
            writeLock.unlock();
          }
        }

}
