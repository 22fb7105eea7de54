/*
 * Immutable record of a saved login: id, origin, username, password, creation time, a flagged
 * boolean and a last-use time. The five-argument constructor sets flagged to false and usedAt to
 * 0.
 */
package app.webbridge;

public final class Credential {
   public final String id;
   public final String origin;
   public final String username;
   public final String password;
   public final long createdAt;
   public final boolean flagged;
   public final long usedAt;

   public Credential(String id, String origin, String username, String password, long createdAt) {
      this(id, origin, username, password, createdAt, false, 0L);
   }

   public Credential(String id, String origin, String username, String password, long createdAt, boolean flagged, long usedAt) {
      this.id = id;
      this.origin = origin;
      this.username = username;
      this.password = password;
      this.createdAt = createdAt;
      this.flagged = flagged;
      this.usedAt = usedAt;
   }
}
