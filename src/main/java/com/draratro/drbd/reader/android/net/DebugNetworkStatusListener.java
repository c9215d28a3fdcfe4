/*
 * Writes verbose diagnostics when the network connection changes, all under the "NetworkStatus"
 * tag through LogAdapter.verbose. On connect it dumps whichever of the active network and Wi-Fi
 * details are non-null. On disconnect it writes a single line.
 */
package com.draratro.drbd.reader.android.net;

import static com.draratro.drbd.reader.android.support.LogAdapter.verbose;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.draratro.drbd.android.net.NetworkListener;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class DebugNetworkStatusListener implements NetworkListener {

	private static final String tag = "NetworkStatus";

	@Override
	public void onNetworkConnected(NetworkInfo networkInfo, WifiInfo wifiInfo) {
		// This switch skips building the long strings when logging is off; verbose still checks
		// its own flag afterwards.
		if( LogAdapter.loggingEnabled ) {
			if( networkInfo != null ) {
				verbose( tag, "active network: " + networkInfo );
				verbose( tag, "active network: type: " + networkInfo.getTypeName()
								+ ", state: " + networkInfo.getState() + "/" + networkInfo.getDetailedState()
								+ ", failover: " + networkInfo.isFailover()
								+ ", available: " + networkInfo.isAvailable() );
			}
			if( wifiInfo != null ) {
				verbose( tag, "Wi-Fi: " + wifiInfo );
				verbose( tag, "Wi-Fi: SSID: " + wifiInfo.getSSID()
								+ ", BSSID: " + wifiInfo.getBSSID()
								+ ", MAC: " + wifiInfo.getMacAddress()
								+ ", Supplicant state: " + wifiInfo.getSupplicantState()
								+ ", RSSI: " + wifiInfo.getRssi()
								+ ", Link speed: " + wifiInfo.getLinkSpeed() + "Mbps"
								+ ", Net ID: " + wifiInfo.getNetworkId() );
				// Maps the supplicant state to its detailed connection state, so both are visible
				// side by side.
				verbose( tag, "Wi-Fi: SSID: " + wifiInfo.getSSID()
								+ ", state=" + WifiInfo.getDetailedStateOf( wifiInfo.getSupplicantState() )
								+ ", supplicant_state: " + wifiInfo.getSupplicantState() );
			}
		}
	}

	@Override
	public void onNetworkDisconnected() {
		// Not gated by loggingEnabled; whether this appears depends only on LogAdapter's verbose
		// flag.
		verbose( tag, "Network disconnected." );
	}
}
