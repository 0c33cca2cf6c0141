/*
 * Stand-in for Samsung's accessory SDK, a device framework that is not rebuilt (see README,
 * "Stand-ins"): it lets an agent run in this process. The caller that plays the watch makes an
 * SAPeerAgent with the public key of the certificate that the watch app is signed with, asks
 * through the phone's context to connect (the framework's broadcast reaches the agent that the app
 * registers), receives what the agent sends and sends it data back.
 */
package com.samsung.android.sdk.accessory

import android.content.Context
import android.content.Intent
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

class SA {
    // The framework is taken to be present on this device
    fun initialize(context: Context) {}
}

class SAAuthenticationToken(val authenticationType: Int, val key: ByteArray?)

/**
 * The watch side of a connection; [publicKey] is its signing certificate's public key (null: none).
 */
class SAPeerAgent(internal val publicKey: ByteArray? = null) {
    internal var socket: SASocket? = null

    /** What the agent sent, in order. */
    val received = LinkedBlockingQueue<ByteArray>()

    fun requestServiceConnection(context: Context) {
        val request = nextRequest.incrementAndGet()
        requests[request] = this
        context.sendBroadcast(Intent(ServiceConnectionIndicationBroadcastReceiver.ACTION)
            .setPackage(context.packageName).putExtra(EXTRA_REQUEST, request))
    }

    fun send(channelId: Int, data: ByteArray) {
        (socket ?: throw IOException("Not connected")).onReceive(channelId, data)
    }

    companion object {
        internal const val EXTRA_REQUEST = "request"
        /** Connection requests on their way to the agent, by the number that the broadcast carries. */
        internal val requests = ConcurrentHashMap<Int, SAPeerAgent>()
        private val nextRequest = AtomicInteger()
    }
}

abstract class SASocket(val name: String) {
    internal var peer: SAPeerAgent? = null

    abstract fun onServiceConnectionLost(reason: Int)
    abstract fun onReceive(channelId: Int, data: ByteArray)
    abstract fun onError(channelId: Int, errorMessage: String, errorCode: Int)

    @Throws(IOException::class)
    fun send(channelId: Int, data: ByteArray) {
        (peer ?: throw IOException("Not connected")).received.add(data.copyOf())
    }
}

abstract class SAAgentV2(val tag: String, context: Context, private val socketClass: Class<out SASocket>) {
    val applicationContext: Context = context.applicationContext
    private val peers = mutableSetOf<SAPeerAgent>()

    open fun onFindPeerAgentsResponse(peerAgents: Array<SAPeerAgent>, result: Int) {}

    open fun onServiceConnectionRequested(peerAgent: SAPeerAgent) = acceptServiceConnectionRequest(peerAgent)

    open fun onServiceConnectionResponse(peerAgent: SAPeerAgent, socket: SASocket, result: Int) {}

    open fun onError(peerAgent: SAPeerAgent, errorMessage: String, errorCode: Int) {}

    open fun onAuthenticationResponse(peerAgent: SAPeerAgent, authToken: SAAuthenticationToken, error: Int) {}

    // The framework's authentication of the peer: certificate (1548) with its key, or none (1547)
    fun authenticatePeerAgent(peerAgent: SAPeerAgent) = onAuthenticationResponse(peerAgent,
        SAAuthenticationToken(if (peerAgent.publicKey != null) 1548 else 1547, peerAgent.publicKey), 0)

    /**
     * Answers through onServiceConnectionResponse before returning; in Samsung's SDK the answer
     * comes later, from the framework.
     */
    fun acceptServiceConnectionRequest(peerAgent: SAPeerAgent) {
        peerAgent.socket?.let {
            onServiceConnectionResponse(peerAgent, it, CONNECTION_ALREADY_EXIST)
            return
        }
        // The socket class may be an inner class of the agent
        val constructor = socketClass.declaredConstructors.first().apply { isAccessible = true }
        val socket = (if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()) as SASocket
        socket.peer = peerAgent
        peerAgent.socket = socket
        peers += peerAgent
        onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS)
    }

    fun releaseAgent() {
        peers.forEach { it.socket?.peer = null; it.socket = null }
        peers.clear()
    }

    // This agent's service channels, from the app's accessory services file (read once, not on every send)
    private val channelIds by lazy { ServiceProfile.read(applicationContext).first { it.serviceImpl == javaClass.name }.channelIds }

    fun getServiceChannelId(index: Int): Int = channelIds[index]

    companion object {
        const val CONNECTION_SUCCESS = 0
        const val CONNECTION_ALREADY_EXIST = 1
    }
}
