/*
 * Stand-in for Realm's io.realm.RealmObject (Realm's native store cannot run on a desktop JVM).
 * Records are plain objects whose declared fields the stand-in Realm stores by name.
 */
package io.realm;

public abstract class RealmObject {
}
