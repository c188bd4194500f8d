package com.dorsavia.ibus.util;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service id cache.
 * Uses DNS names, and revers access.
 */
public class StringIdCache
   {
   //-------------------------
   // Internal Cache Class
   //-------------------------

   class Node
      {
      private Hashtable<String,Node> children;
      private final int id;
      private final int totalLen;
      private final Node parent;
      private final char[] token;

      public Node(Node parent, char[] token)
         {
         this.parent = parent;
         this.token = token;
         // Ids come from the shared counter, so an id is also the node's index in array. The root
         // is created first and gets id 1.
         this.id = counter.incrementAndGet();
         // Length of the full string up to this node. Example: tokens "a.", "b:", "c" give 2, 4
         // and 5.
         this.totalLen = parent==null? 0:parent.totalLen + token.length;
         synchronized(StringIdCache.this)
            {
            ensureCapacity(id);
            array[id] = this;
            }
         }

      public Node get(String token)
         {
         return children==null? null:children.get(token);
         }

      public Node getOrCreate(String token)
         {
         // The key stored in children is a fresh String built from the copied chars.
         char[] chars = token.toCharArray();
         token = new String(chars);
         Node res = children==null? null:children.get(token);
         // Lookup runs first without the lock, then again under this node's lock, so each token is
         // created once and gets one id.
         if (res==null) synchronized(this)
            {
            if (children==null) children = new Hashtable<>();
            else res = children.get(token);
            if (res==null) children.put(token,res = new Node(this,chars));
            }
         return res;
         }

      @Override
      public String toString()
         {
         if (totalLen==0) return "";
         char[] buf = new char[totalLen];
         Node cur = this;
         while (cur!=null)
            {
            // Each ancestor writes its token ending at its own totalLen, filling buf from the
            // right. Example: "c" at 4, "b:" at 2, "a." at 0.
            System.arraycopy(cur.token,0,buf,cur.totalLen-cur.token.length,cur.token.length);
            cur = cur.parent;
            }
         return new String(buf);
         }
      }

   //-------------------------
   // Private Members
   //-------------------------

   /** Limiting separator pattern. */
   private final Pattern sep;

   /** Id counter */
   private final AtomicInteger counter = new AtomicInteger();

   /** Nodes indexed by id. */
   private volatile Node[] array;

   /** Root node */
   private final Node root;

   //-------------------------
   // Constructor
   //-------------------------

   /** Constructor */
   public StringIdCache()
      {
      // Starts with 2^18 = 262144 slots and grows by doubling.
      this.array = new Node[1<<18];
      sep = Pattern.compile("[.:?&]");
      root = new Node(null,new char[0]);
      // Index 0 also maps to the root, besides its own id 1.
      this.array[0] = root;
      }

   //-------------------------
   // Public Methods
   //-------------------------

   /**
    * @return String for such an id, or null.
    */
   public String get(int id)
      {
      if (id<0 || id>= array.length) return null;
      Node node = array[id];
      return node==null? null:node.toString();
      }

   /**
    * @param s            Service name
    * @param add          If add is false, do not add unless already bound.
    * @return Service id, bound to such a name or -1 if does not exists.
    */
   public int getId(String s, boolean add)
      {
      if (add) return getOrCreateId(s);

      // Each token keeps its trailing separator (. : ? &), so "a.b" and "a:b" give different ids.
      Matcher m = sep.matcher(s);
      Node node = root;
      int cur = 0;
      while (m.find())
         {
         int pos = m.start();
         // Lookup never creates nodes; any missing prefix returns -1.
         node = node.get(s.substring(cur,pos+1));
         if (node==null) return -1;
         cur = pos+1;
         }
      // A trailing separator adds no empty last token. An empty string gives the root id 1.
      if (cur < s.length()) node = node.get(s.substring(cur));
      if (node==null) return -1;
      else return node.id;
      }

   /**
    * @return Service id, bound to such a name.
    */
   public int getOrCreateId(String s)
      {
      Matcher m = sep.matcher(s);
      Node node = root;
      int cur = 0;
      while (m.find())
         {
         int pos = m.start();
         node = node.getOrCreate(s.substring(cur,pos+1));
         cur = pos+1;
         }
      if (cur < s.length()) node = node.getOrCreate(s.substring(cur));
      return node.id;
      }

   /**
    * Ensure cache array size is enough.
    */
   void ensureCapacity(int id)
      {
      // Ids grow one at a time, so an id above twice the length means growth was skipped.
      if (id>array.length*2) throw new IllegalStateException();
      if (id>=array.length) synchronized(this)
         {
         // Rechecked under the lock so concurrent callers copy only once. array is volatile, so
         // readers see the new array.
         if (id>=array.length) array = Arrays.copyOf(array,array.length*2);
         }
      }
   }
