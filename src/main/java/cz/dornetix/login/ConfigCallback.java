package cz.dornetix.login;

/**
 * Told by LoginManager when a fetch of the service configuration ends.
 */
interface ConfigCallback {
    /**
     * True when some configuration, fetched or cached, is available afterwards.
     */
    void onResult(boolean configured);
}
