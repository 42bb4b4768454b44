/*
 * Stand-in for the maker's module SingleInstance, which no registry serves: one instance per
 * directory across processes, through a lock file and a loopback socket.
 */
module SingleInstance {
    exports com.calnolio.singleinstance;
    exports com.calnolio.singleinstance.lock;
}
