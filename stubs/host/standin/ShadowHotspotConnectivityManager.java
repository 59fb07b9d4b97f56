// Stand-in for the phone's Wi-Fi joining a recording card's hotspot: a Robolectric shadow of ConnectivityManager
// (the tests that join a hotspot name it in @Config(shadows = ...)). A request for a Wi-Fi network whose
// specifier names the SSID and passphrase of a card in range with its hotspot on is answered with a network of
// its own, on which the phone has the loopback address; any other request stays unanswered, as on a phone.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(ConnectivityManager.class)
public class ShadowHotspotConnectivityManager extends ShadowConnectivityManager {
    @RealObject ConnectivityManager realManager;

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        super.requestNetwork(request, callback);
        if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) return;
        WifiNetworkSpecifier wifi = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        for (RecordingCard card : RecordingCard.IN_RANGE.values()) {
            if (card.hotspotOn() && card.ssid.equals(wifi.ssidPatternMatcher.getPath())
                    && ("\"" + card.password + "\"").equals(wifi.wifiConfiguration.preSharedKey)) {
                Network network = ShadowNetwork.newInstance(100 + card.mac.hashCode() % 100);
                LinkProperties properties = new LinkProperties();
                properties.addLinkAddress(new LinkAddress("127.0.0.1/8"));
                ShadowConnectivityManager shadow = shadowOf(realManager);
                shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                shadow.setLinkProperties(network, properties);
                new Handler(Looper.getMainLooper()).post(() -> callback.onAvailable(network));
                return;
            }
        }
    }
}
