package com.torrato.ddz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * type selects one of three roles, and target must be the matching class or the cast throws
 * ClassCastException: 0 VoiceChatManager, 1 ConnectivityListener, other NetworkTypeTracker.
 */
public final class NetworkReceiver extends BroadcastReceiver {
    public final int type;
    public final Object target;

    public NetworkReceiver(int type, Object target) {
        super();
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (type) {
            case 0:
                ((VoiceChatManager) target).updateMicRoute();
                return;
            case 1:
                // Skips the sticky broadcast delivered at registration, so the listener only sees
                // later changes.
                if (!isInitialStickyBroadcast()) {
                    ConnectivityHooks.ConnectivityListener cl = (ConnectivityHooks.ConnectivityListener) target;
                    cl.accept(ConnectivityHooks.ConnectivityResolver.resolve(context, intent, cl.mode, cl.extra));
                }
                return;
            default: {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
                // 0 is kept when the network type cannot be determined
                int transport = 0;
                // The labeled block lets the permission failure and no-connection cases skip
                // classification and keep their value.
                resolve: {
                    if (cm != null) {
                        NetworkInfo info;
                        try {
                            info = cm.getActiveNetworkInfo();
                        } catch (SecurityException e) {
                            // Without network-state permission the lookup throws, and transport
                            // stays 0.
                            break resolve;
                        }
                        if (info == null || !info.isConnected()) {
                            // No active network, or one not connected, reports 1.
                            transport = 1;
                            break resolve;
                        }
                        // getType values: 0, 4 and 5 are the mobile types; 1 Wi-Fi; 6 WiMAX; 9
                        // Ethernet. Any other type reports 8.
                        switch (info.getType()) {
                            case 0:
                            case 4:
                            case 5:
                                // mobile connection: classify by subtype
                                switch (info.getSubtype()) {
                                    // Subtypes 1 and 2 (GPRS, EDGE) give 3. 18 (IWLAN) gives 2,
                                    // the same as Wi-Fi. 13 (LTE) gives 5.
                                    case 1:
                                    case 2:
                                        transport = 3;
                                        break;
                                    case 18:
                                        transport = 2;
                                        break;
                                    // These subtypes give 4. Subtype 16 is not listed, so it falls
                                    // to the default 6.
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        transport = 4;
                                        break;
                                    case 20:
                                        // NR (20) reports 9 only on API 29 and later. Earlier
                                        // levels keep transport at 0.
                                        if (MediaSupport.ApiLevels.sdkInt >= 29) {
                                            transport = 9;
                                        }
                                        break;
                                    case 13:
                                        transport = 5;
                                        break;
                                    default:
                                        transport = 6;
                                        break;
                                }
                                break;
                            case 1:
                                transport = 2;
                                break;
                            case 6:
                                transport = 5;
                                break;
                            case 9:
                                transport = 7;
                                break;
                            default:
                                transport = 8;
                                break;
                        }
                    }
                }
                int sdk = MediaSupport.ApiLevels.sdkInt;
                MediaSupport.NetworkTypeTracker tracker = (MediaSupport.NetworkTypeTracker) target;
                // Both LTE and WiMAX produce 5, so either takes this path on API 31 and later.
                if (sdk >= 31 && transport == 5) {
                    // the display-info callback refines the reported type
                    try {
                        // A null TelephonyManager throws NullPointerException on the next line,
                        // and the catch below handles it like any other RuntimeException.
                        TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
                        MediaSupport.TelephonyCallbackAdapter tcb = new MediaSupport.TelephonyCallbackAdapter(tracker);
                        tm.registerTelephonyCallback(context.getMainExecutor(), tcb);
                        tm.unregisterTelephonyCallback(tcb);
                    } catch (RuntimeException e2) {
                        // If the callback cannot be registered, 5 is reported unrefined, so the
                        // tracker still gets a value.
                        MediaSupport.NetworkTypeTracker.report(5, tracker);
                    }
                } else {
                    MediaSupport.NetworkTypeTracker.report(transport, tracker);
                }
                return;
            }
        }
    }
}
