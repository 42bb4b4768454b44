/*
 * Stand-in for the maker's module com.calnolio.http, which no registry serves: an HTTP client over
 * java.net.http.
 */
module com.calnolio.http {
    requires transitive com.calnolio.base;
    requires java.net.http;

    exports com.calnolio.http;
    exports com.calnolio.http.client;
}
