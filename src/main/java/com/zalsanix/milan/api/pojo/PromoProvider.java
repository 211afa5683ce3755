/*
 * Holds the active promo as a lazily built singleton that the init parser updates through
 * set_promo. set_promo replaces the id, the host and the active flag in one synchronized call; the
 * flag follows the id.
 */
package com.zalsanix.milan.api.pojo;

/**
 * The promotion the init request answered with. While a promo is active its id replaces the
 * configured campaign id, and a non-empty server host replaces the API host (see UrlUtil).
 * PromoProviderXmlParser fills the single instance.
 */
public class PromoProvider {

    private static PromoProvider instance;

    private boolean _promo = false;
    private String _id;
    /** Never null, so UrlUtil can compare it while a promo is active. */
    private String _server_host = "";

    /**
     * Synchronized, so two threads calling at once still get one instance.
     */
    public static synchronized PromoProvider getInstance() {
        if (instance == null) instance = new PromoProvider();
        return instance;
    }

    public boolean hasPromo() {
        return _promo;
    }

    public String getId() {
        return _id;
    }

    public String get_server_host() {
        return _server_host;
    }

    /**
     * Replaces the promo state at once; a null id ends the promo.
     */
    public synchronized void set_promo(String id, String serverHost) {
        _id = id;
        // A null host becomes "", so get_server_host never returns null.
        _server_host = (serverHost == null) ? "" : serverHost;
        // For example, set_promo("12", null) makes hasPromo true with host "", and set_promo(null,
        // "x") makes it false.
        _promo = (id != null);
    }
}
