/*
 * Returns the client key, assembled from a character array on each call.
 */
package cz.dornetix.login;

class ClientCredentials {
    protected static String getClientKey() {
        return new String(new char[]{'Y', 'O', 'U', 'R', '_', 'C', 'L', 'I', 'E', 'N', 'T', '_', 'K', 'E', 'Y'});
    }
}
