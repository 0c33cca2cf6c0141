/*
 * Links a watch peer, over an accessory-service socket, to the app's first saved lock. At
 * construction it starts a main-looper poll that waits for bauerDeviceManager. It then collects
 * the saved devices, keeps the first as lock and pushes its JSON state on each emission or watched
 * property change. A connection request is accepted only after the peer's key equals this app's
 * signing public key. That stores the socket in mConnectionHandler, which sendData needs and
 * connection loss clears. Received text goes through addMessage, which logs it and turns
 * "lock"/"unlock" into calls on the first saved device.
 */
package com.brimemex.lock.wearables.samsung

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.databinding.Observable
import com.brimemex.lock.BR
import com.brimemex.lock.bauerDeviceManager
import com.brimemex.lock.ble.device.Lock
import com.samsung.android.sdk.SsdkUnsupportedException
import com.samsung.android.sdk.accessory.SA
import com.samsung.android.sdk.accessory.SAAgentV2
import com.samsung.android.sdk.accessory.SAAuthenticationToken
import com.samsung.android.sdk.accessory.SAPeerAgent
import com.samsung.android.sdk.accessory.SASocket
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.cert.CertificateFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AccessoryProvider(private var mContext: Context) : SAAgentV2(
    TAG, mContext, SASOCKET_CLASS
) {
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so that thread must have
     * one, and addMessage's work runs there.
     */
    var mHandler = Handler()
    /**
     * Non-null only between a successful connection response and onServiceConnectionLost, and
     * while null sendData silently drops everything.
     */
    private var mConnectionHandler: ServiceConnection? = null
    val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Set from the collector's latest non-empty emission and stays null until the first one.
     */
    var lock : Lock? = null

    init {
        // Started before SA initialization, so the poll keeps running even if initialization fails
        // and releaseAgent is called.
        startHeartbeatTimer()

        val mAccessory = SA()
        try {
            mAccessory.initialize(mContext)
        } catch (e1: SsdkUnsupportedException) {
            processUnsupportedException(e1)
        } catch (e2: Exception) {
            e2.printStackTrace()
            releaseAgent()
        }
    }

    // Checks every second for the device manager and starts collecting the saved devices once it is available
    private fun startHeartbeatTimer() {
        var init = false
        var collector: Job? = null
        val handler = Handler(Looper.getMainLooper())
        // A single callback instance is shared by every collected lock, which lets the
        // remove-then-add below avoid double registration.
        val callback = object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                // Resend the lock state when one of these data-binding properties changes
                when (propertyId) {
                    BR.connected, BR.lastStatusLocked, BR.name -> {
                        // If lock is null, toString on the null JSON yields the text "null", and
                        // that is what gets sent.
                        sendData(lock?.toJson().toString())
                    }
                }
            }
        }
        handler.post(object : Runnable {
            override fun run() {
                // Per tick, the first tick that sees a manager launches one collector, and later
                // ticks skip it because init is set.
                if (bauerDeviceManager != null) {
                    if (!init) {
                        init = true
                        collector = scope.launch {
                            bauerDeviceManager?.savedBauerDevices?.collect {
                                // An empty list keeps the previous lock and its callback
                                // registration.
                                if (it.isNotEmpty()) {
                                    // Throws ClassCastException if the first saved device is not a
                                    // Lock.
                                    lock = it.first() as Lock
                                    lock?.data?.removeOnPropertyChangedCallback(callback)
                                    lock?.data?.addOnPropertyChangedCallback(callback)
                                    sendData(lock?.toJson().toString())
                                }
                            }
                        }
                    }
                }
                // If the manager later disappears, the collector is cancelled and init reset, so a
                // reappearing manager gets a fresh collector on the next tick.
                if (bauerDeviceManager == null) {
                    init = false
                    collector?.cancel()
                }

                // Reposts itself every 1000 ms, and nothing in this class removes it.
                handler.postDelayed(this, 1000)
            }
        })
    }

    override fun onFindPeerAgentsResponse(peerAgents: Array<SAPeerAgent>, result: Int) {
        Log.d(TAG, "onFindPeerAgentResponse : result =$result")
    }

    override fun onServiceConnectionRequested(peerAgent: SAPeerAgent) {
        this.addMessage("Received: ", "Connection requested")
        // Accepted in onAuthenticationResponse, once the watch's certificate matches this app's
        this.authenticatePeerAgent(peerAgent)
    }

    override fun onServiceConnectionResponse(
        peerAgent: SAPeerAgent,
        socket: SASocket,
        result: Int
    ) {
        if (result == SAAgentV2.CONNECTION_SUCCESS) {
            // The SDK builds sockets from SASOCKET_CLASS passed to the superclass, so this cast
            // expects that ServiceConnection type.
            this.mConnectionHandler = socket as ServiceConnection
            // Sends the current state right away instead of waiting for the next property change.
            lock?.let { sendData(it.toJson().toString()) }
        } else if (result == SAAgentV2.CONNECTION_ALREADY_EXIST) {
            Log.e(TAG, "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST")
        }
    }

    override fun onError(peerAgent: SAPeerAgent, errorMessage: String, errorCode: Int) {
        super.onError(peerAgent, errorMessage, errorCode)
    }

    override fun onAuthenticationResponse(
        peerAgent: SAPeerAgent,
        authToken: SAAuthenticationToken,
        error: Int
    ) {
        // 1548: certificate authentication, 1547: no authentication
        if (authToken.authenticationType == 1548) {
            // Replaces the stored context with the application context before reading the package
            // signature.
            mContext = applicationContext
            val appPublicKey = getApplicationCertificate(mContext)
            // The peer's key must equal the public key of this app's signing certificate
            var matched = false
            // The !! throws if the certificate could not be read. A null key or a length mismatch
            // leaves matched false, and the loop checks every byte without breaking early.
            if (authToken.key != null && authToken.key.size == appPublicKey!!.size) {
                matched = true
                for (i in authToken.key.indices) {
                    if (authToken.key[i] != appPublicKey[i]) {
                        matched = false
                    }
                }
            }
            // A peer that does not match is neither accepted nor rejected here.
            if (matched) {
                Log.d(TAG, "onAuthenticationResponse : authentication is matched")
                acceptServiceConnectionRequest(peerAgent)
                this.addMessage("Received: ", "Authentication successful")
            }
        } else if (authToken.authenticationType == 1547) {
            Log.e(TAG, "onAuthenticationResponse : CERT_TYPE(NONE)")
        }
    }

    /**
     * Each call starts its own thread, so the order of several quick sends is not guaranteed, and
     * only IOException is caught.
     */
    fun sendData(data: String) {
        mConnectionHandler?.let { connection ->
            Thread {
                try {
                    // Always sends on the channel at index 0 as the string's platform-default byte
                    // encoding.
                    connection.send(getServiceChannelId(0), data.toByteArray())
                    this.addMessage("Sent: ", data)
                } catch (e: IOException) {
                    e.printStackTrace()
                    this.addMessage("Exception: ", e.message)
                }
            }.start()
        }
    }

    inner class ServiceConnection : SASocket(ServiceConnection::class.java.name) {

        override fun onServiceConnectionLost(reason: Int) {
            mConnectionHandler = null
            this@AccessoryProvider.addMessage("Received: ", "Connection terminated")
        }

        override fun onReceive(channelId: Int, data: ByteArray) {
            // Drops data that arrives after the connection was cleared.
            if (mConnectionHandler == null) {
                return
            }
            this@AccessoryProvider.addMessage("Received: ", String(data))
        }

        override fun onError(channelId: Int, errorMessage: String, errorCode: Int) {
        }
    }

    /**
     * Type 4 only recommends an update and returns false, types 0 and 1 release the agent, and
     * every other type returns true.
     */
    private fun processUnsupportedException(e: SsdkUnsupportedException): Boolean {
        var isOsUpdateRequired = true
        e.printStackTrace()
        when (e.type) {
            0, 1 -> releaseAgent()
            2 -> Log.e(TAG,"You need to install Samsung Accessory SDK to use this application.")
            3 -> Log.e(TAG,"You need to update Samsung Accessory SDK to use this application.")
            4 -> {
                Log.e(TAG,"We recommend that you update your Samsung Accessory SDK before using this application.")
                isOsUpdateRequired = false
            }
            else -> {}
        }
        return isOsUpdateRequired
    }

    /**
     * The lock/unlock match looks only at data, never the prefix, so a "Sent: " or exception
     * message equal to "lock" would also act.
     */
    private fun addMessage(prefix: String, data: String?) {
        val strToUI = prefix + data
        mHandler.post {
            Log.i("CUSTOM MESSAGE", strToUI)

            // Incoming "lock"/"unlock" commands are applied to the first saved device
            when(data?.lowercase()) {
                "lock" -> {
                    // Re-reads the current saved list rather than the lock field, so it works
                    // before the collector has run.
                    bauerDeviceManager?.savedBauerDevices?.value?.firstOrNull()?.let {
                        (it as Lock).lock()
                    }
                }
                "unlock" -> {
                    bauerDeviceManager?.savedBauerDevices?.value?.firstOrNull()?.let {
                        (it as Lock).unlock()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "AccessoryProvider(P)"
        private val SASOCKET_CLASS = ServiceConnection::class.java
        /**
         * Returns the encoded public key of the first signing certificate. It returns null for a
         * null context, missing package info, no signatures or a caught exception.
         */
        private fun getApplicationCertificate(context: Context?): ByteArray? {
            val appContext = context ?: return null
            val packageName = appContext.packageName
            var cert: ByteArray? = null
            val packageInfo: PackageInfo?
            try {
                packageInfo = appContext.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                )
                if (packageInfo == null) {
                    return null
                }
                val signatures = packageInfo.signatures
                if (signatures != null) {
                    val x509 = CertificateFactory.getInstance("X.509")
                        .generateCertificate(ByteArrayInputStream(signatures[0].toByteArray()))
                    cert = x509.publicKey.encoded
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: java.security.cert.CertificateException) {
                e.printStackTrace()
            } catch (e: javax.security.cert.CertificateException) {
                e.printStackTrace()
            }
            return cert
        }
    }
}
