// Stand-in for Realm's io.realm.RealmObject: the base of the objects the in-memory Realm stand-in keeps.
package io.realm;

public abstract class RealmObject {
}
