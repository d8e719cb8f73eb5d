// Stand-in for the hidden pre-Lollipop android.net.ProxyProperties, which android-all 15 no longer has.
package android.net;

/**
 * A manual proxy: host, port and the hosts that bypass it.
 */
public class ProxyProperties {

    private final String mHost;
    private final int mPort;
    private final String mExclusionList;

    public ProxyProperties(String host, int port, String exclusionList) {
        mHost = host;
        mPort = port;
        mExclusionList = exclusionList;
    }
}
