package cz.seldavik.teslahlas;

import java.net.URI;

/** Rules for the virtual-key step of the Tesla setup. */
final class TeslaSetup {
    static boolean canAddKey(boolean connected, boolean commandConsent, boolean hasVehicle, String url) {
        return connected && commandConsent && hasVehicle && validKeyUrl(url);
    }

    /**
     * Only Tesla's virtual-key link for a domain is accepted: https://tesla.com/_ak/&lt;domain&gt;,
     * with no user, port, query or fragment.
     */
    static boolean validKeyUrl(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && "tesla.com".equals(uri.getHost())
                    && uri.getRawUserInfo() == null && uri.getPort() == -1
                    && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && uri.getRawPath() != null
                    && uri.getRawPath().matches("/_ak/[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+");
        } catch (Exception invalid) {
            return false;
        }
    }

    private TeslaSetup() { /* utility */ }
}
