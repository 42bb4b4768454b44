/*
 * Stand-in for the maker's module com.calnolio.file, which no registry serves: typed file and
 * directory paths over java.nio.file.
 */
module com.calnolio.file {
    requires transitive com.calnolio.base;

    exports com.calnolio.file;
}
