/*
 * Stand-in for the maker's module com.calnolio.program, which no registry serves: the program's
 * directories, its descriptors and their resources.
 */
module com.calnolio.program {
    requires transitive com.calnolio.file;

    exports com.calnolio.program;
}
