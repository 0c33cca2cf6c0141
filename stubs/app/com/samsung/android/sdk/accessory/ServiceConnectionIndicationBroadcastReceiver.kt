/*
 * Stand-in for Samsung's accessory SDK, a device framework that is not rebuilt (see README,
 * "Stand-ins"): the receivers that the app's manifest registers. The framework's part is played
 * here: a watch's connection request arrives as a broadcast, and the agent named by the services
 * file that the manifest's AccessoryServicesLocation names is created and handed the request.
 */
package com.samsung.android.sdk.accessory

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.xmlpull.v1.XmlPullParser

class RegisterUponInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}

class ServiceConnectionIndicationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val peerAgent = SAPeerAgent.requests.remove(intent.getIntExtra(SAPeerAgent.EXTRA_REQUEST, -1)) ?: return
        val serviceImpl = ServiceProfile.read(context).firstOrNull()?.serviceImpl ?: return
        val agent = synchronized(agents) {
            agents.getOrPut(serviceImpl) {
                Class.forName(serviceImpl).getConstructor(Context::class.java).newInstance(context.applicationContext) as SAAgentV2
            }
        }
        agent.onServiceConnectionRequested(peerAgent)
    }

    companion object {
        const val ACTION = "com.samsung.accessory.action.SERVICE_CONNECTION_REQUESTED"

        /** One agent per service implementation in the process. */
        private val agents = mutableMapOf<String, SAAgentV2>()
    }
}

/** A service profile of the app's accessory services file. */
internal class ServiceProfile(val serviceImpl: String, val channelIds: MutableList<Int> = mutableListOf()) {
    companion object {
        fun read(context: Context): List<ServiceProfile> {
            val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            // e.g. /res/xml/accessoryservices.xml
            val location = metaData?.getString("AccessoryServicesLocation") ?: return emptyList()
            val parts = location.trim('/').split('/')
            val id = context.resources.getIdentifier(parts[2].substringBefore('.'), parts[1], context.packageName)
            val profiles = mutableListOf<ServiceProfile>()
            context.resources.getXml(id).use { parser ->
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    when (parser.name) {
                        "serviceProfile" -> profiles += ServiceProfile(parser.getAttributeValue(null, "serviceImpl"))
                        "serviceChannel" -> profiles.last().channelIds += parser.getAttributeValue(null, "id").toInt()
                    }
                }
            }
            return profiles
        }
    }
}
