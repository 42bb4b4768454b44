/*
 * Stand-in for the maker's module com.calnolio.base, which no registry serves: only the members
 * that the updater calls, over the JDK.
 */
module com.calnolio.base {
    exports com.calnolio.base.collection.iterate;
    exports com.calnolio.base.collection.list;
    exports com.calnolio.base.collection.map;
    exports com.calnolio.base.collection.set;
    exports com.calnolio.base.crypto;
    exports com.calnolio.base.io;
    exports com.calnolio.base.io.bytes;
    exports com.calnolio.base.io.sugar;
    exports com.calnolio.base.io.zip;
    exports com.calnolio.base.misc;
    exports com.calnolio.base.sugar;
    exports com.calnolio.base.time;
}
