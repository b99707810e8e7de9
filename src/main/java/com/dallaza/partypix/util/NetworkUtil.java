/*
 * Joins the Wi-Fi named PartyPix and streams the current photo workflow's bytes to the configured
 * server. On the UI thread, connectWifiThenUpload asks the system for a Wi-Fi network and then
 * registers MyNetworkCallback. Newer APIs join by SSID, and older ones go through a saved
 * WifiManager configuration. When a network comes up, the callback sends the image through a
 * socket on that network and reports progress, success or an Errors value to the workflow; if none
 * comes up it reports NETWORK_UNAVAILABLE. The static managers are shared by the request, the
 * callback and isInPartyPixWifi.
 */
package com.dallaza.partypix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

import com.dallaza.partypix.PartyPix;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class NetworkUtil {

    /**
     * Set just before requestNetwork, so the callback can bind, unbind and unregister itself
     * through it.
     */
    private static ConnectivityManager connectivityManager;
    /**
     * Filled either by the legacy connect path or lazily by isInPartyPixWifi, whichever runs
     * first.
     */
    private static WifiManager wifiManager;

    /**
     * Checks network connection.
     * If not connected to PartyPix wifi, tries to connect first.
     *
     */
    public static void connectWifiThenUpload(PhotoWorkflow workflow) {
        Log.v(PartyPix.TAG, "[NetworkUtil.connectWifiThenUpload]");
        PartyPix.instance.runOnUiThread(() -> {

            NetworkRequest.Builder builder = new NetworkRequest.Builder();

            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // The default request demands trusted, internet-capable networks. Removing both lets
            // it match a local Wi-Fi with no internet access.
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            // Only API levels above Q use WifiNetworkSpecifier; Q itself takes the legacy
            // WifiConfiguration path.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                builder.setNetworkSpecifier(new WifiNetworkSpecifier.Builder()
                        .setSsid("PartyPix")
                        .build());
            } else {
                WifiConfiguration wifiConfig = new WifiConfiguration();
                // WifiConfiguration expects an ASCII SSID wrapped in double quotes; KeyMgmt.NONE
                // marks the network as open.
                wifiConfig.SSID = String.format("\"%s\"", "PartyPix");
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                wifiManager = (WifiManager) PartyPix.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);

                int netId = wifiManager.addNetwork(wifiConfig);
                // When addNetwork fails with -1, the saved entry with the same quoted SSID is
                // enabled instead. If no entry matches, nothing is switched, but the request below
                // is still made.
                if (netId <= -1) {
                    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                    for (WifiConfiguration item : configuredNetworks) {
                        if (item.SSID != null && item.SSID.equals("\"" + "PartyPix" + "\"")) {
                            // Disconnecting only when the address lies outside 10.0.x.x keeps an
                            // existing PartyPix connection from being dropped.
                            if(!isInPartyPixWifi())
                                wifiManager.disconnect();
                            wifiManager.enableNetwork(item.networkId, true);
                            wifiManager.reconnect();
                            break;
                        }
                    }
                } else {
                    if(!isInPartyPixWifi())
                        wifiManager.disconnect();
                    wifiManager.enableNetwork(netId, true);
                    wifiManager.reconnect();
                }
            }

            connectivityManager = (ConnectivityManager) PartyPix.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.requestNetwork(builder.build(), new MyNetworkCallback(workflow));
        });
    }

    public static boolean isInPartyPixWifi() {
        Log.v(PartyPix.TAG, "[NetworkUtil.isInPartyPixWifi]");
        if(wifiManager == null) {
            wifiManager = (WifiManager) PartyPix.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if(wifiManager == null) {
            return false;
        } else {
            int ip_address = wifiManager.getConnectionInfo().getIpAddress();
            byte[] ip_array = BigInteger.valueOf(ip_address).toByteArray();
            return ip_array.length > 3 && ip_array[2] == 0x00 && ip_array[3] == 0x0A;    // address in 10.0.x.x
        }
    }

    static class MyNetworkCallback extends ConnectivityManager.NetworkCallback {

        private PhotoWorkflow workflow;

        MyNetworkCallback(PhotoWorkflow workflow) {
            Log.v(PartyPix.TAG, "[MyNetworkCallback.constructor]");
            this.workflow = workflow;
        }

        @Override
        public void onAvailable(Network network) {
            boolean inPartyPixWifi = isInPartyPixWifi();
            Log.d(PartyPix.TAG, "[MyNetworkCallback.onAvailable] network available " + network + " inPartyPixWifi: " + inPartyPixWifi);

            // Binding the process is done only on PartyPix Wi-Fi. The upload socket itself is tied
            // to the network by its factory either way.
            if(inPartyPixWifi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(network);
            }
            workflow.getViewActivity().onWifiChanged(inPartyPixWifi);

            // A locked workflow still gets its Wi-Fi state reported and the callback unregistered,
            // but nothing is sent.
            if (!workflow.uploadLocked) {
                sendImageOverNetwork(network, workflow, inPartyPixWifi);
            } else {
                Log.d(PartyPix.TAG, "[MyNetworkCallback.onAvailable] workflow locked");
            }

            // Sending finishes synchronously above, so this runs afterwards. Unregistering makes
            // the request one-shot, and the null bind returns the process to default routing.
            if(connectivityManager != null){
                connectivityManager.unregisterNetworkCallback(this);
                connectivityManager.bindProcessToNetwork(null);
            }
        }

        @Override
        public void onUnavailable() {
            Log.e(PartyPix.TAG, "[MyNetworkCallback.onUnavailable] Network unavailable");
            // Fired when the request cannot be met; the workflow hears of it only through onError.
            workflow.onError(Errors.NETWORK_UNAVAILABLE);
            if(connectivityManager != null)
                connectivityManager.unregisterNetworkCallback(this);
        }
    }	//MyNetworkCallback

    /**
     * Connects to SettingsUtil's server address on port 1235 with an 8-second timeout. It uses the
     * given network's socket factory, so traffic goes over that network whatever the process
     * binding.
     */
    private static void sendImageOverNetwork(Network network, PhotoWorkflow workflow, boolean inPartyPixWifi) {
        Log.v(PartyPix.TAG, "[SocketConnectionUtil.sendImageOverNetwork] inPartyPixWifi? >" + inPartyPixWifi);
        String serverIP = SettingsUtil.getServerAddress();

        Socket serverSocket = null;
        try {
            Log.d(PartyPix.TAG, "[SocketConnectionUtil.sendImageOverNetwork] Trying to send to IP address " + serverIP);
            serverSocket = network.getSocketFactory().createSocket();
            serverSocket.connect(new InetSocketAddress(serverIP, 1235), 8000);

            // The inner catch tells a failed transfer (SENDING_FAILED) apart from a failed
            // connect, which is handled below. onUploadFinished(true) runs only after every byte
            // was written.
            try {
                // inner try because if fail, we want to close serverSocket in finally later
                sendImageOverSocket(serverSocket, workflow);
                workflow.onUploadFinished(true);
            } catch(IOException exc) {
                Log.e(PartyPix.TAG, "[SocketConnectionUtil.sendImageOverNetwork] Failed to transfer to IP address " + serverIP, exc);
                workflow.onError(Errors.SENDING_FAILED);
            }
        } catch(IOException exc) {
            Log.w(PartyPix.TAG, "[SocketConnectionUtil.sendImageOverNetwork] Failed to connect to IP address " + serverIP);
            // A failed connect counts as a missing server when on PartyPix Wi-Fi and as the wrong
            // network otherwise; only the wrong-network case also shows the failed-often dialog.
            workflow.onError(inPartyPixWifi ? Errors.COULD_NOT_FIND_SERVER : Errors.NOT_IN_PARTY_PIX_WIFI);
            if(!inPartyPixWifi)
                DialogUtil.showFailedOftenDialog();
        } finally {
            if(serverSocket != null) {
                try {
                    serverSocket.close();
                } catch(IOException exc) {
                    Log.w(PartyPix.TAG, "[SocketConnectionUtil.sendImageOverNetwork] Couldn't close serverSocket", exc);
                }
            }
        }
    }

    /**
     * Copies the combined workflow bytes to the socket in chunks of up to 4096 bytes and reports a
     * percentage after each chunk.
     */
    private static void sendImageOverSocket(Socket serverSocket, PhotoWorkflow workflow) throws IOException {
        Log.v(PartyPix.TAG, "[SocketConnectionUtil.sendImageOverSocket]");
        int numRead;

        byte[] buf = workflow.getCombinedByteArray();
        int totalLength = buf.length;

        Log.d(PartyPix.TAG, "[SocketConnectionUtil.sendImageOverSocket] Sending byte array with length of " + totalLength + " Bytes");

        DataOutputStream dos = new DataOutputStream(serverSocket.getOutputStream());
        ByteArrayInputStream stream = new ByteArrayInputStream(buf);

        // update Progressbar
        int progress = 0;
        byte[] bytes = new byte[4096];

        // Write our byte Array to the socket
        while ((numRead = stream.read(bytes)) > 0) {
            dos.write(bytes, 0, numRead);
            progress += numRead;
            // Example: 10000 bytes report 40, 81 and then 100. An empty array ends the loop at
            // once, so no division by a zero length happens.
            workflow.getViewActivity().onUploadProgress(progress * 100 / totalLength);
        }
        dos.flush();

        stream.close();
        // Closing a socket's output stream also closes the socket, before the caller's finally
        // block reaches it.
        dos.close();
    }
}
