/*
 * Immutable holder that pairs a resource object and its key with a display name, a status text and
 * an accessibility flag, each set once by the constructor.
 */
package com.solsaza.nexsanraid;

public class ResObjectInfo {
   public final Object key;
   public final String name;
   public final String status;
   public final Boolean accessible;
   public final Object resourceObject;
   
   public ResObjectInfo( Object key, Object resourceObject, String name, String status, Boolean accessible) {
      this.key = key;
      this.resourceObject = resourceObject;
      this.name = name;
      this.status = status;
      this.accessible = accessible;
   }
}
